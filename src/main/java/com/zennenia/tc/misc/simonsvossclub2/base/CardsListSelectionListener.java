/*
 * Callback that receives the newly selected DataItem when a card list's selection changes.
 */
package com.zennenia.tc.misc.simonsvossclub2.base;

public interface CardsListSelectionListener {
	public void selectionChanged(DataItem newSelection);
}
