/*
 * Holds one side parameter's date range with separate times; all four bounds may be null.
 */
package com.zennenia.tc.filter.additionalfilter.state;

import java.time.LocalTime;
import java.util.Date;

import org.jspecify.annotations.Nullable;

public record DateTimeFilterStateParam(int tableId, int paramIdx, String name, @Nullable Date dateFrom, @Nullable LocalTime timeFrom, @Nullable Date dateTo, @Nullable LocalTime timeTo) {}
