/*
 * Builds a spreadsheet report of employees with their main key, extra keys, department, access
 * rule, bound access points and chosen side parameters. generateReport loads lookups, sets which
 * columns show, writes the header row, and then passes itself as the PersonalAction to
 * doForAllPersonal. Each database row becomes a BufferedPersonalData held in a bounded queue. When
 * that queue's callback drains it, and once more in onDataEnd, processPersonalData runs three
 * batch queries for those ids and writes one ROW plus EXTRAKEY rows per employee. The setters must
 * be called before generateReport, because column states and row content read those fields.
 */
package com.zennenia.tc.reports.nu;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.personal.PersonalDataHolder;
import com.zennenia.tc.personaltab.CodeKeyDispFormat;
import com.zennenia.tc.personaltab.KeyType;
import com.zennenia.tc.reports.fw.DeviceOverviewData;
import com.zennenia.tc.reports.fw.PersonalAction;
import com.zennenia.tc.reports.fw.Reporter;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.sideparam.SideParamTypesManager;
import com.zennenia.tc.tools.CallbackBlockingQueue;
import com.zennenia.tc.users.ActiveUser;
import com.zennenia.tc.users.UsersList;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;

public class PersonalReporter extends Reporter implements PersonalAction {
    /**
     * Upper bound on side-parameter columns: generateReport shows SIDEPARAM1 up to SIDEPARAMn,
     * where n is the number of selected parameters, and hides the rest, so with 3 selected,
     * columns 4 to 50 are hidden.
     */
    public static final int PERSONAL_REPORTER_MAX_NUMBER_OF_SIDEPARAMS = 50;
    /**
     * Column list handed to doForAllPersonal; onPersonalItem reads these columns by name, so any
     * column it reads must stay listed here.
     */
    private static final String QUERY_FIELDS = "ID, DESCRIPTION, SMS_TARGETNUMBER," +
            " EXPTIME, CODEKEYTIME, CODEKEY, CODEKEY_DESC, CODEKEY_DISP_FORMAT, KEY_TYPE";
    /**
     * Batch size for logQueue: taken from "reports.bufferSize", with 500 used when that value is
     * zero or negative.
     */
    private final int BUFFER_SIZE;
    private boolean displayApColumn = false;
    private boolean displayDescColumn = false;
    private boolean displayCodekeyDescColumn = false;
    private boolean isDepNestingShow = false;
    private boolean isSideParamsAvail = false;
    /**
     * Iteration order fixes the column numbering, so a selection of {7, 3} puts parameter 7 in
     * SIDEPARAM1 and parameter 3 in SIDEPARAM2, both in dumpHead and in fillSideParams.
     */
    private Set<Integer> selectedPersonalSideParams = new LinkedHashSet<>();
    private boolean displayApNames = false;
    /**
     * Created only when displayApNames is set; the name lookup in processPersonalData is only
     * reached in that case.
     */
    private DeviceOverviewData deviceOverviewData = null;
    /**
     * Rule id to name for rules with POWERIDX 15 and AVAILABLE status; the RULE cell is filled
     * from this map only.
     */
    private Map<Integer, String> mainRulesMap;
    private UsersList usersList;
    private CallbackBlockingQueue<BufferedPersonalData> logQueue;
    /**
     * Kept as a field so that onDataEnd can run the same drain for the last, partly filled batch.
     */
    private CallbackBlockingQueue.Callback overflowCallback;
    /**
     * Separator for the nested department path; a StringJoiner throws NullPointerException on a
     * null delimiter, so this must be set when nesting is turned on.
     */
    private String delimiter;

    public PersonalReporter() {
        super(false);
        int bufSize = Configuration.get().getValueInt("reports.bufferSize");
        // For example, a configured value of 0 or -10 gives 500.
        BUFFER_SIZE = bufSize > 0 ? bufSize : 500;
    }

