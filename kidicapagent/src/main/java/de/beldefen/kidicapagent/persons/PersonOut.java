/*
 * Holds one person's values as plain fields: strings, enums for sex, marital status, denomination
 * and tax bracket, a nested address, and a sorted map of custom fields. Equality and hash use the
 * id alone, while compareTo sorts by last name joined with first name and then by id. As a result
 * a HashSet keeps persons apart by id alone, whereas a TreeSet keeps them apart by name and id
 * together. getNameAndIds builds the short label that toString wraps.
 */
package de.beldefen.kidicapagent.persons;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.beldefen.kidicapagent.dto.AddressDto;
import de.beldefen.kidicapagent.dto.Denomination;
import de.beldefen.kidicapagent.dto.MaritalStatus;
import de.beldefen.kidicapagent.dto.Sex;
import de.beldefen.kidicapagent.dto.TaxBrackets;

import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * A perview person as the export reads it. Its values are fields declared on this class, since
 * the exporter reads unmapped fields by reflection; dates are text as yyyy-MM-dd.
 */
public class PersonOut implements Comparable<PersonOut> {
	/**
	 * The names are joined without a separator before comparing, so last name "Ab" with first name
	 * "c" ties with "A" plus "bc" and falls through to the id. A null name part joins as the text
	 * "null" instead of failing, and nullsFirst puts persons without an id before those that have
	 * one.
	 */
	private static final Comparator<PersonOut> ORDER = Comparator
			.comparing((PersonOut p) -> p.getLastname() + p.getFirstname())
			.thenComparing(PersonOut::getId, Comparator.nullsFirst(Comparator.naturalOrder()));

	private String id;
	private String identcode;
	private String firstname;
	private String lastname;
	private String title;
	private Sex sex;
	private String birthdate;
	private String placeOfBirth;
	private String nameAtBirth;
	private String nationality;
	private MaritalStatus maritalStatus;
	private Denomination denomination;
	private TaxBrackets taxBracket;
	private String childAllowance;
	private String ssn;
	private String taxNumber;
	private String socialSecurityCompany;
	private String bankAccountDepositor;
	private String bankAccountIban;
	private String bankAccountBic;
	private String company;
	private String entrydate;
	private String exitdate;
	private String privPhone;
	private String privMobile;
	private String privEmail;
	/**
	 * Nothing initialises the address, so it is null until a setter or JSON fills it.
	 */
	private AddressDto privateAddress;
	/**
	 * Starts as an empty TreeMap, keeping custom fields sorted by key, but setCustomFields can
	 * replace it with any map, including null.
	 */
	private Map<String, Object> customFields = new TreeMap<>();

	/**
	 * Excluded from JSON. Null parts print as "null".
	 */
	@JsonIgnore
	public String getNameAndIds() {
		// For example, first name "first", last name "last", identcode "17" and id "x1" give
		// "first last, 17 (x1)".
		return firstname + " " + lastname + ", " + identcode + " (" + id + ")";
	}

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

	public Sex getSex() {
		return sex;
	}

	public void setSex(Sex sex) {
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

	public MaritalStatus getMaritalStatus() {
		return maritalStatus;
	}

	public void setMaritalStatus(MaritalStatus maritalStatus) {
		this.maritalStatus = maritalStatus;
	}

	public Denomination getDenomination() {
		return denomination;
	}

	public void setDenomination(Denomination denomination) {
		this.denomination = denomination;
	}

	public TaxBrackets getTaxBracket() {
		return taxBracket;
	}

	public void setTaxBracket(TaxBrackets taxBracket) {
		this.taxBracket = taxBracket;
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

	public String getPrivPhone() {
		return privPhone;
	}

	public void setPrivPhone(String privPhone) {
		this.privPhone = privPhone;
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

	/**
	 * Returns the stored map itself, so a caller's changes to it change this person.
	 */
	public Map<String, Object> getCustomFields() {
		return customFields;
	}

	/**
	 * Stores the given map itself, without copying it.
	 */
	public void setCustomFields(Map<String, Object> customFields) {
		this.customFields = customFields;
	}

	/**
	 * Identity is the id alone.
	 */
	@Override
	public int hashCode() {
		// Persons without an id all share hash 0 and are equal to each other.
		return Objects.hashCode(id);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Because of the getClass check, an instance of a subclass never equals a PersonOut, even
		// when the ids match.
		if (obj == null || getClass() != obj.getClass())
			return false;
		return Objects.equals(id, ((PersonOut) obj).id);
	}

	/**
	 * Ordered by name, then by id, so two persons of the same name are kept apart.
	 */
	@Override
	public int compareTo(PersonOut other) {
		// Returns 0 only when both the joined names and the ids match, so a sorted set drops a
		// person only if another has the same joined name and the same id.
		return ORDER.compare(this, other);
	}

	@Override
	public String toString() {
		// For the example above this prints "Person [first last, 17 (x1)]".
		return "Person [" + getNameAndIds() + "]";
	}
}
