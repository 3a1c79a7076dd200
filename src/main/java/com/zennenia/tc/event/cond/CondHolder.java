/*
 * Keeps an in-memory list of event conditions, rebuilds each one from its EVCOND row and linked
 * tables, and writes conditions back or deletes them. updateFromDb empties the list and then loads
 * every condition that has an action, optionally hiding e-mail actions for reports the current
 * user may not see. getCondFromResultSet chooses a per-type builder from the TYPE column. Each
 * builder decodes PARAM1 to PARAM3, which are mostly bit flags, and reads linked tables. The
 * static updateDb does the reverse: it encodes each typed condition into the same bit layouts and
 * tables, then updates the EVCOND row. Each database method borrows a pooled connection and
 * releases it in finally.
 */
package com.zennenia.tc.event.cond;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.commonevent.CommonEventType;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.BoundaryValues;
import com.zennenia.tc.db.orm.entities.Cond;
import com.zennenia.tc.db.orm.entities.Condition;
import com.zennenia.tc.db.orm.entities.Directions;
import com.zennenia.tc.db.orm.entities.DirectionsWithUnknown;
import com.zennenia.tc.db.orm.entities.FullCondition;
import com.zennenia.tc.db.orm.entities.MngStateEvents;
import com.zennenia.tc.db.orm.entities.Scheduler;
import com.zennenia.tc.db.orm.provider.zones.Zone;
import com.zennenia.tc.db.orm.provider.zones.ZonesProvider;
import com.zennenia.tc.event.action.CondActionType;
import com.zennenia.tc.event.condhelpers.MonButtonCombo;
import com.zennenia.tc.event.condhelpers.MonButtonItem;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.personal.filtertree.PersonalFilterTreeSelectionData;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.tools.DbCommonRequests;
import com.zennenia.tc.users.ActiveUser;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

/**
 * Holds the conditions loaded for the current user, in id order. Changes made with updateDb or
 * deleteCond do not appear in this list until updateFromDb runs again.
 */
public class CondHolder {
    /**
     * Filled only by loadData. Because loadData adds rows only after the whole result set has been
     * read, the list is either complete or left empty after a failure.
     */
    private final List<Cond> data = new ArrayList<>();

    /**
     * The list is cleared first, so a database error during loading leaves it empty rather than
     * stale.
     */
    public void updateFromDb() {
        data.clear();
        loadData();
    }

    private void loadData() {
        SqlConnection sqlConnection = null;
        try {
            sqlConnection = SqlPool.alloc();

            // Rows are collected here and copied into data only after the loop finishes. An
            // SQLException part-way through therefore adds nothing.
            final List<Cond> condList = new ArrayList<>();
            // report ids sent by e-mail actions
            List<Integer> reportEmailIds = List.of(11, 16, 18, 28, 79);
            // The user's permitted reports are read once and captured by the filter lambda below.
            Set<Integer> userReports = ActiveUser.getUser().getReports();
            String restrictedReportIdsString = "";
            // When the user is restricted, this builds a quoted, comma-separated list of the ids
            // the user lacks. For example, a user holding 11 and 28 gets '16','18','79'. With no
            // restriction the string stays empty and no WHERE clause is added.
            if (ActiveUser.getUser().isReportsRestriction()) {
                restrictedReportIdsString = reportEmailIds.stream().filter(id -> !userReports.contains(id)).map(String::valueOf).collect(Collectors.joining("','", "'", "'"));
            }
            // The subquery with LIMIT 1 picks a single action per condition, and its TYPE becomes
            // the condition's action type. Because this is an inner join, a condition with no
            // EVCONDACTION row is not loaded.
            String sql = "SELECT EVCOND.ID, EVCOND.NAME, EVCOND.TYPE, EVCOND.PARAM1, EVCOND.PARAM2, EVCOND.PARAM3, EVACTION.TYPE FROM EVCOND " +
                    "JOIN EVACTION ON EVACTION.ID = (SELECT ACTION FROM EVCONDACTION WHERE EVCOND.ID = COND LIMIT 1) ";
            // Drops conditions whose chosen action is an EMAIL action whose PARAM4 is in the
            // restricted id list.
            if (!restrictedReportIdsString.isEmpty()) {
                sql += "WHERE NOT (EVACTION.TYPE = 'EMAIL' AND EVACTION.PARAM4 IN (" + restrictedReportIdsString + ")) ";
            }
            sql += "ORDER BY EVCOND.ID";
            ResultSet rs = sqlConnection.query(sql);
            while (rs.next()) {
                Cond cond = getCondFromResultSet(rs);
                // getCondFromResultSet returns null for an unrecognised condition type or an
                // SQLException; such rows are skipped instead of ending the load.
                if(cond!=null) {
                    condList.add(cond);
                }
            }
            data.addAll(condList);
        } catch(SQLException e) {
            Common.logException(e);
            // Besides logging, the user sees an error dialog over the main window.
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        } finally {
            // Runs on both success and failure. If SqlPool.alloc itself threw, sqlConnection is
            // still null here.
            SqlPool.release(sqlConnection);
        }
    }

