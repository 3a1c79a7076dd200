/*
 * Builds a spreadsheet report of payment-account balance changes over a chosen period, written
 * either as one row per account per logged group or grouped by department and employee with
 * optional totals. execute validates the parameter panel and starts the run, and generateReport
 * loads users, account types and accounts, writes the header, then lets PayDbLogParser drive this
 * class through the PayLogEventDispatcher callbacks. Between each onPayBegin and onPayEnd,
 * onPayLog accumulates per account the net change, the editing users and the department, all held
 * in fields cleared at the next onPayBegin. onPayEnd writes rows at once in time order, or buffers
 * them in dataMap for department order, which pushDataByDeps writes after parsing finishes.
 */
package com.zennenia.tc.reports.nu2;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.paylogdb.PayDbLogParser;
import com.zennenia.tc.paylogdb.PayLogEventDispatcher;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.users.UsersList;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;
import java.util.stream.Collectors;

public class PayDayLogReport extends Report implements PayLogEventDispatcher {
    /**
     * Set by execute and read by generateReport, the SQL loaders and every parser callback, so
     * those all depend on it being non-null while the report runs.
     */
    private PayDayLogReportParamPanel reportParamPanel = null;
    private UsersList usersList = null;
    /**
     * Account type id to display name, limited to the types in the account filter when that filter
     * is active.
     */
    private Map<Integer, String> payAccTypesMap;
    /**
     * Account id to owner and type for every account matching the filters; besides resolving
     * names, its key set supplies the accounts that get zero-change rows.
     */
    private Map<Integer, PayAccInfo> payAccInfoMap;
    /**
     * Date of the current log group, set by onPayBegin and used for the DATE value of every row
     * written or buffered by onPayEnd.
     */
    private Date date;
    /**
     * A linked set keeps accounts in first-seen order, which becomes the row order in time mode.
     */
    private final Set<Integer> accountsId = new LinkedHashSet<>();
    /**
     * Net signed change per account within the current group, summed from newValue minus oldValue
     * of each entry.
     */
    private final Map<Integer, Double> accountIdToDiffMap = new HashMap<>();
    /**
     * Distinct ids of the users who changed each account, in the order they first appear.
     */
    private final Map<Integer, Vector<Integer>> accountIdToUserIdMap = new HashMap<>();
    /**
     * Department id per account from the latest entry of the group; a later entry overwrites an
     * earlier one.
     */
    private final Map<Integer, Integer> accountIdToDepID = new HashMap<>();
    /**
     * Department id (0 when none) to owner id (-1 when unknown) to buffered rows; only created for
     * department order and never cleared between groups, so it gathers the whole period.
     */
    private Map<Integer, Map<Integer, Vector<PayLogDataRow>>> dataMap;

    /**
     * One buffered department-mode row: preformatted text for each column plus the raw signed diff
     * used for totals.
     */
    private static class PayLogDataRow implements Comparable<PayLogDataRow> {
        private final int empId;
        private final String name;
        private final String logDatetime;
        private final String userLogin;
        private final String tabId;
        private final String accType;
        private final String sDiff;
        private final double diff;

        private PayLogDataRow(int empId, String name, String logDatetime, String userLogin, String tabId, String accType, String sDiff, double dDiff) {
            this.empId = empId;
            this.name = name;
            this.logDatetime = logDatetime;
            this.userLogin = userLogin;
            this.tabId = tabId;
            this.accType = accType;
            this.sDiff = sDiff;
            this.diff = dDiff;
        }

        /**
         * Orders rows by owner name, then by owner id to separate equal names; for example ("Ann",
         * 9) precedes ("Bob", 2), and ("Ann", 3) precedes ("Ann", 9).
         */
        @Override
        public int compareTo(PayLogDataRow o) {
            if (this.name.compareTo(o.name) < 0) {
                return -1;
            } else if (this.name.compareTo(o.name) > 0) {
                return 1;
            } else {
                if (this.empId < o.empId) {
                    return -1;
                } else if (this.empId > o.empId) {
                    return 1;
                } else {
                    return 0;
                }
            }
        }
    }

