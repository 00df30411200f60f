/*
 * Holds one person record for import. It is built either empty, to be filled through setters, or
 * from a PersonRowIn, whose German text codes for denomination, marital status and sex are mapped
 * to enums. Cost center ids and their weights are kept as two lists that pair by index;
 * orderCostCenters sorts them together and getCostCenterWeights rounds the weights. Custom fields
 * live in a sorted map that can be merged with an existing person's fields or pruned of null
 * values. Equality and hashing use only the id, while ordering uses last name followed by first
 * name.
 */
package de.beldefen.kidicapagent.persons;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.beldefen.kidicapagent.dto.AddressDto;
import de.beldefen.kidicapagent.dto.Denomination;
import de.beldefen.kidicapagent.dto.MaritalStatus;
import de.beldefen.kidicapagent.dto.Sex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.springframework.util.StringUtils;

public class PersonIn implements Comparable<PersonIn> {
	private String id;
	private String identcode;
	private String bankAccountBic;
	private String bankAccountIban;
	private String bankAccountDepositor;
	private String birthdate;
	private String childAllowance;
	private String company;
	private String companyName;
	/**
	 * Stays null until setCostCenters or updateCostCentersFrom assigns a list, and setCostCenter
	 * and orderCostCenters both dereference it; entry i pairs with entry i of costCenterWeights.
	 */
	private List<String> costCenters;
	/**
	 * Weights are parallel to costCenters by index, so both lists must be reordered or replaced
	 * together.
	 */
	private List<Double> costCenterWeights = new ArrayList<>();
	private Denomination denomination;
	private String entrydate;
	private String exitdate;
	private String firstname;
	private String lastname;
	private MaritalStatus maritalStatus;
	private String nameAtBirth;
	private String nationality;
	private String placeOfBirth;
	private String privEmail;
	private String privMobile;
	private String privPhone;
	private AddressDto privateAddress;
	private Sex sex = Sex.UNKNOWN;
	private String socialSecurityCompany;
	private String ssn;
	private String taxNumber;
	private String title;
	/**
	 * A TreeMap keeps keys in natural string order, so iteration and serialized order are stable
	 * regardless of insertion order.
	 */
	private SortedMap<String, String> customFields = new TreeMap<>();

	public PersonIn() {

	}

	/**
	 * Copies the row field by field; the three coded values go through the mapping methods below,
	 * and cost centers are left unset.
	 */
	public PersonIn(PersonRowIn p) {
		this.id = p.getId();

		this.firstname = p.getFirstname();
		this.lastname = p.getLastname();
		this.identcode = p.getIdentcode();
		this.birthdate = p.getBirthdate();
		this.bankAccountDepositor = p.getBankAccountDepositor();
		this.bankAccountIban = p.getBankAccountIban();
		this.bankAccountBic = p.getBankAccountBic();
		this.childAllowance = p.getChildAllowance();
		this.company = p.getCompany();
		this.companyName = p.getCompanyName();
		// The billing area is stored under this fixed key even when it is null, because TreeMap
		// accepts null values; removeEmptyCustomFields drops such an entry later.
		customFields.put("Abrechnungskreis", p.getBillingArea());
		this.denomination = getDenominationFromKidicap(p.getDenomination());
		this.entrydate = p.getEntrydate();
		this.exitdate = p.getExitdate();
		this.maritalStatus = getMaritalStatusFromKidicap(p.getMaritalStatus());
		this.privMobile = p.getPrivMobile();
		this.nameAtBirth = p.getNameAtBirth();
		this.nationality = p.getNationality();
		this.privPhone = p.getPhone();
		this.placeOfBirth = p.getPlaceOfBirth();
		this.privEmail = p.getPrivEmail();
		this.privMobile = p.getPrivMobile();
		this.privateAddress = p.getPrivateAddress();
		this.sex = getSexFromKidicap(p.getSex());
		this.socialSecurityCompany = p.getSocialSecurityCompany();
		this.ssn = p.getSsn();
		this.taxNumber = p.getTaxNumber();
		this.title = p.getTitle();
	}

	/**
	 * Builds the result from the existing person's fields that have text, then lets every field of
	 * this person overwrite them, including null or blank ones. Example: existing {A="x", B=""}
	 * and this {B="y", C=null} give {A="x", B="y", C=null}.
	 */
	public void mergeCustomFields(PersonIn existingPerson) {
		var customFieldsToMerge = this.customFields;
		var existingCustomFields = existingPerson.getCustomFields();

		// keep only existing values that have text
		this.customFields = new TreeMap<>();
		for (String key : existingCustomFields.keySet()) {
			var value = existingCustomFields.get(key);
			if (StringUtils.hasText(value)) {
				// not empty
				customFields.put(key, value);
			}
		}

		// merge
		for (String key : customFieldsToMerge.keySet()) {
			this.customFields.put(key, customFieldsToMerge.get(key));
		}
	}

