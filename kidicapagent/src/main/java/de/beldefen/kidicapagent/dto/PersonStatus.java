/*
 * Four person status constants, plus a parser for colon-separated lists of them.
 */
package de.beldefen.kidicapagent.dto;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public enum PersonStatus {
    ACTIVE,
    ABSENT,
    SEPARATED,
    ADMINISTERED;

    public static List<PersonStatus> parseStatusList(String statusList) {
        // "ACTIVE:ABSENT" gives [ACTIVE, ABSENT], and an unknown or empty name throws
        // IllegalArgumentException.
        return Arrays.asList( statusList.split(":")).stream().map(PersonStatus::valueOf).collect(Collectors.toList());
    }
}
