/*
 * Migrates an existing database in four steps, run in sequence on one SqlConnection. Access-rule
 * conditions move from two search columns into a JSON CUSTOM_COND column. Every non-'DEP' PERSONAL
 * row gets a new PIN_CODE. QR and PIN key types are rewritten in PERSONAL, PERSONAL_KEYS and
 * BASIP_CARDS, and employees bound to the configured blocking rule get LOCAL personal locks. The
 * steps share no in-memory state; each reads what it needs from the tables, the licence file or
 * Globals.
 */
package com.zennenia.tc.adminui.dbservice.customupdate384;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.entities.PersonalLock;
import com.zennenia.tc.db.orm.entities.Rulebinding;
import com.zennenia.tc.db.orm.repository.PersonalLockRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.orm.repository.RulebindingRepo;
import com.zennenia.tc.tools.DisplayCond;
import com.zennenia.tc.tools.PinTools;
import com.zennenia.tc.tools.PinUtils;
import com.zennenia.tc.tools.customcondition.entity.CustomCondition;
import com.zennenia.tc.tools.customcondition.entity.DisplayCondGroup;
import org.json.JSONException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Update for conditions, PIN codes, card types and personal lock
 */
public class CustomUpdate384 {

    /**
     * Steps run in this fixed order; an SQLException from any step propagates and the steps after
     * it do not run.
     */
    public static void execute(SqlConnection connection) throws SQLException, JSONException {
        updateRuleCustomConditions(connection);
        generatePins(connection);
        updateCardType(connection);
        updatePersonalLocks(connection);
    }

