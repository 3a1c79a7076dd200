/*
 * PayMenu holds a menu's name, date range, color, item list and linked user ids, and moves them
 * between memory and the PAYMENUS table family. Each database method takes a pooled connection and
 * releases it in a finally block. load builds many menus at once with one query per table; rows
 * come sorted by parent id, so each pass attaches children to a cached current menu or item. When
 * the active user's isDepRestriction() is true, loaded user ids are split into users and
 * unavailableMenuUsers, and commitUsers keeps the rows of the hidden ones.
 */
package com.zennenia.tc.pay;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.tools.SqlUtils;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.users.ActiveUser;

import java.awt.Color;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

public class PayMenu
{
	/**
	 * A value of -1 marks a menu with no database row: commit and commitUsers then return without
	 * any query, and delete sets it back to -1.
	 */
	private int id = -1;
	private String name;
	private Date startDate;
	private Date endDate;
	private HashSet<Integer> users = new HashSet<Integer>();
	/**
	 * Filled only by load, with user ids linked to the menu that the restricted active user cannot
	 * see; commitUsers leaves their PAYMENUUSERS rows in place.
	 */
	private Set<Integer> unavailableMenuUsers = new HashSet<Integer>();
	private Vector<PayMenuItem> items = new Vector<PayMenuItem>();
	private Color color = ColorHandler.ForegroundColor.THEME_GRAY.getColor();
	
	public PayMenu() {}
	
	/**
	 * Only references are copied, so the item vector and both user sets are shared with other and
	 * a change through either object shows in both.
	 */
	public PayMenu(PayMenu other)
	{
		this.id = other.id;
		this.name = other.name;
		this.startDate = other.startDate;
		this.endDate = other.endDate;
		this.items = other.items;
		this.users = other.users;
		this.unavailableMenuUsers = other.unavailableMenuUsers;
		this.color = other.color;
	}
	
	/**
	 * Menus come back in HashMap order, not idSet order, and an id with no PAYMENUS row simply
	 * yields no menu.
	 */
	static public Collection<PayMenu> load(Collection<Integer> idSet) throws SQLException {
		if (idSet.isEmpty())
			return new ArrayList<PayMenu>();
		
		// Created formatted list of IDs
		final StringBuilder sb = new StringBuilder();
		// For ids 3 and 7 the loop builds "3,7", which every IN (...) clause below reuses.
		for (Integer xId : idSet)
		{
			if (sb.length() > 0)
				sb.append(",");
			sb.append(xId);
		}
		String idListStr = sb.toString();
	
		// Load menus
		HashMap<Integer, PayMenu> idToMenu = new HashMap<Integer, PayMenu>();
		HashMap<Integer, PayMenuItem> idToMenuItem = new HashMap<Integer, PayMenuItem>();
		
		SqlConnection xSqlConnection = null;
		try {
			xSqlConnection = SqlPool.alloc();
			
			// Menus must be in idToMenu before the later passes, which only attach rows whose
			// parent was found here.
			ResultSet sqlRes = xSqlConnection.query("SELECT * FROM PAYMENUS WHERE ID IN ("+idListStr+")");
			while (sqlRes.next()) {
				PayMenu menu = new PayMenu();
				menu.id = sqlRes.getInt("ID");
				menu.name = Common.bytesToStr(sqlRes.getBytes("NAME"));
				menu.startDate = sqlRes.getDate("STARTDATE");
				menu.endDate = sqlRes.getDate("ENDDATE");
				menu.color = new Color(sqlRes.getInt("COLOR"));
				idToMenu.put(menu.id, menu);
			}
			
			// Load menu items
			PayMenu currentMenu = null;
			
			sqlRes = xSqlConnection.query("SELECT * FROM PAYMENUITEMS WHERE MENUID IN ("+idListStr+") ORDER BY MENUID");
			while (sqlRes.next()) {
				PayMenuItem item = new PayMenuItem(sqlRes);
				// With rows ordered by MENUID, the map lookup runs only when the menu id changes;
				// items of a menu that was not loaded are skipped.
				if (currentMenu == null || currentMenu.getId() != item.getMenuId())
					currentMenu = idToMenu.get(item.getMenuId());
				if (currentMenu != null)
				{
					currentMenu.items.add(item);
					idToMenuItem.put(item.getId(), item);
				}
			}
			// The query orders only by MENUID, so each menu's items are put in PayMenuItem's
			// natural order here.
			for (PayMenu menu : idToMenu.values())
				Collections.sort(menu.items);
			
			// Load accType ids for each item
			String query = "SELECT * FROM PAYMENUITEMACCTYPES WHERE ITEMID IN (SELECT ID FROM PAYMENUITEMS WHERE MENUID IN ("+idListStr+")) ORDER BY ITEMID";
			
			// Reused by the account type and allowed date passes; a value left from the earlier
			// pass is only kept when its id matches the row, so it is always the right item.
			PayMenuItem currentItem = null;
			
			sqlRes = xSqlConnection.query(query);
			while (sqlRes.next()) 
			{
				int itemId = sqlRes.getInt("ITEMID");
				int typeId = sqlRes.getInt("TYPEID");
				if (currentItem == null || currentItem.getId() != itemId)
					currentItem = idToMenuItem.get(itemId);
				if (currentItem != null)
					currentItem.getAccTypes().add(typeId);
			}
			
			// Load allowed dates for each item
			query = "SELECT PAYMENUITEM_ID,ALLOWED_DATE FROM PAYMENUITEMSDATES WHERE PAYMENUITEM_ID IN (SELECT ID FROM PAYMENUITEMS WHERE MENUID IN ("+idListStr+")) ORDER BY PAYMENUITEM_ID";
			
			sqlRes = xSqlConnection.query(query);
			while (sqlRes.next()) 
			{
				int itemId = sqlRes.getInt("PAYMENUITEM_ID");
				Date date = sqlRes.getDate("ALLOWED_DATE");
				if (currentItem == null || currentItem.getId() != itemId)
					currentItem = idToMenuItem.get(itemId);
				if (currentItem != null)
					currentItem.getAllowedDates().add(date);
			}
			
			// Load users to menu relations
			query = "SELECT MENUID,USERID FROM PAYMENUUSERS WHERE MENUID IN ("+idListStr+") ORDER BY MENUID";
			sqlRes = xSqlConnection.query(query);
			while (sqlRes.next()) 
			{
				int menuId = sqlRes.getInt("MENUID");
				int userId = sqlRes.getInt("USERID");
				// currentMenu still holds the last menu from the item pass, which is kept only if
				// its id matches this row.
				if (currentMenu == null || currentMenu.getId() != menuId)
					currentMenu = idToMenu.get(menuId);
				if (currentMenu != null)
				{
					// For partial-cluster managers make those invisible that is unavailable for them at all 
					if (ActiveUser.getUser().isDepRestriction())
					{
						PersonalDataItem userData = Database.getPersonalDataHolder().getById(userId);
						
						// Visibility is decided by the parent id of the user's personal data
						// record.
						if (ActiveUser.getUser().canSeePersonalDataItem(userData.parentId))
							currentMenu.users.add(userId);
						else						
							currentMenu.unavailableMenuUsers.add(userId);
					}
					else
						currentMenu.users.add(userId);
				}
			}
		} finally {
			SqlPool.release(xSqlConnection);
		}
			
		return idToMenu.values();
	}
	
