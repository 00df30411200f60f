/*
 * Jackson mix-in that the CSV person mappers attach to PersonIn and PersonRowIn, flattening each
 * AddressDto into prefixed columns.
 */
package de.beldefen.kidicapagent.persons;

import com.fasterxml.jackson.annotation.JsonUnwrapped;

import de.beldefen.kidicapagent.dto.AddressDto;

/**
 * Defines the mapping for objects contained in {@link PersonRowIn}
 *
 */
public interface PersonCsvMixin {

	/**
	 * For reading and writing alike, an AddressDto property p maps to the column
	 * businessAddress.p.
	 */
	@JsonUnwrapped(prefix = "businessAddress.")
	AddressDto getBusinessAddress();

	@JsonUnwrapped(prefix = "businessAddress.")
	void setBusinessAddress(AddressDto address);

	@JsonUnwrapped(prefix = "privateAddress.")
	AddressDto getPrivateAddress();

	@JsonUnwrapped(prefix = "privateAddress.")
	void setPrivateAddress(AddressDto address);

}