    @Override
    protected void generateReport() throws ReportingException, XlReportWriter.EndRequest, SQLException {
        // Read on each run, so a change to the global setting takes effect on the next report.
        displayApNames = Globals.get().getInt("MISC_PERSONALREP_SHOWAPNAMES") > 0;
        if (displayApNames) deviceOverviewData = new DeviceOverviewData();
        usersList = new UsersList();
        usersList.updateFromDb();
        mainRulesMap = loadMainRulesNames();
        // Drains every buffered item into an id-keyed map; Collectors.toMap throws
        // IllegalStateException on a duplicate key, so each id must occur at most once per batch.
        overflowCallback = () -> {
            Map<Integer, BufferedPersonalData> map = logQueue.getAll()
                    .stream()
                    .collect(Collectors.toMap(d -> d.id, Function.identity()));
            processPersonalData(map);
        };
        // The lambda reads the logQueue field when it runs, so assigning the queue after the
        // callback is built still works.
        logQueue = new CallbackBlockingQueue<>(BUFFER_SIZE, overflowCallback);
        // Must run before any xlWriter call below, because those calls act on the report it opens.
        beginReport(Destination.DEST_XL, "personal");
        //tune columns
        xlWriter.setColumnState("AP", displayApColumn);
        xlWriter.setColumnState("DESCRIPTION", displayDescColumn);
        xlWriter.setColumnState("CODEKEYDESC", displayCodekeyDescColumn);
        // Same three-module condition that onPersonalItem uses to decide whether to read
        // SMS_TARGETNUMBER; when no module applies, the number stays "".
        xlWriter.setColumnState("PHONENUMBER", ModuleManager.get().getBool(LicenceField.MODULE_NOTIFICATIONS)
                || ModuleManager.get().getBool(LicenceField.MODULE_EVENT)
                || ModuleManager.get().getBool(LicenceField.MODULE_SCHOOL));
        for (int iSideParamIndex = 1; iSideParamIndex <= PERSONAL_REPORTER_MAX_NUMBER_OF_SIDEPARAMS; iSideParamIndex++) {
            xlWriter.setColumnState("SIDEPARAM" + iSideParamIndex,
                    isSideParamsAvail && iSideParamIndex <= selectedPersonalSideParams.size());
        }
        // Header first, then the data rows: doForAllPersonal feeds rows to onPersonalItem and
        // onDataEnd flushes what is left before the report is ended and opened.
        dumpHead();
        doForAllPersonal(QUERY_FIELDS, this);
        endReport();
        openReport();
    }

    /**
     * Runs one fixed query and maps each rule id to its name; an SQLException is logged and
     * rethrown as ReportingException.
     */
    private Map<Integer, String> loadMainRulesNames() throws ReportingException {
        Map<Integer, String> result = new HashMap<>();
        SqlConnection xSqlConnection = null;
        ResultSet xSqlRes = null;
        try {
            xSqlConnection = SqlPool.alloc();
            String sQuery = "SELECT ID, NAME FROM ACCESSRULES WHERE POWERIDX=15 AND STATUS='AVAILABLE'";
            xSqlRes = xSqlConnection.query(sQuery);
            while (xSqlRes.next()) {
                result.put(xSqlRes.getInt("ID"), xSqlRes.getString("NAME"));
            }
        } catch (SQLException e) {
            Common.logException(e);
            throw new ReportingException(e.toString());
        } finally {
            // Both the connection release and the result set close sit in finally, so they also
            // run when the query or a read fails.
            SqlPool.release(xSqlConnection);
            if(xSqlRes != null) {
                try {
                    xSqlRes.close();
                } catch (SQLException ignore) {
                }
            }
        }
        return result;
    }

