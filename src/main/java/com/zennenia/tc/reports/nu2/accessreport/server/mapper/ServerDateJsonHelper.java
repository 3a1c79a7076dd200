/*
 * Formats and parses report dates as ISO local dates for server messages. Both directions share
 * one immutable, thread-safe formatter.
 */
package com.zennenia.tc.reports.nu2.accessreport.server.mapper;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import lombok.experimental.UtilityClass;

@UtilityClass
public class ServerDateJsonHelper {

    private static final DateTimeFormatter FORMATTER =
            DateTimeFormatter.ISO_LOCAL_DATE;

    public static String formatRequired(
            LocalDate date
    ) {
        return FORMATTER.format(Objects.requireNonNull(date));
    }

    public static LocalDate parseRequired(
            String value
    ) {
        // Throws NullPointerException on null and DateTimeParseException on malformed text, which
        // the reply mapper turns into a protocol violation.
        return LocalDate.parse(
                Objects.requireNonNull(value),
                FORMATTER
        );
    }
}
