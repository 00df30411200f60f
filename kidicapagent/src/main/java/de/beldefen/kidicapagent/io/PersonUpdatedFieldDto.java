/*
 * Holds one change record: which person, which field and when it changed. In JSON the person's id
 * maps to transferId through the annotated accessors.
 */
package de.beldefen.kidicapagent.io;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.Objects;

/**
 * One changed field of a perview person, as the personsUpdated query answers it.
 */
public class PersonUpdatedFieldDto {
	private String transferId;
	private String field;
	private Date changedAt;

	@JsonProperty("id")
	public String getTransferId() {
		return transferId;
	}

	@JsonProperty("id")
	public void setTransferId(String transferId) {
		this.transferId = transferId;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public Date getChangedAt() {
		return changedAt;
	}

	public void setChangedAt(Date changedAt) {
		this.changedAt = changedAt;
	}

	/**
	 * Unlike the id-only equality of CostCenter and PersonExportActionFailedDto, all three values
	 * count here, so in a set two changes of the same field at different times stay apart while
	 * exact duplicates collapse into one.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(transferId, field, changedAt);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		PersonUpdatedFieldDto other = (PersonUpdatedFieldDto) obj;
		return Objects.equals(transferId, other.transferId) && Objects.equals(field, other.field)
				&& Objects.equals(changedAt, other.changedAt);
	}

	@Override
	public String toString() {
		return "PersonUpdatedFieldDto [transferId=" + transferId + ", field=" + field + ", changedAt=" + changedAt + "]";
	}
}
