/*
 * Filter whose pass result is the item's own isGroup flag.
 */
package com.zennenia.tc.hw;

// Показывать только группы.
public class GroupsOnlyHwFilter implements HwDataFilter {
	@Override
	public boolean isFiltered(HwDataItem xItem) {
		return xItem.isGroup();
	}
}