    /**
     * objId is the personal-data id of the account's owner and typeId the key into payAccTypesMap.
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

    @Override
    public ReportParamPanel createReportParamPanel() {
        return new PayDayLogReportParamPanel();
    }

    @Override
    public void execute(ReportParamPanel xReportParamPanel) {
        // Any other panel type means the run cannot read its parameters, so an error is shown and
        // nothing starts.
        if (!(xReportParamPanel instanceof PayDayLogReportParamPanel)) {
            Common.error(MainWindow.get(), Common.getStr("Common.genericInternalError"));
            return;
        }

        reportParamPanel = (PayDayLogReportParamPanel) xReportParamPanel;
        // Both period bounds are required and the start may not be after the end; equal bounds are
        // accepted.
        if (reportParamPanel.getDatetime1() == null || reportParamPanel.getDatetime2() == null) {
            Common.info(this, Common.getStr("ReportsTab.WrongPeriod"));
            return;
        }

        if (reportParamPanel.getDatetime1().after(reportParamPanel.getDatetime2())) {
            Common.info(this, Common.getStr("ReportsTab.WrongPeriod"));
            return;
        }
        // A fresh map for each department-ordered run keeps rows of an earlier run out of this
        // one; time order leaves the field untouched.
        if (reportParamPanel.getOrderType() == PayDayLogReportParamPanel.OrderType.DEPARTMENTS) {
            dataMap = new HashMap<>();
        }

        setProgressValue(0.0);
        setCancelable(true, null);
        setTextFieldVisible(true);
        clearLog();
        setCloseAfterCompletion(true);
        start();
        reportParamPanel = null;
        xlsFree();
    }

    @Override
    protected void generateReport() throws ReportingException, XlReportWriter.EndRequest,
        PayDbLogParser.PayDayDbLogParserException, IOException, SQLException {
        // The lookups are loaded before parsing because every callback reads them while the parser
        // runs.
        usersList = new UsersList();
        usersList.updateFromDb();
        payAccTypesMap = loadPayAccTypes();
        payAccInfoMap = loadAccountInfo();
        xlsBegin("paydaylog");
        // Department layout shows department and owner as group header rows (ROWDEP, ROWEMP), so
        // those two columns are switched off.
        if (reportParamPanel.getOrderType() == PayDayLogReportParamPanel.OrderType.DEPARTMENTS) {
            xlsWriter().setColumnState("DEP", false);
            xlsWriter().setColumnState("OWNER", false);
        }
        xlsWriter().beginRow("HEAD");
        xlsWriter().setValue("CREATION", Common.dateToStr(new Date()));
        xlsWriter().setValue("DATEBEG", Common.dateToStr(reportParamPanel.getDatetime1()));
        xlsWriter().setValue("DATEEND", Common.dateToStr(reportParamPanel.getDatetime2()));
        xlsWriter().endRow();

        // The parser gets the same owner and account filters as loadAccountInfo, so logged
        // accounts and zero-change accounts come from the same selection.
        PayDbLogParser logParser = new PayDbLogParser();
        logParser.setDateRange(reportParamPanel.getDatetime1(), reportParamPanel.getDatetime2());
        logParser.setOwnerFilter(reportParamPanel.getEmpFilter());
        logParser.setAccountFilter(reportParamPanel.getAccountFilter());
        logParser.setIsWriteOffOnly(reportParamPanel.isWriteOffOnly());
        logParser.setEventDispatcher(this);
        logParser.setProgressDialog(this, 0.0, 100.0);
        // When parse returns false the method leaves at once: the department buffer is not written
        // and xlsEnd is not called.
        if (!logParser.parse()) {
            return;
        }

        if (reportParamPanel.getOrderType() == PayDayLogReportParamPanel.OrderType.DEPARTMENTS) {
            pushDataByDeps();
        }
        xlsEnd(true);
    }

    /**
     * The account filter holds account type ids here, matched against PAYACCTYPES.ID, just as
     * loadAccountInfo matches them against PAYACCS.TYPEID.
     */
    private Map<Integer, String> loadPayAccTypes() throws ReportingException {
        final Map<Integer, String> result = new HashMap<>();
        SqlConnection xSqlConnection = null;
        ResultSet xSqlRes = null;
        StringBuilder sQuery = new StringBuilder();
        sQuery.append("SELECT ID, NAME FROM PAYACCTYPES");
        final IdFilter accountFilter = reportParamPanel.getAccountFilter();
        if ((accountFilter != null) && accountFilter.isActive()) {
            // Ids {3, 7} give "(3,7)"; an active filter with no ids gives "()", which SQL rejects,
            // so it becomes "(0)". The ids are integers, so the text holds only digits and commas.
            String where = accountFilter.getIdSet().stream()
                .map(String::valueOf)
                .collect(Collectors.joining(",", "(", ")"));            
            sQuery.append(" WHERE ID IN ").append(where.equals("()") ? "(0)" : where);
        }

        try {
            xSqlConnection = SqlPool.alloc();
            xSqlRes = xSqlConnection.query(sQuery.toString());
            while (xSqlRes.next()) {
                result.put(xSqlRes.getInt("ID"), xSqlRes.getString("NAME"));
            }
        } catch (SQLException e) {
            Common.logException(e);
            // The failure is logged and rethrown as a ReportingException, which ends
            // generateReport before the workbook header is written.
            throw new ReportingException(e.toString());
        } finally {
            // The connection goes back to the pool on success and failure alike.
            SqlPool.release(xSqlConnection);
            if (xSqlRes != null) {
                try {
                    xSqlRes.close();
                } catch (SQLException ignore) {
                }
            }
        }

        return result;
    }

