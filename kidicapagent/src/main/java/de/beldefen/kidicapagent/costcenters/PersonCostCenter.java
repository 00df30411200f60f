/*
 * Accumulates one person's share of a cost center: a weight and a fraction, each summed across
 * entries, plus a semicolon-joined record of the current numbers that contributed.
 */
package de.beldefen.kidicapagent.costcenters;

import java.util.ArrayList;

public class PersonCostCenter {
	
	private String costCenter;
	private Integer costCenterWeight;
	private Integer fraction;
	private String currentNo;

	/**
	 * The list needs at least two elements: index 0 is the weight and index 1 the fraction.
	 */
	public PersonCostCenter(final String costCenter, final ArrayList<Integer> costCenterWeight, final String currentNo) {
		this.costCenter = costCenter;
		this.costCenterWeight = costCenterWeight.get(0);
		this.fraction = costCenterWeight.get(1);
		this.currentNo = currentNo;
	}
	
	/**
	 * Example: weight 50, fraction 1 and currentNo A, then adding [30, 2] with B, gives 80, 3 and
	 * A;B. A null element fails when it is unboxed.
	 */
	public void addCostCenterWeight(final ArrayList<Integer> costCenterWeight, final String currentNo) {
		this.costCenterWeight = this.costCenterWeight + costCenterWeight.get(0);
		this.fraction = fraction + costCenterWeight.get(1);
		this.currentNo = this.currentNo + ";" + currentNo;
	}
	
	public Integer getFraction() {
		return fraction;
	}
	
	public Integer getCostCenterWeight() {
		return costCenterWeight;
	}

	public void setCostCenterWeight(Integer costCenterWeight) {
		this.costCenterWeight = costCenterWeight;
	}

	public String getCurrentNo() {
		return currentNo;
	}

	public void setCurrentNo(String currentNo) {
		this.currentNo = currentNo;
	}

	@Override
	public String toString() {
		return "PersonCostCenter [costCenter=" + costCenter + ", costCenterWeight=" + costCenterWeight + ", fraction="
				+ fraction + ", currentNo=" + currentNo + "]";
	}
}