    public int getCount() {
        return data.size();
    }
    /**
     * Index-based access for list-style callers. A valid index lies from 0 to getCount() - 1;
     * List.get throws IndexOutOfBoundsException outside that range.
     */
    public Cond getItem(int idx) {
        return data.get(idx);
    }
    /**
     * Linear search of the cached list only, returning null when no loaded condition has this id.
     * Conditions hidden by the report filter are not found.
     */
    public Cond getCond(int id) {
        return data.stream().filter(item -> item.id == id).findFirst().orElse(null);
    }
    /**
     * Reads one condition directly from the database, bypassing both the cache and the report
     * restriction. Returns null when no row exists, when its type is unknown, or after an SQL
     * error, which is also shown as a dialog.
     */
    public Cond getCondFromDb(int id) {
        SqlConnection sqlConnection = null;
        try {
            sqlConnection = SqlPool.alloc();

            // The column list matches the query in loadData, because getCondFromResultSet reads
            // columns by position (1 to 7).
            ResultSet sqlRes = sqlConnection.query("SELECT EVCOND.ID, EVCOND.NAME, EVCOND.TYPE, EVCOND.PARAM1, EVCOND.PARAM2, EVCOND.PARAM3, EVACTION.TYPE FROM EVCOND " +
                    "JOIN EVACTION ON EVACTION.ID = (SELECT ACTION FROM EVCONDACTION WHERE EVCOND.ID = COND LIMIT 1) WHERE EVCOND.ID = ?", id);
            if (!sqlRes.next()){
                return null;
            }
            return getCondFromResultSet(sqlRes);
        } catch (SQLException e) {
            Common.logException(e);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            return null;
        } finally {
            SqlPool.release(sqlConnection);
        }
    }

    /**
     * Converts the current row into a Cond by dispatching on the TYPE column. The result is null
     * when the type name matches no CondType, when the switch has no case for it, or when a column
     * read throws SQLException.
     */
    private Cond getCondFromResultSet(ResultSet resultSet){
        try {
            int id = resultSet.getInt(1);
            CondType condType;
            try{
                // Enum.valueOf throws IllegalArgumentException for an unknown name; catching it
                // makes that row return null.
                condType = CondType.valueOf(resultSet.getString(3));
            }catch (IllegalArgumentException e){
                return null;
            }
            String name = resultSet.getString(2);
            // PARAM columns are read as bytes and converted with Common.bytesToStr, the inverse of
            // the Common.strToBytes calls used in updateDb.
            String param1 = Common.bytesToStr(resultSet.getBytes(4));
            String param2 = Common.bytesToStr(resultSet.getBytes(5));
            String param3 = Common.bytesToStr(resultSet.getBytes(6));
            CondActionType eCondActionType = CondActionType.valueOf(resultSet.getString(7));
            // True only when PARAM1 is exactly "ONLINE". This matters only to the types whose
            // updateDb branch stores that marker in PARAM1. ApStateCha, schedule, pay-balance,
            // monitor-button, body-temperature and zone-count conditions keep other data there and
            // ignore this flag.
            boolean onlineOnly = param1.equals("ONLINE");

            // A type with no case here falls through to the final return null.
            switch (condType){
                case NEVER:
                    return new Cond(id, name, new Cond.TypedCond.Never(), eCondActionType);
                case ON_PASS:
                    return getPassCond(id, name, eCondActionType, param2, onlineOnly);
                case ON_DENY:
                    return getDenyCond(id, name, eCondActionType, param2, onlineOnly);
                case ON_BREAK:
                    return getBreakCond(id, name, eCondActionType, param2, onlineOnly);
                case ON_APSTATECHA:
                    return getApStateChangeCond(id, name, eCondActionType, param1);
                case ON_SCHEDULE:
                    return getScheduleCond(id, name, eCondActionType, param1, param2, param3);
                case ON_FIREALARM:
                    return getFireAlarmCond(id, name, eCondActionType, param2, onlineOnly);
                case ON_MNGSTATECHANGE:
                    return getManageStateChangeCond(id, name, eCondActionType, param2, onlineOnly);
                case ON_DOORHOLD:
                    return getDoorHoldCond(id, name, eCondActionType, onlineOnly);
                case ON_CE:
                    return getCECond(id, name, eCondActionType, param2, onlineOnly);
                case ON_PAYBALANCECHANGE:
                    return getPayBalanceChangeCond(id, name, eCondActionType, param1, param2);
                case ON_MONBUTTON:
                    return getOnMonButtonCond(id, name, eCondActionType, param1);
                case ON_PATROLVIOLATION:
                    return new Cond(id, name, new Cond.TypedCond.OnPatrolViolation(), eCondActionType);
                case ON_BODYTEMPEXCESS:
                    return getBodyTempExcessCond(id, name, eCondActionType, param1);
                case ON_EMP_COUNT_IN_ZONE:
                    return getEmpCountCond(id, name, eCondActionType, param1, param2, param3, condType);
            }
        } catch (SQLException e) {
            Common.logException(e);
        }
        return null;
    }



    /**
     * PARAM2 bits: 2 = in, 4 = out, 8 = unknown direction, 16 = panelPass. For example, "22" =
     * 16+4+2 gives out, in and panelPass without unknown. A non-numeric PARAM2 becomes 0, so every
     * flag is false.
     */
    private Cond getPassCond(int id, String name, CondActionType actionType, String param2, boolean onlineOnly) throws SQLException {
        final ApMask apSet = new ApMask();
        // Fills the access point mask from EVCONDAP rows whose COND equals this condition id.
        apSet.loadFromDb("EVCONDAP", "COND", String.valueOf(id), "AP", false);

        Set<Integer> empSetId = DbCommonRequests.readSetFromDb("EVCONDEMPTREE", "COND", id, "TREE_ID");
        if (empSetId.size() != 1) { // id фильтра должен быть только один. Если их несколько или ни одного, фильтр будет пустой
            // In this fallback the direction flags, panelPass and onlineOnly are all true,
            // whatever PARAM1 and PARAM2 hold.
            return new Cond(id, name, new Cond.TypedCond.Pass(apSet, new PersonalFilterTreeSelectionData(), new DirectionsWithUnknown(true, true, true), true, true), actionType);
        } else {
            var empSet = PersonalFilterTreeSelectionData.loadFromDatabase(empSetId.iterator().next());
            int flags = Common.getOrDefaultSafe(() -> Integer.parseInt(param2), 0);
            boolean out = (flags & 4)!=0;
            boolean in = (flags & 2)!=0;
            boolean unknown = (flags & 8)!=0;
            boolean panelPass = (flags & 16)!=0;
            return new Cond(id, name, new Cond.TypedCond.Pass(apSet, empSet, new DirectionsWithUnknown(out, in, unknown), panelPass, onlineOnly), actionType);
        }
    }

