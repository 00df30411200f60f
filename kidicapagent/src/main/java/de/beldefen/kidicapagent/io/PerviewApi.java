/*
 * Spring binds the perview.api.* properties to these fields through the setters, and other beans
 * inject this component to read them.
 */
package de.beldefen.kidicapagent.io;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * The perview.api.* settings: where the perview REST API is, who logs in, which company is
 * worked on, and the paths of the created and updated persons queries.
 */
@Component
@ConfigurationProperties(prefix = "perview.api")
public class PerviewApi {
	private String url;
	private String username;
	private String password;
	private String company;
	/**
	 * A primitive int, so an unset page-size property leaves it at 0.
	 */
	private int pageSize;
	private String personsUpdated;
	private String personsCreated;
	/**
	 * A Boolean wrapper, so it stays null when the property is not set; unboxing that null into a
	 * boolean throws NullPointerException.
	 */
	private Boolean fetchChangesWithSingleApiCall;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public String getPersonsUpdated() {
		return personsUpdated;
	}

	public void setPersonsUpdated(String personsUpdated) {
		this.personsUpdated = personsUpdated;
	}

	public String getPersonsCreated() {
		return personsCreated;
	}

	public void setPersonsCreated(String personsCreated) {
		this.personsCreated = personsCreated;
	}

	public Boolean getFetchChangesWithSingleApiCall() {
		return fetchChangesWithSingleApiCall;
	}

	public void setFetchChangesWithSingleApiCall(Boolean fetchChangesWithSingleApiCall) {
		this.fetchChangesWithSingleApiCall = fetchChangesWithSingleApiCall;
	}
}
