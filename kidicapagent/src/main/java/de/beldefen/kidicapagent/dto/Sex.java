/*
 * Fixed set of four sex values, including UNKNOWN and DIVERSE.
 */
package de.beldefen.kidicapagent.dto;

public enum Sex {
    FEMALE,
    MALE,
    UNKNOWN,
    DIVERSE
}
