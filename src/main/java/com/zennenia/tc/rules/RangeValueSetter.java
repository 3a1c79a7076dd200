package com.zennenia.tc.rules;

/**
 * Sets the value of a table cell into a range.
 */
public interface RangeValueSetter {
    /**
     * Sets the value of a cell in a range.
     *
     * @param range  the range to set the value
     * @param value  new value of cell
     * @param column number of column
     */
    void setValue(DayTimeRange range, Object value, int column);
}