    /**
     * Uses the same bits as getPassCond, but only the in and out directions are kept. Bit 16
     * becomes the fifth constructor argument, which updateDb writes back from unknownObj. For
     * example, "20" = 16+4 gives out only, with that flag set.
     */
    private Cond getDenyCond(int id, String name, CondActionType actionType, String param2, boolean onlineOnly) throws SQLException {
        final ApMask apSet = new ApMask();
        apSet.loadFromDb("EVCONDAP", "COND", String.valueOf(id), "AP", false);

        Set<Integer> empSetId = DbCommonRequests.readSetFromDb("EVCONDEMPTREE", "COND", id, "TREE_ID");
        if (empSetId.size() != 1) { // id фильтра должен быть только один. Если их несколько или ни одного, фильтр будет пустой
            return new Cond(id, name, new Cond.TypedCond.Deny(apSet, new PersonalFilterTreeSelectionData(), new Directions(true, true), true, true), actionType);
        } else {
            var empSet = PersonalFilterTreeSelectionData.loadFromDatabase(empSetId.iterator().next());
            int flags = Common.getOrDefaultSafe(() -> Integer.parseInt(param2), 0);
            return new Cond(id, name, new Cond.TypedCond.Deny(apSet, empSet, new Directions((flags & 4)!=0, (flags & 2)!=0), (flags & 16)!=0, onlineOnly), actionType);
        }
    }

    /**
     * A break condition has no employee filter. PARAM2 uses the pass-condition direction bits: for
     * example, "10" = 8+2 gives in and unknown but not out.
     */
    private Cond getBreakCond(int id, String name, CondActionType actionType, String param2, boolean onlineOnly) throws SQLException {
        final ApMask apSet = new ApMask();
        apSet.loadFromDb("EVCONDAP", "COND", String.valueOf(id), "AP", false);
        int dirSet = Common.getOrDefaultSafe(() -> Integer.parseInt(param2), 0);
        DirectionsWithUnknown directionsWithUnknown = new DirectionsWithUnknown(
                (dirSet&4)!=0, (dirSet&2)!=0, (dirSet&8)!=0);
        return new Cond(id, name, new Cond.TypedCond.Break(apSet, onlineOnly, directionsWithUnknown), actionType);
    }

    /**
     * PARAM1 bit 1 = toOffline and bit 2 = toOnline, matching updateDb. For example, "3" enables
     * both. PARAM1 holds no ONLINE marker for this type.
     */
    private Cond getApStateChangeCond(int id, String name, CondActionType actionType, String param1) throws SQLException {
        final ApMask apSet = new ApMask();
        apSet.loadFromDb("EVCONDAP", "COND", String.valueOf(id), "AP", false);
        int apStateSet = Common.getOrDefaultSafe(() -> Integer.parseInt(param1), 0);
        return new Cond(id, name, new Cond.TypedCond.ApStateCha(apSet, (apStateSet&1)!=0,
                (apStateSet&2)!=0), actionType);
    }

    /**
     * PARAM1 is the start date, PARAM2 the skip-actions enum name (NOT_EXECUTE if unparseable),
     * and PARAM3 "1" sets byFirstDay. Day and time rows come from EVCONDSCH through a second
     * pooled connection, allocated while the caller's connection is still held.
     */
    private Cond getScheduleCond(int id, String name, CondActionType condActionType, String param1, String param2, String param3) throws SQLException {
        Cond.TypedCond.OnSchedule.SkipActionsType skipActionsType = Common.getOrDefaultSafe(() -> Cond.TypedCond.OnSchedule.SkipActionsType.valueOf(param2), Cond.TypedCond.OnSchedule.SkipActionsType.NOT_EXECUTE);
        boolean byFirstDay = param3.equals("1");
        SqlConnection xSqlConnection = null;
        HashMap<Integer, Vector<Integer>> schedule = new HashMap<>();
        try {
            xSqlConnection = SqlPool.alloc();
            String sQuery = "SELECT DAYNUMBER, TIME FROM EVCONDSCH WHERE CONDID="+id+" ORDER BY DAYNUMBER,TIME";
            ResultSet sqlResSch = xSqlConnection.query(sQuery);
            while (sqlResSch.next()){
                int day = sqlResSch.getInt(1);
                // Groups rows by day. For example, rows (1,600), (1,900) and (3,-1) become
                // {1:[600,900], 3:[]}. The ORDER BY keeps each day's times ascending.
                Vector<Integer> times = schedule.getOrDefault(day, new Vector<>());
                int time = sqlResSch.getInt(2);
                // updateDb writes -1 for a day with no times. The day still gets an entry with an
                // empty list, so it survives the reload.
                if(time != -1){
                    times.add(time);
                }
                schedule.put(day, times);
            }
            sqlResSch.close();
        } finally {
            SqlPool.release(xSqlConnection);
        }
        return new Cond(id, name, new Cond.TypedCond.OnSchedule(new Scheduler(Common.strToDateNoTime(param1),
                byFirstDay, schedule), skipActionsType), condActionType);
    }