    /**
     * Returns employee id to extra keys read from PERSONAL_KEYS in ID order. An empty or null id
     * set returns an empty map without querying. Ids with no key rows are absent from the map.
     */
    private Map<Integer, List<ExtraKey>> loadExtraKeys(Set<Integer> personalIds) throws ReportingException {
        Map<Integer, List<ExtraKey>> result = new HashMap<>();
        if (personalIds == null || personalIds.isEmpty()) return result;
        SqlConnection xSqlConnection = null;
        ResultSet xSqlRes = null;
        try {
            StringBuilder sb = new StringBuilder();
            // Integer ids joined into an IN list, so {4, 9} becomes "(4,9)".
            String where = personalIds.stream().map(String::valueOf)
                    .collect(Collectors.joining(",", "(", ")"));
            sb.append("SELECT EMP_ID,CODEKEY,CODEKEY_DESC,CODEKEYTIME,CODEKEY_DISP_FORMAT,KEY_TYPE,EXPTIME FROM PERSONAL_KEYS").
                    append(" WHERE EMP_ID IN ").append(where).append(" ORDER BY ID");
            xSqlConnection = SqlPool.alloc();
            xSqlRes = xSqlConnection.query(sb.toString());
            while (xSqlRes.next()) {
                int empId = xSqlRes.getInt("EMP_ID");
                ExtraKey extraKey = new ExtraKey();
                extraKey.codeKey = xSqlRes.getBytes("CODEKEY");
                // Enum valueOf throws on an unknown or null name; the catch below takes any
                // Exception, so such a row ends as a ReportingException.
                extraKey.format = CodeKeyDispFormat.valueOf(xSqlRes.getString("CODEKEY_DISP_FORMAT"));
                extraKey.type = KeyType.valueOf(xSqlRes.getString("KEY_TYPE"));
                extraKey.codeKeyDesc = Common.bytesToStr(xSqlRes.getBytes("CODEKEY_DESC"));
                extraKey.codeKeyTime = xSqlRes.getTimestamp("CODEKEYTIME");
                extraKey.expTime = xSqlRes.getTimestamp("EXPTIME");
                List<ExtraKey> empExtraKeys = result.computeIfAbsent(empId, k -> new ArrayList<>());
                empExtraKeys.add(extraKey);
            }
        } catch (Exception e) {
            Common.logException(e);
            throw new ReportingException(e.toString());
        } finally {
            SqlPool.release(xSqlConnection);
            if(xSqlRes != null) {
                try {
                    xSqlRes.close();
                } catch (SQLException ignore) {
                }
            }
        }
        return result;
    }

    /**
     * Maps each person to the set of rule ids bound to it; empty or null input returns an empty
     * map without a query, and a HashSet keeps no particular order.
     */
    private Map<Integer, Set<Integer>> loadRuleBindings(Set<Integer> personalIds) throws ReportingException {
        Map<Integer, Set<Integer>> result = new HashMap<>();
        if (personalIds == null || personalIds.isEmpty()) return result;
        SqlConnection xSqlConnection = null;
        ResultSet xSqlRes = null;
        try {
            StringBuilder sb = new StringBuilder();
            String where = personalIds.stream().map(String::valueOf)
                    .collect(Collectors.joining(",", "(", ")"));
            sb.append("SELECT PERSONAL_ID, RULE_ID FROM RULEBINDINGS")
                    .append(" WHERE PERSONAL_ID IN ").append(where);
            xSqlConnection = SqlPool.alloc();
            xSqlRes = xSqlConnection.query(sb.toString());
            while (xSqlRes.next()) {
                int personalId = xSqlRes.getInt("PERSONAL_ID");
                Set<Integer> ruleIds = result.get(personalId);
                if (ruleIds == null) {
                    ruleIds = new HashSet<>();
                    result.put(personalId, ruleIds);
                }
                ruleIds.add(xSqlRes.getInt("RULE_ID"));
            }
        } catch (SQLException e) {
            Common.logException(e);
            throw new ReportingException(e.toString());
        } finally {
            SqlPool.release(xSqlConnection);
            if(xSqlRes != null) {
                try {
                    xSqlRes.close();
                } catch (SQLException ignore) {
                }
            }
        }
        return result;
    }

    /**
     * Maps each person to its bound device ids; ORDER BY DEV_ID together with LinkedHashSet keeps
     * each set in ascending id order.
     */
    private Map<Integer, Set<Integer>> loadDevBindings(Set<Integer> personalIds) throws ReportingException {
        HashMap<Integer, Set<Integer>> result = new HashMap<>();
        if (personalIds == null || personalIds.isEmpty()) return result;
        SqlConnection xSqlConnection = null;
        ResultSet xSqlRes = null;
        try {
            StringBuilder sb = new StringBuilder();
            String where = personalIds.stream().map(String::valueOf)
                    .collect(Collectors.joining(",", "(", ")"));
            sb.append("SELECT EMP_ID, DEV_ID FROM DEVBINDINGS")
                    .append(" WHERE EMP_ID IN ").append(where)
                    .append(" ORDER BY DEV_ID");
            xSqlConnection = SqlPool.alloc();
            xSqlRes = xSqlConnection.query(sb.toString());
            while (xSqlRes.next()) {
                Set<Integer> devicesId = result.
                        computeIfAbsent(xSqlRes.getInt("EMP_ID"),
                                k -> new LinkedHashSet<>());
                devicesId.add(xSqlRes.getInt("DEV_ID"));
            }
        } catch (SQLException e) {
            Common.logException(e);
            throw new ReportingException(e.toString());
        } finally {
            SqlPool.release(xSqlConnection);
            if(xSqlRes != null) {
                try {
                    xSqlRes.close();
                } catch (SQLException ignore) {
                }
            }
        }
        return result;
    }

