/*
 * Plain holder pairing a transfer id with an identcode. The no-arg constructor and setters let
 * Jackson fill it, and toString shows both values.
 */
package de.beldefen.kidicapagent.io;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PersonIdentityDto {
	
	private String transferId;
	private String identcode;
	
	public PersonIdentityDto() {
	}
	
	public PersonIdentityDto(String transferId, String identcode) {
		this.transferId = transferId;
		this.identcode = identcode;
	}

	/**
	 * Getter and setter are both annotated, so the property reads and writes under the name id.
	 */
	@JsonProperty(value = "id")
	public String getTransferId() {
		return transferId;
	}

	@JsonProperty(value = "id")
	public void setTransferId(String transferId) {
		this.transferId = transferId;
	}

	public String getIdentcode() {
		return identcode;
	}

	public void setIdentcode(String identcode) {
		this.identcode = identcode;
	}	

	@Override
	public String toString() {
		return "PersonIdentityDto [transferId=" + transferId + ", identcode="
				+ identcode + "]";
	}
}