    /**
     * PARAM2 bit 1 = startAlarm and bit 2 = finishAlarm. For example, "2" watches only the end of
     * an alarm.
     */
    private Cond getFireAlarmCond(int id, String name, CondActionType actionType, String param2, boolean onlineOnly) throws SQLException {
        final ApMask apSet = new ApMask();
        apSet.loadFromDb("EVCONDAP", "COND", String.valueOf(id), "AP", false);
        int fireAlarmSet = Common.getOrDefaultSafe(() -> Integer.parseInt(param2), 0);
        return new Cond(id, name, new Cond.TypedCond.FireAlarm(apSet, onlineOnly,
                (fireAlarmSet&1)!=0, (fireAlarmSet&2)!=0), actionType);
    }

    /**
     * PARAM2 bit 1 = normal, 2 = locked, 4 = unlocked. For example, "5" = 4+1 gives normal and
     * unlocked.
     */
    private Cond getManageStateChangeCond(int id, String name, CondActionType actionType, String param2, boolean onlineOnly) throws SQLException {
        final ApMask apSet = new ApMask();
        apSet.loadFromDb("EVCONDAP", "COND", String.valueOf(id), "AP", false);
        int mngStateSet = Common.getOrDefaultSafe(() -> Integer.parseInt(param2), 0);
        return new Cond(id, name, new Cond.TypedCond.MngStateChange(apSet, onlineOnly,
                new MngStateEvents((mngStateSet&1)!=0, (mngStateSet&2)!=0, (mngStateSet&4)!=0)), actionType);
    }

    /**
     * Only the access point set and the ONLINE marker are stored for door-hold conditions.
     */
    private Cond getDoorHoldCond(int id, String name, CondActionType actionType, boolean onlineOnly) throws SQLException {
        final ApMask apSet = new ApMask();
        apSet.loadFromDb("EVCONDAP", "COND", String.valueOf(id), "AP", false);
        return new Cond(id, name, new Cond.TypedCond.OnDoorHold(apSet, onlineOnly), actionType);
    }

    /**
     * PARAM2 bits: 2 = in, 4 = out, 8 = unknown, while 0x10, 0x20 and 0x40 activate the access
     * point, employee and alarm-zone filters. Id 0 in each linked set is carried as a separate
     * flag on the IdFilter instead of as a real id.
     */
    private Cond getCECond(int id, String name, CondActionType actionType, String param2, boolean onlineOnly) throws SQLException {
        int paramsSet = Common.getOrDefaultSafe(() -> Integer.parseInt(param2), 0);
        Set<Integer> eventIdSet = DbCommonRequests.readSetFromDb("EVCONDPARAMSET", "COND", id, "PARAMVALUE");

        ApMask apMask = new ApMask();
        apMask.loadFromDb("EVCONDAP", "COND", String.valueOf(id), "AP", false);
        HashSet<Integer> empIdSet = DbCommonRequests.readSetFromDb("EVCONDEMP", "COND", id, "EMP");
        HashSet<Integer> alarmZoneIdSet = DbCommonRequests.readSetFromDb("EVCONDALMLINES", "COND", id, "LINEID");

        // Access point 0 becomes the apId0 flag and is cleared from the mask, so toSet() does not
        // include it.
        boolean apId0 = apMask.get(0);
        apMask.set(0, false);
        // Unlike the other two sets, 0 stays in the employee set. For a non-empty set that lacks 0
        // and is not exactly {-1}, a 0 is added while empId0 stays false: {5,7} becomes {0,5,7},
        // and {-1} is left unchanged.
        boolean empId0 = empIdSet.contains(0);
        if (empId0 || empIdSet.isEmpty() || (empIdSet.size() == 1 && empIdSet.contains(-1))) {
            // do nothing
        } else {
            empIdSet.add(0);
        }
        // Zone 0 is handled like access point 0: it becomes the flag and is removed from the id
        // set.
        boolean zoneId0 = alarmZoneIdSet.contains(0);
        alarmZoneIdSet.remove(0);

        IdFilter apFilter = new IdFilter((paramsSet & 0x10) != 0, apMask.toSet(), apId0);
        IdFilter empFilter = new IdFilter((paramsSet & 0x20) != 0, empIdSet, empId0);
        IdFilter zoneFilter = new IdFilter((paramsSet & 0x40) != 0, alarmZoneIdSet, zoneId0);

        boolean out = (paramsSet & 4) != 0;
        boolean in = (paramsSet & 2) != 0;
        boolean unknown = (paramsSet & 8) != 0;

        // Keeps the known event types whose id is stored in EVCONDPARAMSET, in the order getAll
        // returns them. Stored ids that match no type are dropped.
        List<CommonEventType> commonEventTypes = CommonEventType.getAll().stream().filter(e -> eventIdSet.contains(e.getId())).collect(Collectors.toList());
        DirectionsWithUnknown directionsWithUnknown = new DirectionsWithUnknown(out, in, unknown);
        return new Cond(id, name, new Cond.TypedCond.CE(commonEventTypes, apFilter, empFilter, zoneFilter, directionsWithUnknown, onlineOnly), actionType);
    }

