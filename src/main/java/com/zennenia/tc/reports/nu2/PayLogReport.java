/*
 * Builds a spreadsheet report of payment-account balance changes within a date period, in either
 * time order or grouped by department and owner. generateReport loads the user list, the
 * account-type names and the account-to-owner map, writes a header row, then runs PayDbLogParser
 * with this object as its event dispatcher. Each onPayLog event is filtered by the sign of its
 * change and then written at once, queued for batch writing with item details, or stored in
 * depDataMap. After parsing, stored department data is written by pushDataByDeps, and onLogsEnd
 * runs the queue callback for logs still waiting in the queue.
 */
package com.zennenia.tc.reports.nu2;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.paylogdb.PayDbLogParser;
import com.zennenia.tc.paylogdb.PayLogEventDispatcher;
import com.zennenia.tc.reports.fw.DeviceOverviewData;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.reportstab.reports.paylog.PayLogSettings;
import com.zennenia.tc.tools.CallbackBlockingQueue;
import com.zennenia.tc.tools.entity.DateTimePeriod;
import com.zennenia.tc.users.ActiveUser;
import com.zennenia.tc.users.UsersList;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.Vector;
import java.util.stream.Collectors;

public class PayLogReport extends Report implements PayLogEventDispatcher {

    /**
     * Localized placeholder, read once, shown where an access point or department name cannot be
     * resolved.
     */
    private final String noStr = Common.getStr("common.noInBrackets");

    /**
     * Batch size shared by the log queue capacity and the department partitioning in
     * pushDataByDeps.
     */
    private final int BUFFER_SIZE;
    private final PayLogSettings settings;
    private final DateTimePeriod dateTimePeriod;
    /**
     * These lookups are filled at the start of generateReport and read by onPayLog, so the parser
     * must only run after they are loaded.
     */
    private UsersList usersList = null;
    private Map<Integer, PayAccInfo> payAccInfoMap;
    private Map<Integer, String> payAccTypesMap;
    /**
     * Created only for time order with the detail column on; in every other mode both stay null
     * and onPayLog never touches the queue.
     */
    private CallbackBlockingQueue<BufferedPayLog> logQueue;
    private CallbackBlockingQueue.Callback logsCallback;
    /**
     * Department id to owner id to that owner's rows, filled only in department order. Department
     * 0 collects logs with no resolved department, and owner -1 collects logs with no resolved
     * owner.
     */
    private Map<Integer, Map<Integer, Vector<PayLogDataRow>>> depDataMap = new HashMap<>();
    private final DeviceOverviewData deviceOverviewData = new DeviceOverviewData();

    /**
     * One log line kept in memory for department order, holding values already resolved to display
     * text when the log arrived.
     */
    private static class PayLogDataRow implements Comparable<PayLogDataRow> {
        private final int id;
        private final int empId;
        private final String name;
        private final String tabNumber;
        private final int apId;
        private final String apName;
        private final Date logDatetime;
        private final String userLogin;
        private final String accType;
        private final double oldValue;
        private final double newValue;

        private PayLogDataRow(int id, int empId, String name, String tabNumber, int apId, String apName, Date logDatetime, String userLogin, String accType, double oldValue, double newValue) {
            this.id = id;
            this.empId = empId;
            this.name = name;
            this.tabNumber = tabNumber;
            this.apId = apId;
            this.apName = apName;
            this.logDatetime = logDatetime;
            this.userLogin = userLogin;
            this.accType = accType;
            this.oldValue = oldValue;
            this.newValue = newValue;
        }

        /**
         * Orders by owner name, then by owner id, so owners print alphabetically. Two owners with
         * the same name stay apart, and all rows of one owner sit next to each other, which
         * getEmpsIdFromArray relies on.
         */
        @Override
        public int compareTo(PayLogDataRow o) {
            if (this.name.compareTo(o.name) < 0) {
                return -1;
            } else if (this.name.compareTo(o.name) > 0) {
                return 1;
            } else {
                if (empId < o.empId) return -1;
                else if (empId > o.empId) return 1;
                else return 0;
            }
        }

    }

    /**
     * One parser event plus its resolved access point name, held in the queue until its batch is
     * written.
     */
    private static final class BufferedPayLog {
        final int id;
        final Date logDatetime;
        final Date xOpDate;
        final int userId;
        final int accountId;
        final int apId;
        final int depId;
        final double oldValue;
        final double newValue;
        final String apName;

