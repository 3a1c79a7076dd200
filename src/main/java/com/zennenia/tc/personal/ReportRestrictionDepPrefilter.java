/*
 * Returns the active user's canSeePersonalDataItem answer for the item's department id, unchanged.
 */
package com.zennenia.tc.personal;

import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.users.ActiveUser;

public class ReportRestrictionDepPrefilter implements PersonalDataFilter
{
	@Override
	public boolean isFiltered(PersonalDataItem xItem)
	{
		return ActiveUser.getUser().canSeePersonalDataItem(xItem.getDepId());
	}
}