    /**
     * PARAM1 is the balance threshold and PARAM2 the integer code of the comparison kind.
     */
    private Cond getPayBalanceChangeCond(int id, String name, CondActionType actionType, String param1, String param2) throws SQLException {
        Set<Integer> empSetId = DbCommonRequests.readSetFromDb("EVCONDEMPTREE", "COND", id, "TREE_ID");
        if (empSetId.size() != 1) { // id фильтра должен быть только один. Если их несколько или ни одного, фильтр будет пустой
            // Without exactly one filter tree, this falls back to an empty filter, kind EQ and
            // value 0.0, ignoring the parameters.
            return new Cond(id, name, new Cond.TypedCond.OnPayBalanceChange(new PersonalFilterTreeSelectionData(),
                    Cond.TypedCond.OnPayBalanceChange.Kind.EQ, 0.0), actionType);
        }

        var empSet = PersonalFilterTreeSelectionData.loadFromDatabase(empSetId.iterator().next());
        double value = 0;
        Cond.TypedCond.OnPayBalanceChange.Kind kind = Cond.TypedCond.OnPayBalanceChange.Kind.EQ;
        // Both values are parsed in one try block. If PARAM1 fails, kind also stays EQ; if only
        // PARAM2 fails, the parsed value is kept. For example, "12.5" with "x" gives 12.5 and EQ.
        try {
            value = Double.parseDouble(param1);
            kind = Cond.TypedCond.OnPayBalanceChange.Kind.getByCode(Integer.parseInt(param2));
        } catch (Exception ignored) {}
        return new Cond(id, name, new Cond.TypedCond.OnPayBalanceChange(empSet, kind, value), actionType);
    }
    /**
     * PARAM1 holds the button item id. A parse failure or any exception from the lookup leaves
     * monButton null.
     */
    private Cond getOnMonButtonCond(int id, String name, CondActionType actionType, String param1) throws SQLException {
        MonButtonItem monButton = null;
        try {
            int iButtonItemID = Integer.parseInt(param1);
            monButton = MonButtonCombo.getMonButtonItemByIDs(iButtonItemID);
        } catch (Exception ignored) {
        }
        return new Cond(id, name, new Cond.TypedCond.OnMonButton(monButton), actionType);
    }

    /**
     * PARAM1 packs bits 0 to 1 as directions (1 = out, 2 = in) and bits 2 to 3 as the level code.
     * For example, 9 = 0b1001 gives out only and level fromInt(2). This direction layout differs
     * from the pass-condition bits.
     */
    private Cond getBodyTempExcessCond(int id, String name, CondActionType condActionType, String param1) throws SQLException {
        final ApMask apSet = new ApMask();
        apSet.loadFromDb("EVCONDAP", "COND", String.valueOf(id), "AP", false);
        long flags = Common.getOrDefaultSafe(() -> Long.parseLong(param1), 0L);

        Cond.TypedCond.OnBodyTempExcess.Level level = Cond.TypedCond.OnBodyTempExcess.Level.fromInt((int) ((flags & 0xC) >>> 2));

        int directions = (int) (flags & 0x3);
        boolean out = (directions & 0x1) != 0;
        boolean in = (directions & 0x2) != 0;

        return new Cond(id, name, new Cond.TypedCond.OnBodyTempExcess(apSet, new Directions(out, in), level), condActionType);
    }

    /**
     * Preconditions: PARAM1 holds integer zone ids separated by commas, PARAM2 an integer filter
     * id, and PARAM3 at least two characters. Otherwise this throws NumberFormatException or
     * StringIndexOutOfBoundsException, and getCondFromResultSet catches only SQLException.
     */
    private Cond getEmpCountCond(int id, String name, CondActionType actionType, String param1, String param2, String param3, CondType condType) throws SQLException {
        Set<Integer> selectedZones = Arrays
                .stream(param1.split(","))
                .filter(item -> item != null && !item.isEmpty())
                .map(Integer::valueOf)
                .collect(Collectors.toSet());

        // The owner name is the bare type name plus the id, for example "ON_EMP_COUNT_IN_ZONE42".
        // This matches what updateDb sets for this type, without the "CondType." prefix used by
        // the other types.
        PersonalFilterTreeSelectionData employeesAndCatalogFilterData = PersonalFilterTreeSelectionData.loadFromDatabase(Integer.parseInt(param2));
        employeesAndCatalogFilterData.setOwnerName(condType.name() + id);

        // PARAM3 layout: first character '1' means boundary values ON (any other character means
        // OFF), the second is the comparison symbol, and the rest is the employee count. For
        // example, '0' + symbol + "12" gives OFF, that symbol's condition, and 12.
        BoundaryValues boundaryValues = (param3.charAt(0) == '1') ? BoundaryValues.ON : BoundaryValues.OFF;
        Condition condition = Condition.fromSymbol(param3.charAt(1));

        int empCount = Integer.parseInt(param3.substring(2));
        final FullCondition fullCondition = new FullCondition(condition, empCount);

        // Ids are resolved against the zones the provider currently knows, so ids of missing zones
        // are silently dropped.
        List<Zone> selectedZone = ZonesProvider.getInstance().getAll().stream().filter(e -> selectedZones.contains(e.id)).collect(Collectors.toList());

        return new Cond(id, name, new Cond.TypedCond.EmpCountInZones(selectedZone, employeesAndCatalogFilterData, fullCondition, boundaryValues), actionType);
    }