        BufferedPayLog(int id, Date logDatetime, Date xOpDate, int userId, int accountId, int apId, int depId, double oldValue, double newValue, String apName) {
            this.id = id;
            this.logDatetime = logDatetime;
            this.xOpDate = xOpDate;
            this.userId = userId;
            this.accountId = accountId;
            this.apId = apId;
            this.depId = depId;
            this.oldValue = oldValue;
            this.newValue = newValue;
            this.apName = apName;
        }
    }

    /**
     * Account row from PAYACCS; objId is looked up as the owner's personal-data id and typeId keys
     * payAccTypesMap.
     */
    private static final class PayAccInfo {
        final int id;
        final int objId;
        final int typeId;

        PayAccInfo(int id, int objId, int typeId) {
            this.id = id;
            this.objId = objId;
            this.typeId = typeId;
        }
    }

    /**
     * One item line of a log from PAYLOGDETAILS, with the joined menu item name.
     */
    private static final class PayLogDetail {
        final int logId;
        final double costValue;
        final double countValue;
        final String itemName;

        PayLogDetail(int logId, double costValue, double countValue, String itemName) {
            this.logId = logId;
            this.costValue = costValue;
            this.countValue = countValue;
            this.itemName = itemName;
        }
    }

    public PayLogReport(PayLogSettings settings, DateTimePeriod dateTimePeriod) {
        // A missing, zero or negative configured size falls back to 500.
        int bufSize = Configuration.get().getValueInt("reports.bufferSize");
        this.BUFFER_SIZE = bufSize > 0 ? bufSize : 500;
        this.settings = settings;
        this.dateTimePeriod = dateTimePeriod;
    }

    @Override
    public ReportParamPanel createReportParamPanel() {
        return new ReportParamPanel();
    }

    @Override
    public void execute(ReportParamPanel xReportParamPanel) {
        // A null bound or a begin after the end is rejected with a message before any progress
        // state is touched.
        if (dateTimePeriod.beginDateTime == null || dateTimePeriod.endDateTime == null || dateTimePeriod.beginDateTime.after(dateTimePeriod.endDateTime)) {
            Common.info(this, Common.getStr("ReportsTab.WrongPeriod"));
            return;
        }

        // Progress, cancel support and log output are prepared before start(); the report window
        // closes itself when generation completes.
        setProgressValue(0.0);
        setCancelable(true, null);
        setTextFieldVisible(true);
        clearLog();

        setCloseAfterCompletion(true);
        start();
        xlsFree();
    }

    @Override
    protected void generateReport() throws
            ReportingException, XlReportWriter.EndRequest, PayDbLogParser.PayDayDbLogParserException, IOException, SQLException {

        // The user list and both account maps must be ready before the parser starts sending
        // events.
        usersList = new UsersList();
        usersList.updateFromDb();

        payAccTypesMap = loadPayAccTypes();
        payAccInfoMap = loadAccountInfo();

        // Only time order with details buffers logs, so that one detail query can serve a whole
        // batch. The lambda reads the logQueue field when it runs, so assigning the queue after
        // the callback works.
        if (PayLogReportParamPanel.OrderType.valueOf(settings.orderType) == PayLogReportParamPanel.OrderType.TIME && settings.isDetailColumnOn) {
            logsCallback = () -> processPayLogsByTime(logQueue.getAll());
            logQueue = new CallbackBlockingQueue<>(BUFFER_SIZE, logsCallback);
        }

        xlsBegin("paylog");

        // Column visibility mirrors the settings. In department order, DEP and OWNER are hidden
        // because department and owner are printed as group header rows instead.
        xlsWriter().setColumnState("USER", settings.isUserColumnOn);
        xlsWriter().setColumnState("DETAIL", settings.isDetailColumnOn);
        xlsWriter().setColumnState("TABID", settings.isTabNumberColumnOn);
        xlsWriter().setColumnState("ACCOUNT", settings.isAccountColumnOn);
        if (PayLogReportParamPanel.OrderType.valueOf(settings.orderType) == PayLogReportParamPanel.OrderType.DEPARTMENTS) {
            xlsWriter().setColumnState("DEP", false);
            xlsWriter().setColumnState("OWNER", false);
        }

        // Header row carrying the creation time and both period bounds.
        xlsWriter().beginRow("HEAD");
        xlsWriter().setValue("CREATION", Common.dateToStr(new Date()));
        xlsWriter().setValue("DATEBEG", Common.dateToStr(dateTimePeriod.beginDateTime.getTime()));
        xlsWriter().setValue("DATEEND", Common.dateToStr(dateTimePeriod.endDateTime.getTime()));
        xlsWriter().endRow();

        PayDbLogParser logParser = new PayDbLogParser();

        // The parser calls back into onPayLog and onLogsEnd on this object and reports its
        // progress over the full 0 to 100 range.
        logParser.setDateRange(dateTimePeriod.beginDateTime.getTime(), dateTimePeriod.endDateTime.getTime());
        logParser.setUserFilter(settings.userFilter);
        logParser.setOwnerFilter(settings.empFilter);
        logParser.setAccountFilter(settings.accountFilter);
        logParser.setEventDispatcher(this);
        logParser.setProgressDialog(this, 0.0, 100.0);

        // The chosen access point filter is used when it is active, when there is no active user,
        // when the user has no access point restriction, or when the user has no mask. Otherwise
        // an active filter is built from the ids in the user's access point mask, so a restricted
        // user sees only those points even without choosing any.
        if (settings.apFilter.isActive() || ActiveUser.getUser() == null || !ActiveUser.getUser().isApRestriction() || ActiveUser.getUser().getApMask() == null) {
            logParser.setApFilter(settings.apFilter);
        } else {
            IdFilter xApFilter = new IdFilter();
            xApFilter.setIdSet(new HashSet<>());
            xApFilter.setActive(true);
            Set<Integer> set = xApFilter.getIdSet();
            ActiveUser.getUser().getApMask().orToSet(set);
            xApFilter.setIdSet(set);
            logParser.setApFilter(xApFilter);
        }

        // When parse returns false, the method returns here and xlsEnd is skipped.
        if (!logParser.parse()) return;

        // In department order nothing was written during parsing; the collected rows are written
        // now.
        if (PayLogReportParamPanel.OrderType.valueOf(settings.orderType) == PayLogReportParamPanel.OrderType.DEPARTMENTS) {
            pushDataByDeps();
        }

        xlsEnd(true);
    }


