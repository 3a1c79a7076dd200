/*
 * Writes audit rows into the USERLOG table. Each row holds the current user's id, the local IP
 * address, an access point id, an object id and a text. A lazily created singleton registers three
 * BindingsHolder change listeners when it is first built, so employee, device and zone binding
 * changes of access rules are logged without explicit calls. The public static entry points go
 * either to a single-row insert or to a batched multi-row insert run inside one transaction.
 * logAccessRuleChange compares two AccessRule objects field by field and writes one text row for
 * each field that differs. SQLExceptions are logged and shown in a dialog but not rethrown.
 */
package com.zennenia.tc;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.db.orm.entities.AccessRuleOverview;
import com.zennenia.tc.db.orm.repository.AccessRuleOverviewRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.personaltab.PersonalTab;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.tools.bindings.BindingsHolder;
import com.zennenia.tc.users.ActiveUser;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
public class UserLog {

    /**
     * One row to insert: apId goes to the APID column and empId to OBJID. logImpl keeps one of the
     * two fixed and varies the other over a collection.
     */
    private record UserLogPair(int apId, int empId) {
    }

    /**
     * Set on the first get() call and reused afterwards. Building a second instance would register
     * the binding listeners a second time, so construction only happens through get().
     */
    private static @Nullable UserLog instance = null;
    /**
     * Fetched once in the constructor and used by the listeners to turn a rule key into the rule
     * name shown in the log text.
     */
    private final AccessRuleOverviewRepo repo;

    /**
     * Besides obtaining the repository, registers the three binding listeners; this runs once per
     * instance, which get() keeps to one.
     */
    private UserLog() {
        repo = RepositoryProvider.getInstance().getRepository(AccessRuleOverviewRepo.class);
        // A rule's employee bindings changed: every added and every removed employee id becomes
        // its own row with APID 0, and the text names the rule. If the lookup returns null or not
        // exactly one overview, the listener returns before logging anything. For example, a key
        // that matches no rule gives an empty list, and that change is not recorded.
        BindingsHolder.addChangeListener(BindingsHolder.Type.RULE_EMPS, (key, addSet, removeSet) -> {
            List<AccessRuleOverview> accessRuleOverviews = repo.getAccessRulesIgnoreEscort(Collections.singleton(key));
            if (accessRuleOverviews == null || accessRuleOverviews.size() != 1) {
                return;
            }
            // Both sets are passed even when one is empty. An empty set writes no rows, but
            // saveToDb still opens and commits a transaction for it.
            logEmps(addSet, Common.getStr("UserLog.rules.empAdded", accessRuleOverviews.get(0).getName()));
            logEmps(removeSet, Common.getStr("UserLog.rules.empDeleted", accessRuleOverviews.get(0).getName()));
        });

        // A rule's device bindings changed: each added or removed access point id becomes its own
        // row with OBJID 0, and the text names the rule fetched with getAccessRuleOverview.
        BindingsHolder.addChangeListener(BindingsHolder.Type.RULE_DEVS, (key, addSet, removeSet) -> {
            AccessRuleOverview ruleOverview = repo.getAccessRuleOverview(key);
            logAps(addSet, Common.getStr("RulesTab.Edit.ApChangedLog.Add", ruleOverview.getName()));
            logAps(removeSet, Common.getStr("RulesTab.Edit.ApChangedLog.Remove", ruleOverview.getName()));
        });

        // Zone changes write a single row with both ids 0. The added and removed zone sets are not
        // written; only the rule name and a fixed label are.
        BindingsHolder.addChangeListener(BindingsHolder.Type.RULE_ZONES, (key, addSet, removeSet) ->
                log(Common.getStr("RulesTab.Rule") + " '" + repo.getAccessRuleOverview(key).getName() + "' " + Common.getStr("RulesTab.Edit.ZonesChangedLog")));
    }

    /**
     * Builds the singleton so that the listeners are registered. A later call, or the first log
     * call, reuses the same instance and adds no further listeners. Binding changes made before
     * the instance exists are not logged by this class.
     */
    public static void init() {
        get();
    }

    private static UserLog get() {
        // The instance is created on the first call only, so the constructor's listener
        // registration runs once.
        if (instance == null) instance = new UserLog();
        return instance;
    }

