package com.zennenia.tc.paymenutab;

import com.zennenia.tc.db.Database;
import com.zennenia.tc.pay.PayMenuTitle;

import javax.swing.AbstractListModel;

/**
 * List model over the cached pay menu titles (Database.getPayMenuTitleHolder()).
 */
class MenuListModel extends AbstractListModel<PayMenuTitle>
{
	@Override
	public int getSize()
	{
		return Database.getPayMenuTitleHolder().getCount();
	}

	@Override
	public PayMenuTitle getElementAt(int index)
	{
		// An out-of-range index returns null without reaching the holder.
		if (index < 0 || index >= getSize())
			return null;
		return Database.getPayMenuTitleHolder().getItem(index);
	}

	/**
	 * Send "update" command to the list, after the title holder has been reloaded.
	 */
	public void fireGlobalUpdate()
	{
		// Integer.MAX_VALUE as the end index marks the whole list changed, whatever size the
		// reloaded holder now has.
		fireContentsChanged(this, 0, Integer.MAX_VALUE);
	}

	/**
	 * Returns the list position of the menu with this id, or -1.
	 */
	public int getElementPosById(int id)
	{
		return Database.getPayMenuTitleHolder().getPosById(id);
	}
}