    /**
     * Returns account type id to name. With an active account filter only the filtered type ids
     * are read; for example, ids {3, 7} give "SELECT ID, NAME FROM PAYACCTYPES WHERE ID IN (3,7)".
     */
    private Map<Integer, String> loadPayAccTypes() throws ReportingException {
        Map<Integer, String> result = new HashMap<>();

        StringBuilder sQuery = new StringBuilder();
        sQuery.append("SELECT ID, NAME FROM PAYACCTYPES");

        IdFilter accountFilter = settings.accountFilter;

        if (accountFilter != null && accountFilter.isActive()) {
            String where = accountFilter.getIdSet().stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
            // An empty id set joins to "()", which is not valid SQL, so "(0)" is used instead to
            // keep the statement valid.
            sQuery.append(" WHERE ID IN ").append(where.equals("()") ? "(0)" : where);
        }

        SqlConnection xSqlConnection = null;
        ResultSet xSqlRes = null;
        try {
            xSqlConnection = SqlPool.alloc();
            xSqlRes = xSqlConnection.query(sQuery.toString());
            while (xSqlRes.next()) {
                result.put(xSqlRes.getInt("ID"), xSqlRes.getString("NAME"));
            }
        } catch (SQLException e) {
            Common.logException(e);
            throw new ReportingException(e.toString());
        } finally {
            // The connection goes back to the pool and the result set is closed even when the
            // query fails; a failure while closing is ignored.
            SqlPool.release(xSqlConnection);

            if (xSqlRes != null) {
                try {
                    xSqlRes.close();
                } catch (SQLException ignored) {
                }
            }
        }
        return result;
    }

    /**
     * Returns account id to owner and type, restricted by the owner filter on OBJID and the
     * account filter on TYPEID. Both active, with {5} and {2}, give "... FROM PAYACCS WHERE OBJID
     * IN (5) AND TYPEID IN (2)".
     */
    private Map<Integer, PayAccInfo> loadAccountInfo() throws ReportingException {
        Map<Integer, PayAccInfo> result = new HashMap<>();

        StringBuilder sQuery = new StringBuilder();
        sQuery.append("SELECT ID, TYPEID, OBJID FROM PAYACCS");

        boolean whereSet = false;

        IdFilter empFilter = settings.empFilter;
        IdFilter accountFilter = settings.accountFilter;

        if (empFilter != null && empFilter.isActive()) {
            String where = empFilter.getIdSet().stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
            sQuery.append(" WHERE OBJID IN ").append(where.equals("()") ? "(0)" : where);
            whereSet = true;
        }

        if (accountFilter != null && accountFilter.isActive()) {
            // whereSet decides whether the second condition is joined with AND or opens the WHERE
            // clause itself.
            if (whereSet) {
                sQuery.append(" AND ");
            } else {
                sQuery.append(" WHERE ");
                whereSet = true;
            }
            String where = accountFilter.getIdSet().stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
            sQuery.append("TYPEID IN ").append(where.equals("()") ? "(0)" : where);
        }

        SqlConnection xSqlConnection = null;
        ResultSet xSqlRes = null;
        try {
            xSqlConnection = SqlPool.alloc();
            xSqlRes = xSqlConnection.query(sQuery.toString());
            while (xSqlRes.next()) {
                int id = xSqlRes.getInt("ID");
                result.put(id, new PayAccInfo(id, xSqlRes.getInt("OBJID"), xSqlRes.getInt("TYPEID")));
            }
        } catch (SQLException e) {
            Common.logException(e);
            throw new ReportingException(e.toString());
        } finally {
            SqlPool.release(xSqlConnection);

            if (xSqlRes != null) {
                try {
                    xSqlRes.close();
                } catch (SQLException ignored) {
                }
            }
        }

        return result;
    }

