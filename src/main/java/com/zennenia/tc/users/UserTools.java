/*
 * Grants one department id to every enabled user with USER_DEPSRESTRICTION=1, except one given
 * user, by inserting a REPORTUSERDEP row per user. It first collects the matching ids over a
 * connection from SqlConnectionFactory and closes it. Only then does it take a connection from
 * SqlPool for the inserts and release it afterwards.
 */
package com.zennenia.tc.users;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class UserTools {

	public static void addAllowedDepToAllRestrictedUsers(
			int nDepId,
			int nExceptUserId) throws SQLException {

		Vector<Integer> usersIds = new Vector<Integer>();

		SqlConnection xCommonConnection = null;
		try {
			xCommonConnection = SqlConnectionFactory.createSqlConnection();
			String sQuery =
					"SELECT ID FROM PERSONAL " +
					"WHERE USER_ENABLED=1 AND USER_DEPSRESTRICTION=1";
			ResultSet sqlRes = xCommonConnection.query(sQuery);
			while (sqlRes.next()) {
				int nId = sqlRes.getInt("ID");
				// An nExceptUserId that matches no row excludes nobody.
				if (nId != nExceptUserId) {
					usersIds.add(nId);
				}
			}
		} finally {
			if (xCommonConnection != null) {
				xCommonConnection.close();
				xCommonConnection = null;
			}
		}

		// With no ids left, no pool connection is taken and nothing is inserted.
		if (usersIds.size() == 0) {
			return;
		}

		SqlConnection xSqlConnection = null;
		try {
			xSqlConnection = SqlPool.alloc();

			for (int nUserId : usersIds) {
				String sQuery =
						"INSERT INTO REPORTUSERDEP (EMP_ID,USER_ID) VALUES (" +
						nDepId + "," + nUserId +
						")";
				xSqlConnection.update(sQuery);
			}
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
	}
}
