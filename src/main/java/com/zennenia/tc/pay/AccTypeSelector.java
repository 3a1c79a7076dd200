/*
 * Fills a filterable combo box with every account type held in the shared holder, without
 * reloading it, and returns the chosen item as an AccType.
 */
package com.zennenia.tc.pay;

import com.zennenia.tc.db.Database;
import com.zennenia.tc.tools.FilterableComboBox;

public class AccTypeSelector
  	extends FilterableComboBox
{
	public AccTypeSelector()
	{

	}

	public void fillWithAll()
	{
		removeAllItems();
		Database.get();
		AccTypesDataHolder dh = Database.getAccTypesDataHolder();
		for (int i = 0; i < dh.getCount(); i++)
			addItem(dh.getItem(i));
	}

	public void setSelection(AccType value)
	{
		setSelectedItem(value);
	}

	public AccType getSelection()
	{
		return (AccType) getSelectedItem();
	}
}
