/*
 * Runs two data fixes on the caller's connection and lets any SQLException reach the caller. The
 * first binds each available access rule, except the default one, to a department chosen by its
 * POWERIDX. The second clears EVACREP_EVAC on zones where both evacuation flags are set.
 */
package com.zennenia.tc.adminui.dbservice.customupdate367;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.orm.entities.AccessRule;
import org.json.JSONException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CustomUpdate367 {
    public static void execute(SqlConnection connection) throws SQLException, JSONException {
        updateDepRulesBindings(connection);
        checkZoneTypes(connection);
    }

    public static void updateDepRulesBindings(SqlConnection connection) throws SQLException {
        // Falls back to rule ID 1 when PARAMI has no ID_DEFAULT_RULE; that rule is left out of the
        // bindings.
        int iPreCreatedRuleId = 1;
        String queryGetDefaultRule = "SELECT PARAMVALUE FROM PARAMI WHERE NAME='ID_DEFAULT_RULE'";
        ResultSet rs = connection.query(queryGetDefaultRule);
        if (rs.next()) {
            iPreCreatedRuleId = rs.getInt("PARAMVALUE");
        }

        String queryGetAllRules = "SELECT ID, POWERIDX FROM ACCESSRULES WHERE STATUS='AVAILABLE' AND ID != ?";
        List<AccessRule> ruleList = new ArrayList<>();
        rs = connection.query(queryGetAllRules, iPreCreatedRuleId);
        while (rs.next()) {
            AccessRule rule = new AccessRule();
            rule.setId(rs.getInt("ID"));
            rule.setPowerIdx(rs.getInt("POWERIDX"));
            ruleList.add(rule);
        }

        String queryUpdateDepRulesBind;
        // The insert must skip bindings that already exist, and the syntax is chosen by DBMS: ON
        // CONFLICT DO NOTHING for external Postgres, INSERT IGNORE otherwise.
        SqlConnection.DbmsType dbms = SqlConnectionFactory.getDbmsType();
        if (dbms == SqlConnection.DbmsType.EXTERNAL_POSTGRES) {
            queryUpdateDepRulesBind = "INSERT INTO deprulebindings (DEP_ID, RULE_ID) values (?, ?) ON CONFLICT DO NOTHING";
        } else {
            queryUpdateDepRulesBind = "INSERT IGNORE INTO deprulebindings (DEP_ID, RULE_ID) values (?, ?)";
        }
        for (AccessRule r : ruleList) {
            int depId = 0;
            // POWERIDX 12, 13, 14 and 15 map to departments 4, 3, 2 and 1. Any other POWERIDX
            // keeps depId 0 and is still inserted with DEP_ID 0.
            switch (r.getPowerIdx()) {
                case 12:
                    depId = 4;
                    break;
                case 13:
                    depId = 3;
                    break;
                case 14:
                    depId = 2;
                    break;
                case 15:
                    depId = 1;
                    break;
            }
            connection.update(queryUpdateDepRulesBind, depId, r.getId());
        }
    }

    public static void checkZoneTypes(SqlConnection connection) throws SQLException {
        // Zones with both flags set keep EVACREP_WRK = 1 and lose EVACREP_EVAC; rows with only one
        // flag set are not touched.
        connection.update("UPDATE ZONES SET EVACREP_EVAC=0 WHERE EVACREP_WRK=1 AND EVACREP_EVAC=1");
    }

}
