/*
 * Holds one side parameter's full list of values and its selected values.
 */
package com.zennenia.tc.filter.additionalfilter.state;

import java.util.List;

public record ListFilterStateParam(int tableId, int paramIdx, String name, List<String> allValues, List<String> selected) {}