    /**
     * Turns one row into a BufferedPersonalData and enqueues it with no filtering; the selection
     * and employee checks happen only when the batch is processed.
     */
    @Override
    public void onPersonalItem(ResultSet xSqlRes) throws ReportingException, XlReportWriter.EndRequest {
        try {
            String sPhoneNumber = "";
            if (ModuleManager.get().getBool(LicenceField.MODULE_NOTIFICATIONS)
                    || ModuleManager.get().getBool(LicenceField.MODULE_EVENT)
                    || ModuleManager.get().getBool(LicenceField.MODULE_SCHOOL)) {
                sPhoneNumber = Common.bytesToStr(xSqlRes.getBytes("SMS_TARGETNUMBER"));
            }
            BufferedPersonalData personalData =
                    new BufferedPersonalData(
                            xSqlRes.getInt("ID"),
                            xSqlRes.getBytes("CODEKEY"),
                            CodeKeyDispFormat.valueOf(xSqlRes.getString("CODEKEY_DISP_FORMAT")),
                            KeyType.valueOf(xSqlRes.getString("KEY_TYPE")),
                            Common.bytesToStr(xSqlRes.getBytes("CODEKEY_DESC")),
                            xSqlRes.getTimestamp("CODEKEYTIME"),
                            xSqlRes.getTimestamp("EXPTIME"),
                            displayDescColumn ? Common.bytesToStr(xSqlRes.getBytes("DESCRIPTION")) : null,
                            sPhoneNumber
                    );
            // No row is written here; output happens only when a batch is drained into
            // processPersonalData.
            logQueue.put(personalData);
        } catch (SQLException xE) {
            Common.logException(xE);
            throw new ReportingException("Error accessing DB: " + xE.getMessage());
        } catch (XlReportWriter.EndRequest xE) {
            throw new XlReportWriter.EndRequest();
        } catch (Exception xE) {
            Common.logException(xE);
            throw new ReportingException(xE.getMessage());
        }
    }

    @Override
    public void onDataEnd() throws ReportingException {
        try {
            overflowCallback.run();
        }
        catch (Exception e) {
            Common.logException(e);
            throw new ReportingException("Got exception in overflow callback: " + e.toString());
        }
    }

