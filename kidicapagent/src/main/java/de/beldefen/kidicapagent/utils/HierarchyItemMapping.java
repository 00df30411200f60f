/*
 * Holds one CSV row, pairing a cost center with a hierarchy item as strings. Either may be null
 * when the cell says null.
 */
package de.beldefen.kidicapagent.utils;

public class HierarchyItemMapping {

	String costCenter;
	String hierarchyItem;

	public String getCostCenter() {
		return costCenter;
	}

	public void setCostCenter(String costCenter) {
		this.costCenter = costCenter;
	}

	public String getHierarchyItem() {
		return hierarchyItem;
	}

	public void setHierarchyItem(String hierarchyItem) {
		this.hierarchyItem = hierarchyItem;
	}

	@Override
	public String toString() {
		return "HierarchyItemMapping [costCenter=" + costCenter + ", hierarchyItem=" + hierarchyItem + "]";
	}

}
