/*
 * Overwrites the display names of several built-in personnel records and two zones with the
 * strings returned by Common.getStr. The personnel rows are found through a parameter lookup, and
 * the zones by fixed IDs 0 and 1.
 */
package com.zennenia.tc.adminui.dbservice.localizationupdate;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import org.json.JSONException;

import java.sql.SQLException;

public class LocalizationUpdate {

	public static void execute(SqlConnection xSqlConnection) throws SQLException, JSONException {
		// The target ID is looked up in PARAMI by parameter name. If no PARAMI row has that name,
		// the subquery yields NULL, ID=NULL matches nothing, and the statement changes no rows.
		String query = "UPDATE PERSONAL SET NAME=?, DESCRIPTION=? WHERE ID=(SELECT PARAMVALUE FROM PARAMI WHERE NAME=?)";
		xSqlConnection.update(query, Common.getStr("SpecDep.AUTOPARK"), Common.getStr("SpecDep.Description"), "ID_AUTOPARK");
		xSqlConnection.update(query, Common.getStr("SpecDep.OFFICIAL_TRANSPORT"), Common.getStr("SpecDep.Description"), "ID_OFFICIAL_TRANSPORT");
		xSqlConnection.update(query, Common.getStr("SpecDep.PERSONAL_TRANSPORT"), Common.getStr("SpecDep.Description"), "ID_PERSONAL_TRANSPORT");
		xSqlConnection.update(query, Common.getStr("SpecDep.GUESTS"), Common.getStr("SpecDep.Description"), "ID_GUESTS");
		// The QR root record takes its name from a personnel-tab title, but it gets the same
		// shared description as the other special records.
		xSqlConnection.update(query, Common.getStr("PersonalTab.Title.QrRoot"), Common.getStr("SpecDep.Description"), "QR_CODE_PERSONAL_ID");
		// Zones are matched directly by ID, so only rows 0 and 1 are touched.
		query = "UPDATE ZONES SET NAME=? WHERE ID=?";
		xSqlConnection.update(query, Common.getStr("DbStr.Zone.0"), 0);
		xSqlConnection.update(query, Common.getStr("DbStr.Zone.1"), 1);
	}
}
