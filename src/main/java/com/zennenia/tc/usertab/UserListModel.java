/*
 * Exposes a UsersList as a Swing list model by holding a reference to it, so size and items are
 * read live and callers must call fireGlobalUpdate after changes.
 */
package com.zennenia.tc.usertab;

import com.zennenia.tc.users.UsersList;

import javax.swing.AbstractListModel;

public class UserListModel extends AbstractListModel<UsersList.Item> {
	private UsersList data;
	public UserListModel(final UsersList usersList)
	{
		data=usersList;
	}

	public UsersList getData() { return data; }

	@Override
	public int getSize()
	{
		return data.getCount();
	}
	public UsersList.Item getElementAt(final int index)
	{
		if (index<0 || index >= getSize()) return null;
		return data.getItem(index);
	}

	
	public void fireGlobalUpdate(){
		fireContentsChanged(this, 0, getSize()-1);
	}
	/**
	 * Scans linearly and returns the first index whose item has the id, or -1 when none does.
	 */
	public int getElementPosById(int id) {
		final int iCount=getSize();
		for (int i=0;i<iCount;i++)
		{
			if (data.getItem(i).getId()==id) return i;
		}//for
		return -1;
	}
	
}
