/*
 * Base report that keys ItemReports by name in a sorted map, tracks elapsed milliseconds and
 * renders the combined text. Subclasses override toString, and ExportReport also overrides
 * hasErrors. writeToFile writes whatever the runtime toString returns, so each subclass's own text
 * ends up in the file.
 */
package de.beldefen.kidicapagent.report;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Reports all changes.
 */
public class Report {

	/**
	 * Keyed by ItemReport name: adding a second report with the same name replaces the first, and
	 * iteration is alphabetical.
	 */
	private SortedMap<String, ItemReport> reports = new TreeMap<String, ItemReport>();	
	private long elapsedMilliseconds;
	

	public void add(ItemReport report) {
		reports.put(report.getName(), report);
	}

	public boolean hasErrors() {
		for(ItemReport r : reports.values()) {
			if(r.hasErrors()) {
				return true;
			}
		}
		return false;
	}

	public void writeToFile() {
		// Writes to report.log relative to the working directory and replaces its previous
		// content. An IOException is printed, not rethrown.
		try (BufferedWriter writer = new BufferedWriter(new FileWriter("report.log"))) {
			writer.write(toString());
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	public long getElapsedMilliseconds() {
		return elapsedMilliseconds;
	}

	public void setElapsedMilliseconds(long elapsedMilliseconds) {
		this.elapsedMilliseconds = elapsedMilliseconds;
	}

	
	public String getFormattedDate(Date date) {
	    DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	    return dateFormat.format(date);
	}
	/**
	 * A null date yields an empty string.
	 */
	public String getFormattedDate(Date date, String format) {

		if(date == null) {
			return "";
		}
	    DateFormat dateFormat = new SimpleDateFormat(format);
	    return dateFormat.format(date);
	}

	/**
	 * Hours are not wrapped at 24. For example, 3,725,000 ms gives 01:02:05, and 90,000,000 ms
	 * gives 25:00:00.
	 */
	protected String getElapsedTime() {
		Duration duration = Duration.ofMillis(getElapsedMilliseconds());
		long HH = duration.toHours();
		long MM = duration.toMinutesPart();
		long SS = duration.toSecondsPart();
		return String.format("%02d:%02d:%02d (HH:MM:SS)", HH, MM, SS);
	}
	

	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder();		
		sb.append("Kidicap agent report \n\n");		

		for(ItemReport r : reports.values()) {
			sb.append(r);
		}

		return sb.toString();
	}

	public SortedMap<String, ItemReport> getReports() {
		return reports;
	}
}
