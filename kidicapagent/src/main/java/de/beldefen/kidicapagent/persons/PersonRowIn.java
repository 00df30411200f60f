/*
 * Holds one csv row of the person import as plain bean properties filled by header name, so every
 * column except the two addresses and the weight stays as raw text. Dates, sex and similar values
 * arrive exactly as written in the file; the import test writes weiblich and 1980-05-17, and
 * perview ends up with FEMALE for that sex. Rows of one person repeat the personal columns and
 * differ in costCenter and costCenterWeight. In the import test, two KST1 rows weighted 0,5 and
 * 0.25 end up as a single KST1 weight of 0.75.
 */
package de.beldefen.kidicapagent.persons;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.beldefen.kidicapagent.dto.AddressDto;
import de.beldefen.kidicapagent.utils.FlexibleDoubleDeserializer;

/**
 * One row of the import csv. A person with several cost centers has one row per cost center; the
 * header names are the property names, address columns are prefixed by PersonCsvMixin.
 */
public class PersonRowIn {
	/**
	 * Rows that share this value make up one person: the import test sends five rows and gets only
	 * the persons P1 and P2.
	 */
	private String id;
	/**
	 * Personnel number as text; the import test uses six digits, e.g. 123456.
	 */
	private String identcode;
	private String firstname;
	private String lastname;
	private String title;
	/**
	 * Raw text such as weiblich or männlich, not a perview value; the import test expects weiblich
	 * to arrive in perview as FEMALE.
	 */
	private String sex;
	/**
	 * Kept as text and not parsed here; the import test writes ISO dates such as 1980-05-17.
	 */
	private String birthdate;
	private String placeOfBirth;
	private String nameAtBirth;
	private String nationality;
	private String maritalStatus;
	private String denomination;
	private String childAllowance;
	private String ssn;
	private String taxNumber;
	private String socialSecurityCompany;
	private String bankAccountDepositor;
	private String bankAccountIban;
	private String bankAccountBic;
	/**
	 * Company number; in the import test five rows with 1001 create only one perview company.
	 */
	private String company;
	private String companyName;
	/**
	 * In the import test the value AK1 becomes the person's Abrechnungskreis custom field in
	 * perview.
	 */
	private String billingArea;
	private String entrydate;
	private String exitdate;
	private String phone;
	private String privMobile;
	private String privEmail;
	/**
	 * Nested object filled from the dotted columns privateAddress.street, privateAddress.zip and
	 * privateAddress.town of the import test header.
	 */
	private AddressDto privateAddress;
	/**
	 * Filled like privateAddress, from its own prefixed columns.
	 */
	private AddressDto businessAddress;
	/**
	 * May be empty in a row. In the import test, the last P1 row has no cost center, and the KST1
	 * and KST2 from the earlier rows remain on the person.
	 */
	private String costCenter;
	/** Written with a decimal point or a decimal comma. */
	@JsonDeserialize(using = FlexibleDoubleDeserializer.class)
	private Double costCenterWeight;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getIdentcode() {
		return identcode;
	}

	public void setIdentcode(String identcode) {
		this.identcode = identcode;
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getBirthdate() {
		return birthdate;
	}

	public void setBirthdate(String birthdate) {
		this.birthdate = birthdate;
	}

	public String getPlaceOfBirth() {
		return placeOfBirth;
	}

	public void setPlaceOfBirth(String placeOfBirth) {
		this.placeOfBirth = placeOfBirth;
	}

	public String getNameAtBirth() {
		return nameAtBirth;
	}

	public void setNameAtBirth(String nameAtBirth) {
		this.nameAtBirth = nameAtBirth;
	}

	public String getNationality() {
		return nationality;
	}

	public void setNationality(String nationality) {
		this.nationality = nationality;
	}

	public String getMaritalStatus() {
		return maritalStatus;
	}

	public void setMaritalStatus(String maritalStatus) {
		this.maritalStatus = maritalStatus;
	}

	public String getDenomination() {
		return denomination;
	}

	public void setDenomination(String denomination) {
		this.denomination = denomination;
	}

	public String getChildAllowance() {
		return childAllowance;
	}

	public void setChildAllowance(String childAllowance) {
		this.childAllowance = childAllowance;
	}

	public String getSsn() {
		return ssn;
	}

	public void setSsn(String ssn) {
		this.ssn = ssn;
	}

	public String getTaxNumber() {
		return taxNumber;
	}

	public void setTaxNumber(String taxNumber) {
		this.taxNumber = taxNumber;
	}

	public String getSocialSecurityCompany() {
		return socialSecurityCompany;
	}

	public void setSocialSecurityCompany(String socialSecurityCompany) {
		this.socialSecurityCompany = socialSecurityCompany;
	}

	public String getBankAccountDepositor() {
		return bankAccountDepositor;
	}

	public void setBankAccountDepositor(String bankAccountDepositor) {
		this.bankAccountDepositor = bankAccountDepositor;
	}

	public String getBankAccountIban() {
		return bankAccountIban;
	}

	public void setBankAccountIban(String bankAccountIban) {
		this.bankAccountIban = bankAccountIban;
	}

	public String getBankAccountBic() {
		return bankAccountBic;
	}

	public void setBankAccountBic(String bankAccountBic) {
		this.bankAccountBic = bankAccountBic;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getBillingArea() {
		return billingArea;
	}

	public void setBillingArea(String billingArea) {
		this.billingArea = billingArea;
	}

	public String getEntrydate() {
		return entrydate;
	}

	public void setEntrydate(String entrydate) {
		this.entrydate = entrydate;
	}

	public String getExitdate() {
		return exitdate;
	}

	public void setExitdate(String exitdate) {
		this.exitdate = exitdate;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPrivMobile() {
		return privMobile;
	}

	public void setPrivMobile(String privMobile) {
		this.privMobile = privMobile;
	}

	public String getPrivEmail() {
		return privEmail;
	}

	public void setPrivEmail(String privEmail) {
		this.privEmail = privEmail;
	}

	public AddressDto getPrivateAddress() {
		return privateAddress;
	}

	public void setPrivateAddress(AddressDto privateAddress) {
		this.privateAddress = privateAddress;
	}

	public AddressDto getBusinessAddress() {
		return businessAddress;
	}

	public void setBusinessAddress(AddressDto businessAddress) {
		this.businessAddress = businessAddress;
	}

	public String getCostCenter() {
		return costCenter;
	}

	public void setCostCenter(String costCenter) {
		this.costCenter = costCenter;
	}

	public Double getCostCenterWeight() {
		return costCenterWeight;
	}

	public void setCostCenterWeight(Double costCenterWeight) {
		this.costCenterWeight = costCenterWeight;
	}
}
