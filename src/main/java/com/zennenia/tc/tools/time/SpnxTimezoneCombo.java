/*
 * Fills the filterable combo box with every timezone the shared provider holds, in the provider's
 * sorted order.
 */
package com.zennenia.tc.tools.time;

import com.zennenia.tc.tools.FilterableComboBox;

public class SpnxTimezoneCombo extends FilterableComboBox {
	
	public SpnxTimezoneCombo() {
		for(int i = 0; i < SpnxTimezoneProvider.get().getTimezonesCount(); i++) {
			addItem(SpnxTimezoneProvider.get().getTimezoneAt(i));
		}
	}

}
