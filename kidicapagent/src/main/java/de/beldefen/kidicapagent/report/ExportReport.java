/*
 * Collects the outcome of one export run and renders it as a text report. It holds the expected
 * counts of new and updated persons, the persons actually exported, error messages with duplicates
 * dropped, and the time range. Callers set the expected counts and add each exported person as it
 * succeeds. toString then derives the failed exports from the gap between the two. Only the
 * ItemError list decides whether the report has errors. Rendering sorts the person lists in place.
 */
package de.beldefen.kidicapagent.report;

import de.beldefen.kidicapagent.persons.PersonOut;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class ExportReport extends Report {
	
	/**
	 * Expected number of new persons; toString compares it with createdPersons.size() to derive
	 * the failures.
	 */
	private int createdPersonsToExport = 0;
	private int updatedPersonsToExport = 0;
	/**
	 * Raised one at a time through increasePeopleCountWithWrongTransferId.
	 */
	private int peopleWithoutCorrectTransferIdCount = 0;
	/**
	 * Each message is held once; see addError.
	 */
	private List<ItemError> itemErrors = new ArrayList<>();
	/**
	 * Filled by addCreatedPerson with persons that were actually exported. PersonOut must be
	 * Comparable for the sort in toString.
	 */
	private List<PersonOut> createdPersons = new ArrayList<>();
	private List<PersonOut> updatedPersons = new ArrayList<>();
	private File file;
	private File reportFile;


	/**
	 * Bounds of the export range; until also stamps the report title. A null bound prints as empty
	 * text, because getFormattedDate(Date, String) returns "" for null.
	 */
	private Date since;
	private Date until;


	private String url;


	private String company;

	public List<ItemError> getItemErrors() {
		return itemErrors;
	}

	public void setItemErrors(List<ItemError> itemErrors) {
		this.itemErrors = itemErrors;
	}

	/**
	 * Wraps the message and adds it only when no equal ItemError, as judged by ItemError's equals,
	 * is present. A repeated message therefore counts once toward "Total export errors".
	 */
	public void addError(String message) {		
		ItemError error = new ItemError(message);

		if(!itemErrors.contains(error))
			itemErrors.add(error);
	}

	public int getPeopleWithoutCorrectTransferIdCount() {
		return peopleWithoutCorrectTransferIdCount;
	}

	public void setPeopleWithoutCorrectTransferIdCount(int peopleWithoutCorrectTransferIdCount) {
		this.peopleWithoutCorrectTransferIdCount = peopleWithoutCorrectTransferIdCount;
	}


	public File getFile() {
		return file;
	}

	public File getReportFile() {
		return reportFile;
	}
	public void setReportFile(File reportFile) {
		this.reportFile = reportFile;
	}
	public void setFile(File file) {
		this.file = file;
	}

	/**
	 * Returns the same full text that toString builds.
	 */
	public String getMsg() {
		return toString();
	}

	/**
	 * Overrides the base check. Only the ItemError list decides here, so errors recorded in
	 * ItemReports added through add() do not count for an export report.
	 */
	@Override
	public boolean hasErrors() {
		return !itemErrors.isEmpty();
	}

	public void increasePeopleCountWithWrongTransferId() {
		setPeopleWithoutCorrectTransferIdCount(peopleWithoutCorrectTransferIdCount + 1);
	}

	public int getCreatedPersonsToExport() {
		return createdPersonsToExport;
	}

	public void setCreatedPersonsToExport(int newPersonsToExport) {
		this.createdPersonsToExport = newPersonsToExport;
	}

	public int getUpdatedPersonsToExport() {
		return updatedPersonsToExport;
	}

	public void setUpdatedPersonsToExport(int updatedPersonsToExport) {
		this.updatedPersonsToExport = updatedPersonsToExport;
	}


	public void addCreatedPerson(PersonOut person) {
		this.createdPersons.add(person);
	}

	public void addUpdatedPerson(PersonOut person) {
		this.updatedPersons.add(person);
	}


	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder();
		String newLine = "\r\n";

		sb.append(newLine);
		sb.append(newLine);
		sb.append("Kidicap Agent Export Report " + getFormattedDate(until, "dd.MM.yyyy HH:mm"));
		sb.append(newLine);
		sb.append(newLine);
		sb.append("Perview: " + url);
		sb.append(newLine);
		sb.append(newLine);
		sb.append("Company: " + company);
		sb.append(newLine);
		sb.append(newLine);
		sb.append("Range: " + getFormattedDate(since, "dd.MM.yyyy HH:mm") + " - " + getFormattedDate(until, "dd.MM.yyyy HH:mm"));
		sb.append(newLine);
		sb.append(newLine);
		sb.append("New perview persons to export: " + createdPersonsToExport + "\n");
		// Failures are the expected count minus the persons actually added. For example,
		// createdPersonsToExport 10 with 8 added prints 2. If more persons are added than
		// expected, the value printed is negative.
		sb.append("Failed person exports: " + (createdPersonsToExport - createdPersons.size()));
		sb.append(newLine);
		sb.append(newLine);
		sb.append("Updated perview persons to export: " + updatedPersonsToExport + "\n");
		sb.append("Failed person exports: " + (updatedPersonsToExport - updatedPersons.size()));
		sb.append(newLine);
		sb.append(newLine);
		sb.append("Total export errors: " + itemErrors.size() + "\n");
		if(!createdPersons.isEmpty()) {
			sb.append(newLine);
			sb.append("Created Persons:" + "\n");
			// Sorts the stored list itself, not a copy, by PersonOut's natural order, so later
			// reads of the list see that order.
			Collections.sort(createdPersons);
			
			for (PersonOut p : createdPersons) {
				sb.append(p.getNameAndIds() + "\n");
			}
		}
		if(!updatedPersons.isEmpty()) {
			sb.append(newLine);
			sb.append("Updated Persons:" + "\n");
			Collections.sort(updatedPersons);
			
			for (PersonOut p : updatedPersons) {
				sb.append(p.getNameAndIds() + "\n");
			}
		}

		sb.append(newLine);
		// Joins the messages with a blank line between each. An empty list adds nothing between
		// the surrounding line breaks.
		sb.append(itemErrors.stream().map(ItemError::getMessage).collect(Collectors.joining("\r\n\r\n")));
		sb.append(newLine);
		sb.append(newLine);
		sb.append("Elapsed time: " + getElapsedTime() + "\n");
		return sb.toString();
	}

	
	/**
	 * Always throws, so callers must not use it on an export report.
	 */
	public void incrementUnchangedCount() {
		throw new RuntimeException("Not supported");
	}

	public void setSince(Date since) {
		this.since = since;		
	}
	public void setUntil(Date until) {
		this.until = until;
	}
	public void setUrl(String url) {
		this.url = url;
		
	}
	public void setCompany(String company) {
		this.company = company;		
	}

}
