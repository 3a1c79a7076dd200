/*
 * Holds an in-memory list of PayMenuItem rows read from the database, either for one menu or for
 * every menu in its date range that the active user may access, and attaches to each item the type
 * ids stored in PAYMENUITEMACCTYPES. Each load clears the list, then runs the item query and the
 * type query on one pooled connection. It logs any exception instead of throwing, releases the
 * connection in a finally block, and sorts the items by number. Lookups by index, id or number,
 * and a filter for items available now, then work on that sorted list.
 */
package com.zennenia.tc.pay;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.users.ActiveUser;

import java.sql.ResultSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class PayMenuItemSet
{
	private Vector<PayMenuItem> data = new Vector<PayMenuItem>();
	
	public PayMenuItemSet()
	{
	}
	
	public void loadForAllAccessableMenus(int iSecondaryUserId)
	{
		data.clear();
		SqlConnection xSqlConnection = null;
		try
		{
			xSqlConnection = SqlPool.alloc();
			int userId = ActiveUser.getId();			
			String curDateStr = Common.formatDate(new Date());
			Vector<Object> xQueryParams = new Vector<Object>();
			xQueryParams.add(curDateStr);
			xQueryParams.add(curDateStr);
			xQueryParams.add(userId);
			// The fourth parameter is added only when a secondary user is given, matching the
			// extra %d clause appended to the format string; -1 means no secondary user.
			if(iSecondaryUserId!=-1)
				xQueryParams.add(iSecondaryUserId);
			String query = String.format((Locale)null, "SELECT * FROM PAYMENUITEMS WHERE MENUID IN (SELECT ID FROM PAYMENUS WHERE STARTDATE<='%s' AND ENDDATE>='%s' AND ID IN (SELECT MENUID FROM PAYMENUUSERS WHERE USERID=%d)" + (iSecondaryUserId==-1?") ":" AND ID IN (SELECT MENUID FROM PAYMENUUSERS WHERE USERID=%d)) ") + "ORDER BY NUMBER",xQueryParams.toArray());
			ResultSet sqlRes = xSqlConnection.query(query);
			while(sqlRes.next())
				data.add(new PayMenuItem(sqlRes));
			query = String.format((Locale)null, "SELECT * FROM PAYMENUITEMACCTYPES WHERE ITEMID IN (SELECT ID FROM PAYMENUITEMS WHERE MENUID IN (SELECT ID FROM PAYMENUS WHERE STARTDATE<='%s' AND ENDDATE>='%s' AND ID IN (SELECT MENUID FROM PAYMENUUSERS WHERE USERID=%d))) ORDER BY ITEMID",curDateStr,curDateStr,userId);
			PayMenuItem item = null;
			sqlRes = xSqlConnection.query(query);
			while(sqlRes.next())
			{
				int itemId = sqlRes.getInt("ITEMID");
				int typeId = sqlRes.getInt("TYPEID");
				// The type rows are ordered by ITEMID, so consecutive rows for one item reuse the
				// cached item and the list is searched once per item id; rows whose item was not
				// loaded are skipped.
				if(item==null || item.getId()!=itemId)
					item = findItemById(itemId);
				if(item!=null)
					item.getAccTypes().add(typeId);
			}
		}
		catch(Exception e)
		{
			Common.logException(e);
		}
		finally
		{
			SqlPool.release(xSqlConnection);
		}
		// Sorting also runs after a failed load, on whatever items were read before the exception.
		sortData();
	}
	
	public void loadForMenu(int menuId)
	{
		data.clear();
		SqlConnection xSqlConnection = null;
		try
		{
			xSqlConnection = SqlPool.alloc();
			String query = String.format((Locale)null, "SELECT * FROM PAYMENUITEMS WHERE MENUID=%d",menuId);
			ResultSet sqlRes = xSqlConnection.query(query);
			while(sqlRes.next())
				data.add(new PayMenuItem(sqlRes));
			
			query = String.format((Locale)null, "SELECT * FROM PAYMENUITEMACCTYPES WHERE ITEMID IN (SELECT ID FROM PAYMENUITEMS WHERE MENUID=%d)",menuId);
			PayMenuItem item = null;
			sqlRes = xSqlConnection.query(query);
			while(sqlRes.next())
			{
				int itemId = sqlRes.getInt("ITEMID");
				int typeId = sqlRes.getInt("TYPEID");
				// This query has no ORDER BY, so the cached item helps only for consecutive rows
				// with the same ITEMID; other rows search the list again.
				if(item==null || item.getId()!=itemId)
					item = findItemById(itemId);
				if(item!=null)
					item.getAccTypes().add(typeId);
			}
		}
		catch(Exception e)
		{
			Common.logException(e);
		}
		finally
		{
			SqlPool.release(xSqlConnection);
		}
		sortData();
	}
	
	private void sortData()
	{
		Collections.sort(data, new Comparator<PayMenuItem>()
		{
			@Override
			public int compare(PayMenuItem o1, PayMenuItem o2)
			{
				return o1.getNumber().compareTo(o2.getNumber());
			}
		});
	}
	
	public int getCount()
	{
		return data.size();
	}
	
	public PayMenuItem getItem(int index)
	{
		return data.get(index);
	}
	
	public int getIndexByItemId(int itemId)
	{
		for(int i=0;i<data.size();i++)
			if(data.get(i).getId()==itemId)
				return i;
		// Returns -1 when no loaded item has that id.
		return -1;
	}
	
	public PayMenuItem getItemByNumber(String number)
	{
		// Null or empty input returns null without searching.
		if(number==null || number.length()<1)
			return null;
		for(PayMenuItem item : data)
			if(number.equals(item.getNumber())) 
				return item;
		return null;		
	}
	
	public PayMenuItem findItemById(int id)
	{
		for(PayMenuItem item : data)
			if(item.getId()==id)
				return item;
		return null;

	}
	
	public void retainAvailableNowOnly()
	{
		// Keeping only the matching items in order and refilling the same Vector preserves the
		// sorted order and the list object's identity.
		Vector<PayMenuItem> tempData = new Vector<PayMenuItem>();
		for(PayMenuItem item:data)
		{
			if(item.isPayMenuItemAvailableNow())
			    tempData.add(item);
		}
		data.removeAllElements();
		data.addAll(tempData); 
	}

}
