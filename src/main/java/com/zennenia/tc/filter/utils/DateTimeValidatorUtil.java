/*
 * Checks that from/to bounds do not run backwards, with equal bounds allowed; for plain dates or
 * plain times a missing bound counts as valid.
 */
package com.zennenia.tc.filter.utils;

import java.time.LocalTime;
import java.util.Date;

import lombok.experimental.UtilityClass;

import org.jspecify.annotations.Nullable;

@UtilityClass
public class DateTimeValidatorUtil {
    public static boolean isDateValid(@Nullable Date dateFrom, @Nullable Date dateTo) {
        if (dateFrom == null || dateTo == null) return true;
        return dateTo.equals(dateFrom) || dateTo.after(dateFrom);
    }

    public static boolean isLocalTimeValid(@Nullable LocalTime timeFrom, @Nullable LocalTime timeTo) {
        if (timeFrom == null || timeTo == null) {
            return true;
        }

        return timeTo.equals(timeFrom) || timeTo.isAfter(timeFrom);
    }

    public static boolean isDateTimeValid(@Nullable Date dateFrom, @Nullable LocalTime timeFrom, @Nullable Date dateTo, @Nullable LocalTime timeTo) {
        if (timeFrom != null && dateFrom == null) {
            return false; // invalid: time but no date
        }

        if (timeTo != null && dateTo == null) {
            return false; // invalid: time but no date
        }

        // Each present date must also carry its time, mirroring the checks above, so a date alone
        // is rejected too.
        if (dateFrom != null && timeFrom == null) {
            return false;
        }
        if (dateTo != null && timeTo == null) {
            return false;
        }

        // Both times set implies both dates set after the checks above; dates decide first and
        // times only break a tie on the same day, so 10:00 to 09:00 on one day fails.
        if (timeFrom != null && timeTo != null) {
            // both datetimes: validate full range
            return dateTo.after(dateFrom) || (dateTo.equals(dateFrom) && (timeTo.equals(timeFrom) || timeTo.isAfter(timeFrom)));
        }

        return true;
    }
}