    @Override
    public void onPayBegin(Date logDate) {
    }

    @Override
    public void onPayLog(int id, Date logDatetime, Date xOpDate, int userId, int accountId, int apId, int depId, double oldValue, double newValue)
            throws ReportingException, XlReportWriter.EndRequest {

        // Each direction of change has its own switch. For example, old 10 and new 7 is a
        // decrease, so the log is kept only when diffFilterDec is set; equal values need
        // diffFilterEq.
        if (oldValue > newValue) {
            if (!settings.diffFilterDec) return;
        } else if (oldValue == newValue) {
            if (!settings.diffFilterEq) return;
        } else {
            if (!settings.diffFilterInc) return;
        }

        // Resolved once per log; an id of zero or below shows the placeholder.
        String apName = (apId > 0) ? deviceOverviewData.getReportApName(apId) : noStr;

        if (PayLogReportParamPanel.OrderType.valueOf(settings.orderType) == PayLogReportParamPanel.OrderType.TIME) {

            BufferedPayLog bufferedPayLog = new BufferedPayLog(id, logDatetime, xOpDate, userId, accountId, apId, depId, oldValue, newValue, apName);

            // With details, the log waits in the queue and its batch is written by the queue
            // callback. Any failure while queuing is turned into a ReportingException. Without
            // details, the log is written immediately as a one-element batch.
            if (settings.isDetailColumnOn) {
                try {
                    logQueue.put(bufferedPayLog);
                } catch (Exception e) {
                    throw new ReportingException("unable to queue element");
                }
            } else {
                processPayLogsByTime(Collections.singletonList(bufferedPayLog));
            }
        } else if (PayLogReportParamPanel.OrderType.valueOf(settings.orderType) == PayLogReportParamPanel.OrderType.DEPARTMENTS) {

            // Columns that are switched off keep an empty string in the stored row.
            String userLogin = "";
            String accTypeName = "";
            String tabNumber = "";

            if (settings.isUserColumnOn) {
                userLogin = usersList.getCachedUserLogin(userId);
                // An unknown user id is shown in brackets, for example 42 becomes "(42)".
                if (userLogin == null) userLogin = String.format("(%d)", userId);
            }

            PayAccInfo payAccInfo = payAccInfoMap.get(accountId);
            // The owner is reached through the account's OBJID; an account missing from
            // payAccInfoMap leaves both payAccInfo and emp null.
            PersonalDataItem emp = (payAccInfo != null) ? Database.getPersonalDataHolder().getById(payAccInfo.objId) : null;

            // The log's own department is used only when the global PAY_REPORTS_USE_DEPID is 1 and
            // the log carries a nonzero id; otherwise the owner's department is used, or 0 without
            // an owner. For example, with the setting at 1, log depId 0 and an owner in department
            // 12, the row goes under 12.
            if (Globals.get().getInt("PAY_REPORTS_USE_DEPID") != 1 || depId == 0) {
                depId = emp != null ? emp.getDepId() : 0;
            }

            // -1 groups all logs without an owner under one entry within the department.
            int iOwnerId = emp != null ? emp.id : -1;
            String sOwner = emp != null ? emp.name : Common.getStr("common.noInBrackets");


            if (settings.isTabNumberColumnOn)
                tabNumber = (emp != null) ? ((emp.number != null) ? emp.number : Common.getStr("common.noInBrackets")) : Common.getStr("common.noInBrackets");

            if (settings.isAccountColumnOn)
                accTypeName = (payAccInfo != null) ? payAccTypesMap.get(payAccInfo.typeId) : Common.getStr("common.noInBrackets");

            // Rows of a department and owner stay in arrival order inside their Vector.
            Map<Integer, Vector<PayLogDataRow>> dataMap = depDataMap.computeIfAbsent(depId, k -> new HashMap<>());
            Vector<PayLogDataRow> data = dataMap.computeIfAbsent(iOwnerId, k -> new Vector<>());
            data.add(new PayLogDataRow(id, iOwnerId, sOwner, tabNumber, apId, apName, logDatetime, userLogin, accTypeName, oldValue, newValue));
        }

    }