    /**
     * Writes report rows for one batch. It filters and sorts ids, loads extra keys and bindings
     * for the whole batch in three queries, and then writes the rows for each id in order.
     */
    private void processPersonalData(Map<Integer, BufferedPersonalData> bufferedPersonalDataMap) throws ReportingException, XlReportWriter.EndRequest, SQLException {
        if (bufferedPersonalDataMap == null || bufferedPersonalDataMap.isEmpty()) {
            return;
        }
        PersonalDataHolder holder = Database.getPersonalDataHolder();
        // Keeps ids that are in personalSelection, resolve in the holder and are employees, and
        // orders them by lower-cased name in a LinkedHashSet, so "ann", "Bob" and "carl" come out
        // in that order.
        Set<Integer> idSet = bufferedPersonalDataMap.keySet()
                .stream()
                .filter(personalSelection::contains)
                .map(holder::getById)
                .filter(personalDataItem -> Objects.nonNull(personalDataItem) && personalDataItem.isEmp())
                .sorted(Comparator.comparing(e -> e.id))
                .sorted(Comparator.comparing(item -> item.name.toLowerCase()))
                .map(e -> e.id)
                .collect(Collectors.toCollection(LinkedHashSet::new));

        // Nothing in this batch passed the filter, so the three queries are skipped.
        if(idSet.isEmpty()) {
            return;
        }
        Map<Integer, List<ExtraKey>> extraKeysMap = loadExtraKeys(idSet);
        Map<Integer, Set<Integer>> ruleBindingsMap = loadRuleBindings(idSet);
        Map<Integer, Set<Integer>> devBindingsMap = loadDevBindings(idSet);
        SideParamTypesHolder.SideParamIterator sideParamIterator = null;
        if (isSideParamsAvail) {
            // The iterator covers the same ids, and idSet is replaced with its employee set so
            // that the loop visits ids in the order that next() returns them.
            sideParamIterator = SideParamTypesHolder.get().new SideParamIterator(selectedPersonalSideParams, idSet);
            sideParamIterator.init(true);
            idSet = sideParamIterator.getEmployeeSet();
        }
        try {
            for (int id : idSet) {
                PersonalDataItem emp = holder.getById(id);
                BufferedPersonalData personalData = bufferedPersonalDataMap.get(id);
                Map.Entry<Integer, Map<Integer, String>> sideParams = null;
                // Running out of side-parameter entries, or an entry for a different id, stops the
                // report with a ReportingException instead of writing values under the wrong
                // person.
                if (isSideParamsAvail && sideParamIterator != null && !sideParamIterator.hasNext())
                    throw new ReportingException("sideParamIterator has no elements.");
                if (isSideParamsAvail && sideParamIterator != null) {
                    sideParams = sideParamIterator.next();
                    if (sideParams.getKey() != id) throw new ReportingException("got sideParams iterator id mismatch");
                }
                String sFIO = emp.name;
                if (shortFIO) {
                    sFIO = Common.shortFIO(sFIO);
                }
                // grab main key itself
                String sKey = personalData.codeKeyDispFormat.keyToString(personalData.mainKey);
                String sKeyType = personalData.codeKeyType.toString();
                // A null or empty key string puts the "no key" text in both the KEY and KEY_TYPE
                // cells.
                if (sKey == null || sKey.isEmpty()) {
                    sKey = Common.getStr("report.personal.noKey");
                    sKeyType = Common.getStr("report.personal.noKey");
                }
                Date expDate = personalData.expTime;
                Date issueDate = personalData.codeKeyTime;
                // Login from the cached users list, or "" when the person has none.
                String sUser = usersList.getCachedUserLogin(id);
                if (sUser == null) {
                    sUser = "";
                }
                String sDep = "";
                // A parentId of 0 leaves the department empty. Without nesting, the department is
                // the direct parent's name. With nesting, the tree path is used with negative ids,
                // the root and the person removed.
                if (emp.parentId != 0) {
                    if (!isDepNestingShow) {
                        PersonalDataItem dep = holder.getById(emp.parentId);
                        if (dep != null) {
                            sDep = dep.name;
                        }
                    } else {
                        ArrayList<PersonalDataItem> pathSet = Arrays
                                .stream(holder.getTreePath(emp))
                                .collect(Collectors.toCollection(ArrayList::new));
                        if (!pathSet.isEmpty()) {
                            pathSet.removeIf(item -> item.id < 0);
                        }
                        if (!pathSet.isEmpty()) {
                            // Names are joined in the order getTreePath returns them; if the path
                            // holds the root, Sales, East and the person, with delimiter " / ",
                            // the cell reads "Sales / East".
                            StringJoiner sj = new StringJoiner(delimiter);
                            LinkedList<PersonalDataItem> pathList = new LinkedList<>(pathSet);
                            for (PersonalDataItem item : pathList) {
                                if (item != null && !item.isRoot() && item.id != id) {
                                    sj.add(item.name);
                                }
                            }
                            sDep = sj.toString();
                        }
                    }

                }
                // Starts as the "no" text and takes the name of the first bound rule found in
                // mainRulesMap, in the set's iteration order.
                String sRule = Common.getStr("common.noInBrackets");
                Set<Integer> ruleIds = ruleBindingsMap.get(id);
                if (ruleIds != null) {
                    for (Integer ruleId : ruleIds) {
                        if (mainRulesMap.containsKey(ruleId)) {
                            sRule = mainRulesMap.get(ruleId);
                            break;
                        }
                    }
                }
                String sApList = "";
                // The AP cell is filled only when the column is shown and the person has device
                // bindings; ids the current user cannot see are removed first.
                if (displayApColumn && devBindingsMap.containsKey(id)) {
                    Set<Integer> devicesId = devBindingsMap.get(id).stream()
                            .filter(ActiveUser.getUser()::canSeeAp)
                            .collect(Collectors.toSet());
                    StringJoiner sj = new StringJoiner(", ");
                    if (displayApNames) {
                        devicesId.forEach(devId -> {
                            sj.add(deviceOverviewData.getApName(devId));
                        });
                        sApList = sj.toString();
                    } else {
                        // Without the names option, the visible ids are turned into an ApMask and
                        // formatted by Common.getApList.
                        ApMask mask = new ApMask(devicesId);
                        sApList = Common.getApList(mask, true);
                    }
                }
                xlWriter.beginRow("ROW");
                // The localisation key is built from the employee type's enum name.
                xlWriter.setValue("EMP_TYPE", Common.getStr("PersonalTab.PersonalEmpTypes.Object." + emp.getEmpType().name()));
                xlWriter.setValue("FIO", sFIO);
                xlWriter.setValue("DEP", sDep);
                xlWriter.setValue("POSITION", emp.position);
                xlWriter.setValue("NUMBER", emp.number);
                xlWriter.setValue("RULE", sRule);
                xlWriter.setValue("KEY", sKey);
                // Finds the person's key entry whose bytes equal the main key (Arrays.equals
                // compares content), and uses its description, or "" if there is no match.
                Optional<PersonalDataItem.CodeKey> codeKey = emp.keys.stream()
                        .filter(e -> Arrays.equals(e.key, personalData.mainKey))
                        .findFirst();
                String desc = codeKey.isPresent() ? codeKey.get().description : "";
                if (displayCodekeyDescColumn) xlWriter.setValue("CODEKEYDESC", desc);
                xlWriter.setValue("KEY_TYPE", sKeyType);
                xlWriter.setValue("PHONENUMBER", personalData.smsNumber);
                // A missing expiry shows the "no expiry" text, while a missing issue time leaves
                // the cell empty.
                xlWriter.setValue("EXPDATE", expDate != null ? Common.formatDatetime(expDate) :
                        Common.getStr("ReportTemplate.Common.ExpTimeNo"));
                xlWriter.setValue("ISSUEDATE", issueDate != null ?
                        Common.formatDatetime(issueDate) : "");
                if (displayApColumn) xlWriter.setValue("AP", sApList);
                if (displayDescColumn) xlWriter.setValue("DESCRIPTION", personalData.description);
                xlWriter.setValue("USER", sUser);
                // Null when side parameters are off, so the SIDEPARAM cells stay unset.
                if (sideParams != null) {
                    fillSideParams(sideParams.getValue());
                }
                xlWriter.endRow();
                // Each extra key becomes its own EXTRAKEY row directly after the person's ROW, in
                // PERSONAL_KEYS ID order, and carries only key, description, type and dates.
                List<ExtraKey> empExtraKeys = extraKeysMap.get(id);
                if (empExtraKeys != null) {
                    for (ExtraKey ek : empExtraKeys) {
                        xlWriter.beginRow("EXTRAKEY");
                        xlWriter.setValue("KEY", ek.format.keyToString(ek.codeKey));
                        Optional<PersonalDataItem.CodeKey> optCodeKey = emp.keys.stream()
                                .filter(e -> Arrays.equals(e.key, ek.codeKey))
                                .findFirst();
                        String keyDesc = optCodeKey.isPresent() ? optCodeKey.get().description : "";
                        if (displayCodekeyDescColumn) xlWriter.setValue("CODEKEYDESC", keyDesc);
                        xlWriter.setValue("KEY_TYPE", ek.type.toString());
                        xlWriter.setValue("EXPDATE", ek.expTime != null ? Common.formatDatetime(ek.expTime) :
                                Common.getStr("ReportTemplate.Common.ExpTimeNo"));
                        xlWriter.setValue("ISSUEDATE", ek.codeKeyTime != null ?
                                Common.formatDatetime(ek.codeKeyTime) : "");
                        xlWriter.endRow();
                    }
                }
            }
        } finally {
            // Closes the iterator even when a row throws, including on EndRequest.
            if (sideParamIterator != null) {
                sideParamIterator.close();
            }
        }
    }

