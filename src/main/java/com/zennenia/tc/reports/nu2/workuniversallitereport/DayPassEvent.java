/*
 * Holds one employee's formatted first in, last out and total worked time for a single day.
 */
package com.zennenia.tc.reports.nu2.workuniversallitereport;

import org.jspecify.annotations.NullMarked;

@NullMarked
public record DayPassEvent(String inTime, String outTime, String totalTime) {}
