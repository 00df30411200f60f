/*
 * Lists five denomination values a person record can carry.
 */
package de.beldefen.kidicapagent.dto;

public enum Denomination {
	EVANGELICAL,
	CATHOLIC,
	NOCHURCHTAX,
	NONE,
	UNKNOWN;
}
