package de.beldefen.kidicapagent.io;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import de.beldefen.kidicapagent.persons.PersonOut;

import java.util.Date;
import java.util.Objects;

/**
 * A person whose export failed, kept in a pending-id csv file with the window it was queried for.
 * The resolved person is not written.
 */
@JsonPropertyOrder({"id", "since", "until"})
public class PersonExportActionFailedDto implements Comparable<PersonExportActionFailedDto> {
	private String id;
	private Date since;
	private Date until;
	private PersonOut person;

	public PersonExportActionFailedDto() {
	}

	public PersonExportActionFailedDto(String id, Date since, Date until) {
		this.id = id;
		this.since = since;
		this.until = until;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Date getSince() {
		return since;
	}

	public void setSince(Date since) {
		this.since = since;
	}

	public Date getUntil() {
		return until;
	}

	public void setUntil(Date until) {
		this.until = until;
	}

	@JsonIgnore
	public PersonOut getPerson() {
		return person;
	}

	@JsonIgnore
	public void setPerson(PersonOut person) {
		this.person = person;
	}

	/**
	 * Ordered and equal by id alone, so TreeSet.contains and List.indexOf agree.
	 */
	@Override
	public int compareTo(PersonExportActionFailedDto other) {
		return id.compareTo(other.getId());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		return Objects.equals(id, ((PersonExportActionFailedDto) obj).id);
	}

	@Override
	public String toString() {
		return "PersonExportActionFailedDto [id=" + id + ", since=" + since + ", until=" + until + "]";
	}
}
