package com.zennenia.tc.pay;

import com.zennenia.tc.Common;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Id and name of one PAYMENUS row, for menu lists; the full menu is loaded with PayMenu.load.
 */
public class PayMenuTitle
{
	private final int id;
	private final String name;

	public PayMenuTitle(ResultSet row) throws SQLException
	{
		id = row.getInt("ID");
		name = Common.bytesToStr(row.getBytes("NAME"));
	}

	public int getId() { return id; }

	public String getName() { return name; }

	/**
	 * Deletes the menu with its items, item account types and users.
	 */
	public void delete() throws SQLException
	{
		// delete needs only the id on the PayMenu; no other field of this title is passed.
		PayMenu menu = new PayMenu();
		menu.setId(id);
		menu.delete();
	}

	@Override
	public String toString() { return name; }
}
