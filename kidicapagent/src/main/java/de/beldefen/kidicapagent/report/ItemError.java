/*
 * Wraps one export error message; equality and the hash depend on the message alone, and two null
 * messages count as equal.
 */
package de.beldefen.kidicapagent.report;

import java.util.Objects;

/**
 * One error of an export. Equal messages are equal errors.
 */
public class ItemError {
	private String message;

	public ItemError(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(message);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Requires the exact same class, so an instance of a subclass never equals an ItemError,
		// even when the messages match.
		if (obj == null || getClass() != obj.getClass())
			return false;
		return Objects.equals(message, ((ItemError) obj).message);
	}
}