    /**
     * Pairs the single access point id with each employee id. For example, apId 0 and empIds [5,
     * 7] give rows (0,5) and (0,7); an empty collection gives no pairs.
     */
    private void logImpl(int apId, @Nullable String logText, Collection<Integer> empIds) {
        List<UserLogPair> userLogPairs = empIds.stream().map(empId -> new UserLogPair(apId, empId)).toList();
        saveToDb(userLogPairs, logText);
    }

    /**
     * Mirror of the other overload: each access point id is paired with the single employee id.
     * For example, apIds [3, 4] and empId 0 give (3,0) and (4,0).
     */
    private void logImpl(Collection<Integer> apIds, @Nullable String logText, int empId) {
        List<UserLogPair> userLogPairs = apIds.stream().map(apId -> new UserLogPair(apId, empId)).toList();
        saveToDb(userLogPairs, logText);
    }

    /**
     * Inserts all pairs with the same logText inside one SyncTransaction. The commit is reached
     * only after every batch has run without an SQLException.
     */
    private void saveToDb(List<UserLogPair> pairs, @Nullable String logText) {
        // The pairs are copied into an ArrayList and split by PersonalTab.batches with size 1000,
        // which keeps each statement at no more than 5000 bound parameters. For example, 2500
        // pairs would give three INSERTs with 1000, 1000 and 500 value tuples.
        List<List<UserLogPair>> batches = PersonalTab.batches(new ArrayList<>(pairs), 1000).toList();

        try (SyncTransaction syncTransaction = new SyncTransaction()) {
            // The user id and the IP are read once per call, so every row written by this call
            // shares them.
            int userId = ActiveUser.getUser().getId();
            String userIp = Server.get().getLocalIpAddress();
            for (List<UserLogPair> batchedPairs : batches) {
                // Each batch becomes one multi-row INSERT with a (?,?,?,?,?) tuple per pair,
                // separated by commas.
                StringBuilder sql = new StringBuilder("INSERT INTO USERLOG (USERID,CLIENTIP,APID,OBJID,TEXT) VALUES ");

                // Five parameters per tuple, in the column order of the INSERT. inputArgNum walks
                // the array, so after k pairs it equals 5k, keeping placeholders and arguments
                // aligned.
                Object[] inputArgs = new Object[batchedPairs.size() * 5];
                int inputArgNum = 0;
                for (UserLogPair pair : batchedPairs) {
                    // inputArgNum is 0 only before the first tuple, so commas go between tuples
                    // and never before the first one.
                    if (inputArgNum > 0) {
                        sql.append(",");
                    }
                    sql.append("(?,?,?,?,?)");

                    inputArgs[inputArgNum++] = userId;
                    inputArgs[inputArgNum++] = userIp;
                    inputArgs[inputArgNum++] = pair.apId();
                    inputArgs[inputArgNum++] = pair.empId();
                    inputArgs[inputArgNum++] = logText;
                }
                // An empty batch would leave the SQL ending at VALUES with no tuples, so the
                // statement is only executed once at least one tuple has been added.
                if (inputArgNum > 0) {
                    syncTransaction.update(sql.toString(), inputArgs);
                }
            }
            // Commits once, after all batches. An SQLException in any batch jumps to the catch
            // block and skips this commit.
            syncTransaction.commit();
        } catch (SQLException e) {
            Common.logException(e);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        }
    }

    /**
     * Single-row insert through SqlConnection.staticUpdate, outside any SyncTransaction. It uses
     * the same columns, parameter order and error handling as the batched variant.
     */
    private void saveToDb(int devId, int empId, @Nullable String logText) {
        try {
            SqlConnection.staticUpdate("INSERT INTO USERLOG (USERID,CLIENTIP,APID,OBJID,TEXT) VALUES (?,?,?,?,?)", ActiveUser.getUser().getId(), Server.get().getLocalIpAddress(), devId, empId, logText);
        } catch (SQLException e) {
            Common.logException(e);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        }
    }

    /**
     * Log the combination of given devId, empId and logstring
     *
     * @param devId   the device
     * @param empId   the employee
     * @param logText the logstring
     */
    public static void log(int devId, int empId, @Nullable String logText) {
        UserLog.get().saveToDb(devId, empId, logText);
    }

