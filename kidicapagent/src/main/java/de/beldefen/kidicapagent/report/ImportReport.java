/*
 * Builds the text report for an import run. It prints the target URL, company and source file
 * name, then the created and updated persons, then each ItemReport held by Report in name order,
 * and finally the elapsed time. Callers append persons during the import, and the lists are sorted
 * only when toString runs.
 */
package de.beldefen.kidicapagent.report;

import de.beldefen.kidicapagent.persons.PersonIn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Used to track reported errors, create and updated persons and the elapsed time for an import operation.
 *
 */
public class ImportReport extends Report {
	
	
	/**
	 * Filled by addCreatedPerson and addUpdatedPerson. PersonIn must be Comparable for the sort in
	 * toString.
	 */
	private List<PersonIn> createdPersons = new ArrayList<>();
	private List<PersonIn> updatedPersons = new ArrayList<>();
	private String url;
	private String company;
	
	private String importFile;
	

	public ImportReport() {			
	}

	public void addCreatedPerson(PersonIn person) {
		this.createdPersons.add(person);
	}
	
	public void addUpdatedPerson(PersonIn person) {
		this.updatedPersons.add(person);
	}


	@Override
	public String toString() {
		
		StringBuilder sb = new StringBuilder();
		String newLine = "\r\n";
		
		sb.append(newLine);
		sb.append(newLine);
		// The header takes the time of rendering, not a stored run time, so two calls can print
		// different stamps.
		sb.append("Kidicap Agent Import Report " + getFormattedDate(new Date()) + "\n\n");
		sb.append("Perview: " + url);
		sb.append(newLine);
		sb.append(newLine);
		sb.append("Company: " + company);
		sb.append(newLine);
		sb.append(newLine);
		sb.append("File: " + importFile);
		sb.append(newLine);
		sb.append(newLine);
		sb.append("Created Persons:" + "\n");
		// Sorts the stored list in place. An empty list prints "none" in place of names.
		Collections.sort(createdPersons);
		
		if(createdPersons.isEmpty()) {
			sb.append("none");
			sb.append(newLine);
			
		}

		for (PersonIn p : createdPersons) {
			sb.append(p.getNameAndIds() + "\n");
		}
		sb.append(newLine);
		sb.append("Updated Persons:" + "\n");
		Collections.sort(updatedPersons);
		if(updatedPersons.isEmpty()) {
			sb.append("none");
			sb.append(newLine);
			
		}
		
		for (PersonIn p : updatedPersons) {
			sb.append(p.getNameAndIds() + "\n");
		}
		sb.append(newLine);
		
		// Inherited ItemReports, visited in TreeMap key order, each rendered by its own toString.
		for(ItemReport r : this.getReports().values()) {
			sb.append(r);
		}
		sb.append("Elapsed time           : " + getElapsedTime() + "\n");
		return sb.toString();
	}


	public void setUrl(String url) {
		this.url = url;
	}


	public void setCompany(String company) {
		this.company = company;
		
	}


	public void setImportFile(String importFile) {
		this.importFile = importFile;
	}

}
