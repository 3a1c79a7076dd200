/*
 * Reads and writes rows of the PERSONAL table, which holds people (TYPE 'EMP') and departments
 * (TYPE 'DEP'), along with their rule bindings, contact fields, logins and AP management pins.
 * Loaded rows become PersonalDataItem objects that are combined with PERSONAL_KEYS and PHOTO data
 * and stored in EntityCache, and the get methods check that cache before querying. Main-rule
 * changes replace POWERIDX 15 bindings in RULEBINDINGS and write audit records inside one
 * SyncTransaction, which commits only when something changed. Connections come from the Repository
 * helpers executeQuery and executeUpdateQuery, from SqlPool alloc/release pairs, from
 * SqlConnection.staticQuery, or from the caller.
 */
package com.zennenia.tc.db.orm.repository;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditDescription;
import com.zennenia.tc.audit.entity.AuditField;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditObject;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditValuesMap;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.cache.EntityCache;
import com.zennenia.tc.db.orm.entities.AccessRuleOverview;
import com.zennenia.tc.db.orm.entities.Person;
import com.zennenia.tc.db.orm.entities.PersonBadge;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.entities.PersonalDataItem.CodeKey;
import com.zennenia.tc.db.orm.entities.PersonalDataItem.EmpType;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.fileimport.model.core.cache.SideParamImportCache;
import com.zennenia.tc.filter.cache.personal.PersonalSearchEntry;
import com.zennenia.tc.param.operatorrights.chooser.TreeUtils;
import com.zennenia.tc.personal.PersonalDataHolder;
import com.zennenia.tc.tools.EmpNotifications;
import com.zennenia.tc.tools.SqlUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.NullMarked;

/**
 * Has no instance fields. All state lives in the database, in EntityCache and in
 * PersonalDataHolder, so one instance can serve every caller.
 */
public class PersonalRepo extends Repository {

    /**
     * Fallback BADGE for a department that is not a guest department. It passes validateBadge
     * because it is at least 1.
     */
    public static final int EMP_DEFAULT_BADGE_ID = 1;
    /**
     * Fallback BADGE for a guest department, chosen when PersonalDataItem.isGuestDep() is true for
     * the parent.
     */
    public static final int GUEST_DEFAULT_BADGE_ID = 2;

    /**
     * Reports this repository's own class rather than an entity class.
     */
    @Override
    public Class<?> getType() {
        return PersonalRepo.class;
    }