    /**
     * Deletes the condition's rows, then records the deletion in the user log. Actions are deleted
     * before their EVCONDACTION links, because the subquery finds them through those links. The
     * cached list is not changed.
     */
    public void deleteCond(Cond cond) {
        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();
            xSqlConnection.update("DELETE FROM EVACTION WHERE ID IN (SELECT ACTION FROM EVCONDACTION WHERE COND=" + cond.id + ")");
            xSqlConnection.update("DELETE FROM EVCONDACTION WHERE COND=" + cond.id);
            xSqlConnection.update("DELETE FROM EVCOND WHERE ID=" + cond.id);
            xSqlConnection.update("DELETE FROM EVCONDEMPTREE WHERE COND=" + cond.id);
            // Only the types that own a PersonalFilterTreeSelectionData delete it here, through
            // the same connection as the other statements.
            if (cond.typedCond instanceof Cond.TypedCond.Deny) {
                ((Cond.TypedCond.Deny) cond.typedCond).empSet.delete(xSqlConnection);
            } else if (cond.typedCond instanceof Cond.TypedCond.Pass) {
                ((Cond.TypedCond.Pass) cond.typedCond).empSet.delete(xSqlConnection);
            } else if (cond.typedCond instanceof Cond.TypedCond.EmpCountInZones) {
                ((Cond.TypedCond.EmpCountInZones) cond.typedCond).employeesAndCatalogFilterData.delete(xSqlConnection);
            } else if (cond.typedCond instanceof Cond.TypedCond.OnPayBalanceChange) {
                ((Cond.TypedCond.OnPayBalanceChange) cond.typedCond).empSet.delete(xSqlConnection);
            }
            xSqlConnection.update("DELETE FROM EVCONDSCH WHERE CONDID=" + cond.id);
        } catch (Exception e) {
            Common.logException(e);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            // On failure the user sees an error and the method returns before the user-log entry
            // is written. Statements already run are not undone here.
            return;
        } finally {
            SqlPool.release(xSqlConnection);
        }
        UserLog.log(Common.getStr("UserLog.events.del", cond.name));
    }




    /**
     * Writes a condition into an existing EVCOND row with UPDATE, so a row with cond.id must
     * already exist. Each branch saves linked tables first and then PARAM1 to PARAM3, using the
     * bit layouts that the private builders decode. SQL errors propagate to the caller.
     */
    public static void updateDb(Cond cond) throws SQLException {
        int id = cond.id;
        String name = cond.name;
        CondType type = cond.typedCond.getType();
        Cond.TypedCond typedCond = cond.typedCond;
        // NEVER and ON_PATROLVIOLATION store only name and type. Their PARAM columns are left
        // untouched.
        if(type == CondType.NEVER){
            updateDb(type, id, name, null, null);
        } else if (type == CondType.ON_PASS) {
            Cond.TypedCond.Pass condPass = (Cond.TypedCond.Pass) typedCond;
            condPass.apSet.saveToDb("EVCONDAP", "COND", id, "AP");
            // The filter is saved first so that it has an id. That id is then written as the only
            // EVCONDEMPTREE row, which is the single row getPassCond requires.
            condPass.empSet.setOwnerName("CondType." + type.name() + "." + id);
            condPass.empSet.saveToDb();
            DbCommonRequests.writeSetToDb("EVCONDEMPTREE", "COND", id, "TREE_ID", Collections.singleton(condPass.empSet.getId()));

            // For example, out plus panelPass gives 4|16 = 20, stored as the text "20".
            Integer value = 0;
            if(condPass.directionsWithUnknown.out) value |= 4;
            if(condPass.directionsWithUnknown.in) value |= 2;
            if(condPass.directionsWithUnknown.unknown) value |= 8;
            if(condPass.panelPass) value |= 16;
            updateDb(type, id, name, "PARAM1=?,PARAM2=?", new Object[]{Common.strToBytes(condPass.onlineOnly?"ONLINE":"ALL"),
                    Common.strToBytes(value.toString())});
        }else if (type == CondType.ON_DENY) {
            Cond.TypedCond.Deny deny = (Cond.TypedCond.Deny) typedCond;
            deny.apSet.saveToDb("EVCONDAP", "COND", id, "AP");
            deny.empSet.setOwnerName("CondType." + type.name() + "." + id);
            deny.empSet.saveToDb();
            DbCommonRequests.writeSetToDb("EVCONDEMPTREE", "COND", id, "TREE_ID", Collections.singleton(deny.empSet.getId()));

            // unknownObj is stored as bit 16, which getDenyCond reads back into the same
            // constructor position.
            Integer value = 0;
            if(deny.directions.out) value |= 4;
            if(deny.directions.in) value |= 2;
            if(deny.unknownObj) value |= 16;
            updateDb(type, id, name, "PARAM1=?,PARAM2=?", new Object[]{Common.strToBytes(deny.onlineOnly?"ONLINE":"ALL"),
                    Common.strToBytes(value.toString())});
        }else if (type == CondType.ON_BREAK) {
            Cond.TypedCond.Break aBreak = (Cond.TypedCond.Break) typedCond;
            aBreak.apSet.saveToDb("EVCONDAP", "COND", id, "AP");
            // Uses the same direction bits as ON_PASS, with no panelPass bit.
            Integer value = 0;
            if(aBreak.directionsWithUnknown.out) value |= 4;
            if(aBreak.directionsWithUnknown.in) value |= 2;
            if(aBreak.directionsWithUnknown.unknown) value |= 8;
            updateDb(type, id, name, "PARAM1=?,PARAM2=?", new Object[]{Common.strToBytes(aBreak.onlineOnly?"ONLINE":"ALL"),
                    Common.strToBytes(value.toString())});
        }else if (type == CondType.ON_APSTATECHA) {
            Cond.TypedCond.ApStateCha apStateCha = (Cond.TypedCond.ApStateCha)typedCond;
            apStateCha.apSet.saveToDb("EVCONDAP", "COND", id, "AP");
            // PARAM1 holds the state bits here, not the ONLINE/ALL marker.
            Integer value = 0;
            if(apStateCha.toOffline) value |= 1;
            if(apStateCha.toOnline) value |= 2;
            updateDb(type, id, name, "PARAM1=?", new Object[]{Common.strToBytes(value.toString())});
        }else if (type == CondType.ON_SCHEDULE) {
            Cond.TypedCond.OnSchedule schedule = (Cond.TypedCond.OnSchedule)typedCond;
            // The EVCOND row is written first. EVCONDSCH is then replaced by deleting every row
            // for this id and inserting the current schedule.
            updateDb(type, id, name, "PARAM1=?,PARAM2=?,PARAM3=?", new Object[]{Common.strToBytes(Common.dateToStrNoTime(schedule.scheduler.startDate)),
                    Common.strToBytes(schedule.skipActionsType.name()),
                    Common.strToBytes(schedule.scheduler.byFirstDay?"1":"0")});

            SqlConnection xSqlConnection = null;
            try {
                xSqlConnection = SqlPool.alloc();
                String sQuery = "DELETE FROM EVCONDSCH WHERE CONDID="+id;
                xSqlConnection.update(sQuery);

                for (int i=0; i<schedule.scheduler.schedule.size(); i++) {
                    // keySet().toArray() is rebuilt on each pass and indexed by i, so the days are
                    // visited in HashMap iteration order.
                    int dayIndex = (Integer)schedule.scheduler.schedule.keySet().toArray()[i];
                    if (schedule.scheduler.schedule.get(dayIndex).isEmpty()) {
                        // An empty day gets a single -1 row, so getScheduleCond still recreates
                        // the day. For example, {1:[600,900], 3:[]} becomes rows (1,600), (1,900)
                        // and (3,-1).
                        sQuery = "INSERT INTO EVCONDSCH (CONDID,DAYNUMBER,TIME) VALUES ("+id+","+dayIndex+","+-1+")";
                        xSqlConnection.update(sQuery);
                    } else {
                        for (int j=0; j<schedule.scheduler.schedule.get(dayIndex).size(); j++) {
                            sQuery = "INSERT INTO EVCONDSCH (CONDID,DAYNUMBER,TIME) VALUES ("+id+","+dayIndex+","+schedule.scheduler.schedule.get(dayIndex).get(j)+")";
                            xSqlConnection.update(sQuery);
                        }
                    }
                }
            } finally {
                SqlPool.release(xSqlConnection);
            }
        } else if (type == CondType.ON_FIREALARM) {
            Cond.TypedCond.FireAlarm fireAlarmSet = (Cond.TypedCond.FireAlarm)typedCond;
            fireAlarmSet.apSet.saveToDb("EVCONDAP", "COND", id, "AP");
            // Bits 1 and 2 match getFireAlarmCond.
            Integer value = 0;
            if(fireAlarmSet.startAlarm) value |= 1;
            if(fireAlarmSet.finishAlarm ) value |= 2;
            updateDb(type, id, name, "PARAM1=?,PARAM2=?", new Object[]{Common.strToBytes(fireAlarmSet.onlineOnly?"ONLINE":"ALL"),
                    Common.strToBytes(value.toString())});
        } else if (type == CondType.ON_MNGSTATECHANGE) {
            Cond.TypedCond.MngStateChange mngStateSet = (Cond.TypedCond.MngStateChange)typedCond;
            mngStateSet.apSet.saveToDb("EVCONDAP", "COND", id, "AP");
            // For example, normal and unlocked give 1|4 = 5.
            Integer value = 0;
            if(mngStateSet.mngStateEvents.normal) value |= 1;
            if(mngStateSet.mngStateEvents.locked) value |= 2;
            if(mngStateSet.mngStateEvents.unlocked) value |= 4;
            updateDb(type, id, name, "PARAM1=?,PARAM2=?", new Object[]{Common.strToBytes(mngStateSet.onlineOnly?"ONLINE":"ALL"),
                    Common.strToBytes(value.toString())});
        } else if (type == CondType.ON_DOORHOLD) {
            Cond.TypedCond.OnDoorHold doorHold = (Cond.TypedCond.OnDoorHold)typedCond;
            doorHold.apSet.saveToDb("EVCONDAP", "COND", id, "AP");
            // getDoorHoldCond reads only the ONLINE marker from PARAM1.
            updateDb(type, id, name, "PARAM1=?", new Object[]{Common.strToBytes(doorHold.onlineOnly?"ONLINE":"ALL")});
        } else if (type == CondType.ON_CE) {
            Cond.TypedCond.CE ce = (Cond.TypedCond.CE)typedCond;
            // Bits 0x10, 0x20 and 0x40 record which filters are active. 0x80 is set
            // unconditionally, but getCECond does not read it.
            Integer paramsSet = 0;
            if(ce.apMask.isActive()) {
                paramsSet |= 0x10;
            }
            if(ce.empIdSet.isActive()) {
                paramsSet |= 0x20;
            }
            if(ce.alarmZoneIdSet.isActive()) {
                paramsSet |= 0x40;
            }
            paramsSet |= 0x80;
            // Each filterId0 flag is written back as a real id 0 so that getCECond can recover it.
            // This changes the idSet of the filter objects held by the passed-in condition.
            if(ce.apMask.getFilterId0()) {
                ce.apMask.idSet.add(0);
            } else {
                ce.apMask.idSet.remove(0);
            }
            if(ce.empIdSet.getFilterId0()) {
                ce.empIdSet.idSet.add(0);
            } else {
                ce.empIdSet.idSet.remove(0);
            }
            if(ce.alarmZoneIdSet.getFilterId0()) {
                ce.alarmZoneIdSet.idSet.add(0);
            } else {
                ce.alarmZoneIdSet.idSet.remove(0);
            }
            // Uses the same direction bits as getCECond: in = 2, out = 4, unknown = 8.
            if(ce.directionsWithUnknown.in) paramsSet |= 2;
            if(ce.directionsWithUnknown.out) paramsSet |= 4;
            if(ce.directionsWithUnknown.unknown) paramsSet |= 8;
            updateDb(type, id, name, "PARAM1=?,PARAM2=?", new Object[]{Common.strToBytes(ce.onlineOnly?"ONLINE":"ALL"),
                    Common.strToBytes(paramsSet.toString())});
            DbCommonRequests.writeSetToDb("EVCONDPARAMSET", "COND", id, "PARAMVALUE", ce.eventTypes.stream().map(CommonEventType::getId).collect(Collectors.toSet()));
            // For this type, EVCONDAP is written from the filter's id set, including the id 0
            // added above, rather than through ApMask.saveToDb.
            DbCommonRequests.writeSetToDb("EVCONDAP", "COND", id, "AP", ce.apMask.getIdSet());
            DbCommonRequests.writeSetToDb("EVCONDEMP", "COND", id, "EMP", ce.empIdSet.getIdSet());
            DbCommonRequests.writeSetToDb("EVCONDALMLINES", "COND", id, "LINEID", ce.alarmZoneIdSet.getIdSet());
        } else if (type == CondType.ON_PAYBALANCECHANGE) {
            Cond.TypedCond.OnPayBalanceChange payBalanceChange = (Cond.TypedCond.OnPayBalanceChange)typedCond;
            payBalanceChange.empSet.setOwnerName("CondType." + type.name() + "." + id);
            payBalanceChange.empSet.saveToDb();
            DbCommonRequests.writeSetToDb("EVCONDEMPTREE", "COND", id, "TREE_ID", Collections.singleton(payBalanceChange.empSet.getId()));
            // Stored as text, for example 12.5 becomes "12.5", next to the kind's integer code
            // that getPayBalanceChangeCond parses back.
            updateDb(type, id, name, "PARAM1=?,PARAM2=?", new Object[]{Common.strToBytes(Double.toString(payBalanceChange.value)),
                    Common.strToBytes(Integer.toString(payBalanceChange.kind.getCode()))});
        } else if (type == CondType.ON_MONBUTTON) {
            Cond.TypedCond.OnMonButton monButton = (Cond.TypedCond.OnMonButton)typedCond;

            // A missing button is stored as 0.
            int monItemId = monButton.monButton == null ? 0 : monButton.monButton.buttonItemID;
            updateDb(type, id, name, "PARAM1=?", new Object[]{Common.strToBytes(Integer.toString(monItemId))});
        } else if (type == CondType.ON_PATROLVIOLATION) {
            updateDb(type, id, name, null, null);
        } else if (type == CondType.ON_BODYTEMPEXCESS) {
            Cond.TypedCond.OnBodyTempExcess bodyTempExcess = (Cond.TypedCond.OnBodyTempExcess)typedCond;
            bodyTempExcess.apSet.saveToDb("EVCONDAP", "COND", id, "AP");

            // Reverses getBodyTempExcessCond. For example, level code 2 with out only gives (2 <<
            // 2) | 1 = 9.
            int directions = 0;
            if (bodyTempExcess.directions.out) directions |= 1;
            if (bodyTempExcess.directions.in) directions |= 2;

            int flags = 0;
            flags |= bodyTempExcess.level.toInt() << 2;
            flags |= directions;

            updateDb(type, id, name, "PARAM1=?", new Object[]{Common.strToBytes(Long.toString(flags))});
        } else if (type == CondType.ON_EMP_COUNT_IN_ZONE) {
            Cond.TypedCond.EmpCountInZones countInZones = (Cond.TypedCond.EmpCountInZones)typedCond;
            // The owner name is set without the "CondType." prefix, matching getEmpCountCond.
            countInZones.employeesAndCatalogFilterData.setOwnerName(countInZones.getType().name() + id);
            countInZones.employeesAndCatalogFilterData.saveToDb();

            // For example, zones 3 and 7 give PARAM1 "3,7". PARAM3 becomes "1" or "0", then the
            // symbol, then the count. The count must print as a plain integer for Integer.parseInt
            // in getEmpCountCond to read it back.
            updateDb(type, id, name, "PARAM1=?,PARAM2=?,PARAM3=?", new Object[]{
                    countInZones.selectedZones.stream().map(e -> String.valueOf(e.id)).collect(Collectors.joining(",")),
                    countInZones.employeesAndCatalogFilterData.getId(),
                    (countInZones.boundaryValues == BoundaryValues.ON ? "1" : "0") + countInZones.fullCondition.condition.getSymbol() + countInZones.fullCondition.value
            });

        }
    }


    /**
     * Builds the UPDATE with NAME as the first placeholder, followed by the caller's extra
     * assignments. For example, params "PARAM1=?" with [b] and id 5 gives "UPDATE EVCOND SET
     * NAME=?,TYPE='ON_DOORHOLD',PARAM1=? WHERE ID=5", bound to [name, b]. Columns that are not
     * named keep their stored values.
     */
    private static void updateDb(CondType type, int id, String name, String params, Object[] queryParams) throws SQLException {
        SqlConnection sqlConnection = null;
        try {
            sqlConnection = SqlPool.alloc();
            String query = "UPDATE EVCOND SET NAME=?,TYPE='"+type.name()+"'";
            if(params!=null && !params.isEmpty()){
                query += ","+params;
            }
            query += " WHERE ID=" + id;
            final Object[] queryParamsRes;
            if (queryParams != null && queryParams.length > 0) {
                // The name is placed first so that the bound values line up with the placeholders
                // in query order.
                queryParamsRes = new Object[1 + queryParams.length];
                queryParamsRes[0] = name;
                System.arraycopy(queryParams, 0, queryParamsRes, 1, queryParams.length);
            } else {
                queryParamsRes = new Object[1];
                queryParamsRes[0] = name;
            }
            sqlConnection.update(query, queryParamsRes);
        } finally {
            SqlPool.release(sqlConnection);
        }
    }
}
