/*
 * Fixed set of five marital status constants.
 */
package de.beldefen.kidicapagent.dto;

public enum MaritalStatus {
    SINGLE,
    MARRIED,
    CIVIL_UNION,
    DIVORCED,
    WIDOWER;
}
