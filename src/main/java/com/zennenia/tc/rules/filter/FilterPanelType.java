/*
 * Names the two filter panel kinds: a date range alone, or a date range with access points.
 */
package com.zennenia.tc.rules.filter;

public enum FilterPanelType
{
	DATE_RANGE,
	DATE_RANGE_AND_ACCESS_POINTS;
}