	/**
	 * Returns null when no PAYMENUS row has this id.
	 */
	static public PayMenu load(int id) throws SQLException {
		ArrayList<Integer> idSet = new ArrayList<Integer>();
		idSet.add(id);
		Collection<PayMenu> result = load(idSet);
		return result.isEmpty() ? null : result.iterator().next();
	}
	
	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	
	public String getName() { return name; }
	public void setName(String value) { this.name = value; }
	
	public Date getStartDate() { return startDate; }
	public void setStartDate(Date value) { this.startDate = value; }
	
	public Date getEndDate() { return endDate; }
	public void setEndDate(Date value) { this.endDate = value; }
	
	/**
	 * The live vector is returned, so callers add and remove items on the menu itself.
	 */
	public Vector<PayMenuItem> getItems() { return items; }
	
	public HashSet<Integer> getUsers() { return users; }
	public void setUsers(HashSet<Integer> value) { this.users = value; }
	
	public Color getColor() { return color; }
	public void setColor(Color xColor) { color = xColor; }
	
	/**
	 * The name goes in as a bound parameter while dates and color are formatted into the SQL text;
	 * a null Locale keeps the numbers unlocalized. Color is stored as getRGB and read back by new
	 * Color(int), which drops alpha.
	 */
	public void commit() throws SQLException 
	{
		if (id == -1)
			return;
		
		SqlConnection xSqlConnection = null;
		try {
			xSqlConnection = SqlPool.alloc();
			String query = String.format((Locale) null, "UPDATE PAYMENUS SET NAME=?,STARTDATE='%s',ENDDATE='%s',COLOR=%d WHERE ID=%d" , 
				Common.formatDate(startDate), Common.formatDate(endDate), color.getRGB(), id);
			xSqlConnection.update(query, name);
		} finally {
			SqlPool.release(xSqlConnection);
		}
	}
	
