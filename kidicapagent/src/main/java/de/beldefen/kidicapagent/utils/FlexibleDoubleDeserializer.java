package de.beldefen.kidicapagent.utils;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

/**
 * Reads numbers written with either German or English separators.
 */
public class FlexibleDoubleDeserializer extends JsonDeserializer<Double> {

	@Override
	public Double deserialize(JsonParser parser, DeserializationContext context) throws IOException {
		String s = formatDecimalString(parser);
		if (s == null) {
			return null;
		} else {
			// Text that is still not numeric, e.g. "1,234,567" becoming "1.234.567", throws
			// NumberFormatException.
			return Double.valueOf(s);
		}
	}

	/**
	 * Examples: "1.234,5" gives "1234.5", "1,234.5" gives "1234.5", "12,5" gives "12.5", ",5"
	 * gives "0.5". Dots-only text such as "1.234" stays unchanged.
	 */
	private String formatDecimalString(JsonParser parser) throws IOException {
		String s = parser.getText();
		if (s == null || s.trim().isEmpty()) {
			// null string? -> null object
			return null;
		}
		// The prefix also matters below, because the index checks require a separator past
		// position 0.
		if (s.startsWith(",") || s.startsWith(".")) {
			// add leading 0 to ease String2Float conversion
			s = "0" + s;
		}
		int p = s.indexOf(".");
		int c = s.indexOf(",");
		if (c > 0) {
			if (p > 0) {
				if (p < c) {
					// thousands separator is DOT -> remove dots
					s = s.replace(".", "");
					// decimal separator is COMMA -> replace to DOT
					s = s.replace(",", ".");
				} else {
					// thousands separator is COMMA -> remove commas
					s = s.replace(",", "");
				}
			} else {
				// replace any occurring decimal separator to DOT
				s = s.replace(",", ".");
			}
		}
		return s;
	}

}
