package de.beldefen.kidicapagent.costcenters;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A perview cost center. transferId appears as "id", as in Company.
 */
public class CostCenter {

	/**Client assigned identifier. Must be unique*/
	private String transferId;

	private String title;

	private String comment;

	@JsonProperty("id")
	public String getTransferId() {
		return transferId;
	}

	@JsonProperty("id")
	public void setTransferId(String transferId) {
		this.transferId = transferId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * Equality is by transferId only, so CostCenters can tell known ids with contains.
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(transferId);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		return Objects.equals(transferId, ((CostCenter) obj).transferId);
	}

	@Override
	public String toString() {
		return "CostCenter [transferId=" + transferId + ", title=" + title + ", comment=" + comment + "]";
	}
}