    /**
     * Writes the HEAD row with the creation time and, when enabled, the selected side-parameter
     * names. The number counts only types that are found, so a missing type moves later names one
     * column left.
     */
    protected void dumpHead() throws ReportingException, XlReportWriter.EndRequest {
        xlWriter.beginRow("HEAD");
        xlWriter.setValue("CREATION", Common.dateToStr(new java.util.Date()));
        if (isSideParamsAvail) {
            SideParamTypesManager xMng = new SideParamTypesManager(SideParamType.TableId.PERSONAL);
            int iSideParamIdxIndex = 1;
            for (int iSideParamIdx : selectedPersonalSideParams) {
                SideParamType xSP = xMng.getSideParam(iSideParamIdx);
                if (xSP != null) {
                    xlWriter.setValue("SIDEPARAM" + iSideParamIdxIndex, xSP.getName());
                    iSideParamIdxIndex++;
                }
            }
        }
        xlWriter.endRow();
    }

    /**
     * These setters only store flags; generateReport and the row code read them, so they must be
     * called before the report runs.
     */
    public void setDisplayApColumn(boolean value) {
        displayApColumn = value;
    }

    public void setDisplayDescColumn(boolean value) {
        displayDescColumn = value;
    }

    public void setDisplayCodekeyDescColumn(boolean value) {
        displayCodekeyDescColumn = value;
    }

