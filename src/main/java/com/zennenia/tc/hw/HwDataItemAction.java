package com.zennenia.tc.hw;

/**
 * Интерфейс, содержащий метод, который выполняет действие для данного HwDataItem - см. HwDataHolder.doActionForItem
 * @see HwDataHolder
 *
 */
public interface HwDataItemAction
{
	/**
	 * Called once per visited item.
	 */
	public void doAction(HwDataItem xItem);
}
