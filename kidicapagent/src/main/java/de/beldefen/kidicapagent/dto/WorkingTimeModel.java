/*
 * Three working time model constants: UNKNOWN, FULLTIME and PARTTIME.
 */
package de.beldefen.kidicapagent.dto;

public enum WorkingTimeModel {
    UNKNOWN,
    FULLTIME,
    PARTTIME;
}