    /**
     * Writes one batch in the given order; a null or empty batch writes nothing.
     */
    private void processPayLogsByTime(List<BufferedPayLog> bufferedPayLogs) throws ReportingException, XlReportWriter.EndRequest {
        if (bufferedPayLogs == null || bufferedPayLogs.isEmpty()) return;

        boolean isDetailOn = settings.isDetailColumnOn;
        Map<Integer, List<PayLogDetail>> detailsMap = null;

        // All log ids of the batch go into one IN list, for example "(15,16,20)", so the details
        // of the batch come back from a single query.
        if (isDetailOn) {
            StringJoiner joiner = new StringJoiner(",", "(", ")");
            bufferedPayLogs.forEach(l -> joiner.add(String.valueOf(l.id)));

            detailsMap = new HashMap<>();
            SqlConnection xSqlConnection = null;
            ResultSet xSqlRes = null;
            try {
                xSqlConnection = SqlPool.alloc();
                // The LEFT JOIN keeps detail lines whose item id has no matching PAYMENUITEMS row.
                String query = "SELECT LOGID, PAYLOGDETAILS.COSTVALUE AS COSTVALUE, COUNTVALUE, NAME FROM PAYLOGDETAILS LEFT JOIN PAYMENUITEMS ON PAYMENUITEMS.ID=PAYLOGDETAILS.ITEMID WHERE LOGID IN " + joiner.toString();
                xSqlRes = xSqlConnection.query(query);
                while (xSqlRes.next()) {
                    int logId = xSqlRes.getInt("LOGID");
                    String itemName = Common.bytesToStr(xSqlRes.getBytes("NAME"));
                    // An empty item name is printed as "?".
                    if (itemName.isEmpty()) itemName = "?";
                    List<PayLogDetail> details = detailsMap.computeIfAbsent(logId, k -> new ArrayList<>());
                    PayLogDetail detail = new PayLogDetail(logId, xSqlRes.getDouble("COSTVALUE"), xSqlRes.getDouble("COUNTVALUE"), itemName);
                    details.add(detail);
                }
            } catch (SQLException xE) {
                Common.logException(xE);
                throw new ReportingException(xE.toString());
            } finally {
                SqlPool.release(xSqlConnection);
                if (xSqlRes != null) {
                    try {
                        xSqlRes.close();
                    } catch (SQLException ignored) {
                    }
                }
            }
        }

        // Each log starts a ROW. Its first detail line shares that row, and each further detail
        // line gets a ROW of its own that carries only item columns.
        for (BufferedPayLog log : bufferedPayLogs) {

            xlsWriter().beginRow("ROW");
            xlsWriter().setValue("AP", log.apName);
            xlsWriter().setValue("DATETIME", Common.formatDatetime(log.logDatetime));
            xlsWriter().setValue("OPDATETIME", Common.formatDatetime(log.xOpDate));

            if (settings.isUserColumnOn) {
                String userLogin = usersList.getCachedUserLogin(log.userId);
                if (userLogin == null) userLogin = String.format("(%d)", log.userId);
                xlsWriter().setValue("USER", userLogin);
            }

            PayAccInfo payAccInfo = payAccInfoMap.get(log.accountId);
            PersonalDataItem emp = (payAccInfo != null) ? Database.getPersonalDataHolder().getById(payAccInfo.objId) : null;

            // Uses the same department rule as department order. A department id that does not
            // resolve to a record is shown with the "no" placeholder.
            if (Globals.get().getInt("PAY_REPORTS_USE_DEPID") == 1 && log.depId != 0) {
                xlsWriter().setValue("DEP", getDepName(log.depId));
            } else if (emp != null && emp.getDepId() != 0) {
                xlsWriter().setValue("DEP", getDepName(emp.getDepId()));
            }

            // Owner shows the placeholder when the account or its personal-data record is missing.
            xlsWriter().setValue("OWNER", (emp == null) ? Common.getStr("common.noInBrackets") : emp.name);

            if (settings.isTabNumberColumnOn) {
                String tabNumber = emp != null && emp.number != null ? emp.number : Common.getStr("common.noInBrackets");
                xlsWriter().setValue("TABID", tabNumber);
            }

            if (settings.isAccountColumnOn) {
                // A type id that is absent from payAccTypesMap also falls back to the placeholder.
                String accTypeName = (payAccInfo != null) ? payAccTypesMap.get(payAccInfo.typeId) : null;
                xlsWriter().setValue("TYPE", (accTypeName == null) ? Common.getStr("common.noInBrackets") : accTypeName);
            }

            // Values are printed with Double.toString and the point swapped for a comma, so 12.5
            // prints as "12,5".
            xlsWriter().setValue("BEFORE", Double.toString(log.oldValue).replace(".", ","));
            xlsWriter().setValue("AFTER", Double.toString(log.newValue).replace(".", ","));

            // The difference is formatted with the default locale and at most three fraction
            // digits, and gains an explicit "+" when positive. For example, old 10 and new 12.25
            // give "+2.25", then "+2,25" after the swap; no change prints "0".
            double difference = log.newValue - log.oldValue;
            String sDifference = "0";
            NumberFormat nf = NumberFormat.getInstance();
            nf.setMaximumFractionDigits(3);
            if (difference > 0) sDifference = "+" + nf.format(difference);
            else if (difference < 0) sDifference = nf.format(difference);
            xlsWriter().setValue("DIFFERENCE", sDifference.replace(".", ","));

            // A log without detail lines still needs its own row closed, so the loop continues
            // straight after endRow.
            if (isDetailOn) {
                List<PayLogDetail> detailsList = detailsMap.get(log.id);
                if (detailsList == null || detailsList.isEmpty()) {
                    xlsWriter().endRow();
                    continue;
                }

                boolean beginNewRow = false;
                for (PayLogDetail detail : detailsList) {
                    if (beginNewRow) xlsWriter().beginRow("ROW");
                    else beginNewRow = true;

                    xlsWriter().setValue("ITEM", detail.itemName);
                    xlsWriter().setValue("COST", Double.toString(detail.costValue).replace(".", ","));
                    xlsWriter().setValue("QUANTITY", Double.toString(detail.countValue).replace(".", ","));
                    // The line total is cost times quantity at two decimals; cost 1.5 and quantity
                    // 3 give "4,50".
                    xlsWriter().setValue("RESULT", String.format("%.2f", detail.costValue * detail.countValue).replace(".", ","));
                    xlsWriter().endRow();
                }
            } else {
                xlsWriter().endRow();
            }
        }


    }

