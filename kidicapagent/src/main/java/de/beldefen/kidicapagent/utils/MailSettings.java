/*
 * Binds the mail.* properties through Spring Boot configuration binding into a singleton bean
 * holding the sender, the recipients and the two subject lines; a property left unset keeps its
 * field null.
 */
package de.beldefen.kidicapagent.utils;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * The mail.* settings of the report mail. to and cc may list several addresses.
 */
@Component
@ConfigurationProperties(prefix = "mail")
public class MailSettings {
	private String from;
	/**
	 * Kept as one unsplit string even when it lists several addresses.
	 */
	private String to;
	/**
	 * Same form as to; null when mail.cc is not configured.
	 */
	private String cc;
	private String successSubject;
	private String errorSubject;

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getCc() {
		return cc;
	}

	public void setCc(String cc) {
		this.cc = cc;
	}

	public String getSuccessSubject() {
		return successSubject;
	}

	public void setSuccessSubject(String successSubject) {
		this.successSubject = successSubject;
	}

	public String getErrorSubject() {
		return errorSubject;
	}

	public void setErrorSubject(String errorSubject) {
		this.errorSubject = errorSubject;
	}
}
