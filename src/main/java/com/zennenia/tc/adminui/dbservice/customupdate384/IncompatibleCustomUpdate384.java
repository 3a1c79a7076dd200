/*
 * Runs two migration steps on one SqlConnection. Access-rule conditions are read from
 * COND_SEARCH_FOR and COND_SEARCH_WHERE into an ID-keyed map, those columns are replaced by a JSON
 * CUSTOM_COND column whose default is a single ALWAYS condition, and each mapped rule's condition
 * is written back as JSON. Then employees bound to the REST_BLOCKING_RULE_ID rule get LOCAL
 * personal locks. The read must come before the table changes, since the dropped columns hold the
 * only copy of the search text.
 */
package com.zennenia.tc.adminui.dbservice.customupdate384;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.orm.entities.PersonalLock;
import com.zennenia.tc.db.orm.entities.Rulebinding;
import com.zennenia.tc.db.orm.repository.PersonalLockRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.orm.repository.RulebindingRepo;
import com.zennenia.tc.tools.DisplayCond;
import com.zennenia.tc.tools.customcondition.entity.CustomCondition;
import com.zennenia.tc.tools.customcondition.entity.DisplayCondGroup;
import org.json.JSONException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Update for custom conditions and personal locks, which are backwards incompatible
 */
public class IncompatibleCustomUpdate384 {

    /**
     * Conditions are migrated before locks; an SQLException from the first step propagates and the
     * lock step does not run.
     */
    public static void execute(SqlConnection connection) throws SQLException, JSONException {

        updateRuleCustomConditions(connection);
        updatePersonalLocks(connection);
    }

    private static void updateRuleCustomConditions(SqlConnection connection) throws SQLException {
        String oldCondsQuery = "SELECT ID, COND_TYPE, COND_SEARCH_WHERE, COND_SEARCH_FOR FROM ACCESSRULES WHERE COND_TYPE NOT IN ('ALWAYS', 'NEVER')";
        Map<Integer, CustomCondition> condsMap = new HashMap<>();
        ResultSet rs = connection.query(oldCondsQuery);
        while (rs.next()) {
            int id = rs.getInt("ID");
            // getInt gives 0 for SQL NULL, so wasNull detects a missing ID; such rows are logged
            // and never get a rewritten condition.
            if (rs.wasNull()) {
                Common.log("CustomUpdate384::updateRuleCustomConditions() rule ID is null");
                continue;
            }
            String condType = rs.getString("COND_TYPE");
            String searchWhere = rs.getString("COND_SEARCH_WHERE");
            String searchFor = rs.getString("COND_SEARCH_FOR");
            CustomCondition ruleCondition = getCustomCondition(condType, searchFor, searchWhere);
            condsMap.put(id, ruleCondition);
        }
        String dropSearchForQuery = "ALTER TABLE ACCESSRULES DROP COLUMN COND_SEARCH_FOR";
        String dropSearchWhereQuery = "ALTER TABLE ACCESSRULES DROP COLUMN COND_SEARCH_WHERE";
        String addCustomCondQuery = SqlConnectionFactory.getDbmsType() == SqlConnection.DbmsType.EXTERNAL_POSTGRES
                ? "ALTER TABLE ACCESSRULES ADD COLUMN CUSTOM_COND text NOT NULL DEFAULT '" +
                "{\"groups\":[{\"conditions\":[{\"displayCondType\":\"ALWAYS\",\"condSearchFor\":\"\",\"condSearchWhere\":\"\"}]}]}'"
                : "ALTER TABLE ACCESSRULES ADD COLUMN CUSTOM_COND MEDIUMTEXT CHARACTER SET UTF8 NOT NULL DEFAULT '" +
                "{\"groups\":[{\"conditions\":[{\"displayCondType\":\"ALWAYS\",\"condSearchFor\":\"\",\"condSearchWhere\":\"\"}]}]}'";
        String updateCondType = "UPDATE ACCESSRULES SET COND_TYPE='CUSTOM' WHERE COND_TYPE NOT IN ('ALWAYS', 'NEVER')";

        // Order matters: the drops follow the filled map, the new column must exist before the
        // per-rule UPDATEs, and the CUSTOM update reuses the SELECT's filter so the same rules are
        // switched.
        connection.update(dropSearchForQuery);
        connection.update(dropSearchWhereQuery);
        connection.update(addCustomCondQuery);
        connection.update(updateCondType);

        String updateCondQuery = "UPDATE ACCESSRULES SET CUSTOM_COND=? WHERE ID=?";
        for (Map.Entry<Integer, CustomCondition> entry : condsMap.entrySet()) {
            int id = entry.getKey();
            CustomCondition cond = entry.getValue();
            String condStr;
            try {
                // A rule whose condition cannot be serialised is skipped and keeps the ADD COLUMN
                // default.
                condStr = new ObjectMapper().writeValueAsString(cond);
            } catch (JsonProcessingException ex) {
                continue;
            }
            connection.update(updateCondQuery, condStr, id);
        }
    }

    /**
     * Builds one group holding one DisplayCond, the same nesting as the column default; if any old
     * value is null, the no-argument DisplayCond replaces the stored values.
     */
    private static CustomCondition getCustomCondition(String condType, String searchFor, String searchWhere) {
        DisplayCond cond;
        if (condType == null || searchFor == null || searchWhere == null) {
            cond = new DisplayCond();
        } else {
            cond = new DisplayCond(condType, searchFor, searchWhere);
        }
        DisplayCondGroup group = new DisplayCondGroup(List.of(cond));
        return new CustomCondition(List.of(group));
    }

    private static void updatePersonalLocks(SqlConnection connection) throws SQLException {
        // Without this global nothing is written; with it, only personal IDs bound to that rule
        // get locks.
        Optional<Integer> ruleId = Globals.get().getIntOptional("REST_BLOCKING_RULE_ID");
        if (ruleId.isEmpty()) {
            return;
        }

        RulebindingRepo rulebindingRepo = RepositoryProvider.getInstance().getRepository(RulebindingRepo.class);
        PersonalLockRepo personalLockRepo = RepositoryProvider.getInstance().getRepository(PersonalLockRepo.class);
        long currentTime = System.currentTimeMillis();
        // One lock per binding, all stamped with the same millisecond time and an empty string; if
        // the rule has no bindings, an empty list is passed to create.
        List<PersonalLock> locks = rulebindingRepo.getByRuleId(ruleId.get()).stream()
                .map(Rulebinding::getPersonalId)
                .map(empId -> new PersonalLock(empId, PersonalLock.Type.LOCAL, "", currentTime))
                .toList();

        personalLockRepo.create(connection, locks);
    }

}