	/**
	 * Existing links are deleted, then every id in users is inserted again. For example, with
	 * users {1,2} and hidden {5} under restriction, all rows of the menu except user 5 are deleted
	 * and rows for 1 and 2 are inserted; without restriction or hidden users, every row of the
	 * menu is deleted first.
	 */
	public void commitUsers() throws SQLException
	{
		if (id == -1)
			return;
		
		SqlConnection xSqlConnection = null;
		try {
			xSqlConnection = SqlPool.alloc();
			
			String query;
			// Reault equals true when user is partial-cluster manager?
			if (ActiveUser.getUser().isDepRestriction() && !unavailableMenuUsers.isEmpty())
				query = "DELETE FROM PAYMENUUSERS WHERE MENUID = "+id+" AND USERID NOT IN "+ SqlUtils.toIdString(unavailableMenuUsers);
			else
				query = "DELETE FROM PAYMENUUSERS WHERE MENUID = "+id;
			xSqlConnection.update(query);
			
			// Only insert now those items which are "cluster manager available"
			for (Integer userId : users) {
				query = String.format((Locale) null, "INSERT INTO PAYMENUUSERS (MENUID,USERID) VALUES (%d,%d)", id, userId);
				xSqlConnection.update(query);
			}
		} finally {
			SqlPool.release(xSqlConnection);
		}
	}
	
	/**
	 * Does nothing when the menu already has items. COLOR is not written by this insert, and the
	 * new id comes from the table's last auto id before commitUsers stores the users.
	 */
	public void insertNew() throws SQLException 
	{
		if (items.size() > 0)
			return;
		
		SqlConnection xSqlConnection = null;
		try {
			xSqlConnection = SqlPool.alloc();
			String query = String.format((Locale) null, "INSERT INTO PAYMENUS (NAME,STARTDATE,ENDDATE) VALUES (?,'%s','%s')" , 
				Common.formatDate(startDate), Common.formatDate(endDate));
			xSqlConnection.update(query, name);
			id = xSqlConnection.queryLastAutoId("PAYMENUS");
		} finally {
			SqlPool.release(xSqlConnection);
		}
		
		commitUsers();
	}
	
	public void delete() throws SQLException
	{
		SqlConnection xSqlConnection = null;
		try {
			xSqlConnection = SqlPool.alloc();
			
			// Child rows are removed before PAYMENUITEMS and PAYMENUS, so no item, account type or
			// allowed date row is left pointing at a deleted menu or item.
			String query = String.format((Locale) null, "DELETE FROM PAYMENUUSERS WHERE MENUID=%d", id);
			xSqlConnection.update(query);
			
			query = String.format((Locale) null, "DELETE FROM PAYMENUITEMACCTYPES WHERE ITEMID IN (SELECT ID FROM PAYMENUITEMS WHERE MENUID=%d)", id);
			xSqlConnection.update(query);
			
			query = String.format((Locale) null, "DELETE FROM PAYMENUITEMSDATES WHERE PAYMENUITEM_ID IN (SELECT ID FROM PAYMENUITEMS WHERE MENUID=%d)", id);
			xSqlConnection.update(query);
			
			query = String.format((Locale) null, "DELETE FROM PAYMENUITEMS WHERE MENUID=%d", id);
			xSqlConnection.update(query);
			
			query = String.format((Locale) null, "DELETE FROM PAYMENUS WHERE ID=%d", id);
			xSqlConnection.update(query);
			
			// Reached only if every delete succeeded; on an exception the old id stays.
			id = -1;
		} finally {
			SqlPool.release(xSqlConnection);
		}
	}
	
	@Override
	public	String toString() { return name; }
	
	public PayMenuItem findItemById(int itemId)
	{
		for (PayMenuItem item : items)
		{
			if (item.getId() == itemId)
				return item;
		}
		
		return null;
	}
	
	/**
	 * An empty menu gets every account type id; otherwise the account type set shared by the most
	 * items is returned, as the item's own set, not a copy.
	 */
	public HashSet<Integer> suggestNewItemAccTypes()
	{
		HashSet<Integer> r;
		
		if (items.size() == 0) {
			// All accTypes are suggested
			r = new HashSet<Integer>();
			
			Database.get();
			AccTypesDataHolder dh = Database.getAccTypesDataHolder();
			for (int i = 0; i < dh.getCount(); ++i)
				r.add(dh.getItem(i).getId());
			
			return r;
		} else {
			// Accounts of most relevant meals are suggested
			
			HashMap<HashSet<Integer>,Integer> setToCount = new HashMap<HashSet<Integer>,Integer>(); 
			HashSet<Integer> best = null;
			int bestCount = 0;
			
			for (PayMenuItem item : items) {
				// Sets are used as map keys by content, so items with equal sets count together:
				// sets {1},{1,2},{1} give {1} with count 2.
				HashSet<Integer> set = item.getAccTypes();
				Integer count = setToCount.get(set);
				count = count == null ? 1 : count+1;
				setToCount.put(set, count);
				// A strict comparison means that on a tie the set that reached the count first
				// wins.
				if (count > bestCount) {
					bestCount = count;
					best = set;
				}
			}
			
			return best;
		}
	}
	
	/**
	 * True only when the active user's id is in users; hidden users from unavailableMenuUsers
	 * never are.
	 */
	public boolean isAccesableForCurrentUser()
	{
		int userId = ActiveUser.getId();
		return users.contains(userId);
	}
}
