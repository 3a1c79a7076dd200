/*
 * Records one payment operation as a PAYLOG row with the current time and active user, then adds
 * one PAYLOGDETAILS row per detail item, linked by the new row's auto id. Exceptions are logged
 * and not rethrown.
 */
package com.zennenia.tc.pay;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.users.ActiveUser;

import java.util.Date;
import java.util.Locale;

public class PayLog {

	public static void log(int iAccID, PayOpType xPOT, double dOldValue, double dNewValue, PayLogDetails xLogDetails) {
		SqlConnection xSqlConnection = null;
		try {
			xSqlConnection = SqlPool.alloc();			
			// A null locale means %f is not localized, so decimals keep a dot separator.
			String query = String.format((Locale)null, "INSERT INTO PAYLOG (LOGTIME,USERID,ACCID,OPTYPE,OLDVALUE,NEWVALUE) VALUES ('%s',%d,%d,'%s',%f,%f)", Common.formatDatetime(new Date()), ActiveUser.getId(), iAccID, xPOT.name(), dOldValue, dNewValue);
			xSqlConnection.update(query);
			
			if (xLogDetails != null) {
				// The id is read on the same connection right after the PAYLOG insert, and each
				// detail row stores it as LOGID.
				int logId = xSqlConnection.queryLastAutoId("PAYLOG");
				for (int i = 0; i < xLogDetails.getCount(); i++) {
					PayLogDetails.Row row = xLogDetails.getRow(i);
					query = String.format((Locale)null, "INSERT INTO PAYLOGDETAILS (LOGID,ITEMID,COSTVALUE,COUNTVALUE) VALUES (%d,%d,%f,%f)", logId, row.itemId, row.costValue, row.countValue);
					xSqlConnection.update(query);
				}
			}
			
		} catch (Exception xE) {
			Common.logException(xE);
		} finally {
			// Runs on both success and failure, so the connection goes back to the pool.
			SqlPool.release(xSqlConnection);
		}
	}
	
}
