/*
 * Pairs the chosen personal IDs with a date-time period, built by the settings editor and read by
 * the all-events report classes.
 */
package com.zennenia.tc.reportstab;

import com.zennenia.tc.tools.entity.DateTimePeriod;

import java.util.Set;

public class DbLogsSettings
{
    public final Set<Integer> personalSelection;
    public final DateTimePeriod periodDates;

    public DbLogsSettings(
            Set<Integer> personalSelection,
            DateTimePeriod periodDates)
    {
        this.personalSelection = personalSelection;
        this.periodDates = periodDates;
    }

}
