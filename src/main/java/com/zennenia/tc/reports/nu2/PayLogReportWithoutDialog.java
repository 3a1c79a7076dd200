/*
 * Builds a spreadsheet report of payment-account log events (before and after values) for a date
 * period, either as a time-ordered list or grouped by department and owner. generateReport loads
 * users, account types and account-to-owner info, writes the header row, then runs a
 * PayDbLogParser that reports each matching event to this object's onPayLog. In time order, rows
 * are written as events arrive or, with item details on, buffered in logQueue so details can be
 * fetched for a whole batch at once, with onLogsEnd flushing the remainder. In department order,
 * rows are collected in depDataMap during parsing and written afterwards by pushDataByDeps.
 * usersList, the two lookup maps and the queue must be set up before parse() runs because the
 * callbacks read them.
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
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.fw2.ReportWithoutDialog;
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

public class PayLogReportWithoutDialog extends ReportWithoutDialog implements PayLogEventDispatcher {

    /**
     * Placeholder text written wherever an AP, department or owner name, tab number or account
     * type can't be resolved.
     */
    private final String noStr = Common.getStr("common.noInBrackets");
    /**
     * Batch size for buffered time-ordered logs and for department batches; it comes from the
     * config key "reports.bufferSize", and 500 is used when that value is zero or less.
     */
    private final int BUFFER_SIZE;

    private final PayLogSettings settings;
    private final DateTimePeriod dateTimePeriod;

    /**
     * Loaded in generateReport before parsing; onPayLog and processPayLogsByTime read cached
     * logins from it.
     */
    private UsersList usersList = null;
    /**
     * Account ID to owner object ID and type ID, from loadAccountInfo; an account not found here
     * gets the placeholder owner and type.
     */
    private Map<Integer, PayAccInfo> payAccInfoMap;
    /**
     * Account type ID to display name, from loadPayAccTypes.
     */
    private Map<Integer, String> payAccTypesMap;

    /**
     * Created only for time order with details on; in every other mode both fields stay null, and
     * onLogsEnd uses that to skip the final flush.
     */
    private CallbackBlockingQueue<BufferedPayLog> logQueue;
    private CallbackBlockingQueue.Callback logsCallback;

    /**
     * Department ID to owner ID to rows in arrival order, filled only in department order. Owner
     * -1 groups logs whose account has no known owner, and department 0 holds logs with no
     * department. Each inner map and vector is created just before a row is added to it, so none
     * is ever empty.
     */
    private Map<Integer, Map<Integer, Vector<PayLogDataRow>>> depDataMap = new HashMap<>();

    private final DeviceOverviewData deviceOverviewData = new DeviceOverviewData();

    public PayLogReportWithoutDialog(PayLogSettings settings, DateTimePeriod dateTimePeriod) {
        int bufSize = Configuration.get().getValueInt("reports.bufferSize");
        // For example, a configured value of 0 or -5 gives 500.
        this.BUFFER_SIZE = bufSize > 0 ? bufSize : 500;
        this.settings = settings;
        this.dateTimePeriod = dateTimePeriod;
    }

    @Override
    public ReportParamPanel createReportParamPanel() {
        // The panel is blank because every parameter comes from the settings and period given to
        // the constructor.
        return new ReportParamPanel();
    }

    @Override
    public void execute(ReportParamPanel xReportParamPanel) {
        // A missing start or end, or a start after the end, returns before any progress or export
        // work begins.
        if ((dateTimePeriod.beginDateTime == null) || (dateTimePeriod.endDateTime == null) || (dateTimePeriod.beginDateTime.after(dateTimePeriod.endDateTime))) {
            return;
        }
        progressProcess();
        xlsFree();
    }

    @Override
    protected void generateReport() throws ReportingException,
            XlReportWriter.EndRequest, PayDbLogParser.PayDayDbLogParserException, IOException, SQLException {
        // Users, account types and accounts are loaded before parsing because onPayLog, called
        // during parse(), reads all three.
        usersList = new UsersList();
        usersList.updateFromDb();

        payAccTypesMap = loadPayAccTypes();
        payAccInfoMap = loadAccountInfo();

        // The callback reads the logQueue field only when it runs, so it can be assigned before
        // the queue exists; it hands the queue's getAll() result to processPayLogsByTime.
        // OrderType.valueOf throws IllegalArgumentException if orderType doesn't name a constant.
        if (PayLogReportParamPanel.OrderType.valueOf(settings.orderType) == PayLogReportParamPanel.OrderType.TIME
                && settings.isDetailColumnOn) {
            logsCallback = () -> processPayLogsByTime(logQueue.getAll());
            logQueue = new CallbackBlockingQueue<>(BUFFER_SIZE, logsCallback);
        }

        xlsBegin("paylog");

        xlsWriter().setColumnState("USER", settings.isUserColumnOn);
        xlsWriter().setColumnState("DETAIL", settings.isDetailColumnOn);
        xlsWriter().setColumnState("TABID", settings.isTabNumberColumnOn);
        xlsWriter().setColumnState("ACCOUNT", settings.isAccountColumnOn);
        // In department order the department and owner are written as group rows (ROWDEP, ROWEMP),
        // so their per-row columns are turned off.
        if (PayLogReportParamPanel.OrderType.valueOf(settings.orderType) == PayLogReportParamPanel.OrderType.DEPARTMENTS) {
            xlsWriter().setColumnState("DEP", false);
            xlsWriter().setColumnState("OWNER", false);
        }

        xlsWriter().beginRow("HEAD");

        xlsWriter().setValue("CREATION", Common.dateToStr(new Date()));
        xlsWriter().setValue("DATEBEG", Common.dateToStr(dateTimePeriod.beginDateTime.getTime()));
        xlsWriter().setValue("DATEEND", Common.dateToStr(dateTimePeriod.endDateTime.getTime()));

        xlsWriter().endRow();

        // The parser filters by period, user, owner, account and AP, and passes each remaining
        // event to this object's callbacks.
        PayDbLogParser logParser = new PayDbLogParser();
        logParser.setDateRange(dateTimePeriod.beginDateTime.getTime(), dateTimePeriod.endDateTime.getTime());
        logParser.setUserFilter(settings.userFilter);
        logParser.setOwnerFilter(settings.empFilter);
        logParser.setAccountFilter(settings.accountFilter);
        logParser.setEventDispatcher(this);

        // With no AP filter set and an active user restricted to certain APs, a filter is built
        // from that user's AP mask; otherwise the filter from the settings is used as given.
        if (!settings.apFilter.isActive() && ActiveUser.getUser() != null && ActiveUser.getUser().isApRestriction() && ActiveUser.getUser().getApMask() != null) {
            IdFilter xApFilter = new IdFilter();
            // The empty set is installed first and then read back, so orToSet fills the filter's
            // own set with the mask's AP IDs.
            xApFilter.setIdSet(new HashSet<Integer>());
            xApFilter.setActive(true);
            Set<Integer> set = xApFilter.getIdSet();
            ActiveUser.getUser().getApMask().orToSet(set);
            xApFilter.setIdSet(set);
            logParser.setApFilter(xApFilter);
        } else {
            logParser.setApFilter(settings.apFilter);
        }

        // If parsing fails, the method returns without xlsEnd, so no finished report is produced.
        if (!logParser.parse()) {
            return;
        }

        // Department rows were only collected while parsing; they are written here, after every
        // event has arrived.
        if (PayLogReportParamPanel.OrderType.valueOf(settings.orderType) == PayLogReportParamPanel.OrderType.DEPARTMENTS) {
            pushDataByDeps();
        }

        xlsEnd(true);
    }

    /**
     * Reads account type names keyed by type ID. With the account filter active, only its IDs are
     * read: a filter of {3,7} gives "SELECT ID, NAME FROM PAYACCTYPES WHERE ID IN (3,7)".
     */
    private Map<Integer, String> loadPayAccTypes() throws ReportingException {
        Map<Integer, String> result = new HashMap<>();

        StringBuilder sQuery = new StringBuilder();
        sQuery.append("SELECT ID, NAME").append(" FROM PAYACCTYPES");

        IdFilter accountFilter = settings.accountFilter;
        if (accountFilter != null && accountFilter.isActive()) {
            String where = accountFilter.getIdSet().stream()
                    .map(String::valueOf)
                    .collect(Collectors.joining(",", "(", ")"));
            // An active but empty filter joins to "()", which isn't valid SQL, so "(0)" is used
            // and only ID 0 can match.
            sQuery.append(" WHERE ID IN ").append(where.equals("()") ? "(0)" : where);
        }

        SqlConnection xSqlConnection;
        xSqlConnection = null;
        ResultSet xSqlRes = null;

        try {
            // SQL errors are logged and rethrown as ReportingException; the connection is released
            // in finally on every path.
            xSqlConnection = SqlPool.alloc();
            xSqlRes = xSqlConnection.query(sQuery.toString());

            while (xSqlRes.next()) {
                result.put(xSqlRes.getInt("ID"), xSqlRes.getString("NAME"));
            }

        } catch (SQLException e) {
            Common.logException(e);
            throw new ReportingException(e.toString());
        } finally {
            SqlPool.release(xSqlConnection);
            if (xSqlRes != null) {
                try {
                    xSqlRes.close();
                } catch (SQLException xE) {
                }
            }
        }
        return result;
    }

    /**
     * Reads accounts keyed by account ID. The owner filter applies to OBJID and the account
     * filter, which holds type IDs as in loadPayAccTypes, applies to TYPEID: owners {5} and types
     * {2,4} give "SELECT ID, TYPEID, OBJID FROM PAYACCS WHERE OBJID IN (5) AND TYPEID IN (2,4)".
     */
    private Map<Integer, PayAccInfo> loadAccountInfo() throws ReportingException {
        Map<Integer, PayAccInfo> result = new HashMap<>();

        StringBuilder sQuery = new StringBuilder();
        sQuery.append("SELECT ID, TYPEID, OBJID").append(" FROM PAYACCS");
        boolean whereSet = false;

        IdFilter empFilter = settings.empFilter;
        IdFilter accountFilter = settings.accountFilter;

        if (empFilter != null && empFilter.isActive()) {
            String where = empFilter.getIdSet().stream()
                    .map(String::valueOf)
                    .collect(Collectors.joining(",", "(", ")"));
            sQuery.append(" WHERE OBJID IN ").append(where.equals("()") ? "(0)" : where);
            whereSet = true;
        }
        // whereSet decides between " AND " and " WHERE ", so the type condition is joined
        // correctly whether or not the owner condition came first.
        if (accountFilter != null && accountFilter.isActive()) {
            if (whereSet) {
                sQuery.append(" AND ");
            } else {
                sQuery.append(" WHERE ");
                whereSet = true;
            }

            String where = accountFilter.getIdSet().stream()
                    .map(String::valueOf)
                    .collect(Collectors.joining(",", "(", ")"));
            sQuery.append("TYPEID IN ").append(where.equals("()") ? "(0)" : where);
        }

        SqlConnection xSqlConnection;
        xSqlConnection = null;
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
                } catch (SQLException xE) {
                }
            }
        }
        return result;
    }

    @Override
    public void onPayBegin(Date xLogDate) {
    }

    /**
     * Called once per parsed log event. It drops events whose direction is filtered out, then
     * writes or buffers them in time order, or files them under department and owner in department
     * order. Any other order type stores nothing.
     */
    @Override
    public void onPayLog(int id,
                         Date logDatetime,
                         Date xOpDate,
                         int userId,
                         int accountId,
                         int apId,
                         int depId,
                         double oldValue,
                         double newValue) throws ReportingException, XlReportWriter.EndRequest {
        // The direction filter works like this: 10 to 8 is a decrease and is kept only if
        // diffFilterDec is set; equal values need diffFilterEq, and increases need diffFilterInc.
        if (oldValue > newValue) {
            if (!settings.diffFilterDec) {
                return;
            }
        } else if (oldValue == newValue) {
            if (!settings.diffFilterEq) {
                return;
            }
        } else {
            if (!settings.diffFilterInc) {
                return;
            }
        }

        // AP IDs of zero or less have no device and show the placeholder.
        String apName = apId > 0 ? deviceOverviewData.getReportApName(apId) : noStr;

        if (PayLogReportParamPanel.OrderType.valueOf(settings.orderType) == PayLogReportParamPanel.OrderType.TIME) {
            BufferedPayLog bufferedPayLog = new BufferedPayLog(id, logDatetime, xOpDate, userId, accountId, apId, depId, oldValue, newValue, apName);
            // With details on, the event is queued so one details query can serve the whole batch,
            // and any failure to queue becomes a ReportingException. Without details, it is
            // written at once as a one-element batch and no details query runs.
            if (settings.isDetailColumnOn) {
                try {
                    logQueue.put(bufferedPayLog);
                    return;
                } catch (Exception e) {
                    throw new ReportingException("unable to queue element");
                }
            }
            processPayLogsByTime(Collections.singletonList(bufferedPayLog));

        } else if (PayLogReportParamPanel.OrderType.valueOf(settings.orderType)
                == PayLogReportParamPanel.OrderType.DEPARTMENTS) {
            String userLogin = "";
            String accTypeName = "";
            String tabNumber = "";

            // An unknown user is shown by ID in brackets; for example, user 42 becomes "(42)".
            if (settings.isUserColumnOn) {
                userLogin = usersList.getCachedUserLogin(userId);
                if (userLogin == null) {
                    userLogin = String.format("(%d)", userId);
                }
            }

            PayAccInfo payAccInfo = payAccInfoMap.get(accountId);
            PersonalDataItem emp = payAccInfo != null ?
                    Database.getPersonalDataHolder().getById(payAccInfo.objId) :
                    null;

            // The log's own department is kept only when the global PAY_REPORTS_USE_DEPID is 1 and
            // the value is nonzero. Otherwise the owner's department is used, or 0 if there is no
            // owner. For example, with the flag at 1, a log department of 0 and an owner in
            // department 12, the row goes under 12.
            if (Globals.get().getInt("PAY_REPORTS_USE_DEPID") != 1 || depId == 0) {
                depId = emp != null ? emp.getDepId() : 0;
            }

            // Owner -1 collects every log whose account or owner can't be resolved, under the
            // placeholder name.
            int iOwnerId = emp != null ? emp.id : -1;
            String sOwner = emp != null ? emp.name : Common.getStr("common.noInBrackets");

            if (settings.isTabNumberColumnOn) {
                tabNumber = emp != null && emp.number != null ? emp.number : Common.getStr("common.noInBrackets");
            }

            if (settings.isAccountColumnOn) {
                accTypeName = payAccInfo != null ?
                        payAccTypesMap.get(payAccInfo.typeId) :
                        Common.getStr("common.noInBrackets");
            }

            // Rows are grouped by department, then by owner ID, keeping arrival order within an
            // owner.
            Map<Integer, Vector<PayLogDataRow>> dataMap = depDataMap.computeIfAbsent(depId, k -> new HashMap<>());
            Vector<PayLogDataRow> data = dataMap.computeIfAbsent(iOwnerId, k -> new Vector<>());

            data.add(new PayLogDataRow(id, iOwnerId, sOwner, tabNumber, apId, apName, logDatetime, userLogin, accTypeName, oldValue, newValue));
        }

    }

    /**
     * Writes one ROW per log, in list order. With details on, it first loads the detail lines for
     * every log in the batch with a single query keyed by log ID. Input is either a queued batch
     * from the callback or a single log from onPayLog; null or empty input writes nothing.
     */
    private void processPayLogsByTime(List<BufferedPayLog> bufferedPayLogs)
            throws ReportingException, XlReportWriter.EndRequest {
        if (bufferedPayLogs == null || bufferedPayLogs.isEmpty()) {
            return;
        }

        boolean isDetailOn = settings.isDetailColumnOn;
        Map<Integer, List<PayLogDetail>> detailsMap = null;
        if (isDetailOn) {
            // The IN list is built from the batch's log IDs; for example, logs 7 and 9 give
            // "(7,9)". It can't be empty because of the check above.
            StringJoiner joiner = new StringJoiner(",", "(", ")");
            bufferedPayLogs.forEach(l -> joiner.add(String.valueOf(l.id)));

            detailsMap = new HashMap<>();

            SqlConnection xSqlConnection;
            xSqlConnection = null;
            ResultSet xSqlRes = null;
            try {
                xSqlConnection = SqlPool.alloc();
                String query = "SELECT LOGID, PAYLOGDETAILS.COSTVALUE AS COSTVALUE, COUNTVALUE, NAME " +
                        "FROM PAYLOGDETAILS " +
                        "LEFT JOIN PAYMENUITEMS " +
                        "ON PAYMENUITEMS.ID=PAYLOGDETAILS.ITEMID " +
                        "WHERE LOGID IN " + joiner.toString();
                xSqlRes = xSqlConnection.query(query);

                while (xSqlRes.next()) {
                    int logId = xSqlRes.getInt("LOGID");
                    String itemName = Common.bytesToStr(xSqlRes.getBytes("NAME"));
                    // An item with an empty decoded name is shown as "?".
                    if (itemName.isEmpty()) {
                        itemName = "?";
                    }
                    // A log can have several detail lines; they are kept in the order the query
                    // returns them.
                    List<PayLogDetail> details = detailsMap.computeIfAbsent(logId, k -> new ArrayList<>());
                    PayLogDetail detail = new PayLogDetail(
                            logId,
                            xSqlRes.getDouble("COSTVALUE"),
                            xSqlRes.getDouble("COUNTVALUE"),
                            itemName);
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

        for (BufferedPayLog log : bufferedPayLogs) {
            xlsWriter().beginRow("ROW");

            xlsWriter().setValue("AP", log.apName);
            xlsWriter().setValue("DATETIME", Common.formatDatetime(log.logDatetime));
            xlsWriter().setValue("OPDATETIME", Common.formatDatetime(log.xOpDate));

            if (settings.isUserColumnOn) {
                String userLogin = usersList.getCachedUserLogin(log.userId);
                if (userLogin == null) {
                    userLogin = String.format("(%d)", log.userId);
                }
                xlsWriter().setValue("USER", userLogin);
            }

            PayAccInfo payAccInfo = payAccInfoMap.get(log.accountId);
            PersonalDataItem emp = payAccInfo != null ?
                    Database.getPersonalDataHolder().getById(payAccInfo.objId) :
                    null;
            // This applies the same department rule as DEPARTMENTS mode, but here a zero
            // department just leaves the DEP cell unset; a missing one shows the "no" placeholder.
            if (Globals.get().getInt("PAY_REPORTS_USE_DEPID") == 1 && log.depId != 0) {
                xlsWriter().setValue("DEP", getDepName(log.depId));
            } else if (emp != null && emp.getDepId() != 0) {
                xlsWriter().setValue("DEP", getDepName(emp.getDepId()));
            }

            // Owners are always written in this mode; only the DEP cell may stay empty.
            xlsWriter().setValue("OWNER", emp == null ? Common.getStr("common.noInBrackets") : emp.name);

            if (settings.isTabNumberColumnOn) {
                String tabNumber = emp != null && emp.number != null ? emp.number : Common.getStr("common.noInBrackets");
                xlsWriter().setValue("TABID", tabNumber);
            }
            if (settings.isAccountColumnOn) {
                String accTypeName = payAccInfo != null ?
                        payAccTypesMap.get(payAccInfo.typeId) :
                        null;
                xlsWriter().setValue("TYPE",
                        accTypeName == null ? Common.getStr("common.noInBrackets") : accTypeName);
            }

            // Values use a comma as the decimal mark, so 12.5 becomes "12,5".
            xlsWriter().setValue("BEFORE", Double.toString(log.oldValue).replace(".", ","));
            xlsWriter().setValue("AFTER", Double.toString(log.newValue).replace(".", ","));

            // The difference is shown with at most three fraction digits and a leading "+" when
            // positive. For example, 10 to 12.5 gives "+2.5", which becomes "+2,5" where the
            // locale uses a point; equal values give "0", and a decrease keeps the formatter's
            // minus sign.
            double difference = log.newValue - log.oldValue;
            String sDifference = "0";
            NumberFormat nf = NumberFormat.getInstance();
            nf.setMaximumFractionDigits(3);
            if (difference > 0) {
                sDifference = "+" + nf.format(difference);
            } else if (difference < 0) {
                sDifference = nf.format(difference);
            }
            xlsWriter().setValue("DIFFERENCE", sDifference.replace(".", ","));

            if (isDetailOn) {
                List<PayLogDetail> detailsList = detailsMap.get(log.id);
                if (detailsList != null && !detailsList.isEmpty()) {
                    // The first detail fills the log's own row, and each further detail opens a
                    // new ROW holding only item columns; a log with three details therefore takes
                    // three rows. Every row opened here is closed by endRow.
                    boolean beginNewRow = false;
                    for (PayLogDetail detail : detailsList) {
                        if (beginNewRow) {
                            xlsWriter().beginRow("ROW");
                        } else {
                            beginNewRow = true;
                        }

                        xlsWriter().setValue("ITEM", detail.itemName);
                        xlsWriter().setValue("COST", Double.toString(detail.costValue).replace(".", ","));
                        xlsWriter().setValue("QUANTITY", Double.toString(detail.countValue).replace(".", ","));
                        // RESULT is cost times quantity to two decimals; for example, 2.5 × 3
                        // gives "7,50".
                        xlsWriter().setValue("RESULT", String.format("%.2f", detail.costValue * detail.countValue).replace(".", ","));
                        xlsWriter().endRow();
                    }
                } else {
                    xlsWriter().endRow();
                }
            } else {
                xlsWriter().endRow();
            }
        }
    }

    /**
     * Without details there is no IN list, so every department is written in one call. With
     * details, departments are batched so each details query covers a bounded number of logs.
     * Batches follow ascending department IDs, and each batch writes its own departments in
     * ascending order, so the output order matches a single call.
     */
    private void pushDataByDeps() throws ReportingException, XlReportWriter.EndRequest {
        if (!settings.isDetailColumnOn) {
            processPayLogsByDep(depDataMap);
            return;
        }
        // Row count per department, summed over all its owners' vectors.
        Map<Integer, Integer> depLogsCountMap = depDataMap.entrySet().stream().collect(Collectors.toMap(
                Map.Entry::getKey,
                entry -> entry.getValue().values().stream().mapToInt(Vector::size).sum(),
                (prev, next) -> next, HashMap::new));

        // Split departments into batches of about BUFFER_SIZE log rows each
        List<List<Integer>> depsPartition = new ArrayList<>();
        // Worked example with BUFFER_SIZE 500 and departments A=200, B=250, C=100: after A and B
        // the sum is 450; C raises it to 550, so C starts a new batch and the sum restarts at 100,
        // giving [[A,B],[C]]. A department that reaches BUFFER_SIZE while its batch is still empty
        // fills that batch alone, and the sum resets to 0.
        int index = 0;
        int sum = 0;
        for (int depId : new TreeSet<>(depLogsCountMap.keySet())) {
            List<Integer> part;
            if (index > depsPartition.size() - 1) {
                part = new ArrayList<>();
                depsPartition.add(part);
            } else {
                part = depsPartition.get(index);
            }

            sum += depLogsCountMap.get(depId);
            if (sum >= BUFFER_SIZE && part.isEmpty()) {
                part.add(depId);
                ++index;
                sum = 0;
            } else if (sum >= BUFFER_SIZE) {
                ++index;
                sum = depLogsCountMap.get(depId);
                part = new ArrayList<>();
                part.add(depId);
                depsPartition.add(part);
            } else {
                part.add(depId);
            }
        }

        // Each batch is written from a sub-map holding only its departments.
        for (List<Integer> part : depsPartition) {
            Map<Integer, Map<Integer, Vector<PayLogDataRow>>> depsPartDataMap = new HashMap<>();
            part.forEach(depId -> depsPartDataMap.put(depId, depDataMap.get(depId)));
            processPayLogsByDep(depsPartDataMap);
        }
    }

    /**
     * Writes the given departments in ascending ID order. Each department gets a header row, then
     * its owners by name, each owner with a name row, the owner's log rows (plus detail rows) and
     * an optional owner total, and finally an optional department total. Null or empty input
     * writes nothing.
     */
    private void processPayLogsByDep(Map<Integer, Map<Integer, Vector<PayLogDataRow>>> depsDataMap)
            throws ReportingException, XlReportWriter.EndRequest {
        if (depsDataMap == null || depsDataMap.isEmpty()) return;

        boolean isDetailOn = settings.isDetailColumnOn;
        Map<Integer, List<PayLogDetail>> detailsMap = null;
        if (isDetailOn) {
            StringJoiner joiner = new StringJoiner(",", "(", ")");
            // The details query covers the IDs of every row in every department of this map.
            depsDataMap.values().stream()
                    .flatMap(innerMap -> innerMap.values().stream().flatMap(Collection::stream))
                    .forEach(l -> joiner.add(String.valueOf(l.id)));

            detailsMap = new HashMap<>();

            SqlConnection xSqlConnection;
            xSqlConnection = null;
            ResultSet xSqlRes = null;
            try {
                xSqlConnection = SqlPool.alloc();
                String query = "SELECT LOGID, PAYLOGDETAILS.COSTVALUE AS COSTVALUE, COUNTVALUE, NAME " +
                        "FROM PAYLOGDETAILS " +
                        "LEFT JOIN PAYMENUITEMS " +
                        "ON PAYMENUITEMS.ID=PAYLOGDETAILS.ITEMID " +
                        "WHERE LOGID IN " + joiner.toString();
                xSqlRes = xSqlConnection.query(query);

                while (xSqlRes.next()) {
                    int logId = xSqlRes.getInt("LOGID");
                    String itemName = Common.bytesToStr(xSqlRes.getBytes("NAME"));
                    if (itemName.isEmpty()) {
                        itemName = "?";
                    }
                    List<PayLogDetail> details = detailsMap.computeIfAbsent(logId, k -> new ArrayList<>());
                    PayLogDetail detail = new PayLogDetail(
                            logId,
                            xSqlRes.getDouble("COSTVALUE"),
                            xSqlRes.getDouble("COUNTVALUE"),
                            itemName);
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
            // Department 0 (no department) gets no header row, so its owners follow directly.
            if (iDepId != 0) {
                xlsWriter().beginRow("ROWDEP");
                xlsWriter().setValue("DEP", getDepName(iDepId));
                xlsWriter().endRow();
            }
            Map<Integer, Vector<PayLogDataRow>> depLogData = depsDataMap.get(iDepId);
            // Sorting by owner name, then owner ID, puts each owner's rows next to each other and
            // the owners in alphabetical order, which getEmpsIdFromArray relies on.
            PayLogDataRow[] xAllSortedLogsForDepArr = depLogData.values().stream()
                    .flatMap(Collection::stream).toArray(PayLogDataRow[]::new);
            Arrays.sort(xAllSortedLogsForDepArr);

            Integer[] xEmpIdsArr = getEmpsIdFromArray(xAllSortedLogsForDepArr);
            for (int iEmpId : xEmpIdsArr) {
                double empTotalDifference = 0.0;
                Vector<PayLogDataRow> empLogData = depLogData.get(iEmpId);
                xlsWriter().beginRow("ROWEMP");
                xlsWriter().setValue("EMP", empLogData.get(0).name);
                xlsWriter().endRow();

                // An owner's rows are written from its vector in arrival order, not from the
                // sorted array.
                for (PayLogDataRow xRow : empLogData) {
                    xlsWriter().beginRow("ROW");
                    xlsWriter().setValue("AP", xRow.apName);
                    // This mode has no OPDATETIME column.
                    xlsWriter().setValue("DATETIME", Common.formatDatetime(xRow.logDatetime));

                    if (settings.isTabNumberColumnOn) {
                        xlsWriter().setValue("TABID", xRow.tabNumber);
                    }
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
                    if (difference > 0) {
                        sDifference = "+" + nf.format(difference);
                    } else if (difference < 0) {
                        sDifference = nf.format(difference);
                    }
                    xlsWriter().setValue("DIFFERENCE", sDifference.replace(".", ","));

                    // Totals add the raw differences; for example, +2.5 and -1 give 1.5, written
                    // as "1,50".
                    empTotalDifference += difference;

                    if (isDetailOn) {
                        List<PayLogDetail> detailsList = detailsMap.get(xRow.id);
                        if (detailsList != null && !detailsList.isEmpty()) {
                            boolean beginNewRow = false;
                            for (PayLogDetail detail : detailsList) {
                                if (beginNewRow) {
                                    xlsWriter().beginRow("ROW");
                                } else {
                                    beginNewRow = true;
                                }

                                xlsWriter().setValue("ITEM", detail.itemName);
                                xlsWriter().setValue("COST", Double.toString(detail.costValue).replace(".", ","));
                                xlsWriter().setValue("QUANTITY", Double.toString(detail.countValue).replace(".", ","));
                                xlsWriter().setValue("RESULT", String.format("%.2f", detail.costValue * detail.countValue).replace(".", ","));
                                xlsWriter().endRow();
                            }
                        } else {
                            xlsWriter().endRow();
                        }
                    } else {
                        xlsWriter().endRow();
                    }
                }
                if (settings.isEmpTotal) {
                    xlsWriter().beginRow("ROWEMPTOTAL");
                    xlsWriter().setValue("EMPTOTAL", String.format("%.2f", empTotalDifference).replace(".", ","));
                    xlsWriter().endRow();
                }

                // The department total is the sum of its owner totals, whether or not owner totals
                // are written.
                depTotalDifference += empTotalDifference;
            } //for EmpId

            if (settings.isDepTotal) {
              xlsWriter().beginRow("ROWDEPTOTAL");
              xlsWriter().setValue("DEPTOTAL", String.format("%.2f", depTotalDifference).replace(".", ","));
              xlsWriter().endRow();
            }
        } //for DepId
    }

    /**
     * Collapses sorted rows into distinct owner IDs in the order they first appear; for example,
     * empIds [4,4,-1,9] give [4,-1,9]. The array must not be empty because element 0 is read
     * first; department entries are never empty, as each is created just before a row is added.
     */
    private static Integer[] getEmpsIdFromArray(PayLogDataRow[] xAllSortedLogsForDepArr) {
        Vector<Integer> xEmpIds = new Vector<>();
        int iEmpId = xAllSortedLogsForDepArr[0].empId;
        xEmpIds.add(iEmpId);
        for (PayLogDataRow iter : xAllSortedLogsForDepArr) {
            if (iEmpId != iter.empId) {
                iEmpId = iter.empId;
                xEmpIds.add(iter.empId);
            }
        }
        Integer[] xEmpIdsArr = new Integer[xEmpIds.size()];
        xEmpIds.toArray(xEmpIdsArr);
        return xEmpIdsArr;
    }

    /**
     * Departments are looked up in the same personal-data holder as owners; an unknown ID gives
     * the placeholder.
     */
    private String getDepName(int depId) {
        PersonalDataItem dep = Database.getPersonalDataHolder().getById(depId);
        return dep != null ? dep.name : noStr;
    }

    @Override
    public void onPayEnd() {
    }

    /**
     * Runs the queue callback once more to write logs still held in the queue. This happens only
     * in time order with details, since logsCallback is null otherwise. Any failure is reported as
     * a ReportingException.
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

    /**
     * One department-order row whose display strings (owner, tab number, account type, user login)
     * were resolved when the event arrived. Rows compare by owner name and then owner ID, the same
     * ordering used to group rows by owner.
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

        private PayLogDataRow(int id,
                              int empId,
                              String name,
                              String tabNumber,
                              int apId,
                              String apName,
                              Date logDatetime,
                              String userLogin,
                              String accType,
                              double oldValue,
                              double newValue) {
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

        @Override
        public int compareTo(PayLogDataRow o) {
            if (name.compareTo(o.name) < 0)
                return -1;
            if (name.compareTo(o.name) > 0)
                return 1;
            if (empId < o.empId)
                return -1;
            if (empId > o.empId)
                return 1;
            return 0;
        }
    }

    /**
     * Raw event values held for time-ordered output; only the AP name is resolved when the event
     * is captured, and the rest is looked up when the row is written.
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

        BufferedPayLog(int id,
                       Date logDatetime,
                       Date xOpDate,
                       int userId,
                       int accountId,
                       int apId,
                       int depId,
                       double oldValue,
                       double newValue,
                       String apName) {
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
     * Links an account ID to its owner object ID and account type ID.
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
     * One item line of a log, keyed by log ID; its RESULT cell is costValue × countValue.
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

}
