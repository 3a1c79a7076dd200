/*
 * Keeps activation codes with their user ids in a database table, and caches them by code in
 * memory so an import can skip duplicates. An instance must call load before addNew, because
 * addNew checks only the map. The static loadIssuedToEmp and issue work directly on the table
 * without the map. Each method that takes a connection from SqlPool releases it in finally and
 * logs exceptions instead of throwing them.
 */
package com.zennenia.tc.Integration.Isbc;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

class IsbcIdStorage {
	
	// ---------------------------------------------------------------------------------------------
	// Item class
	// ---------------------------------------------------------------------------------------------
	
	static class Item {
		public int
			id;
		public String
			actCode;
		public String
			userId;
		public String
			status; // NEW or ISSUED
		/**
		 * Stays 0 for new codes; issue sets it to the employee the code was given to.
		 */
		public int
			issuedEmpId;
		public Date
			issuedTime;
	}
	
	// ---------------------------------------------------------------------------------------------
	// Member fields
	// ---------------------------------------------------------------------------------------------
	
	private HashMap<String, Item>
		data;
	
	public IsbcIdStorage() {
		
		// Initialize members --------------------------------------------------
		
		this.data = new HashMap<>();
		
	}
	

	/**
	 * Replaces the cache with every table row keyed by activation code; after a query error the
	 * map holds only the rows read before it.
	 */
	public void load() {
		
		// Reset members -------------------------------------------------------
		
		data.clear();
		
		// ---------------------------------------------------------------------
		
		SqlConnection xSqlConnection = null;
		
		try {
			xSqlConnection = SqlPool.alloc();
			
			ResultSet xSqlRes = xSqlConnection.query("SELECT * FROM ISBC_ID");
			
			while (xSqlRes.next()) {
				Item item = createItemFromRow(xSqlRes);
				
				this.data.put(item.actCode, item);
			}
			
		} catch (Exception xE) {
			Common.logException(xE);
			
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
	}

	public boolean addNew(String xActCode, String xUserId) {
		// The duplicate check uses only the cache, so without a prior load every code counts as
		// new and gets inserted.
		if (this.data.get(xActCode) != null) return false;
		
		Item item = new Item();
		
		item.id = -1;
		item.actCode = xActCode;
		item.userId = xUserId;
		item.status = "NEW";
		item.issuedEmpId = 0;
		item.issuedTime = null;

		SqlConnection xSqlConnection = null;
		
		try {
			xSqlConnection = SqlPool.alloc();
			
			xSqlConnection.update("INSERT INTO ISBC_ID (ACTIVATION_CODE,USER_ID,STATUS) VALUES (?,?,'NEW')",
					xActCode, xUserId);
			
			// If the insert or the id lookup fails, id stays -1, yet the item is still cached and
			// true is returned.
			item.id = xSqlConnection.queryLastAutoId("ISBC_ID");
			
		} catch (Exception xE) {
			Common.logException(xE);
			
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}

		this.data.put(item.actCode, item);

		return true;
	}

	static private Item createItemFromRow(ResultSet xSqlRes) throws SQLException {
		Item item = new Item();
		
		item.id = xSqlRes.getInt("ID");
		// The code and the user id are read as raw bytes and converted with Common.bytesToStr.
		item.actCode = Common.bytesToStr(xSqlRes.getBytes("ACTIVATION_CODE"));
		item.userId = Common.bytesToStr(xSqlRes.getBytes("USER_ID"));
		item.status = xSqlRes.getString("STATUS");
		item.issuedEmpId = xSqlRes.getInt("ISSUED_EMP_ID");
		item.issuedTime = xSqlRes.getTimestamp("ISSUED_TIME");
		
		return item;
	}
	
	static public ArrayList<Item> loadIssuedToEmp(int xEmpId) {
		ArrayList<Item> items = new ArrayList<>();

		SqlConnection xSqlConnection = null;
		
		try {
			xSqlConnection = SqlPool.alloc();
			
			// Returns only rows with status ISSUED for that employee; the list is empty when there
			// are none or when the query fails.
			ResultSet xSqlRes = xSqlConnection.query(String.format("SELECT * FROM ISBC_ID WHERE STATUS='ISSUED' AND ISSUED_EMP_ID=%d", xEmpId));
			
			while (xSqlRes.next()) {
				Item item = createItemFromRow(xSqlRes);
				
				items.add(item);
			}
			
		} catch (Exception xE) {
			Common.logException(xE);
			
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
		
		return items;
	}

	static public Item issue(int xEmpId) {
		SqlConnection xSqlConnection = null;
		
		try {
			xSqlConnection = SqlPool.alloc();
			
			// Takes the first NEW row the query returns, marks it ISSUED with the employee and the
			// current time, and writes it back by id. It returns null when no NEW row is left or
			// when any step fails.
			ResultSet xSqlRes = xSqlConnection.query("SELECT * FROM ISBC_ID WHERE STATUS='NEW'");
			
			if (!xSqlRes.next()) return null;
				
		    Item item = createItemFromRow(xSqlRes);
		    
			item.status = "ISSUED";
			item.issuedEmpId = xEmpId;
			item.issuedTime = new Date();
			
			xSqlConnection.update(String.format("UPDATE ISBC_ID SET STATUS='%s',ISSUED_EMP_ID=%d,ISSUED_TIME='%s' WHERE ID=%d",
					item.status, item.issuedEmpId, Common.formatDatetime(item.issuedTime), item.id));			
		    
		    return item;
			
		} catch (Exception xE) {
			Common.logException(xE);
			
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
		
		return null;
	}
}
