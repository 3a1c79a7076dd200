/*
 * Supplies the report's current date and time and converts between Date and LocalDate using the
 * system default time zone.
 */
package com.zennenia.tc.reports.nu2.accessreport.report;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

public class AccessReportClock {
    public LocalDate today() {
        return LocalDate.now();
    }

    public Date todayAsDate() {
        // Midnight at the start of today in the system zone, returned as a legacy Date.
        return Date.from(Objects.requireNonNull(today().atStartOfDay(ZoneId.systemDefault()).toInstant()));
    }

    /**
     * Package-private; AccessReport uses it for the header's start and end timestamps.
     */
    Date nowAsDate() {
        return new Date();
    }

    public @Nullable LocalDate toLocalDate(@Nullable Date date) {
        // Null passes through as null instead of failing.
        if (date == null) {
            return null;
        }

        return Objects.requireNonNull(date.toInstant()).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