	/**
	 * Only null values are dropped; empty or blank strings are kept. A new map is filled instead
	 * of removing entries while iterating the old one.
	 */
	public void removeEmptyCustomFields() {
		var customFieldsOld = this.customFields;
		this.customFields = new TreeMap<>();
		for (String key : customFieldsOld.keySet()) {
			var value = customFieldsOld.get(key);
			if (value != null) {
				customFields.put(key, value);
			}
		}

	}

	@JsonIgnore
	public String getNameAndIds() {
		// Null parts appear as the text "null" through string concatenation.
		return firstname + " " + lastname + ", " + identcode + " (" + id + ")";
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

	public String getIdentcode() {
		return identcode;
	}

	public void setIdentcode(String identcode) {
		this.identcode = identcode;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Sex getSex() {
		return sex;
	}

	public void setSex(Sex sex) {
		this.sex = sex;
	}

	/**
	 * Every record reports the same import action.
	 */
	public String getImportAction() {
		return "CREATE_OR_UPDATE";
	}

	public String getBankAccountBic() {
		return bankAccountBic;
	}

	public void setBankAccountBic(String bankAccountBic) {
		this.bankAccountBic = bankAccountBic;
	}

	public String getBankAccountIban() {
		return bankAccountIban;
	}

	public void setBankAccountIban(String bankAccountIban) {
		this.bankAccountIban = bankAccountIban;
	}

	public String getBirthdate() {
		return birthdate;
	}

	public void setBirthdate(String birthdate) {
		this.birthdate = birthdate;
	}

	public String getChildAllowance() {
		return childAllowance;
	}

	public void setChildAllowance(String childAllowance) {
		this.childAllowance = childAllowance;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public List<String> getCostCenters() {
		return costCenters;
	}

	public void setCostCenters(List<String> costCenters) {
		this.costCenters = costCenters;
	}

	/**
	 * Replaces all cost centers with this single id at weight 100; a null id leaves both lists
	 * untouched.
	 */
	public void setCostCenter(String transferId) {
		if (transferId == null)
			return;

		this.costCenters.clear();
		this.costCenters.add(transferId);
		this.costCenterWeights.clear();
		this.costCenterWeights.add(100d);
	}

	/**
	 * Afterwards both lists are the same instances as the other person's, so clearing or
	 * reordering on either person changes both; the weights arrive already rounded because they
	 * come through getCostCenterWeights.
	 */
	public void updateCostCentersFrom(PersonIn other) {
		this.costCenters = other.getCostCenters();
		this.costCenterWeights = other.getCostCenterWeights();
	}

	/**
	 * Sorts the list of costcenters and the weights.
	 */
	public void orderCostCenters() {
		// The TreeMap sorts by id and collapses duplicates, keeping the last weight, so the lists
		// can shrink. Example: ids [B, A, B] with weights [10, 20, 70] become [A, B] with [20,
		// 70]. costCenterWeights must be at least as long as costCenters.
		Map<String, Double> costCenterWeightsById = new TreeMap<>();
		for (int i = 0; i < costCenters.size(); i++) {
			costCenterWeightsById.put(costCenters.get(i), costCenterWeights.get(i));
		}
		// Cleared in place rather than replaced, so any other holder of these list references sees
		// the new order.
		costCenters.clear();
		costCenterWeights.clear();
		for (String id : costCenterWeightsById.keySet()) {
			costCenters.add(id);
			costCenterWeights.add(costCenterWeightsById.get(id));
		}

	}

	/**
	 * Each call replaces the stored list with a rounded copy when it is not empty, so reading has
	 * a side effect; an empty list is returned as is.
	 */
	public List<Double> getCostCenterWeights() {
		var result = costCenterWeights;
		if (!costCenterWeights.isEmpty()) {
			result = new ArrayList<>();
			for (var w : costCenterWeights) {
				result.add(roundDouble(w.doubleValue(), 7));
			}
		}
		this.costCenterWeights = result;
		return this.costCenterWeights;
	}

	private double roundDouble(double value, int places) {
		double scale = Math.pow(10, places);
		// Scales, rounds to the nearest whole number and scales back. Example with 7 places:
		// 0.123456789 becomes 1234567.89, rounds to 1234568, and returns 0.1234568.
		return Math.round(value * scale) / scale;
	}

	public Denomination getDenomination() {
		return denomination;
	}

	public void setDenomination(Denomination denomination) {
		this.denomination = denomination;
	}

	public String getEntrydate() {
		return entrydate;
	}

	public void setEntrydate(String entrydate) {
		this.entrydate = entrydate;
	}

	public MaritalStatus getMaritalStatus() {
		return maritalStatus;
	}

	public void setMaritalStatus(MaritalStatus maritalStatus) {
		this.maritalStatus = maritalStatus;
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

	public String getPlaceOfBirth() {
		return placeOfBirth;
	}

	public void setPlaceOfBirth(String placeOfBirth) {
		this.placeOfBirth = placeOfBirth;
	}

	public String getPrivEmail() {
		return privEmail;
	}

	public void setPrivEmail(String privEmail) {
		this.privEmail = privEmail;
	}

	public String getPrivMobile() {
		return privMobile;
	}

	public void setPrivMobile(String privMobile) {
		this.privMobile = privMobile;
	}

	public AddressDto getPrivateAddress() {
		return privateAddress;
	}

	public void setPrivateAddress(AddressDto privateAddress) {
		this.privateAddress = privateAddress;
	}

	public String getSocialSecurityCompany() {
		return socialSecurityCompany;
	}

	public void setSocialSecurityCompany(String socialSecurityCompany) {
		this.socialSecurityCompany = socialSecurityCompany;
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

	public String getExitdate() {
		return exitdate;
	}

	public void setExitdate(String exitdate) {
		this.exitdate = exitdate;
	}

	public boolean isUpdatedViaApi() {
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PersonIn other = (PersonIn) obj;
		// Two persons that both have a null id count as equal.
		if (id == null) {
			if (other.getId() != null)
				return false;
		} else if (!id.equals(other.getId()))
			return false;
		return true;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public int compareTo(PersonIn other) {
		// Names are concatenated without a separator and null names become "null"; the result is 0
		// for persons with equal names even when their ids differ.
		var left = lastname + firstname;
		return left.compareTo(other.getLastname() + other.getFirstname());
	}

	@Override
	public String toString() {
		return "Person [" + getNameAndIds() + "]";
	}

	public SortedMap<String, String> getCustomFields() {
		return customFields;
	}

	public void setCustomFields(SortedMap<String, String> customFields) {
		this.customFields = customFields;
	}

	public void setCostCenterWeights(List<Double> costCenterWeights) {
		this.costCenterWeights = costCenterWeights;
	}

	public String getBankAccountDepositor() {
		return bankAccountDepositor;
	}

	public void setBankAccountDepositor(String bankAccountDepositor) {
		this.bankAccountDepositor = bankAccountDepositor;
	}

	/**
	 * Matching is exact and case-sensitive. Null or blank input gives NONE, while any unlisted
	 * text gives UNKNOWN.
	 */
	@JsonIgnore
	public Denomination getDenominationFromKidicap(String denominationKidicap) {
		if (StringUtils.hasText(denominationKidicap)) {
			switch (denominationKidicap) {
			case "evangelisch":
				return Denomination.EVANGELICAL;
			case "katholisch":
				return Denomination.CATHOLIC;
			case "israelitisch":
				return Denomination.NOCHURCHTAX;
			default:
				return Denomination.UNKNOWN;
			}
		}
		return Denomination.NONE;
	}

	@JsonIgnore
	public MaritalStatus getMaritalStatusFromKidicap(String maritalStatusKidicap) {
		if (StringUtils.hasText(maritalStatusKidicap)) {
			switch (maritalStatusKidicap) {

			case "verheiratet":
				return MaritalStatus.MARRIED;
			case "ledig":
				return MaritalStatus.SINGLE;
			case "geschieden":
				return MaritalStatus.DIVORCED;
			case "verwitwet":
				return MaritalStatus.WIDOWER;
			case "Lebenspartnerschaft":
				return MaritalStatus.CIVIL_UNION;
			default:
				return null;
			}
		}
		return null;
	}

	/**
	 * Null, blank and unlisted text all give UNKNOWN, the same value the sex field starts with.
	 */
	public Sex getSexFromKidicap(String sexKidicap) {
		if (StringUtils.hasText(sexKidicap)) {
			switch (sexKidicap) {

			case "männlich":
				return Sex.MALE;

			case "weiblich":
				return Sex.FEMALE;
			case "divers":
				return Sex.DIVERSE;
			default:
				return Sex.UNKNOWN;
			}
		}
		return Sex.UNKNOWN;

	}

	public String getPrivPhone() {
		return privPhone;
	}

	public void setPrivPhone(String privPhone) {
		this.privPhone = privPhone;
	}

	/**
	 * Excluded from JSON serialization, while the company field is written.
	 */
	@JsonIgnore
	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
}
