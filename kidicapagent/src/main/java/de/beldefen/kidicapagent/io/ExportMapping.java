package de.beldefen.kidicapagent.io;

/**
 * One row of the export mapping csv: where the value of a perview field goes in the line of a
 * KIDICAP row type. from and to are 1-based and inclusive.
 */
public class ExportMapping implements Comparable<ExportMapping> {
	private String rowType;
	private String name;
	private String fieldPerview;
	private int from;
	private int to;
	private int length;
	private boolean onCreate;
	private boolean onUpdate;
	private String watchPerview;

	/**
	 * Row type and name, e.g. "101.checkDigit".
	 */
	public String getKey() {
		return rowType + "." + name;
	}

	public String getRowType() {
		return rowType;
	}

	public void setRowType(String rowType) {
		this.rowType = rowType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFieldPerview() {
		return fieldPerview;
	}

	public void setFieldPerview(String fieldPerview) {
		this.fieldPerview = fieldPerview;
	}

	public int getFrom() {
		return from;
	}

	public void setFrom(int from) {
		this.from = from;
	}

	public int getTo() {
		return to;
	}

	public void setTo(int to) {
		this.to = to;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public boolean isOnCreate() {
		return onCreate;
	}

	public void setOnCreate(boolean onCreate) {
		this.onCreate = onCreate;
	}

	public boolean isOnUpdate() {
		return onUpdate;
	}

	public void setOnUpdate(boolean onUpdate) {
		this.onUpdate = onUpdate;
	}

	public String getWatchPerview() {
		return watchPerview;
	}

	public void setWatchPerview(String watchPerview) {
		this.watchPerview = watchPerview;
	}

	/**
	 * Ordered by key, so a set holds each mapping once.
	 */
	@Override
	public int compareTo(ExportMapping other) {
		return getKey().compareTo(other.getKey());
	}

	@Override
	public String toString() {
		return "ExportMapping [" + getKey() + ", fieldPerview=" + fieldPerview + ", from=" + from + ", to=" + to
				+ ", length=" + length + ", onCreate=" + onCreate + ", onUpdate=" + onUpdate + ", watchPerview="
				+ watchPerview + "]";
	}
}
