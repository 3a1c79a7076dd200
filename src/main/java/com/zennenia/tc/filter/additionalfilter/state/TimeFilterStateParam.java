/*
 * Holds a time range for one side parameter; either bound may be null.
 */
package com.zennenia.tc.filter.additionalfilter.state;

import java.time.LocalTime;

import org.jspecify.annotations.Nullable;

public record TimeFilterStateParam(int tableId, int paramIdx, String name, @Nullable LocalTime timeFrom, @Nullable LocalTime timeTo) {}
