/*
 * Supplies per-value tests: case-insensitive substring and whole-word text matching, a two-choice
 * boolean selection check, and parsing or converting values into java.time dates, times and
 * date-times followed by inclusive range checks. Parse helpers return null on blank or unparsable
 * input instead of throwing, and null range bounds leave that side open.
 */
package com.zennenia.tc.filter.utils;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import lombok.experimental.UtilityClass;

import org.jspecify.annotations.Nullable;

@UtilityClass
public class PredicateUtil {
    /**
     * Returns {@code true} if lowercased {@code value} contains {@code lowerText} (already lowercased
     * by the caller). Returns {@code false} safely when {@code value} is {@code null}.
     */
    public static boolean safeContains(@Nullable String value, String lowerText) {
        return (value != null && value.toLowerCase(Locale.ROOT).contains(lowerText));
    }

    /**
     * Finds lowerText as a whole word: every occurrence is tried, and one matches when the
     * characters just outside it are not letters or digits. For example "car" in "scar" fails
     * because of the "s", while in "car-park" it matches since "-" follows.
     */
    public static boolean matchWholeWords(@Nullable String value, String lowerText) {
        if ((value == null) || lowerText.isEmpty()) {
            return false;
        }

        String normalizedValue = value.toLowerCase(Locale.ROOT);
        // we can check only if left / right edge of searched text suits alphametic characters
        boolean checkLeftBoundary  = Character.isLetterOrDigit(lowerText.charAt(0));
        boolean checkRightBoundary = Character.isLetterOrDigit(lowerText.charAt(lowerText.length() - 1));

        int index = normalizedValue.indexOf(lowerText);
        while (index >= 0) {
            int beforeIndex = index - 1;
            int afterIndex  = index + lowerText.length();

            boolean leftOk  = (beforeIndex < 0) || !Character.isLetterOrDigit(normalizedValue.charAt(beforeIndex)) || !checkLeftBoundary;
            boolean rightOk = (afterIndex >= normalizedValue.length()) || !Character.isLetterOrDigit(normalizedValue.charAt(afterIndex)) || !checkRightBoundary;
            if (leftOk && rightOk) {
                return true;
            }

            // Restarting one past the last hit, not past its end, also tries overlapping
            // occurrences.
            index = normalizedValue.indexOf(lowerText, index + 1);
        }
        return false;
    }

    /**
     * The first entry of allValues stands for true and the second for false; a null or empty
     * selection passes everything. For example, allValues of Yes and No with only No selected
     * gives false for a true value.
     */
    public static boolean matchesBooleanSelection(
            List<String> allValues,
            @Nullable List<String> selectedValues,
            boolean actualValue
    ) {
        if ((selectedValues == null) || selectedValues.isEmpty()) {
            return true;
        }

        boolean allowTrue = !allValues.isEmpty() && selectedValues.contains(allValues.get(0));
        boolean allowFalse = (allValues.size() > 1) && selectedValues.contains(allValues.get(1));

        if (allowTrue && allowFalse) {
            return true;
        }

        return actualValue ? allowTrue : allowFalse;
    }

    /**
     * Uses the JVM's default time zone, so the same instant can yield a different day under
     * another zone.
     */
    public static @Nullable LocalDate toLocalDate(@Nullable Date value) {
        if (value == null) return null;

        return Instant.ofEpochMilli(value.getTime())
                .atZone(ZoneId.systemDefault())
                .toLocalDate();
    }

    /**
     * Accepts ISO yyyy-MM-dd text only; blank or unparsable input yields null rather than an
     * exception.
     */
    public static @Nullable LocalDate parseLocalDate(@Nullable String value) {
        if ((value == null) || value.isBlank()) {
            return null;
        }
        try {
            return LocalDate.parse(value);
        } catch (DateTimeParseException ex) {
            return null;
        }
    }

    /**
     * Both bounds are inclusive and a null bound leaves that side open; the time and date-time
     * range checks below follow the same rule.
     */
    public static boolean isWithinDateRange(LocalDate value, @Nullable LocalDate from, @Nullable LocalDate to) {
        boolean afterStart = (from == null) || !value.isBefore(from);
        boolean beforeEnd = (to == null) || !value.isAfter(to);
        return afterStart && beforeEnd;
    }

    public static @Nullable LocalTime parseLocalTime(@Nullable String value) {
        if ((value == null) || value.isBlank()) {
            return null;
        }
        try {
            return LocalTime.parse(value);
        } catch (DateTimeParseException ex) {
            return null;
        }
    }

    public static boolean isWithinTimeRange(LocalTime value, @Nullable LocalTime from, @Nullable LocalTime to) {
        boolean afterStart = (from == null) || !value.isBefore(from);
        boolean beforeEnd  = (to == null) || !value.isAfter(to);
        return afterStart && beforeEnd;
    }

    public static @Nullable LocalDateTime toBoundaryDateTime(@Nullable Date date, @Nullable LocalTime time, boolean isUpperBound) {
        if (date == null) return null;

        LocalDate localDate = toLocalDate(date);
        if (localDate == null) return null;

        // Without a time, a lower bound starts at midnight and an upper bound ends at 23:59:59
        // with nanoseconds cleared, so a whole day is covered to the second.
        LocalTime localTime = (time != null) ? time : (isUpperBound ? LocalTime.MAX.withNano(0) : LocalTime.MIN);
        return LocalDateTime.of(localDate, localTime);
    }

    public static @Nullable LocalDateTime parseLocalDateTime(@Nullable String value) {
        if ((value == null) || value.isBlank()) {
            return null;
        }
        try {
            // Turning spaces into T lets text with a space between date and time parse as an ISO
            // date-time.
            return LocalDateTime.parse(value.replace(' ', 'T'));
        } catch (DateTimeParseException ex) {
            return null;
        }
    }

    public static boolean isWithinDateTimeRange(LocalDateTime value,
                                                @Nullable LocalDateTime from, @Nullable LocalDateTime to
    ) {
        boolean afterStart = (from == null) || !value.isBefore(from);
        boolean beforeEnd = (to == null) || !value.isAfter(to);
        return afterStart && beforeEnd;
    }
}
