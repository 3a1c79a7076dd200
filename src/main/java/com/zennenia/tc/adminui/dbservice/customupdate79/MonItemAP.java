/*
 * Holds one AP id linked to a monitoring item, read from or inserted into MONITEMAPS. Rows are
 * only inserted one by one; removeItemAPByItemIdFromSql deletes all rows of an item at once, which
 * is why removeFromSql does nothing.
 */
package com.zennenia.tc.adminui.dbservice.customupdate79;

import com.zennenia.tc.db.SqlConnection;

import java.sql.ResultSet;
import java.sql.SQLException;

public class MonItemAP {
	private int AP;

	public MonItemAP(int AP) {
		this.AP = AP;
	}

	public MonItemAP(ResultSet data) throws SQLException {
		AP = data.getInt("AP_ID");
	}


	public int getAP() {
		return AP;
	}

	public void saveToSql(SqlConnection xSqlConnection, int monItemId) throws SQLException {
		String query = "INSERT INTO MONITEMAPS (MONITEM_ID, AP_ID) VALUES(" + monItemId + ", " + AP +  ")";
		xSqlConnection.update(query);
	}

	public void removeFromSql(SqlConnection xSqlConnection) throws SQLException {
		// Rows are deleted by removeItemAPByItemIdFromSql
	}

	public static void removeItemAPByItemIdFromSql(int itemId, SqlConnection xSqlConnection) throws SQLException {
		String query = "DELETE FROM MONITEMAPS WHERE MONITEM_ID = " + itemId;
		xSqlConnection.update(query);
	}


}
