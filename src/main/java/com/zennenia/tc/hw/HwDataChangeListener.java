package com.zennenia.tc.hw;

/**
 * Слушатель, уведомляемый о том, что изменились данные.
 */
public interface HwDataChangeListener {

	/**
	 * Fired when one item's data changed, unlike the global notification.
	 */
	void onItemChange(HwDataItem xItem);

	/**
	 * Изменились глобальные данные.
	 */
	void onGlobalDataChange();

	/** Изменился способ сортировки. */
	void onSortModeChanged();
}