    public void setDepNesting(boolean isShow){
        isDepNestingShow = isShow;
    }

    /**
     * A null or empty selection turns side parameters off, which hides every SIDEPARAM column and
     * skips the iterator.
     */
    public void setSelectedPersonalSideParams(LinkedHashSet<Integer> setIDs) {
        selectedPersonalSideParams = setIDs;
        isSideParamsAvail = setIDs != null && !setIDs.isEmpty();
    }

    public void setDelimiter(String value) {
        delimiter = value;
    }

    /**
     * Writes one cell for each selected parameter in selection order; a parameter with no stored
     * value is passed to humanizeSideparamValue as null. Nothing is written when this person has
     * no values at all.
     */
    private void fillSideParams(Map<Integer, String> empParamValues) throws ReportingException {
        if (!isSideParamsAvail) return;
        if (empParamValues == null || empParamValues.isEmpty()) {
            return;
        }
        int iSideParamNumber = 1;
        for (int iSideParamIdx: selectedPersonalSideParams) {
            String sRaw = empParamValues.get(iSideParamIdx);
            String sStr = SideParamTypesHolder.get().humanizeSideparamValue(
                    SideParamType.TableId.PERSONAL, iSideParamIdx, sRaw);
            xlWriter.setValue("SIDEPARAM" + iSideParamNumber, sStr);
            iSideParamNumber++;
        }
    }

    /**
     * Snapshot of one queried row, kept in the queue until its batch is processed, so that
     * processPersonalData needs no open result set.
     */
    private static class BufferedPersonalData {
        final int id;
        final byte[] mainKey;
        final String mainKeyDesc;
        final CodeKeyDispFormat codeKeyDispFormat;
        final KeyType codeKeyType;
        final Date codeKeyTime;
        final Date expTime;
        final String description;
        final String smsNumber;

        BufferedPersonalData(int id, byte[] mainKey, CodeKeyDispFormat codeKeyDispFormat, KeyType codeKeyType,
                             String mainKeyDesc, Date codeKeyTime, Date expTime, String description, String smsNumber) {
            this.id = id;
            this.mainKey = mainKey;
            this.mainKeyDesc = mainKeyDesc;
            this.codeKeyDispFormat = codeKeyDispFormat;
            this.codeKeyType = codeKeyType;
            this.codeKeyTime = codeKeyTime;
            this.expTime = expTime;
            this.description = description;
            this.smsNumber = smsNumber;
        }
    }

    /**
     * One PERSONAL_KEYS row for a person, filled by loadExtraKeys and written as an EXTRAKEY row.
     */
    private static class ExtraKey {
        public byte[] codeKey;
        public String codeKeyDesc;
        public CodeKeyDispFormat format;
        public KeyType type;
        public Date codeKeyTime;
        public Date expTime;
    }
}
