/*
 * Data object for a company read from and sent to the perview API, where transferId travels as the
 * JSON property id. Identity, hashing and ordering all rest on transferId alone, so two objects
 * with the same id but different titles are equal.
 */
package de.beldefen.kidicapagent.companies;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonPropertyOrder({"id", "title", "hierarchyitem"})
public class Company implements Comparable<Company> {

	/**Client assigned identifier. Must be unique*/
	private String transferId;

	/**Company name*/
	private String title;

	private String hierarchyitem;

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

	// Constant with no backing field; with Jackson's default getter detection it is written as
	// importAction, after the properties named in the order annotation.
	public String getImportAction() {
		return "CREATE_OR_UPDATE";
	}

	public String getHierarchyitem() {
		return hierarchyitem;
	}

	public void setHierarchyitem(String hierarchyitem) {
		this.hierarchyitem = hierarchyitem;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((transferId == null) ? 0 : transferId.hashCode());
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
		Company other = (Company) obj;
		if (transferId == null) {
			if (other.transferId != null)
				return false;
		} else if (!transferId.equals(other.transferId))
			return false;
		return true;

	}

	@Override
	public String toString() {
		return "Company [transferId=" + transferId + ", title=" + title + ", hierarchyitem=" + hierarchyitem + "]";
	}

	// Both this and the other transferId must be non-null, otherwise String.compareTo throws
	// NullPointerException.
	@Override
	public int compareTo(Company other) {
		return this.transferId.compareTo(other.getTransferId());
	}
}