    /**
     * Without details, every department is written in one call. With details, departments are
     * grouped so each detail query covers roughly BUFFER_SIZE logs.
     */
    private void pushDataByDeps() throws ReportingException, XlReportWriter.EndRequest {
        if (!settings.isDetailColumnOn) {
            processPayLogsByDep(depDataMap);
            return;
        }

        // Counts the rows per department across all its owners; the merge function is required by
        // the collector signature, but keys come from a map and cannot repeat.
        Map<Integer, Integer> depLogsCountMap = depDataMap.entrySet()
                .stream().collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> entry.getValue().values().stream().mapToInt(Vector::size).sum(),
                        (prev, next) -> next,
                        HashMap::new));

        // Group departments into parts of roughly BUFFER_SIZE logs each, so the detail query per part stays bounded
        List<List<Integer>> depsPartition = new ArrayList<>();
        // index points at the part being filled and sum counts its logs. Departments are walked in
        // ascending id order and are never split, so a single part can exceed BUFFER_SIZE.
        int index = 0;
        int sum = 0;
        for (int depId : new TreeSet<>(depLogsCountMap.keySet())) {
            List<Integer> part;
            if (index > depsPartition.size() - 1) {
                part = new ArrayList<>();
                depsPartition.add(part);
            } else part = depsPartition.get(index);

            sum += depLogsCountMap.get(depId);
            // A department that alone reaches the limit in an empty part fills it and closes it.
            // Otherwise, reaching the limit moves that department into a new part, whose running
            // sum starts from its count. With BUFFER_SIZE 500 and counts 700, 200, 200 for
            // departments 1, 2, 3, the parts are [1] and [2, 3].
            if (sum >= BUFFER_SIZE && part.isEmpty()) {
                part.add(depId);
                index++;
                sum = 0;
            } else if (sum >= BUFFER_SIZE) {
                index++;
                sum = depLogsCountMap.get(depId);
                part = new ArrayList<>();
                part.add(depId);
                depsPartition.add(part);
            } else {
                part.add(depId);
            }
        }

        // Parts hold increasing department ids and each call sorts its own ids, so departments
        // still print in ascending order across all parts.
        for (List<Integer> part : depsPartition) {
            Map<Integer, Map<Integer, Vector<PayLogDataRow>>> depsPartDataMap = new HashMap<>();
            part.forEach(depId -> depsPartDataMap.put(depId, depDataMap.get(depId)));
            processPayLogsByDep(depsPartDataMap);
        }
    }

    /**
     * Writes the given departments in ascending id order. Each has a header row unless its id is
     * 0, then each owner gets a header, that owner's rows, and optional owner and department
     * totals.
     */
    private void processPayLogsByDep(Map<Integer, Map<Integer, Vector<PayLogDataRow>>> depsDataMap) throws ReportingException, XlReportWriter.EndRequest {
        if (depsDataMap == null || depsDataMap.isEmpty()) return;

        boolean isDetailOn = settings.isDetailColumnOn;

        Map<Integer, List<PayLogDetail>> detailsMap = null;

        // As in processPayLogsByTime, the ids of every row in these departments are collected for
        // one detail query.
        if (isDetailOn) {
            StringJoiner joiner = new StringJoiner(",", "(", ")");
            depsDataMap.values()
                    .stream()
                    .flatMap(innerMap -> innerMap.values().stream().flatMap(Collection::stream))
                    .forEach((l) -> joiner.add(String.valueOf(l.id)));

            detailsMap = new HashMap<>();
            SqlConnection xSqlConnection = null;
            ResultSet xSqlRes = null;
            try {
                xSqlConnection = SqlPool.alloc();
                String query = "SELECT LOGID, PAYLOGDETAILS.COSTVALUE AS COSTVALUE, COUNTVALUE, NAME FROM PAYLOGDETAILS LEFT JOIN PAYMENUITEMS ON PAYMENUITEMS.ID=PAYLOGDETAILS.ITEMID WHERE LOGID IN " + joiner.toString();
                xSqlRes = xSqlConnection.query(query);
                while (xSqlRes.next()) {
                    int logId = xSqlRes.getInt("LOGID");
                    String itemName = Common.bytesToStr(xSqlRes.getBytes("NAME"));
                    if (itemName.isEmpty()) itemName = "?";
                    List<PayLogDetail> details = detailsMap.computeIfAbsent(logId, k -> new ArrayList<>());
                    PayLogDetail detail = new PayLogDetail(logId, xSqlRes.getDouble("COSTVALUE"), xSqlRes.getDouble("COUNTVALUE"), itemName);
                    details.add(detail);
                }
            } catch (SQLException xE) {
                Common.logException(xE);
                throw new ReportingException(xE.toString());
            } finally {
                SqlPool.release(xSqlConnection);
                if (xSqlRes != null) {
                    try {
                        xSqlRes.close();
                    } catch (SQLException ignored) {
                    }
                }
            }
        }

        SortedSet<Integer> xDepIds = new TreeSet<>(depsDataMap.keySet());

        for (int iDepId : xDepIds) {
            double depTotalDifference = 0.0;
            if (iDepId != 0) {
                xlsWriter().beginRow("ROWDEP");
                xlsWriter().setValue("DEP", getDepName(iDepId));
                xlsWriter().endRow();
            }


            Map<Integer, Vector<PayLogDataRow>> depLogData = depsDataMap.get(iDepId);

            // Flattening and sorting all rows of the department serves only to fix the owner
            // order; the rows themselves are later taken from the map.
            PayLogDataRow[] xAllSortedLogsForDepArr = depLogData.
                    values().stream().
                    flatMap(Collection::stream)
                    .toArray(PayLogDataRow[]::new);
            Arrays.sort(xAllSortedLogsForDepArr);

            Integer[] xEmpIdsArr = getEmpsIdFromArray(xAllSortedLogsForDepArr);

            for (int iEmpId : xEmpIdsArr) {
                double empTotalDifference = 0.0;

                // Rows of one owner print in arrival order, not in sorted order.
                Vector<PayLogDataRow> empLogData = depLogData.get(iEmpId);

                xlsWriter().beginRow("ROWEMP");
                // The owner Vector is never empty, since onPayLog creates it only while adding a
                // row, so get(0) is safe here.
                xlsWriter().setValue("EMP", empLogData.get(0).name);
                xlsWriter().endRow();

                for (PayLogDataRow xRow : empLogData) {
                    xlsWriter().beginRow("ROW");

                    xlsWriter().setValue("AP", xRow.apName);
                    xlsWriter().setValue("DATETIME", Common.formatDatetime(xRow.logDatetime));
                    if (settings.isTabNumberColumnOn) xlsWriter().setValue("TABID", xRow.tabNumber);

                    if (settings.isAccountColumnOn) {
                        xlsWriter().setValue("TYPE", xRow.accType);
                    }
                    if (settings.isUserColumnOn) {
                        xlsWriter().setValue("USER", xRow.userLogin);
                    }

                    xlsWriter().setValue("BEFORE", Double.toString(xRow.oldValue).replace(".", ","));
                    xlsWriter().setValue("AFTER", Double.toString(xRow.newValue).replace(".", ","));
                    double difference = xRow.newValue - xRow.oldValue;
                    String sDifference = "0";
                    NumberFormat nf = NumberFormat.getInstance();
                    nf.setMaximumFractionDigits(3);
                    if (difference > 0) sDifference = "+" + nf.format(difference);
                    else if (difference < 0) sDifference = nf.format(difference);
                    xlsWriter().setValue("DIFFERENCE", sDifference.replace(".", ","));
                    // The raw difference is added before the detail branch, so the continue below
                    // still counts rows that have no details.
                    empTotalDifference += difference;

                    if (isDetailOn) {
                        List<PayLogDetail> detailsList = detailsMap.get(xRow.id);
                        if (detailsList == null || detailsList.isEmpty()) {
                            xlsWriter().endRow();
                            continue;
                        }

                        boolean beginNewRow = false;
                        for (PayLogDetail detail : detailsList) {
                            if (beginNewRow) xlsWriter().beginRow("ROW");
                            else beginNewRow = true;

                            xlsWriter().setValue("ITEM", detail.itemName);
                            xlsWriter().setValue("COST", Double.toString(detail.costValue).replace(".", ","));
                            xlsWriter().setValue("QUANTITY", Double.toString(detail.countValue).replace(".", ","));
                            xlsWriter().setValue("RESULT", String.format("%.2f", detail.costValue * detail.countValue).replace(".", ","));
                            xlsWriter().endRow();
                        }
                    } else {
                        xlsWriter().endRow();
                    }
                }

                // Owner and department totals are sums of raw differences, printed with two
                // decimals and a comma. The department total sums owners whether or not owner
                // totals are printed.
                if (settings.isEmpTotal) {
                    xlsWriter().beginRow("ROWEMPTOTAL");
                    xlsWriter().setValue("EMPTOTAL", String.format("%.2f", empTotalDifference).replace(".", ","));
                    xlsWriter().endRow();
                }

                depTotalDifference += empTotalDifference;
            }
            if (settings.isDepTotal) {
                xlsWriter().beginRow("ROWDEPTOTAL");
                xlsWriter().setValue("DEPTOTAL", String.format("%.2f", depTotalDifference).replace(".", ","));
                xlsWriter().endRow();
            }
        }
    }

    /**
     * Returns owner ids in first-seen order from a sorted array. The array must not be empty,
     * because element 0 seeds the list; for owners Ann(4), Ann(4), Bob(2) the result is [4, 2].
     */
    private static Integer[] getEmpsIdFromArray(PayLogDataRow[] xAllSortedLogsForDepArr) {
        Vector<Integer> xEmpIds = new Vector<>();
        int iEmpId = xAllSortedLogsForDepArr[0].empId;
        xEmpIds.add(iEmpId);
        for (PayLogDataRow row : xAllSortedLogsForDepArr) {
            if (iEmpId != row.empId) {
                iEmpId = row.empId;
                xEmpIds.add(row.empId);
            }
        }
        Integer[] xEmpIdsArr = new Integer[xEmpIds.size()];
        xEmpIds.toArray(xEmpIdsArr);
        return xEmpIdsArr;
    }

    /**
     * Departments are looked up in the same personal-data holder as owners; an unknown id gives
     * the placeholder.
     */
    private String getDepName(int depId) {
        PersonalDataItem dep = Database.getPersonalDataHolder().getById(depId);
        return dep != null ? dep.name : noStr;
    }


    /**
     * No work is needed when a pay block ends; rows are handled per log and on onLogsEnd.
     */
    @Override
    public void onPayEnd() {
    }

    /**
     * Runs the queue callback once more so logs still queued after parsing are written.
     * logsCallback is null outside time order with details, so other modes do nothing here, and
     * any failure becomes a ReportingException.
     */
    @Override
    public void onLogsEnd() throws ReportingException {
        if (logsCallback != null) {
            try {
                logsCallback.run();
            } catch (Exception e) {
                throw new ReportingException("Unable to finish buffered logs processing.");
            }
        }
    }
}
