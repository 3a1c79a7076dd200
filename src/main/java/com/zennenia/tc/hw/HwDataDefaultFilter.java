package com.zennenia.tc.hw;

// Реализация фильтра по умолчанию - пропускает всё.
public class HwDataDefaultFilter implements HwDataFilter {
	@Override
	public boolean isFiltered(HwDataItem xItem) {
		// Always true, so no item is filtered out.
		return true;
	}
}