    /**
     * Suggests the badge pair for a new person in department parentId. A value is reused only when
     * every available EMP row under that department shares it. For example, distinct rows (3,0)
     * and (3,5) keep badge A = 3, but badge B disagrees and drops to 0, giving (3,0). With no
     * rows, A comes from the guest flag and B is 0.
     */
    public PersonBadge getDefaultBadges(int parentId) {
        return executeQuery((sqlConnection) -> {
            int badgeA = 0;
            int badgeB = 0;
            boolean badgeAMatch = true;
            boolean badgeBMatch = true;
            boolean gotAnyRows = false;
            try {
                ResultSet resultSet =
                        sqlConnection.query("SELECT DISTINCT BADGE,BADGEB FROM PERSONAL WHERE TYPE='EMP' AND STATUS='AVAILABLE' AND PARENT_ID=" + parentId);
                // DISTINCT returns one row per different pair, so the loop only has to compare
                // each pair with the first one seen.
                while (resultSet.next()) {
                    int newBadgeA = resultSet.getInt("BADGE");
                    int newBadgeB = resultSet.getInt("BADGEB");
                    if (!gotAnyRows) {
                        badgeA = newBadgeA;
                        badgeB = newBadgeB;
                        gotAnyRows = true;
                    } else {
                        if (badgeA != newBadgeA) {
                            badgeAMatch = false;
                        }
                        if (badgeB != newBadgeB) {
                            badgeBMatch = false;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                badgeAMatch = false;
                badgeBMatch = false;
            }
            // Also covers the no-rows case, where badgeA is still its initial 0.
            if (!gotAnyRows || !badgeAMatch) {
                badgeA = Database.getPersonalDataHolder().getById(parentId).isGuestDep() ? GUEST_DEFAULT_BADGE_ID : EMP_DEFAULT_BADGE_ID;
            }
            if (!gotAnyRows || !badgeBMatch) {
                badgeB = 0;
            }
            // getInt returns 0 for SQL NULL, so a matched but empty or non-positive BADGE still
            // gets the department default. This keeps the result valid for validateBadge, which
            // requires at least 1.
            if (badgeA < 1) {
                badgeA = Database.getPersonalDataHolder().getById(parentId).isGuestDep() ? GUEST_DEFAULT_BADGE_ID : EMP_DEFAULT_BADGE_ID;
            }
            // Badge B may be 0 but never negative, which is the same range validateBadge enforces.
            if (badgeB < 0) {
                badgeB = 0;
            }
            return new PersonBadge(badgeA, badgeB);
        });
    }

    /**
     * Runs validateBadge first, so a bad badge throws IllegalArgumentException before any SQL
     * runs. Numbers and the creation time are formatted into the statement, while name, TABID and
     * PIN_CODE are bound as parameters. The expiration time goes in through an unquoted %s, so its
     * string form becomes part of the SQL text. STATUS is always 'AVAILABLE'.
     */
    public void addPerson(Person person) {
        validateBadge(person);
        String sQuery;

        if (person.getPinCode() != null) {
            sQuery = String.format(
                    "INSERT INTO PERSONAL (PARENT_ID,TYPE,EMP_TYPE,NAME,TABID,STATUS,CREATEDTIME,EXPTIME,BADGE,BADGEB,PIN_CODE) " +
                            "VALUES ( %d, '%s', '%s', ?, ?, 'AVAILABLE', '%s', %s, %d, %d, ? )",
                    person.getParentId(),
                    person.getType(),
                    person.getEmpType().toString(),
                    Common.formatDatetime(person.getCreationTime()),
                    person.getExpirationTime(),
                    person.getPersonBadge().getBadge(),
                    person.getPersonBadge().getBadgeb()
            );
        } else {
            // This branch writes the NULL literal for PIN_CODE, so only two placeholders remain to
            // bind.
            sQuery = String.format(
                    "INSERT INTO PERSONAL (PARENT_ID,TYPE,EMP_TYPE,NAME,TABID,STATUS,CREATEDTIME,EXPTIME,BADGE,BADGEB,PIN_CODE) " +
                            "VALUES ( %d, '%s', '%s', ?, ?, 'AVAILABLE', '%s', %s, %d, %d, NULL )",
                    person.getParentId(),
                    person.getType(),
                    person.getEmpType().toString(),
                    Common.formatDatetime(person.getCreationTime()),
                    person.getExpirationTime(),
                    person.getPersonBadge().getBadge(),
                    person.getPersonBadge().getBadgeb()
            );
        }

        // The order must match the ? marks: NAME, then TABID, then PIN_CODE when present. The
        // array length changes with the branch chosen above.
        Object[] params = person.getPinCode() != null
                ? new Object[]{person.getName(), person.getNumber(), person.getPinCode()}
                : new Object[]{person.getName(), person.getNumber()};
        executeUpdateQuery((sqlConnection) ->
                sqlConnection.update(sQuery, params)
        );
    }

    /**
     * Uses the caller's connection and lets SQLException propagate. This variant never sets
     * PIN_CODE. It writes the new generated ID back into the Person, reading it on the same
     * connection right after the insert.
     */
    public void addPerson(SqlConnection connection, Person person) throws SQLException {
        validateBadge(person);
        String sQuery;

        sQuery = String.format(
                "INSERT INTO PERSONAL (PARENT_ID,TYPE,EMP_TYPE,NAME,TABID,STATUS,CREATEDTIME,EXPTIME,BADGE,BADGEB) " +
                        "VALUES ( %d, '%s', '%s', ?, ?, 'AVAILABLE', '%s', %s, %d, %d )",
                person.getParentId(),
                person.getType(),
                person.getEmpType().toString(),
                Common.formatDatetime(person.getCreationTime()),
                person.getExpirationTime(),
                person.getPersonBadge().getBadge(),
                person.getPersonBadge().getBadgeb()
        );
        connection.update(sQuery, person.getName(), person.getNumber());
        int id = connection.queryLastAutoId("PERSONAL");
        person.setId(id);
    }

    /**
     * Enforces that the badge object exists, badge A is non-null and at least 1, and badge B is
     * non-null and at least 0. A value of 0 for B is accepted; it is what getDefaultBadges falls
     * back to.
     */
    private void validateBadge(Person person) {
        if (person.getPersonBadge() == null) {
            throw new IllegalArgumentException("badge is null");
        }
        if (person.getPersonBadge().getBadge() == null ||
                person.getPersonBadge().getBadge() < 1) {
            throw new IllegalArgumentException("invalid badge a id: " + person.getPersonBadge().getBadge());
        }
        if (person.getPersonBadge().getBadgeb() == null ||
                person.getPersonBadge().getBadgeb() < 0) {
            throw new IllegalArgumentException("invalid badge b id: " + person.getPersonBadge().getBadgeb());
        }
    }

    /**
     * Returns whatever queryLastAutoId reports for PERSONAL on the connection that executeQuery
     * supplies.
     */
    public int getLastPersonId() {
        return executeQuery(sqlConnection ->
                sqlConnection.queryLastAutoId("PERSONAL")
        );
    }

    /**
     * Binds one person to ruleId, which must exist and have POWERIDX 15; otherwise it returns
     * false without touching the database. It returns true only after the transaction commits. On
     * SQLException it logs, shows an error dialog and returns false. Try-with-resources then
     * closes the uncommitted transaction.
     */
    public boolean setMainRule(@NonNull AuditPoint auditPoint, int personId, int ruleId) {
        AccessRuleOverview mainRule = RepositoryProvider.getInstance()
                .getRepository(AccessRuleOverviewRepo.class).getAccessRuleOverview(ruleId);

        if (mainRule == null
                || mainRule.getPowerIdx() != 15) {
            return false;
        }

        try (SyncTransaction transaction = new SyncTransaction()) {
            ResultSet sqlRes = transaction.compute(connection -> connection.query("SELECT RULE_ID FROM RULEBINDINGS " +
                    "WHERE PERSONAL_ID=" + personId + " AND RULE_ID IN (SELECT ID FROM ACCESSRULES WHERE POWERIDX=15)"));
            // Holds an id only when exactly one POWERIDX 15 binding exists. Bindings {7} give 7;
            // zero bindings or {7, 9} give -1.
            int oldMainRuleId = -1;
            if (sqlRes.next()) {
                oldMainRuleId = sqlRes.getInt("RULE_ID");
                if (sqlRes.next()) {
                    oldMainRuleId = -1;
                }
            }
            // Already bound to this rule alone, so nothing is written and nothing is committed.
            if (oldMainRuleId == mainRule.getId()) {
                return false;
            }
            // With -1 (none or several old bindings), every POWERIDX 15 binding of the person is
            // removed. Otherwise only the single known one is removed.
            if (oldMainRuleId == -1) {
                transaction.update("DELETE FROM RULEBINDINGS WHERE PERSONAL_ID=" + personId + " AND RULE_ID IN (SELECT ID FROM ACCESSRULES WHERE POWERIDX=15)");
            } else {
                transaction.update("DELETE FROM RULEBINDINGS WHERE PERSONAL_ID=" + personId + " AND RULE_ID=" + oldMainRuleId);
            }
            transaction.update("INSERT INTO RULEBINDINGS (RULE_ID,PERSONAL_ID) VALUES ( " + ruleId + ", " + personId + ")");

            // For -1 this lookup may yield null. In that case the new rule is recorded as the
            // audit's second object.
            AccessRuleOverview oldRule = RepositoryProvider.getInstance()
                    .getRepository(AccessRuleOverviewRepo.class).getAccessRuleOverview(oldMainRuleId);
            saveMainRuleUpdateAudit(transaction, auditPoint, personId, oldRule == null ? mainRule : oldRule, mainRule.getName());
            transaction.commit();
            return true;
        } catch (SQLException e) {
            Common.logException(e);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        }
        return false;
    }

    /**
     * Bulk form of the single-person version above, done in one transaction. It returns false for
     * an empty list, a missing rule, a rule whose POWERIDX is not 15, or when no person needs a
     * change.
     */
    public boolean setMainRule(@NonNull AuditPoint auditPoint, List<Integer> personIds, int ruleId) {
        AccessRuleOverview mainRule = RepositoryProvider.getInstance()
                .getRepository(AccessRuleOverviewRepo.class).getAccessRuleOverview(ruleId);

        if (mainRule == null
                || mainRule.getPowerIdx() != 15
                || personIds.isEmpty()) {
            return false;
        }

        try (SyncTransaction transaction = new SyncTransaction()) {
            String ids = SqlUtils.toIdString(personIds);
            ResultSet sqlRes = transaction.compute(connection -> connection.query("SELECT PERSONAL_ID, RULE_ID FROM RULEBINDINGS " +
                    "WHERE PERSONAL_ID IN " + ids + " AND RULE_ID IN (SELECT ID FROM ACCESSRULES WHERE POWERIDX=15)"));
            // personalIds and oldMainRuleIds are parallel lists with one entry per existing
            // binding that differs from ruleId. personalWithoutBindings keeps only persons with no
            // POWERIDX 15 binding at all; a person already bound to ruleId is removed from it too.
            List<Integer> oldMainRuleIds = new ArrayList<>();
            List<Integer> personalIds = new ArrayList<>();
            Set<Integer> personalWithoutBindings = new HashSet<>(personIds);

            while (sqlRes.next()) {
                if (sqlRes.getInt("RULE_ID") != ruleId) {
                    oldMainRuleIds.add(sqlRes.getInt("RULE_ID"));
                    personalIds.add(sqlRes.getInt("PERSONAL_ID"));
                }
                personalWithoutBindings.remove(sqlRes.getInt("PERSONAL_ID"));
            }

            // Every person already has ruleId as their only POWERIDX 15 binding, so the
            // transaction closes without a commit.
            if (oldMainRuleIds.isEmpty() && personalWithoutBindings.isEmpty()) {
                return false;
            }

            if (!personalIds.isEmpty()) {
                String pIds = SqlUtils.toIdString(personalIds);
                // Old rule ids are deduplicated for the IN list. The delete matches every
                // combination of the listed persons and the listed rules.
                String rIds = SqlUtils.toIdString(new HashSet<>(oldMainRuleIds));
                transaction.update("DELETE FROM RULEBINDINGS WHERE PERSONAL_ID IN " + pIds + " AND RULE_ID IN " + rIds);
            }

            if (!personalIds.isEmpty() || !personalWithoutBindings.isEmpty()) {
                // Builds one multi-row VALUES clause. For example, persons {1,2,3}, ruleId 5 and
                // bindings (1,5),(2,7) give personalIds [2] and without {3}. The delete then
                // removes (2,7), the insert adds (5,2),(5,3), and person 1 is left alone.
                String values = Stream.concat(personalIds.stream(), personalWithoutBindings.stream())
                        .map(empId -> "(" + ruleId + "," + empId + ")")
                        .collect(Collectors.joining(","));

                String updateQuery = "INSERT INTO RULEBINDINGS (RULE_ID, PERSONAL_ID) VALUES " + values;
                transaction.update(updateQuery);
            }

            List<AccessRuleOverview> oldRules = RepositoryProvider.getInstance()
                    .getRepository(AccessRuleOverviewRepo.class).getAccessRulesOverview(oldMainRuleIds);
            // Pairs oldRules.get(i) with personalIds.get(i). This depends on
            // getAccessRulesOverview returning one entry per requested id, in request order, with
            // repeats kept.
            for (int i = 0; i < personalIds.size(); i++) {
                saveMainRuleUpdateAudit(transaction, auditPoint, personalIds.get(i), oldRules.get(i), mainRule.getName());
            }
            // Persons with no previous binding are audited with the new rule as the second object.
            for (Integer empId: personalWithoutBindings) {
                saveMainRuleUpdateAudit(transaction, auditPoint, empId, mainRule, mainRule.getName());
            }

            transaction.commit();
            return true;
        } catch (SQLException e) {
            Common.logException(e);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        }
        return false;
    }

    /**
     * Records the person as the first object, the rule passed in as the second, the new rule name
     * as the EMP_MAIN_RULE value, and the person id as the link. The record goes through the same
     * transaction as the binding changes. The person is looked up in PersonalDataHolder, not in
     * this repository.
     */
    private void saveMainRuleUpdateAudit(
            SyncTransaction transaction,
            @NonNull AuditPoint point,
            int empId,
            AccessRuleOverview rule,
            String newName
    ) throws SQLException {
        PersonalDataItem item = Database.getPersonalDataHolder().getById(empId);

        AuditObject firstObject = AuditObject.of(item);
        AuditObject secondObject = AuditObject.of(rule);
        AuditDescription description = AuditDescription.of(AuditAction.EMP_MAIN_RULE_UPDATE, item.name, newName);
        AuditValuesMap newValues = new AuditValuesMap();
        newValues.add(AuditField.EMP_MAIN_RULE, newName);
        AuditLog auditLog = AuditLog.builder(point, description)
                .newValues(newValues)
                .firstObject(firstObject)
                .secondObject(secondObject)
                .objLink(item.id)
                .build();
        transaction.audit(auditLog);
    }

    /**
     * Ids 0, -1 and -3 are answered with PersonalDataHolder roots without querying. Other ids are
     * served from EntityCache first, then loaded. getFromDb returns an empty list for any other id
     * of 0 or below, such as -2, and for an id with no row, so result.get(0) throws
     * IndexOutOfBoundsException in those cases.
     */
    public PersonalDataItem get(int id) {
        if (id == 0) {
            return PersonalDataHolder.getInstance().getObjectRoot();
        }
        if (id == -1) {
            return PersonalDataHolder.getInstance().getRoot();
        }
        if (id == -3) {
            return PersonalDataHolder.getInstance().getGlobalDeploymentRoot();
        }
        PersonalDataItem personalDataItem = EntityCache.get(PersonalDataItem.class, id);
        if (personalDataItem != null) {
            return personalDataItem;
        } else {
            List<PersonalDataItem> result = getFromDb(Collections.singletonList(id));
            return result.get(0);
        }
    }

    /**
     * Loads all uncached ids in one batch, then reads every id back from the cache, so input order
     * and duplicates are kept. Ids still missing are skipped silently. The batch is
     * all-or-nothing: if uncached ids 5 and -2 are requested together, getFromDb skips the whole
     * batch and neither appears. Null or empty input gives an empty list.
     */
    public LinkedList<PersonalDataItem> get(Collection<Integer> ids) {
        LinkedList<PersonalDataItem> result = new LinkedList<>();
        if (ids != null && !ids.isEmpty()) {
            getFromDb(ids.stream()
                    .filter(id -> EntityCache.get(PersonalDataItem.class, id) == null)
                    .collect(Collectors.toCollection(LinkedList::new)));

            ids.forEach((id) -> {
                PersonalDataItem item = EntityCache.get(PersonalDataItem.class, id);
                if (item != null) {
                    result.add(item);
                }
            });
        }
        return result;
    }

    /**
     * Returns nothing unless every id is positive. It runs three queries on one connection: the
     * listed ids' PERSONAL_KEYS rows, every PHOTO id, and the PERSONAL rows themselves. Each built
     * item is put into EntityCache and added to result, which is filled inside the lambda and
     * returned from outside it.
     */
    private LinkedList<PersonalDataItem> getFromDb(Collection<Integer> ids) {
        LinkedList<PersonalDataItem> result = new LinkedList<>();
        if (ids.isEmpty() || ids.stream().anyMatch(item -> item <= 0)) {
            return result;
        }

        executeQuery(sqlConnection -> {
                    // Produces a parenthesised list, for example ids 4 and 9 become "(4,9)".
                    String idsString = ids.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));

                    Map<Integer, ArrayList<CodeKey>> personalKeys = new HashMap<>();
                    ResultSet sqlRes = sqlConnection.query("SELECT EMP_ID, CODEKEY,CODEKEY_DESC FROM PERSONAL_KEYS WHERE EMP_ID IN " + idsString);
                    while (sqlRes.next()) {
                        int empId = sqlRes.getInt(1);
                        List<CodeKey> empKeys = personalKeys.computeIfAbsent(empId, k -> new ArrayList<>());
                        empKeys.add(new CodeKey(sqlRes.getBytes(2), Common.bytesToStr(sqlRes.getBytes(3))));
                    }

                    // Reads all photo ids, not just the requested ones. The set only answers
                    // whether each loaded id has a photo.
                    sqlRes = sqlConnection.query("SELECT ID FROM PHOTO");
                    HashSet<Integer> photos = new HashSet<>();
                    while (sqlRes.next()) {
                        photos.add(sqlRes.getInt(1));
                    }

                    String sQuery = "SELECT ID,PARENT_ID,TYPE,EMP_TYPE,NAME,TABID,POS,STATUS,CODEKEY,CODEKEY_DESC,EMAIL,PIN_CODE,USER_ENABLED,IS_GLOBAL FROM PERSONAL WHERE ID IN " + idsString;
                    sqlRes = sqlConnection.query(sQuery);
                    while (sqlRes.next()) {
                        int id = sqlRes.getInt(1);
                        int parentId = sqlRes.getInt(2);
                        String sType = sqlRes.getString(3);
                        // An EMP_TYPE that fromString does not recognise yields null and falls
                        // back to EmpType.EMP.
                        EmpType empType = EmpType.fromString(Common.bytesToStr(sqlRes.getBytes(4)));
                        if (empType == null) {
                            empType = EmpType.EMP;
                        }
                        String sName = Common.bytesToStr(sqlRes.getBytes(5));
                        String sTabId = Common.bytesToStr(sqlRes.getBytes(6));
                        String sPosition = Common.bytesToStr(sqlRes.getBytes(7));
                        final byte[] bKey = sqlRes.getBytes(9);
                        final String codekeyDesc = Common.bytesToStr(sqlRes.getBytes(10));
                        // Only the exact TYPE 'EMP' counts as a person; 'DEP' and any other type
                        // give false.
                        boolean isEmp = "EMP".equals(sType);
                        // The row's own CODEKEY and CODEKEY_DESC are appended after any
                        // PERSONAL_KEYS entries. This happens even when those columns are NULL,
                        // which gives a CodeKey built from nulls.
                        ArrayList<CodeKey> empKeys = personalKeys.computeIfAbsent(id, k -> new ArrayList<>());
                        empKeys.add(new CodeKey(bKey, codekeyDesc));
                        String email = sqlRes.getString(11);

                        boolean userEnabled = sqlRes.getBoolean(13);
                        boolean isGlobal = sqlRes.getBoolean(14);

                        PersonalDataItem item = new PersonalDataItem(id, parentId, sName, sTabId, sPosition, empKeys, isEmp, empType, photos.contains(id), email, userEnabled, isGlobal);
                        // Only STATUS 'FIRED' marks the item fired; 'AVAILABLE' and any other
                        // value leave it unfired.
                        boolean isFired = sqlRes.getString(8).equals("FIRED");
                        item.setFired(isFired);

                        // Replaces any earlier cached item for this id, and get() reads the new
                        // one from then on.
                        EntityCache.put(PersonalDataItem.class, item.id, item);
                        result.add(item);
                    }
                    return result;
                }
        );
        return result;
    }

    /**
     * Contact data and note (DESCRIPTION) of every PERSONAL row, for the text filters of the
     * personal tab.
     */
    public List<PersonalSearchEntry> getPersonalSearchEntries() throws SQLException {
        List<PersonalSearchEntry> result = new ArrayList<>();
        // The pooled connection is released in finally even when the query throws. The ResultSet
        // is closed by try-with-resources, and SQLException reaches the caller.
        SqlConnection connection = SqlPool.alloc();
        try (ResultSet resultSet = connection.query("SELECT ID, SMS_TARGETNUMBER, EMAIL, TELEGRAM_CHATID, DESCRIPTION, MAX_CHATID FROM PERSONAL")) {
            while (resultSet.next()) {
                result.add(new PersonalSearchEntry(resultSet.getInt("ID"), resultSet.getString("SMS_TARGETNUMBER"),
                        resultSet.getString("EMAIL"), resultSet.getString("TELEGRAM_CHATID"),
                        Common.bytesToStr(resultSet.getBytes("DESCRIPTION")), resultSet.getString("MAX_CHATID")));
            }
        } finally {
            SqlPool.release(connection);
        }
        return result;
    }

    /**
     * filter is a raw SQL WHERE fragment appended as written, for example "PARENT_ID=12 AND
     * TYPE='EMP'". Matching ids are resolved through get(Collection), so cached items are reused
     * and the rest are loaded.
     */
    public LinkedList<PersonalDataItem> getFiltered(String filter) {
        return executeQuery(sqlConnection -> {
            ResultSet resultSet = sqlConnection.query("SELECT ID FROM PERSONAL WHERE " + filter);
            LinkedList<Integer> ids = new LinkedList<>();
            while (resultSet.next()) {
                ids.add(resultSet.getInt(1));
            }

            return get(ids);
        });
    }

    public Map<Integer, Integer> getFilteredIdAndParentID(String filter) {
        return executeQuery(sqlConnection -> {
            ResultSet resultSet = sqlConnection
                    .query("SELECT ID, PARENT_ID FROM PERSONAL WHERE " + filter);
            // TreeMap keeps the ids in ascending order, each mapped to its PARENT_ID.
            Map<Integer, Integer> ids = new TreeMap<>();
            while (resultSet.next()) {
                ids.put(resultSet.getInt("ID"), resultSet.getInt("PARENT_ID"));
            }
            return ids;
        });
    }

    /**
     * True when no other available EMP row, meaning any row except empId's own, uses this login.
     * Fired rows and departments do not count. A null ResultSet also counts as unique. Any
     * exception returns false, so the login is then treated as taken.
     */
    public boolean isNewLoginUnique(int empId, String login) {
        boolean isLoginUnique = false;
        SqlConnection connection = SqlPool.alloc();
        try {
            ResultSet resultSet = connection.query("SELECT ID FROM PERSONAL WHERE TYPE='EMP' AND STATUS='AVAILABLE' AND USER_LOGIN=? AND ID<>" + empId, login);
            if (resultSet == null || !resultSet.next()) {
                isLoginUnique = true;
            }
        } catch (Exception e) {
            Common.logException("(PersonalDataHolder.updateFromDb)", e);

            return isLoginUnique;
        } finally {
            SqlPool.release(connection);
        }
        return isLoginUnique;
    }

    /**
     * Loads every PERSONAL row and refreshes EntityCache for each one.
     */
    public List<PersonalDataItem> getAll() {
        return getFromDb();
    }

    /**
     * Same construction as the batch loader, but with no id filter and with columns read by name.
     * PIN_CODE is not selected here.
     */
    private List<PersonalDataItem> getFromDb() {
        List<PersonalDataItem> result = new LinkedList<>();
        executeQuery((conn) -> {
            Map<Integer, ArrayList<CodeKey>> personalKeys = new HashMap<>();
            ResultSet sqlRes = conn.query("SELECT EMP_ID, CODEKEY,CODEKEY_DESC FROM PERSONAL_KEYS");
            while (sqlRes.next()) {
                int empId = sqlRes.getInt("EMP_ID");
                List<CodeKey> empKeys = personalKeys.computeIfAbsent(empId, k -> new ArrayList<>());
                empKeys.add(new CodeKey(sqlRes.getBytes("CODEKEY"), Common.bytesToStr(sqlRes.getBytes("CODEKEY_DESC"))));
            }

            sqlRes = conn.query("SELECT ID FROM PHOTO");
            HashSet<Integer> photos = new HashSet<>();
            while (sqlRes.next()) {
                photos.add(sqlRes.getInt("ID"));
            }

            String sQuery = "SELECT ID,PARENT_ID,TYPE,EMP_TYPE,NAME,TABID,POS,STATUS,CODEKEY,CODEKEY_DESC,EMAIL,USER_ENABLED,IS_GLOBAL FROM PERSONAL";
            sqlRes = conn.query(sQuery);
            while (sqlRes.next()) {
                int id = sqlRes.getInt("ID");
                int parentId = sqlRes.getInt("PARENT_ID");
                String sType = sqlRes.getString("TYPE");
                EmpType empType = EmpType.fromString(Common.bytesToStr(sqlRes.getBytes("EMP_TYPE")));
                if (empType == null) {
                    empType = EmpType.EMP;
                }
                String sName = Common.bytesToStr(sqlRes.getBytes("NAME"));
                String sTabId = Common.bytesToStr(sqlRes.getBytes("TABID"));
                String sPosition = Common.bytesToStr(sqlRes.getBytes("POS"));
                final byte[] bKey = sqlRes.getBytes("CODEKEY");
                final String codekeyDesc = Common.bytesToStr(sqlRes.getBytes("CODEKEY_DESC"));
                boolean isEmp = "EMP".equals(sType);
                ArrayList<CodeKey> empKeys = personalKeys.computeIfAbsent(id, k -> new ArrayList<>());
                empKeys.add(new CodeKey(bKey, codekeyDesc));
                String email = sqlRes.getString("EMAIL");

                boolean userEnabled = sqlRes.getBoolean("USER_ENABLED");
                boolean isGlobal = sqlRes.getBoolean("IS_GLOBAL");

                PersonalDataItem item = new PersonalDataItem(id, parentId, sName, sTabId, sPosition, empKeys, isEmp, empType, photos.contains(id), email, userEnabled, isGlobal);
                boolean isFired = sqlRes.getString("STATUS").equals("FIRED");
                item.setFired(isFired);

                EntityCache.put(PersonalDataItem.class, item.id, item);
                result.add(item);
            }
            return result;
        });
        return result;
    }

    /**
     * Starts from the person's name and checks it against USER_LOGIN on every other row, whatever
     * its type or status. While it is taken, the candidate becomes the last eight digits of the
     * current millisecond clock; a reading of 123456789012 gives "56789012". On SQLException the
     * current candidate is returned unchecked.
     */
    public String genNewLogin(int empId) {
        String sName = get(empId).name;
        SqlConnection connection = SqlPool.alloc();
        try {
            while (true) {
                ResultSet resultSet = connection.query("SELECT ID FROM PERSONAL WHERE USER_LOGIN=? AND ID<>" + empId, sName);
                if (resultSet != null && resultSet.next()) {
                    String time = String.valueOf(System.currentTimeMillis());
                    sName = time.substring(time.length() - 8);
                } else {
                    break;
                }
            }
        } catch (SQLException e) {
            Common.logException("(PersonalDataHolder.updateFromDb)", e);
        } finally {
            SqlPool.release(connection);
        }
        return sName;
    }

    /**
     * Zeroes the seconds field of both times, then writes the start into START_TIME and
     * ACCESS_OBJECT_START_TIME and the expiry into EXPTIME and ACCESS_OBJECT_END_TIME. The holder
     * entry is refreshed from the database and the main window is notified. Any exception,
     * including a null Date reaching Calendar.setTime, ends in a fatal error dialog.
     */
    public void updateQrStartExpAndAccObjStartEndTime(int empId, Date startTime, Date expTime) {
        SqlConnection connection = SqlPool.alloc();
        try {
            Calendar cl = Common.createCalendar();
            cl.setTime(startTime);
            cl.set(Calendar.SECOND, 0);
            startTime = new Timestamp(cl.getTime().getTime());
            cl.setTime(expTime);
            cl.set(Calendar.SECOND, 0);
            expTime = new Timestamp(cl.getTime().getTime());

            String sQuery = "UPDATE PERSONAL SET START_TIME=?, ACCESS_OBJECT_START_TIME=?, EXPTIME=?, ACCESS_OBJECT_END_TIME=? WHERE ID=?";
            connection.update(sQuery, startTime, startTime, expTime, expTime, empId);
            Database.getPersonalDataHolder().updateFromDb(empId);
            MainWindow.get().notifyNeedWriteDb();
        } catch (Exception e) {
            Common.logException(e);
            Common.fatalError(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        } finally {
            SqlPool.release(connection);
            connection = null;
        }
    }

    /**
     * Keys are EmpNotifications.Type names. SMS, PUSH and VIBER all take SMS_TARGETNUMBER. An
     * unknown id gives an empty map, and an SQLException is only logged.
     */
    public HashMap<String, String> getContactInformation(int empId) {
        HashMap<String, String> map = new HashMap<>();
        SqlConnection connection = SqlPool.alloc();
        String query = String.format("SELECT SMS_TARGETNUMBER, EMAIL, TELEGRAM_CHATID, MAX_CHATID FROM PERSONAL WHERE ID=%d", empId);
        try {
            ResultSet resultSet = connection.query(query);
            if (resultSet != null && resultSet.next()) {
                map.put(EmpNotifications.Type.SMS.toString(), resultSet.getString("SMS_TARGETNUMBER"));
                map.put(EmpNotifications.Type.PUSH.toString(), resultSet.getString("SMS_TARGETNUMBER"));
                map.put(EmpNotifications.Type.VIBER.toString(), resultSet.getString("SMS_TARGETNUMBER"));
                map.put(EmpNotifications.Type.EMAIL.toString(), resultSet.getString("EMAIL"));
                map.put(EmpNotifications.Type.TELEGRAM.toString(), resultSet.getString("TELEGRAM_CHATID"));
                map.put(EmpNotifications.Type.MAX.toString(), resultSet.getString("MAX_CHATID"));
            }
        } catch (SQLException e) {
            Common.logException(e);
        } finally {
            SqlPool.release(connection);
        }
        return map;
    }

    /**
     * Same mapping as the single-id version, one inner map per row found. Ids with no row get no
     * entry. An empty list returns before a connection is allocated. SQLException propagates after
     * the connection is released.
     */
    public HashMap<Integer, HashMap<String, String>> getContactInformation(List<Integer> empIds) throws SQLException {
        HashMap<Integer, HashMap<String, String>> resultMap = new HashMap<>();
        if (empIds.isEmpty()) {
            return resultMap;
        }

        SqlConnection connection = SqlPool.alloc();

        String idsString = SqlUtils.toIdString(empIds);
        String query = String.format(
                "SELECT ID, SMS_TARGETNUMBER, EMAIL, TELEGRAM_CHATID, MAX_CHATID " +
                        "FROM PERSONAL " +
                        "WHERE ID IN %s",
                idsString
        );

        try (ResultSet resultSet = connection.query(query)) {
            while (resultSet != null && resultSet.next()) {
                int empId = resultSet.getInt("ID");
                HashMap<String, String> map = new HashMap<>();
                map.put(EmpNotifications.Type.SMS.toString(), resultSet.getString("SMS_TARGETNUMBER"));
                map.put(EmpNotifications.Type.PUSH.toString(), resultSet.getString("SMS_TARGETNUMBER"));
                map.put(EmpNotifications.Type.VIBER.toString(), resultSet.getString("SMS_TARGETNUMBER"));
                map.put(EmpNotifications.Type.EMAIL.toString(), resultSet.getString("EMAIL"));
                map.put(EmpNotifications.Type.TELEGRAM.toString(), resultSet.getString("TELEGRAM_CHATID"));
                map.put(EmpNotifications.Type.MAX.toString(), resultSet.getString("MAX_CHATID"));
                resultMap.put(empId, map);
            }
        } finally {
            SqlPool.release(connection);
        }

        return resultMap;
    }

    /**
     * Builds a parent-to-children map from the rows that match filter, then walks it from root.id
     * through TreeUtils.forEach, collecting each id reached. A matching row is kept only if every
     * ancestor between it and root also matched. With root 1 and matches 2 (parent 1), 3 (parent
     * 2) and 5 (parent 4, unmatched), 5 is never reached.
     */
    public List<PersonalDataItem> getSubTreeFiltered(PersonalDataItem root, String filter) {
        Objects.requireNonNull(root);
        Objects.requireNonNull(filter);

        String query = "SELECT ID, PARENT_ID FROM PERSONAL WHERE " + filter;
        return executeQuery((conn) -> {
            ResultSet resultSet = conn.query(query);
            Map<Integer, Set<Integer>> idToChildrenMap = new HashMap<>();
            while (resultSet.next()) {
                int id = resultSet.getInt("ID");
                int parentId = resultSet.getInt("PARENT_ID");
                idToChildrenMap.computeIfAbsent(parentId, v -> new HashSet<>()).add(id);
            }

            Set<Integer> filtered = new HashSet<>();
            // Ids with no matching children get an empty set, which ends the walk on that branch.
            TreeUtils.forEach(root.id, item -> idToChildrenMap.getOrDefault(item, new HashSet<>()), filtered::add);
            return get(filtered);
        });
    }

    /**
     * Returns only direct children of parentId that are available departments. It runs on the
     * caller's connection with parentId bound as a parameter.
     */
    public Set<Integer> getAllChildrenForParent(SqlConnection connection, int parentId) throws SQLException {
        Objects.requireNonNull(connection);
        Set<Integer> result = new HashSet<>();
        try (ResultSet rs = connection.query("SELECT ID FROM PERSONAL WHERE PARENT_ID=? AND STATUS='AVAILABLE' AND TYPE='DEP'", parentId)) {
            while (rs.next()) {
                result.add(rs.getInt(1));
            }
        }
        return result;
    }

    /**
     * Covers available rows of every TYPE and reads them through SqlConnection.staticQuery rather
     * than a pooled connection.
     */
    public Set<SideParamImportCache.PersonalDTOForImport> getAllAvailPersonal() throws SQLException {
        Set<SideParamImportCache.PersonalDTOForImport> allDepNames = new HashSet<>();
        ResultSet res = SqlConnection.staticQuery("SELECT ID, TYPE, NAME FROM PERSONAL WHERE STATUS='AVAILABLE'");
        while (res.next()) {
            allDepNames.add(new SideParamImportCache.PersonalDTOForImport(res.getInt("ID"), res.getString("TYPE"), res.getString("NAME")));
        }
        return allDepNames;
    }

    /**
     * Returns "" both when no row exists and when the column is NULL, so callers never receive
     * null.
     */
    public @NonNull String getAPManagementPin(int empId) throws SQLException {
        String pin = "";
        String query = String.format("SELECT AP_MANAGEMENT_PIN FROM PERSONAL WHERE ID=%d", empId);
        ResultSet resultSet = SqlConnection.staticQuery(query);
        if (resultSet.next()) {
            pin = resultSet.getString("AP_MANAGEMENT_PIN");
        }
        return pin == null ? "" : pin;
    }

    /**
     * An empty pin is stored as NULL, which getAPManagementPin later reads back as "".
     */
    public void updateAPManagementPin(SqlConnection connection, int empId, @NonNull String empPin) throws SQLException {
        if (empPin.isEmpty()) {
            connection.update("UPDATE PERSONAL SET AP_MANAGEMENT_PIN=NULL WHERE ID=?", empId);
            return;
        }

        connection.update("UPDATE PERSONAL SET AP_MANAGEMENT_PIN=? WHERE ID=?", empPin, empId);
    }

    /**
     * Checks every available row, including the person's own, since no ID is excluded, unlike
     * isNewLoginUnique.
     */
    public boolean isApManagementPinUnique(@NonNull String empPin) throws SQLException {
        SqlConnection connection = SqlPool.alloc();
        try {
            ResultSet resultSet = connection.query("SELECT ID FROM PERSONAL WHERE AP_MANAGEMENT_PIN=? AND STATUS='AVAILABLE'", empPin);
            return !resultSet.next();
        } finally {
            SqlPool.release(connection);
        }
    }

    /**
     * Rows whose pin is NULL add a single null element to the set.
     */
    public @NonNull Set<String> getAPManagementPins() throws SQLException {
        Set<String> pins = new HashSet<>();
        ResultSet resultSet = SqlConnection.staticQuery("SELECT AP_MANAGEMENT_PIN FROM PERSONAL WHERE STATUS='AVAILABLE'");
        while (resultSet.next()) {
            pins.add(resultSet.getString("AP_MANAGEMENT_PIN"));
        }
        return pins;
    }

    @NullMarked
    public Set<Integer> getIdsByEmpType(EmpType empType) throws SQLException {
        Set<Integer> qrIds = new HashSet<>();
        ResultSet rs = SqlConnection.staticQuery("SELECT ID FROM PERSONAL WHERE STATUS='AVAILABLE' AND EMP_TYPE = '" + empType.name() + "'");
        while (rs.next()) {
            qrIds.add(rs.getInt("ID"));
        }
        return qrIds;
    }

}
