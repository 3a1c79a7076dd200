package com.zennenia.tc.hw;

// Интерфейс фильтрации элементов оборудования.
public interface HwDataFilter {
	// Возвращает true, если элемент проходит фильтр.
	boolean isFiltered(HwDataItem xItem);
}
