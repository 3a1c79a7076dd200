/*
 * Tests personal items by type against four flags that are all false by default, returning true
 * for any item matched by an enabled flag.
 */
package com.zennenia.tc.personal;

import com.zennenia.tc.db.orm.entities.PersonalDataItem;

public class PersonalTypeFilter implements PersonalDataFilter
{
	protected boolean includeAutopark = false;
	protected boolean includeGuest = false;
	protected boolean includeQrCodes = false;
	protected boolean includeRegular = false;

	public void setIncludeAutopark(boolean bValue)
	{
		includeAutopark = bValue;
	}

	public void setIncludeGuest(boolean bValue)
	{
		includeGuest = bValue;
	}

	public void setIncludeRegular(boolean bValue)
	{
		includeRegular = bValue;
	}

	public void setIncludeQrCodes(boolean includeQrCodes)
	{
		this.includeQrCodes = includeQrCodes;
	}

	@Override
	public boolean isFiltered(PersonalDataItem xItem)
	{
		// The root, and any item that is neither an employee nor a QR-code or auto department,
		// returns true whatever the flags are.
		if(xItem.isRoot() || !xItem.isEmp() && !xItem.isQrCodeDep() && !xItem.isAutoDep())
		{
			return true;
		}
		if(includeQrCodes && (xItem.isQrCode() || xItem.isQrCodeDep()))
		{
			return true;
		}
		if(includeAutopark && (xItem.isAuto() || xItem.isAutoDep()))
		{
			return true;
		}
		if(includeGuest && xItem.isGuest())
		{
			return true;
		}
		// Regular means not a guest, auto or QR item; for example, a guest with only
		// includeRegular set returns false.
		if(includeRegular && !xItem.isGuest() && !xItem.isAuto() && !xItem.isQrCode())
		{
			return true;
		}
		return false;
	}
}
