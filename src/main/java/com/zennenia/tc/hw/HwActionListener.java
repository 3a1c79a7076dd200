package com.zennenia.tc.hw;

/**
 * Notified after an action on a single hardware item.
 */
public interface HwActionListener {
	// Выполнено действие над элементом.
	void onHwAction(HwDataItem xHwItem);
}