    /**
     * Collects every rule whose COND_TYPE is neither ALWAYS nor NEVER into an ID-keyed map, then
     * alters the table, then writes each rule's condition back as JSON.
     */
    private static void updateRuleCustomConditions(SqlConnection connection) throws SQLException {
        String oldCondsQuery = "SELECT ID, COND_TYPE, COND_SEARCH_WHERE, COND_SEARCH_FOR FROM ACCESSRULES WHERE COND_TYPE NOT IN ('ALWAYS', 'NEVER')";
        Map<Integer, CustomCondition> condsMap = new HashMap<>();
        ResultSet rs = connection.query(oldCondsQuery);
        while (rs.next()) {
            int id = rs.getInt("ID");
            // getInt returns 0 for SQL NULL, so wasNull is what detects a missing ID; such rows
            // are logged and left out of the map.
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
        // The map must be filled before these drops, since the old search text exists only in the
        // dropped columns.
        String dropSearchForQuery = "ALTER TABLE ACCESSRULES DROP COLUMN COND_SEARCH_FOR";
        String dropSearchWhereQuery = "ALTER TABLE ACCESSRULES DROP COLUMN COND_SEARCH_WHERE";
        // The default is one group holding one ALWAYS condition with empty search strings, so
        // ALWAYS and NEVER rules, which are not rewritten below, end up with that value; only the
        // column type differs between external PostgreSQL and the other DBMS.
        String addCustomCondQuery = SqlConnectionFactory.getDbmsType() == SqlConnection.DbmsType.EXTERNAL_POSTGRES
                ? "ALTER TABLE ACCESSRULES ADD COLUMN CUSTOM_COND text NOT NULL DEFAULT '" +
                "{\"groups\":[{\"conditions\":[{\"displayCondType\":\"ALWAYS\",\"condSearchFor\":\"\",\"condSearchWhere\":\"\"}]}]}'"
                : "ALTER TABLE ACCESSRULES ADD COLUMN CUSTOM_COND MEDIUMTEXT CHARACTER SET UTF8 NOT NULL DEFAULT '" +
                "{\"groups\":[{\"conditions\":[{\"displayCondType\":\"ALWAYS\",\"condSearchFor\":\"\",\"condSearchWhere\":\"\"}]}]}'";
        // Uses the same filter as the SELECT above, so the rules it read are the ones switched to
        // CUSTOM.
        String updateCondType = "UPDATE ACCESSRULES SET COND_TYPE='CUSTOM' WHERE COND_TYPE NOT IN ('ALWAYS', 'NEVER')";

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
                // If serialisation fails, the rule is skipped and keeps the column default from
                // the ADD COLUMN above.
                condStr = new ObjectMapper().writeValueAsString(cond);
            } catch (JsonProcessingException ex) {
                continue;
            }
            connection.update(updateCondQuery, condStr, id);
        }
    }

    /**
     * Wraps one DisplayCond in one group inside one CustomCondition, the same nesting as the
     * column default; if any of the three old values is null, the no-argument DisplayCond is used
     * instead of the stored values.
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

    /**
     * Queues one UPDATE string per selected row, then runs them in batches; stopBatch is in
     * finally, so it runs whether or not the reads or batches throw.
     */
    private static void generatePins(SqlConnection connection) throws SQLException {
        String licenceNumber = getLicenceNumber();
        List<String> updatePinQueries = new ArrayList<>();
        String query = "SELECT ID, CODEKEY FROM PERSONAL WHERE TYPE != 'DEP'";

        try (ResultSet rs = connection.query(query)) {
            while (rs.next()) {

                int empId = rs.getInt("ID");
                byte[] bKey = rs.getBytes("CODEKEY");

                final String newPin;
                // Falls back to PinUtils.generateVerificationPin when the row has no CODEKEY or no
                // licence number was read; otherwise the PIN comes from PinTools.getPin on the key
                // bytes and the numeric licence ID.
                if (bKey == null || licenceNumber == null || licenceNumber.isEmpty()) {
                    newPin = PinUtils.generateVerificationPin();
                } else {
                    //filter out 'H'-prefix if it is present
                    int haspId = 0;
                    // licenceNumber is reassigned here, so the prefix is stripped on the first
                    // keyed row and later rows parse the stripped value, e.g. 'H123' becomes '123'
                    // and haspId 123.
                    if (licenceNumber.charAt(0) == 'H') {
                        licenceNumber = licenceNumber.substring(1);
                    }
                    try {
                        // If parsing fails, the exception is logged and haspId stays 0, which is
                        // still passed to getPin.
                        haspId = Integer.parseInt(licenceNumber);
                    } catch (Exception e) {
                        Common.logException(e);
                    }
                    // %04d left-pads with zeros to at least four digits, e.g. 42 becomes '0042';
                    // larger values keep all their digits.
                    newPin = String.format("%04d",
                            PinTools.getPin(bKey, haspId));
                }
                updatePinQueries.add(
                        String.format("UPDATE PERSONAL SET PIN_CODE='%s' WHERE ID=%s",
                                newPin, empId));
            }
            connection.startBatch();
            for (int i = 0; i < updatePinQueries.size(); i++) {
                connection.addBatch(updatePinQueries.get(i));
                // Flushes when i is a nonzero multiple of 1000: with 2500 queries the batch runs
                // at i=1000 (1001 statements) and at i=2000 (1000 statements), and the
                // executeBatch after the loop sends the remaining 499.
                if (i % 1000 == 0 && i != 0) {
                    connection.executeBatch();
                    connection.startBatch();
                }
            }
            connection.executeBatch();
        } finally {
            connection.stopBatch();
        }
    }

    /**
     * Returns the text after the first '=' (up to any next '=') on the first line containing
     * 'LicenceNumber', e.g. 'LicenceNumber=H123' gives 'H123'. An unknown OS, a missing key, or a
     * read or split error (logged) yields null.
     */
    private static @Nullable String getLicenceNumber() {
        String filePath;
        switch (Common.getOsType()) {
            case LINUX:
                filePath = "/etc/sphinx/licence.cfg";
                break;
            case WINDOWS:
                filePath = Common.getRootPath() + "/server/sphinxd/licence.cfg";
                break;
            default:
                return null;
        }
        try {
            List<String> lines = Files.readAllLines(Path.of(filePath));
            for (String l : lines) {
                if (l.contains("LicenceNumber")) {
                    return l.split("=")[1];
                }
            }
        } catch (Exception e) {
            Common.logException(e);
        }
        return null;
    }

    /**
     * Three passes set activeLegacyPin whenever a PIN-format employee, key or BASIP card is found,
     * while QR employees and their keys get KEY_TYPE 'QR'.
     */
    private static void updateCardType(SqlConnection connection) throws SQLException {
        boolean activeLegacyPin = false;

        // get all employees and their types from the PERSONAL table
        String query = "SELECT ID, EMP_TYPE, CODEKEY_DISP_FORMAT FROM PERSONAL WHERE TYPE != 'DEP'";
        Set<Integer> qrs = new HashSet<>();
        try (ResultSet rs = connection.query(query)) {
            while (rs.next()) {
                int empId = rs.getInt("ID");
                // set KEY_TYPE = 'QR' for employees who were QR
                if (rs.getString("EMP_TYPE")
                        .equals(PersonalDataItem.EmpType.QR_CODE.toString())) {
                    // Each QR match is updated at once through the same connection while the
                    // result set is still open, and its ID is kept for the PERSONAL_KEYS pass.
                    query = "UPDATE PERSONAL SET KEY_TYPE = 'QR' WHERE ID = ?";
                    connection.update(query, empId);
                    qrs.add(empId);
                } else if (rs.getString("CODEKEY_DISP_FORMAT").equals("PIN")) {
                    activeLegacyPin = true;
                }
            }
        }

        query = "SELECT ID, EMP_ID, CODEKEY_DISP_FORMAT FROM PERSONAL_KEYS";
        try (ResultSet rs = connection.query(query)) {
            while (rs.next()) {
                int empId = rs.getInt("EMP_ID");
                int keyId = rs.getInt("ID");
                // set KEY_TYPE = 'QR' for keys of employees who were QR
                if (qrs.contains(empId)) {
                    query = "UPDATE PERSONAL_KEYS SET KEY_TYPE = 'QR' WHERE ID = ?";
                    connection.update(query, keyId);
                } else if (rs.getString("CODEKEY_DISP_FORMAT").equals("PIN")) {
                    activeLegacyPin = true;
                }
            }
        }

        query = "SELECT COUNT(*) AS C FROM BASIP_CARDS WHERE CARD_TYPE = 'PIN'";
        try (ResultSet rs = connection.query(query)) {
            // BASIP cards are renamed from PIN to PIN_LEGACY here regardless of the other passes,
            // and any such card also sets the flag.
            if (rs.next() && rs.getInt("C") > 0) {
                activeLegacyPin = true;
                connection.update("UPDATE BASIP_CARDS SET CARD_TYPE = 'PIN_LEGACY' " +
                        "WHERE CARD_TYPE = 'PIN'");
            }
        }

        // The KEY_TYPE updates must run before the CODEKEY_DISP_FORMAT renames, because both
        // filter on CODEKEY_DISP_FORMAT = 'PIN', which no row matches after the rename; they
        // select by format alone, not by the QR set.
        if (activeLegacyPin) {
            connection.update("UPDATE PERSONAL SET KEY_TYPE = 'PIN_LEGACY'" +
                    " WHERE CODEKEY_DISP_FORMAT = 'PIN'");
            connection.update("UPDATE PERSONAL_KEYS SET KEY_TYPE = 'PIN_LEGACY'" +
                    " WHERE CODEKEY_DISP_FORMAT = 'PIN'");
            connection.update("UPDATE PERSONAL SET CODEKEY_DISP_FORMAT = 'PIN_LEGACY'" +
                    " WHERE CODEKEY_DISP_FORMAT = 'PIN'");
            connection.update("UPDATE PERSONAL_KEYS SET CODEKEY_DISP_FORMAT = 'PIN_LEGACY'" +
                    " WHERE CODEKEY_DISP_FORMAT = 'PIN'");
            connection.update("UPDATE PARAMI SET PARAMVALUE = 1 WHERE NAME = 'PIN_LEGACY_AVAILABLE'");
        }
    }

    /**
     * Exits without writing when the global REST_BLOCKING_RULE_ID is absent; otherwise builds one
     * LOCAL lock per binding of that rule, each with an empty string and one shared timestamp, and
     * writes them through the passed connection.
     */
    private static void updatePersonalLocks(SqlConnection connection) throws SQLException {
        Optional<Integer> ruleId = Globals.get().getIntOptional("REST_BLOCKING_RULE_ID");
        if (ruleId.isEmpty()) {
            return;
        }

        RulebindingRepo rulebindingRepo = RepositoryProvider.getInstance().getRepository(RulebindingRepo.class);
        PersonalLockRepo personalLockRepo = RepositoryProvider.getInstance().getRepository(PersonalLockRepo.class);
        long currentTime = System.currentTimeMillis();
        List<PersonalLock> locks = rulebindingRepo.getByRuleId(ruleId.get()).stream()
                .map(Rulebinding::getPersonalId)
                .map(empId -> new PersonalLock(empId, PersonalLock.Type.LOCAL, "", currentTime))
                .toList();

        personalLockRepo.create(connection, locks);
    }
}
