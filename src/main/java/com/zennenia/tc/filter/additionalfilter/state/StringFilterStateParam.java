/*
 * Holds a text value for one side parameter of one table.
 */
package com.zennenia.tc.filter.additionalfilter.state;

public record StringFilterStateParam(int tableId, int paramIdx, String name, String value) {}
