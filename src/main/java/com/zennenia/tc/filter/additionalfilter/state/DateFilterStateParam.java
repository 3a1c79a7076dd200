/*
 * Holds a date range for one side parameter of one table; either bound may be null.
 */
package com.zennenia.tc.filter.additionalfilter.state;

import java.util.Date;

import org.jspecify.annotations.Nullable;

public record DateFilterStateParam(int tableId, int paramIdx, String name, @Nullable Date dateFrom, @Nullable Date dateTo) {}
