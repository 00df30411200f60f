/*
 * Jackson deserializer for String fields that trims the text and turns empty or whitespace-only
 * values into null.
 */
package de.beldefen.kidicapagent.utils;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads strings trimmed; blank text gives null.
 */
public class StringTrimToNullDeserializer extends JsonDeserializer<String> {

	@Override
	public String deserialize(JsonParser parser, DeserializationContext context) throws IOException {
		// getValueAsString also yields text for number and boolean tokens; for example "  AK1 "
		// gives AK1, and "   " gives null.
		return StringUtils.trimToNull(parser.getValueAsString());
	}
}