    /**
     * Loads every account whose owner is in the employee filter and whose type is in the account
     * filter, or all accounts when neither filter is active.
     */
    private Map<Integer, PayAccInfo> loadAccountInfo() throws ReportingException {
        final Map<Integer, PayAccInfo> result = new HashMap<>();
        SqlConnection xSqlConnection = null;
        ResultSet xSqlRes = null;
        StringBuilder sQuery = new StringBuilder();
        sQuery.append("SELECT ID, TYPEID, OBJID FROM PAYACCS");

        // Tracks whether WHERE has been written so that a second condition joins with AND; with
        // both filters active the query ends in "WHERE OBJID IN (4) AND TYPEID IN (2,5)".
        boolean whereSet = false; 
        final IdFilter empFilter = reportParamPanel.getEmpFilter();
        final IdFilter accountFilter = reportParamPanel.getAccountFilter();
        if ((empFilter != null) && empFilter.isActive()) {
            String where = empFilter.getIdSet().stream()
                .map(String::valueOf)
                .collect(Collectors.joining(",", "(", ")"));            
            sQuery.append(" WHERE OBJID IN ").append(where.equals("()") ? "(0)" : where);
            whereSet = true;
        }
        if ((accountFilter != null) && accountFilter.isActive()) {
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
                } catch (SQLException ignore) {
                }
            }
        }

        return result;
    }

    @Override
    public void onPayBegin(Date logDate) {
        date = logDate;
        accountsId.clear();
        accountIdToDiffMap.clear();
        accountIdToUserIdMap.clear();
        accountIdToDepID.clear();
    }

    @Override
    public void onPayLog(int id, Date xDate, Date xOpDate, int iUserId, int accountId, int apId, int depId, double oldValue, double newValue) {
        try {
            accountsId.add(accountId);
            double diff = accountIdToDiffMap.get(accountId) == null ? 0.00 : accountIdToDiffMap.get(accountId);
            accountIdToDiffMap.put(accountId, diff + (newValue - oldValue));
            // An existing vector is reused and mutated in place, so the put below only matters for
            // an account's first entry.
            Vector<Integer> usersId = accountIdToUserIdMap.get(accountId) == null
                ? new Vector<>()
                : accountIdToUserIdMap.get(accountId);
            // Keeps each user id once per account, which the separator logic in onPayEnd depends
            // on.
            if (!usersId.contains(iUserId)) {
                usersId.add(iUserId);
            }
            accountIdToUserIdMap.put(accountId, usersId);
            accountIdToDepID.put(accountId, depId);
        } catch (Exception xE) {
            Common.logException(xE);
            setTextFieldVisible(true);
            addLogLine(String.format(Common.getStr("report.common.failedToWriteXlsRow"), xE.toString()));
            setCloseAfterCompletion(false);
        }
    }

    @Override
    public void onPayEnd() throws ReportingException, XlReportWriter.EndRequest {
        if (reportParamPanel.getOrderType() == PayDayLogReportParamPanel.OrderType.TIME) {
            for (int accountId : accountsId) {
                // With diffOnly set, accounts whose entries cancel out exactly are skipped; +5
                // followed by -5 sums to 0 and produces no row.
                if (reportParamPanel.isDiffOnly() && accountIdToDiffMap.get(accountId) == 0.00) {
                    continue;
                }
                xlsWriter().beginRow("ROW");
                Calendar xCal = Common.createCalendar();
                xCal.setTime(date);
                final int y = xCal.get(Calendar.YEAR);
                // Calendar months are zero-based, hence the +1.
                final int m = xCal.get(Calendar.MONTH) + 1;
                final int d = xCal.get(Calendar.DAY_OF_MONTH);
                // Setting 1 selects a compact day-month-year text without separators: day 7 of
                // month 11 gives "0711" followed by the four-digit year.
                if (Configuration.get().getValueInt("Misc_PayDayLogRp") == 1) {
                    xlsWriter().setValue("DATE", String.format("%02d%02d%04d", d, m, y));
                } else {
                    xlsWriter().setValue("DATE", Common.formatDate(date));
                }
                StringBuilder sb = new StringBuilder();
                // A separator follows every user except the one equal to the vector's last
                // element; since ids are unique per account, only the final entry matches and
                // logins come out as "a, b, c".
                for (int userId : accountIdToUserIdMap.get(accountId)) {
                    String userLogin = usersList.getCachedUserLogin(userId);
                    // A user missing from the cached list is shown by id in brackets, such as
                    // "(42)".
                    if (userLogin == null) {
                        userLogin = String.format("(%d)", userId);
                    }
                    sb.append(userLogin);
                    if (userId != accountIdToUserIdMap.get(accountId).lastElement()) {
                        sb.append(", ");
                    }

                }
                xlsWriter().setValue("USER", sb.toString());
                final PayAccInfo payAccInfo = payAccInfoMap.get(accountId);
                PersonalDataItem emp = payAccInfo != null ? Database.getPersonalDataHolder().getById(payAccInfo.objId) : null;
                // With PAY_REPORTS_USE_DEPID set to 1, a non-zero department from the log wins;
                // otherwise the owner's current department is used, and when neither applies DEP
                // stays empty.
                if (Globals.get().getInt("PAY_REPORTS_USE_DEPID") == 1 && accountIdToDepID.get(accountId) != 0) {
                    xlsWriter().setValue("DEP", getDepName(accountIdToDepID.get(accountId)));
                } else {
                    if (emp != null && emp.getDepId() != 0) {
                        xlsWriter().setValue("DEP", getDepName(emp.getDepId()));
                    }
                }
                // Accounts without a known owner get the bracketed placeholder text for both owner
                // and number.
                xlsWriter().setValue("OWNER", emp == null ? Common.getStr("common.noInBrackets") : emp.name);
                xlsWriter().setValue("NUMBER", emp == null ? Common.getStr("common.noInBrackets") : emp.number);
                final String accTypeName = (payAccInfo != null ? payAccTypesMap.get(payAccInfo.typeId) : null);
                xlsWriter().setValue("TYPE", accTypeName == null ? Common.getStr("common.noInBrackets") : accTypeName);
                Double diff = accountIdToDiffMap.get(accountId);
                String sDifference = "0";
                // The default-locale format keeps at most three fraction digits.
                NumberFormat nf = NumberFormat.getInstance();
                nf.setMaximumFractionDigits(3);
                // Setting 1 shows only the magnitude, so -2.5 becomes "2.5"; otherwise positives
                // get a plus sign ("+2.5") and negatives keep their minus. A zero change stays
                // "0".
                if (Configuration.get().getValueInt("Misc_PayDayLogRp") == 1) {
                    if (diff < 0) {
                        diff *= -1;
                        sDifference = nf.format(diff);

                    }
                    if (diff > 0) {
                        sDifference = nf.format(diff);
                    }
                } else {
                    if (diff > 0) {
                        sDifference = "+" + nf.format(diff);
                    } else {
                        if (diff < 0) {
                            sDifference = nf.format(diff);
                        }
                    }
                }
                // Dots become commas, so "+2.5" is written as "+2,5".
                xlsWriter().setValue("DIFFERENCE", sDifference.replace(".", ","));
                xlsWriter().endRow();
            }
            // Unless diffOnly is set, each loaded account with no entry in this group still gets a
            // row with difference "0" and no user.
            if (!reportParamPanel.isDiffOnly()) {
                for (int accountId : payAccInfoMap.keySet()) {
                    if (accountsId.contains(accountId)) {
                        continue;
                    }
                    xlsWriter().beginRow("ROW");
                    Calendar xCal = Common.createCalendar();
                    xCal.setTime(date);
                    final int y = xCal.get(Calendar.YEAR);
                    final int m = xCal.get(Calendar.MONTH) + 1;
                    final int d = xCal.get(Calendar.DAY_OF_MONTH);
                    if (Configuration.get().getValueInt("Misc_PayDayLogRp") == 1) {
                        xlsWriter().setValue("DATE", String.format("%02d%02d%04d", d, m, y));
                    } else {
                        xlsWriter().setValue("DATE", Common.formatDate(date));
                    }
                    final PayAccInfo payAccInfo = payAccInfoMap.get(accountId);
                    final String accTypeName = (payAccInfo != null ? payAccTypesMap.get(payAccInfo.typeId) : null);
                    xlsWriter().setValue("TYPE", accTypeName == null ? Common.getStr("common.noInBrackets") : accTypeName);
                    PersonalDataItem emp = payAccInfo != null ? Database.getPersonalDataHolder().getById(payAccInfo.objId) : null;
                    if (emp != null && emp.getDepId() != 0) {
                        xlsWriter().setValue("DEP", Database.getPersonalDataHolder().getById(emp.getDepId()).name);
                    }
                    xlsWriter().setValue("OWNER", emp == null ? Common.getStr("common.noInBrackets") : emp.name);
                    xlsWriter().setValue("NUMBER", emp == null ? Common.getStr("common.noInBrackets") : emp.number);
                    xlsWriter().setValue("DIFFERENCE", "0");
                    xlsWriter().endRow();
                }
            }
        } else {
            if (reportParamPanel.getOrderType() == PayDayLogReportParamPanel.OrderType.DEPARTMENTS) {
                // Declared outside the loop so both loops share them; they are reset between
                // loops, which leaves sUserLogin empty for the zero-change rows.
                String sOwner = "";
                int iDepId = 0;
                String sLogDatetime = "";
                String sUserLogin = "";
                String sTabId = "";
                String sAccType = "";
                String sDiff = "";
                for (int accountId : accountsId) {
                    if (reportParamPanel.isDiffOnly() && accountIdToDiffMap.get(accountId) == 0.00) {
                        continue;
                    }
                    Calendar xCal = Common.createCalendar();
                    xCal.setTime(date);
                    final int y = xCal.get(Calendar.YEAR);
                    final int m = xCal.get(Calendar.MONTH) + 1;
                    final int d = xCal.get(Calendar.DAY_OF_MONTH);
                    if (Configuration.get().getValueInt("Misc_PayDayLogRp") == 1) {
                        sLogDatetime = String.format("%02d%02d%04d", d, m, y);
                    } else {
                        sLogDatetime = Common.formatDate(date);
                    }
                    StringBuilder sb = new StringBuilder();
                    for (int userId : accountIdToUserIdMap.get(accountId)) {
                        String userLogin = usersList.getCachedUserLogin(userId);
                        if (userLogin == null) {
                            userLogin = String.format("(%d)", userId);
                        }
                        sb.append(userLogin);
                        if (userId != accountIdToUserIdMap.get(accountId).lastElement()) {
                            sb.append(", ");
                        }

                    }
                    sUserLogin = sb.toString();
                    final PayAccInfo payAccInfo = payAccInfoMap.get(accountId);
                    PersonalDataItem emp = payAccInfo != null ? Database.getPersonalDataHolder().getById(payAccInfo.objId) : null;
                    // Accounts without a known owner are grouped together under owner id -1.
                    final int ownerId = emp != null ? emp.id : -1;
                    // accounts without a department are grouped under 0
                    iDepId = 0;
                    // Same department choice as time mode, but the result picks the dataMap bucket
                    // instead of a DEP cell.
                    if (Globals.get().getInt("PAY_REPORTS_USE_DEPID") == 1 && accountIdToDepID.get(accountId) != 0) {
                        iDepId = accountIdToDepID.get(accountId);
                    } else {
                        if (emp != null && emp.getDepId() != 0) {
                            iDepId = emp.getDepId();
                        }
                    }
                    sOwner = emp == null ? Common.getStr("common.noInBrackets") : emp.name;
                    sTabId = emp == null ? Common.getStr("common.noInBrackets") : emp.number;
                    String accTypeName = (payAccInfo != null ? payAccTypesMap.get(payAccInfo.typeId) : null);
                    sAccType = accTypeName == null ? Common.getStr("common.noInBrackets") : accTypeName;
                    Double diff = accountIdToDiffMap.get(accountId);
                    String sDifference = "0";
                    NumberFormat nf = NumberFormat.getInstance();
                    nf.setMaximumFractionDigits(3);
                    // Same text rules as time mode; the raw diff keeps its sign and is stored
                    // alongside for the totals.
                    if (Configuration.get().getValueInt("Misc_PayDayLogRp") == 1) {
                        if (diff < 0) {
                            sDifference = nf.format(-diff);

                        }
                        if (diff > 0) {
                            sDifference = nf.format(diff);
                        }
                    } else {
                        if (diff > 0) {
                            sDifference = "+" + nf.format(diff);
                        } else {
                            if (diff < 0) {
                                sDifference = nf.format(diff);
                            }
                        }
                    }
                    sDiff = sDifference.replace(".", ",");
                    // The local name hides the field; both levels are created on first use, so
                    // every bucket that exists holds at least one row.
                    final Map<Integer, Vector<PayLogDataRow>> dataMap = this.dataMap.computeIfAbsent(iDepId, k -> new HashMap<>());
                    final Vector<PayLogDataRow> data = dataMap.computeIfAbsent(ownerId, k -> new Vector<>());
                    // Rows are appended in callback order, so each owner's vector runs in group
                    // order and, within a group, in first-seen account order.
                    data.add(new PayLogDataRow(ownerId, sOwner, sLogDatetime, sUserLogin, sTabId, sAccType, sDiff, diff));
                }
                sOwner = "";
                iDepId = 0;
                sLogDatetime = "";
                sUserLogin = "";
                sTabId = "";
                sAccType = "";
                sDiff = "";
                // Zero-change accounts are added to the buffer as well, unless diffOnly is set.
                if (!reportParamPanel.isDiffOnly()) {
                    for (int accountId : payAccInfoMap.keySet()) {
                        if (accountsId.contains(accountId)) {
                            continue;
                        }
                        Calendar xCal = Common.createCalendar();
                        xCal.setTime(date);
                        final int y = xCal.get(Calendar.YEAR);
                        final int m = xCal.get(Calendar.MONTH) + 1;
                        final int d = xCal.get(Calendar.DAY_OF_MONTH);
                        if (Configuration.get().getValueInt("Misc_PayDayLogRp") == 1) {
                            sLogDatetime = String.format("%02d%02d%04d", d, m, y);
                        } else {
                            sLogDatetime = Common.formatDate(date);
                        }
                        final PayAccInfo payAccInfo = payAccInfoMap.get(accountId);
                        final String accTypeName = (payAccInfo != null ? payAccTypesMap.get(payAccInfo.typeId) : null);
                        sAccType = accTypeName == null ? Common.getStr("common.noInBrackets") : accTypeName;
                        PersonalDataItem emp = payAccInfo != null ? Database.getPersonalDataHolder().getById(payAccInfo.objId) : null;
                        int ownerId = emp != null ? emp.id : -1;
                        // Zero-change rows have no log entry, so only the owner's current
                        // department can place them.
                        iDepId = 0;
                        if (emp != null && emp.getDepId() != 0) {
                            iDepId = emp.getDepId();
                        }
                        sOwner = emp == null ? Common.getStr("common.noInBrackets") : emp.name;
                        sTabId = emp == null ? Common.getStr("common.noInBrackets") : emp.number;
                        sDiff = "0";
                        final Map<Integer, Vector<PayLogDataRow>> dataMap = this.dataMap.computeIfAbsent(iDepId, k -> new HashMap<>());
                        final Vector<PayLogDataRow> data = dataMap.computeIfAbsent(ownerId, k -> new Vector<>());
                        // A raw diff of 0 keeps these rows from affecting the totals.
                        data.add(new PayLogDataRow(ownerId, sOwner, sLogDatetime, sUserLogin, sTabId, sAccType, sDiff, 0));

                    }
                }
            }
        }
    }

    /**
     * Writes the buffered rows once parsing is done: a header per department, then per employee a
     * header, the employee's rows and an optional total, then an optional department total.
     */
    private void pushDataByDeps() throws ReportingException, XlReportWriter.EndRequest {
        // Departments are written in ascending id order; id 0 collects accounts without a
        // department and gets no header row, though its rows are still written.
        final SortedSet<Integer> xDepIds = new TreeSet<>(this.dataMap.keySet());
        for (int iDepId : xDepIds) {
            double depTotalDifference = 0;
            if (iDepId != 0) {
                xlsWriter().beginRow("ROWDEP");
                xlsWriter().setValue("DEP", getDepName(iDepId));
                xlsWriter().endRow();
            }
            final Map<Integer, Vector<PayLogDataRow>> depLogData = this.dataMap.get(iDepId);
            // All rows of the department are flattened and sorted only to fix the order of
            // employees, by name and then id.
            final PayLogDataRow[] xAllSortedLogsForDepArr = depLogData.values().stream().flatMap(Collection::stream).toArray(PayLogDataRow[]::new);
            Arrays.sort(xAllSortedLogsForDepArr);
            final Integer[] xEmpIdsArr = getEmpsIdFromArray(xAllSortedLogsForDepArr);
            for (int iEmpId : xEmpIdsArr) {
                double empTotalDifference = 0;
                // Each employee's own rows are written in their buffered order, not in the sorted
                // order.
                final Vector<PayLogDataRow> empLogData = depLogData.get(iEmpId);
                xlsWriter().beginRow("ROWEMP");
                // Every row under one owner id carries the same name, so the first row supplies
                // the header.
                xlsWriter().setValue("EMP", empLogData.get(0).name);
                xlsWriter().endRow();
                for (PayLogDataRow xRow : empLogData) {
                    xlsWriter().beginRow("ROW");
                    xlsWriter().setValue("DATE", xRow.logDatetime);
                    xlsWriter().setValue("TYPE", xRow.accType);
                    xlsWriter().setValue("USER", xRow.userLogin);
                    xlsWriter().setValue("DIFFERENCE", xRow.sDiff);
                    xlsWriter().setValue("NUMBER", xRow.tabId);
                    xlsWriter().endRow();
                    // Totals add the signed diff, so in magnitude-only mode a total can differ
                    // from the sum of the shown values.
                    empTotalDifference += xRow.diff;
                }
                // The chosen order type decides whether employee and department totals are
                // written.
                if (this.reportParamPanel.getOrderType().isEmpTotal) {
                    xlsWriter().beginRow("ROWEMPTOTAL");
                    // Two decimals with the dot turned into a comma: 2.5 plus -1 gives "1,50".
                    xlsWriter().setValue("EMPTOTAL", String.format("%.2f", empTotalDifference).replace(".", ","));
                    xlsWriter().endRow();
                }
                depTotalDifference += empTotalDifference;
            }
            if (this.reportParamPanel.getOrderType().isDepTotal) {
                xlsWriter().beginRow("ROWDEPTOTAL");
                xlsWriter().setValue("DEPTOTAL", String.format("%.2f", depTotalDifference).replace(".", ","));
                xlsWriter().endRow();
            }
        }
    }

    /**
     * Needs a non-empty array, since it reads element 0; every dataMap bucket holds at least one
     * row, so callers meet this.
     */
    private static Integer[] getEmpsIdFromArray(PayLogDataRow[] xAllSortedLogsForDepArr) {
        Vector<Integer> xEmpIds = new Vector<>();
        int iEmpId = xAllSortedLogsForDepArr[0].empId;
        xEmpIds.add(iEmpId);
        // Collapses runs of equal ids, so sorted ids [5, 5, 9, 2] give [5, 9, 2]; rows with the
        // same owner id share a name, so sorting places them next to each other.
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
     * Department ids are looked up in the same personal-data holder as employees; an unknown id
     * yields the bracketed placeholder.
     */
    private static String getDepName(int depId) {
        PersonalDataItem dep = Database.getPersonalDataHolder().getById(depId);
        return dep != null ? dep.name : Common.getStr("common.noInBrackets");
    }
}