    /**
     * Log the logstring by using default devId and empId of '0'
     *
     * @param logText the logstring
     */
    public static void log(@Nullable String logText) {
        // Writes APID 0 and OBJID 0. The zone listener and every row from logAccessRuleChange go
        // through here.
        UserLog.get().saveToDb(0, 0, logText);
    }

    /**
     * Log the devId in combination with default empId '0' and the logstring
     *
     * @param devId   the devId
     * @param logText the logstring
     */
    public static void logAp(int devId, @Nullable String logText) {
        UserLog.get().saveToDb(devId, 0, logText);
    }

    /**
     * Log the collection in combination with default empId '0' and the logstring
     *
     * @param devIds  the access point ids
     * @param logText the logstring
     */
    public static void logAps(Collection<Integer> devIds, @Nullable String logText) {
        // requireNonNull throws a NullPointerException before any database work. An empty
        // collection writes no rows but still opens and commits a transaction.
        UserLog.get().logImpl(Objects.requireNonNull(devIds), logText, 0);
    }


    /**
     * Log the empId in combination with default devId '0' and the logstring
     *
     * @param empId   the Employee
     * @param logstring the logstring
     */
    public static void logEmp(int empId, @Nullable String logstring) {
        UserLog.get().saveToDb(0, empId, logstring);
    }

    /**
     * Log the collection in combination with default devId '0' and the logstring
     *
     * @param empIds   the employee ids
     * @param logText the logstring
     */
    public static void logEmps(Collection<Integer> empIds, @Nullable String logText) {
        // Same as logAps with the roles swapped: OBJID takes each employee id and APID is 0. The
        // RULE_EMPS listener calls this for both the added and the removed set.
        UserLog.get().logImpl(0, logText, Objects.requireNonNull(empIds));
    }

