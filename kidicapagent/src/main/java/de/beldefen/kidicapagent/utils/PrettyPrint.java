/*
 * Static pretty printer that writes an object as indented JSON, gives null for null, and falls
 * back to toString when serialization fails, always prefixed with a newline. Unlike
 * CommonUtils.pretty, it keeps null and empty properties and does not rethrow serialization
 * errors.
 */
package de.beldefen.kidicapagent.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * Pretty prints an object as indented Json.
 */
public class PrettyPrint {

	public static String pretty(Object object) {
		ObjectMapper mapper = new ObjectMapper();
		mapper.enable(SerializationFeature.INDENT_OUTPUT);
		String json = "null";
		if (object != null) {
			try {
				json = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(object);
			} catch (JsonProcessingException e) {
				json = object.toString();
			}
		}
		return "\n" + json;
	}

}
