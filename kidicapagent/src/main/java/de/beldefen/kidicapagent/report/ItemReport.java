/*
 * Accumulates counters and error lines for one imported entity and renders them as an aligned text
 * block. Callers raise counters and add errors while lines are processed, then set totalLines. A
 * parent report appends the block through toString. Which counters appear depends on the
 * constructor flag and on whether the unchanged or separated counts are above zero.
 */
package de.beldefen.kidicapagent.report;

import java.util.ArrayList;
import java.util.List;

/**
 * Used to report import results for an entity like person, group or position
 *
 */
public final class ItemReport {
	/**
	 * Heading of the block and the key under which Report stores this item.
	 */
	private String name;
	private int totalLines;

	private int created;
	private int updated;
	private int unchanged;
	private int separatedPersons;
	/**
	 * Grows by one CRLF-terminated line per addSeparatedPersonsInfo call. Starting empty keeps the
	 * first concatenation from producing "null".
	 */
	private String separatedPersonsInfo = "";
	/**
	 * When false, created and updated are left out of toString even if they are nonzero.
	 */
	private boolean showCreatesAndUpdates;

	/**
	 * Printed as a "source" line only when set to a non-null value.
	 */
	private String source = null;
	private List<String> errors = new ArrayList<String>();

	public ItemReport(String name, boolean showCreatesAndUpdates) {
		this.name = name;
		this.showCreatesAndUpdates = showCreatesAndUpdates;
	}


	/**
	 * Stores a preformatted line. For example, lineNr 12, id "A7" and msg "bad date" become "line:
	 * 12, id: A7: bad date". A null id prints as "null".
	 */
	public void addError(int lineNr, String id, String msg) {
		errors.add(String.format("line: %d, id: %s: %s", lineNr, id, msg));
	}

	public void setTotalLines(int totalLines) {
		this.totalLines = totalLines;
	}

	public void incrementCreate() {
		created++;
	}

	public void incrementUpdates() {
		updated++;
	}
	public void incrementUnchanged() {
		unchanged++;
	}
	public void incrementSeparatedPersons() {
		separatedPersons++;
	}
	
	public void addSeparatedPersonsInfo(String info) {
		separatedPersonsInfo = separatedPersonsInfo  + info + "\r\n";
	}

	@Override
	public String toString() {

		String newLine = "\r\n";

		StringBuilder sb = new StringBuilder();

		sb.append("----------------------------").append(newLine).append(name).append(newLine);


		if(source != null) {
			sb.append("source                   : ").append(source).append(newLine);
		}
		sb.append("total items              : ").append(totalLines).append(newLine);

		if(showCreatesAndUpdates) {
			sb.append("created                  : ").append(created).append(newLine);
			sb.append("updated                  : ").append(updated).append(newLine);
		}

		// Unchanged and separated lines appear only when their count is above zero.
		if(unchanged > 0) {
			sb.append("unchanged                : ").append(unchanged).append(newLine);
		}


		if(separatedPersons > 0) {
			sb.append("persons set to separated : ").append(separatedPersons).append(newLine)
			.append(separatedPersonsInfo)	
			.append(newLine);
		}

		// The error count is always printed, and each error is followed by a blank line.
		sb.append("errors                   : ").append(errors.size()).append(newLine);
		sb.append(newLine);

		for(String s : errors) {
			sb.append(s)
			.append(newLine)
			.append(newLine);
		}

		sb.append(newLine);

		return sb.toString();
	}

	public int getCreate() {
		return created;
	}

	/**
	 * Overwrites the same counter that incrementCreate raises.
	 */
	public void setCreate(int create) {
		this.created = create;
	}

	public int getTotalLines() {
		return totalLines;
	}

	public String getName() {
		return name;
	}
	public boolean hasErrors() {
		return !errors.isEmpty();
	}
	public int getUpdates() {
		return updated;
	}

	public int getSeparatedPersons() {
		return separatedPersons;
	}
	
	public String getSeparatedPersonsInfo() {
		return separatedPersonsInfo;
	}

	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}


}
