/*
 * Loads every row of DEVICES and flattens the rows into one depth-first list. Rows are first
 * grouped by parent id in ORDER_IDX order, then walked from parent 0, so each item comes before
 * the children of any group item. An ApMask records ids already listed, so each item appears at
 * most once and a cyclic parent chain stops instead of recursing forever. After load, callers can
 * drop group items or items outside the current user's access mask.
 */
package com.zennenia.tc.hw;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.users.ActiveUser;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

public class HwTreeOrder {
	
	private ArrayList<HwDataItem> data = new ArrayList<HwDataItem>();

	public int getCount() {
		return data.size();
	}
	
	public HwDataItem get(int idx) {
		return data.get(idx);
	}

	public void load() {
		
		// Each child list keeps the query's row order, so siblings end up sorted by ORDER_IDX.
		HashMap<Integer, ArrayList<HwDataItem>> parentToChilds = new HashMap<Integer, ArrayList<HwDataItem>>();

		
		SqlConnection xSqlConnection = null;
		
		try{

			xSqlConnection = SqlPool.alloc();

			ResultSet xSqlRes = xSqlConnection.query("SELECT ID,PARENT_ID,ORDER_IDX,TYPE,NAME FROM DEVICES ORDER BY ORDER_IDX");  
			
			while(xSqlRes.next()) {
				
				int	id			= xSqlRes.getInt("ID");
				int	p_id        = xSqlRes.getInt("PARENT_ID"); 
				int order_idx   = xSqlRes.getInt("ORDER_IDX"); 
				// valueOf throws on TYPE text that matches no constant, which sends control to the
				// catch below.
				HwItemType type		= HwItemType.valueOf(xSqlRes.getString("TYPE"));
				String sName 	= Common.bytesToStr(xSqlRes.getBytes("NAME"));

				HwDataItem xItem = new HwDataItem(id, p_id, order_idx, sName, type);
				
				ArrayList<HwDataItem> childs = parentToChilds.get(p_id);
				if (childs == null) {
					childs = new ArrayList<HwDataItem>();
					parentToChilds.put(p_id, childs);
				}
				
				childs.add(xItem);
				
			}  

		} catch (Exception xE) {
		
			Common.logException(xE);	
			Common.fatalErrorNoOwner(Common.getStr("Common.errorAccessingDb"));
				
		} finally {
			
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}

		data.clear();
		
		ApMask addedItems = new ApMask();
		// Items with PARENT_ID 0 are the roots, and a row whose parent chain never reaches 0 is
		// never added.
		addToDataImpl(parentToChilds, 0, addedItems);
	}
	
	private void addToDataImpl(HashMap<Integer, ArrayList<HwDataItem>> parentToChilds, int pid, ApMask addedItems) {
		ArrayList<HwDataItem> childs = parentToChilds.get(pid);
		if (childs == null) return;
		for (HwDataItem child:childs) {
			int id = child.getId();
			// An id already listed is skipped. If a group's own id reappears under its children,
			// the loop skips it there instead of recursing again.
			if (addedItems.get(id)) continue;
			addedItems.set(id);
			data.add(child);
			// Only group items are descended into, so rows whose parent is a non-group item are
			// left out of data.
			if (child.isGroup()) addToDataImpl(parentToChilds, id, addedItems);
		}
	}

	/**
	 * Remove group items from current list
	 */
	public void removeGroups() {
		// The loop walks backwards so that removing an entry does not shift entries not yet
		// checked.
		for (int i=data.size()-1; i>=0; i--)
			if (data.get(i).isGroup()) data.remove(i);
	}
	
	/**
	 * Remove items inaccessable for current user (if any)
	 */
	public void removeUnaccessableForCurUser() {
		// Without restriction, or with a null mask, every item stays.
		if (!ActiveUser.getUser().isApRestriction()) return;
		ApMask mask = ActiveUser.getUser().getApMask();
		if (mask == null) return;
		for (int i=data.size()-1; i>=0; i--) {
			if (!mask.get(data.get(i).getId())) data.remove(i);
		}
	}


		
	
}