    /**
     * Compares orig with newRule field by field and writes one separate row with both ids 0 for
     * every difference. Each row is its own insert, so three changed fields give three rows, and a
     * database error on one row does not stop the later ones. Texts follow the pattern: rule
     * label, the old name in quotes, the change label, the field label, then 'old' -> 'new'.
     * Fields are checked in a fixed order with the name last, and every message uses orig's name.
     */
    public static void logAccessRuleChange(AccessRule orig, AccessRule newRule) {
        // Object-valued fields are compared with equals called on orig's value, so orig must
        // return non-null values for them. Enum-like values are printed through toString.
        if (!orig.getAbsenceMode().equals(newRule.getAbsenceMode())) {
            log(Common.getStr("RulesTab.Rule") + " '" + orig.getName() + "' " +
                    Common.getStr("RulesTab.changeParametr") + " " + Common.getStr("RulesTab.Edit.specTab.AbsenceIntervalsMode") + " '" + orig.getAbsenceMode().toString() + "' -> '" + newRule.getAbsenceMode().toString() + "'");
        }

        // Coded values are not printed raw. Each value is appended to a resource key prefix, e.g.
        // value v looks up RulesTab.Edit.ApplyForGuest. followed by v, so every possible value
        // needs a matching resource string.
        if (orig.getApplyingForGuest() != newRule.getApplyingForGuest()) {
            log(Common.getStr("RulesTab.Rule") + " '" + orig.getName() + "' " +
                    Common.getStr("RulesTab.changeParametr") + " '" + Common.getStr("RulesTab.Edit.ApplyForGuest." + orig.getApplyingForGuest()) + "' -> '" +
                    Common.getStr("RulesTab.Edit.ApplyForGuest." + newRule.getApplyingForGuest()) + "'");
        }

        // Objects.equals is used here, so a null custom condition on either side compares without
        // an exception and is printed as null in the text.
        if (!Objects.equals(orig.getCustomCondition(), newRule.getCustomCondition())) {
            log(Common.getStr("RulesTab.Rule") + " '"
                    + orig.getName() + "' "
                    + Common.getStr("RulesTab.changeParametr") + " "
                    + Common.getStr("RulesTab.Edit.specTab.Cond") + " '"
                    + orig.getCustomCondition() + "' -> '"
                    + newRule.getCustomCondition() + "'");
        }

        // Dates are printed through string concatenation, so the text shows whatever their
        // toString returns.
        if (!orig.getStartDate().equals(newRule.getStartDate())) {
            log(Common.getStr("RulesTab.Rule") + " '"
                    + orig.getName() + "' " +
                    Common.getStr("RulesTab.changeParametr") +
                    " " + Common.getStr("RulesTab.Edit.date1s") +
                    " '" + orig.getStartDate() + "'" + " -> " + "'" + newRule.getStartDate() + "'");
        }

        // The end date is logged only when newRule's power index is not 15. With 15, an end date
        // difference writes nothing.
        if (newRule.getPowerIdx() != 15 && !orig.getEndDate().equals(newRule.getEndDate())) {
            log(Common.getStr("RulesTab.Rule") + " '" +
                    orig.getName() + "' " +
                    Common.getStr("RulesTab.changeParametr") +
                    " " + Common.getStr("RulesTab.Edit.date2") +
                    " '" + orig.getEndDate() + "'" + " -> " + "'" + newRule.getEndDate() + "'");
        }

        // Day schedule changes log only that the days tab changed, without old or new values. The
        // special days and pay item checks below do the same.
        if (!orig.getDays().equals(newRule.getDays())) {
            log(Common.getStr("RulesTab.Rule") + " '" +
                    orig.getName() + "' " +
                    Common.getStr("RulesTab.changeParametr") +
                    " " + Common.getStr("RulesTab.Edit.daysTab"));
        }

        if (!orig.getDesc().equals(newRule.getDesc())) {
            log(Common.getStr("RulesTab.Rule") + " '" +
                    orig.getName() + "' " +
                    Common.getStr("RulesTab.changeParametr") +
                    " " + Common.getStr("RulesTab.Edit.desc") +
                    " '" + orig.getDesc() + "'" + " -> " + "'" + newRule.getDesc() + "'");
        }

        if (!orig.getLprPolicyA().equals(newRule.getLprPolicyA())) {
            log(Common.getStr("RulesTab.Rule") + " '" +
                    orig.getName() + "' " +
                    Common.getStr("RulesTab.changeParametr") +
                    " " + Common.getStr("RulesTab.Edit.specTab.LprPolicyA") +
                    " '" + orig.getLprPolicyA() + '\'' + " -> " + "'" + newRule.getLprPolicyA() + "'");
        }

        if (!orig.getLprPolicyB().equals(newRule.getLprPolicyB())) {
            log(Common.getStr("RulesTab.Rule") + " '" +
                    orig.getName() + "' " +
                    Common.getStr("RulesTab.changeParametr") +
                    " " + Common.getStr("RulesTab.Edit.specTab.LprPolicyB") +
                    " '" + orig.getLprPolicyB() + '\'' + " -> " + "'" + newRule.getLprPolicyB() + "'");
        }

        // No field label here: only the old and new resource strings for the override value follow
        // the change label. ExpTimeCollect below is built the same way.
        if (orig.getOverrideWT() != newRule.getOverrideWT()) {
            log(Common.getStr("RulesTab.Rule") + " '" +
                    orig.getName() + "' " +
                    Common.getStr("RulesTab.changeParametr") + " " + "'" + Common.getStr("RulesTab.Edit.overrideWT." + orig.getOverrideWT()) + "'" + " -> " + "'" +
                    Common.getStr("RulesTab.Edit.overrideWT." + newRule.getOverrideWT()) + "'");
        }

        // This field label comes from the Configuration value AccessRules_SideParam0Bool rather
        // than from a resource string.
        if (orig.getSideParam0() != newRule.getSideParam0()) {
            log(Common.getStr("RulesTab.Rule") + " '" +
                    orig.getName() + "' " +
                    Common.getStr("RulesTab.changeParametr") +
                    " " + Configuration.get().getValue("AccessRules_SideParam0Bool") +
                    " '" + orig.getSideParam0() + "'" + " -> " + "'" + newRule.getSideParam0() + "'");
        }

        // Alert temperatures combine two labels, the TempA or TempB direction label followed by
        // AlertTemp, before the old and new values.
        if (!orig.getSpecAlertTempA().equals(newRule.getSpecAlertTempA())) {
            log(Common.getStr("RulesTab.Rule") + " '" +
                    orig.getName() + "' " +
                    Common.getStr("RulesTab.changeParametr") +
                    " " + Common.getStr("RulesTab.Edit.specTab.TempA") +
                    " " + Common.getStr("RulesTab.Edit.specTab.AlertTemp") +
                    " '" + orig.getSpecAlertTempA() + "'" + " -> " + "'" + newRule.getSpecAlertTempA() + "'");
        }

        if (!orig.getSpecAlertTempB().equals(newRule.getSpecAlertTempB())) {
            log(Common.getStr("RulesTab.Rule") + " '" +
                    orig.getName() + "' " +
                    Common.getStr("RulesTab.changeParametr") +
                    " " + Common.getStr("RulesTab.Edit.specTab.TempB") +
                    " " + Common.getStr("RulesTab.Edit.specTab.AlertTemp") +
                    " '" + orig.getSpecAlertTempB() + "'" + " -> " + "'" + newRule.getSpecAlertTempB() + "'");
        }

        if (orig.getSpecAlkoAllowDrugA() != newRule.getSpecAlkoAllowDrugA()) {
            log(Common.getStr("RulesTab.Rule") + " '" +
                    orig.getName() + "' " +
                    Common.getStr("RulesTab.changeParametr") +
                    " " + Common.getStr("RulesTab.Edit.spacTab.Alko.DirA") +
                    " '" + Common.getStr("RulesTab.Edit.spacTab.Alko.PassWhenExcess." + orig.getSpecAlkoAllowDrugA()) + "'" +
                    " -> " + "'" + Common.getStr("RulesTab.Edit.spacTab.Alko.PassWhenExcess." + newRule.getSpecAlkoAllowDrugA()) + "'");
        }

        if (orig.getSpecAlkoAllowDrugB() != newRule.getSpecAlkoAllowDrugB()) {
            log(Common.getStr("RulesTab.Rule") + " '" +
                    orig.getName() + "' " +
                    Common.getStr("RulesTab.changeParametr") +
                    " " + Common.getStr("RulesTab.Edit.spacTab.Alko.DirB") +
                    " '" + Common.getStr("RulesTab.Edit.spacTab.Alko.PassWhenExcess." + orig.getSpecAlkoAllowDrugB()) + "'" +
                    " -> " + "'" + Common.getStr("RulesTab.Edit.spacTab.Alko.PassWhenExcess." + newRule.getSpecAlkoAllowDrugB()) + "'");
        }

        // The stored value is divided by 100.0 for display, e.g. 25 is logged as '0.25' and 150 as
        // '1.5'. Only the display is scaled; the comparison uses the raw values.
        if (orig.getSpecAlkoMax() != newRule.getSpecAlkoMax()) {
            log(Common.getStr("RulesTab.Rule") + " '" +
                    orig.getName() + "' " +
                    Common.getStr("RulesTab.changeParametr") +
                    " " + Common.getStr("RulesTab.Edit.spacTab.Alko.MaxConcLabel") +
                    " '" + (orig.getSpecAlkoMax() / 100.0) + "'" +
                    " -> " + "'" + (newRule.getSpecAlkoMax() / 100.0) + "'");
        }

        // Test settings use the DirA or DirB label together with TestLabel and print the raw
        // values unchanged.
        if (orig.getSpecAlkoProbA() != newRule.getSpecAlkoProbA()) {
            log(Common.getStr("RulesTab.Rule") + " '" +
                    orig.getName() + "' " +
                    Common.getStr("RulesTab.changeParametr") +
                    " " + Common.getStr("RulesTab.Edit.spacTab.Alko.DirA") +
                    " " + Common.getStr("RulesTab.Edit.spacTab.Alko.TestLabel") +
                    " '" + orig.getSpecAlkoProbA() + "'" +
                    " -> " + "'" + newRule.getSpecAlkoProbA() + "'");
        }

        if (orig.getSpecAlkoProbB() != newRule.getSpecAlkoProbB()) {
            log(Common.getStr("RulesTab.Rule") + " '" +
                    orig.getName() + "' " +
                    Common.getStr("RulesTab.changeParametr") +
                    " " + Common.getStr("RulesTab.Edit.spacTab.Alko.DirB") +
                    " " + Common.getStr("RulesTab.Edit.spacTab.Alko.TestLabel") +
                    " '" + orig.getSpecAlkoProbB() + "'" +
                    " -> " + "'" + newRule.getSpecAlkoProbB() + "'");
        }

        if (!orig.getSpecDays().equals(newRule.getSpecDays())) {
            log(Common.getStr("RulesTab.Rule") + " '" +
                    orig.getName() + "' " +
                    Common.getStr("RulesTab.changeParametr") +
                    " " + Common.getStr("RulesTab.Edit.specDaysLog"));
        }

        if (!orig.getSpecDReadAction().equals(newRule.getSpecDReadAction())) {
            log(Common.getStr("RulesTab.Rule") + " '"
                    + orig.getName() + "' " +
                    Common.getStr("RulesTab.changeParametr") + " " + Common.getStr("RulesTab.Edit.specTab.DReadAction")
                    + " '" + orig.getSpecDReadAction().toString() + "'" + " -> "
                    + "'" + newRule.getSpecDReadAction().toString() + "'");
        }

        // Escort, operator, PIN and two-pass settings use the Out label for side A and the In
        // label for side B. Their values are mapped through resource key prefixes, as for the
        // guest setting.
        if (orig.getSpecEscortA() != newRule.getSpecEscortA()) {
            log(Common.getStr("RulesTab.Rule") + " '" +
                    orig.getName() + "' " +
                    Common.getStr("RulesTab.changeParametr") + " " + Common.getStr("RulesTab.Edit.specTab.Escort.Out")
                    + " '" + Common.getStr("RulesTab.Edit.specTab.Escort." + orig.getSpecEscortA()) + "' -> '" +
                    Common.getStr("RulesTab.Edit.specTab.Escort." + newRule.getSpecEscortA()) + "'");
        }

        if (orig.getSpecEscortB() != newRule.getSpecEscortB()) {
            log(Common.getStr("RulesTab.Rule") + " '" +
                    orig.getName() + "' " +
                    Common.getStr("RulesTab.changeParametr") + " " + Common.getStr("RulesTab.Edit.specTab.Escort.In")
                    + " '" + Common.getStr("RulesTab.Edit.specTab.Escort." + orig.getSpecEscortB()) + "' -> '" +
                    Common.getStr("RulesTab.Edit.specTab.Escort." + newRule.getSpecEscortB()) + "'");
        }

        if (orig.getSpecEscortProb() != newRule.getSpecEscortProb()) {
            log(Common.getStr("RulesTab.Rule") + " '" +
                    orig.getName() + "' " +
                    Common.getStr("RulesTab.changeParametr") + " " + Common.getStr("RulesTab.Edit.specTab.Escort.Prob")
                    + " '" + orig.getSpecEscortProb() + "'" + " -> " + "'" + newRule.getSpecEscortProb() + "'");
        }

        // Only the mapped old and new strings appear after the change label; there is no separate
        // field label.
        if (orig.getSpecExpTimeCollect() != newRule.getSpecExpTimeCollect()) {
            log(Common.getStr("RulesTab.Rule") + " '" +
                    orig.getName() + "' " +
                    Common.getStr("RulesTab.changeParametr") + " " +
                    "'" + Common.getStr("RulesTab.Edit.specTab.ExpTimeCollect." + orig.getSpecExpTimeCollect()) + "'" +
                    " -> " + "'" + Common.getStr("RulesTab.Edit.specTab.ExpTimeCollect." + newRule.getSpecExpTimeCollect()) + "'");
        }

        // Extra reader settings print through toString, with Out for side A and In for side B.
        if (!orig.getSpecExtReaderA().equals(newRule.getSpecExtReaderA())) {
            log(Common.getStr("RulesTab.Rule") + " '"
                    + orig.getName() + "' " +
                    Common.getStr("RulesTab.changeParametr") + " " + Common.getStr("RulesTab.Edit.specTab.ExtraReaders.Out")
                    + " '" + orig.getSpecExtReaderA().toString() + "'" + " -> "
                    + "'" + newRule.getSpecExtReaderA().toString() + "'");
        }

        if (!orig.getSpecExtReaderB().equals(newRule.getSpecExtReaderB())) {
            log(Common.getStr("RulesTab.Rule") + " '"
                    + orig.getName() + "' " +
                    Common.getStr("RulesTab.changeParametr") + " " + Common.getStr("RulesTab.Edit.specTab.ExtraReaders.In")
                    + " '" + orig.getSpecExtReaderB().toString() + "'" + " -> "
                    + "'" + newRule.getSpecExtReaderB().toString() + "'");
        }

        if (!orig.getSpecFaceIA().equals(newRule.getSpecFaceIA())) {
            log(Common.getStr("RulesTab.Rule") + " '"
                    + orig.getName() + "' " +
                    Common.getStr("RulesTab.changeParametr") + " " + Common.getStr("RulesTab.Edit.specTab.FaceIA")
                    + " '" + orig.getSpecFaceIA() + "'" + " -> " + "'" + newRule.getSpecFaceIA() + "'");
        }

        if (!orig.getSpecFaceIB().equals(newRule.getSpecFaceIB())) {
            log(Common.getStr("RulesTab.Rule") + " '"
                    + orig.getName() + "' " +
                    Common.getStr("RulesTab.changeParametr") + " " + Common.getStr("RulesTab.Edit.specTab.FaceIB")
                    + " '" + orig.getSpecFaceIB() + "'" + " -> " + "'" + newRule.getSpecFaceIB() + "'");
        }

        if (!orig.getSpecFaceVA().equals(newRule.getSpecFaceVA())) {
            log(Common.getStr("RulesTab.Rule") + " '"
                    + orig.getName() + "' " +
                    Common.getStr("RulesTab.changeParametr") + " " + Common.getStr("RulesTab.Edit.specTab.FaceVA")
                    + " '" + orig.getSpecFaceVA() + "'" + " -> " + "'" + newRule.getSpecFaceVA() + "'");
        }

        if (!orig.getSpecFaceVB().equals(newRule.getSpecFaceVB())) {
            log(Common.getStr("RulesTab.Rule") + " '"
                    + orig.getName() + "' " +
                    Common.getStr("RulesTab.changeParametr") + " " + Common.getStr("RulesTab.Edit.specTab.FaceVB")
                    + " '" + orig.getSpecFaceVB() + "'" + " -> " + "'" + newRule.getSpecFaceVB() + "'");
        }

        if (orig.getSpecOpReqA() != newRule.getSpecOpReqA()) {
            log(Common.getStr("RulesTab.Rule") + " '"
                    + orig.getName() + "' " +
                    Common.getStr("RulesTab.changeParametr") + " " + Common.getStr("RulesTab.Edit.specTab.Op.Out")
                    + " '" + Common.getStr("RulesTab.Edit.specTab.Op." + orig.getSpecOpReqA()) + "'" + " -> " + "'"
                    + Common.getStr("RulesTab.Edit.specTab.Op." + newRule.getSpecOpReqA()) + "'");
        }

        if (orig.getSpecOpReqB() != newRule.getSpecOpReqB()) {
            log(Common.getStr("RulesTab.Rule") + " '"
                    + orig.getName() + "' " +
                    Common.getStr("RulesTab.changeParametr") + " " + Common.getStr("RulesTab.Edit.specTab.Op.In")
                    + " '" + Common.getStr("RulesTab.Edit.specTab.Op." + orig.getSpecOpReqB()) + "'" + " -> " + "'"
                    + Common.getStr("RulesTab.Edit.specTab.Op." + newRule.getSpecOpReqB()) + "'");
        }

        // Pay item changes write only the side A or side B label, without the old or new values.
        if (orig.getSpecPayItemA() != newRule.getSpecPayItemA()) {
            log(Common.getStr("RulesTab.Rule") + " '"
                    + orig.getName() + "' " +
                    Common.getStr("RulesTab.changeParametr") + " " + Common.getStr("RulesTab.Edit.specTab.SPEC_PAYITEM.A"));
        }

        if (orig.getSpecPayItemB() != newRule.getSpecPayItemB()) {
            log(Common.getStr("RulesTab.Rule") + " '"
                    + orig.getName() + "' " +
                    Common.getStr("RulesTab.changeParametr") + " " + Common.getStr("RulesTab.Edit.specTab.SPEC_PAYITEM.B"));
        }

        if (orig.getSpecReqPinA() != newRule.getSpecReqPinA()) {
            log(Common.getStr("RulesTab.Rule") + " '"
                    + orig.getName() + "' " +
                    Common.getStr("RulesTab.changeParametr") + " " + Common.getStr("RulesTab.Edit.specTab.ReqPin.Out")
                    + " '" + Common.getStr("RulesTab.Edit.specTab.ReqPin." + orig.getSpecReqPinA()) + "'" + " -> " + "'"
                    + Common.getStr("RulesTab.Edit.specTab.ReqPin." + newRule.getSpecReqPinA()) + "'");
        }

        if (orig.getSpecReqPinB() != newRule.getSpecReqPinB()) {
            log(Common.getStr("RulesTab.Rule") + " '"
                    + orig.getName() + "' " +
                    Common.getStr("RulesTab.changeParametr") + " " + Common.getStr("RulesTab.Edit.specTab.ReqPin.In")
                    + " '" + Common.getStr("RulesTab.Edit.specTab.ReqPin." + orig.getSpecReqPinB()) + "'" + " -> '"
                    + Common.getStr("RulesTab.Edit.specTab.ReqPin." + newRule.getSpecReqPinB()) + "'");
        }

        if (orig.getSpecTwoPassA() != newRule.getSpecTwoPassA()) {
            log(Common.getStr("RulesTab.Rule") + " '"
                    + orig.getName() + "' " +
                    Common.getStr("RulesTab.changeParametr") + " " + Common.getStr("RulesTab.Edit.specTab.TwoPass.Out")
                    + " '" + Common.getStr("RulesTab.Edit.specTab.TwoPass." + orig.getSpecTwoPassA())
                    + "'" + " -> " + "'"
                    + Common.getStr("RulesTab.Edit.specTab.TwoPass." + newRule.getSpecTwoPassA()) + "'");
        }

        if (orig.getSpecTwoPassB() != newRule.getSpecTwoPassB()) {
            log(Common.getStr("RulesTab.Rule") + " '"
                    + orig.getName() + "' " +
                    Common.getStr("RulesTab.changeParametr") + " " + Common.getStr("RulesTab.Edit.specTab.TwoPass.In")
                    + " '" + Common.getStr("RulesTab.Edit.specTab.TwoPass." + orig.getSpecTwoPassB())
                    + "'" + " -> " + "'"
                    + Common.getStr("RulesTab.Edit.specTab.TwoPass." + newRule.getSpecTwoPassB()) + "'");
        }

        // Warning temperatures use only the TempA or TempB label. The alert temperatures above add
        // AlertTemp as well.
        if (!orig.getSpecWarnTempA().equals(newRule.getSpecWarnTempA())) {
            log(Common.getStr("RulesTab.Rule") + " '"
                    + orig.getName() + "' " +
                    Common.getStr("RulesTab.changeParametr") + " " + Common.getStr("RulesTab.Edit.specTab.TempA")
                    + " '" + orig.getSpecWarnTempA() + "'" + " -> " + "'" + newRule.getSpecWarnTempA() + "'");
        }


        if (!orig.getSpecWarnTempB().equals(newRule.getSpecWarnTempB())) {
            log(Common.getStr("RulesTab.Rule") + " '"
                    + orig.getName() + "' " +
                    Common.getStr("RulesTab.changeParametr") + " " + Common.getStr("RulesTab.Edit.specTab.TempB")
                    + " '" + orig.getSpecWarnTempB() + "'" + " -> " + "'" + newRule.getSpecWarnTempB() + "'");
        }

        // Type and work time mode print through toString in the old -> new form.
        if (!orig.getType().equals(newRule.getType())) {
            log(Common.getStr("RulesTab.Rule") + " '" +
                    orig.getName() + "' " +
                    Common.getStr("RulesTab.changeParametr") +
                    " " + Common.getStr("RulesTab.Edit.type") +
                    " '" + orig.getType().toString() + '\'' + " -> " + "'" + newRule.getType().toString() + "'");
        }

        if (!orig.getWorkTimeMode().equals(newRule.getWorkTimeMode())) {
            log(Common.getStr("RulesTab.Rule") + " '" +
                    orig.getName() + "' " +
                    Common.getStr("RulesTab.changeParametr") +
                    " " + Common.getStr("RulesTab.Edit.specTab.WorkTimeMode") +
                    " '" + orig.getWorkTimeMode().toString() + '\'' + " -> " + "'" + newRule.getWorkTimeMode().toString() + "'");
        }

        // Checked last. orig's name appears both as the subject and as the old value, so this row
        // records the old name -> new name, and every earlier row for the same update also carries
        // the old name.
        if (!orig.getName().equals(newRule.getName())) {
            log(Common.getStr("RulesTab.Rule") + " '" +
                    orig.getName() + "' " +
                    Common.getStr("RulesTab.changeParametr") +
                    " " + Common.getStr("RulesTab.Edit.name") +
                    " '" + orig.getName() + "'" + " -> " + "'" + newRule.getName() + "'");
        }
    }
}
