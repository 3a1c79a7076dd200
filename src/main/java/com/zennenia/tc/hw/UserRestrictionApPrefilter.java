/*
 * Answers true for every item when the active user has no AP restriction or no AP mask.
 */
package com.zennenia.tc.hw;

import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.users.ActiveUser;

public class UserRestrictionApPrefilter implements HwDataFilter
{

	@Override
	public boolean isFiltered(HwDataItem xItem)
	{
		if (!ActiveUser.getUser().isApRestriction()) return true;
		ApMask xMask=ActiveUser.getUser().getApMask();
		if (xMask==null) return true;
		// The item id serves as the AP index looked up in the user's mask.
		return xMask.get(xItem.getId());
	}

}
