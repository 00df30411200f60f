package de.beldefen.kidicapagent.dto;

/**
 * Address of a person. In the import csv its parts are the columns privateAddress.street,
 * privateAddress.zip and so on.
 */
public class AddressDto {
	private String street;
	private String zip;
	private String town;
	private String addon;

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getTown() {
		return town;
	}

	public void setTown(String town) {
		this.town = town;
	}

	public String getAddon() {
		return addon;
	}

	public void setAddon(String addon) {
		this.addon = addon;
	}

	@Override
	public String toString() {
		return "AddressDto [street=" + street + ", zip=" + zip + ", town=" + town + ", addon=" + addon + "]";
	}
}
