/*
 * Builds a spreadsheet report of how long each order was worked on within a date range. execute
 * checks the chosen range and employee filter and starts the run. generateReport then reads order
 * status logs into PERFORMED stretches and fetches passes, filtered to the perimeter access-point
 * mask, for every employee seen in those logs. It turns those passes into presence intervals and
 * counts only the seconds where a stretch overlaps its employee's presence. The maps orderRecords
 * and empRecords and the set totalEmpSet carry data between these steps, so the order-log step
 * must run before pass parsing.
 */
package com.zennenia.tc.misc.galsorders;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.logdb.LogEventAdapter;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.logdb.LogFilter;
import com.zennenia.tc.personal.EmpSetTools;
import com.zennenia.tc.personal.EmpTools;
import com.zennenia.tc.reports.fw.DeviceOverviewData;
import com.zennenia.tc.reports.fw.EmpPresenceRecord;
import com.zennenia.tc.reports.fw.EmpPresenceTime;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.Vector;

public class OrdersReport extends Report {
    public static final double progressMin=0;
    public static final double progressMax=100;
    
    private OrdersReportParamPanel reportParamPanel = null;

    /**
     * One stretch during which an order stayed PERFORMED, in epoch milliseconds. empId and
     * invNumber come from the action that ended it, or from the starting action when the stretch
     * runs to the end of the range.
     */
    private class OrderPerformanceTime {
        public long begTime;
        public long endTime;
        public int empId;
        public String invNumber;

        /**
         * Shows the length in whole minutes: 150000 ms gives "total: 2".
         */
        public String toString() {
            StringBuffer result = new StringBuffer(20);
            result.append("total: ");
            long iTotal = (endTime-begTime)/60000L;
            result.append(iTotal);
            return result.toString();
        }
    }

    /**
     * Per-order state: its log actions in log ID order, the PERFORMED stretches derived from them,
     * and the overlap with presence summed in seconds.
     */
    private class OrderPerformanceRecord {
        public Vector<Action> actions = null;
        public LinkedList<OrderPerformanceTime> intervals = new LinkedList<OrderPerformanceTime>();
        public long totalTime = 0;
    }

    /**
     * Keyed by employee id and filled lazily by getEmpRecord; orderRecords is keyed by order id
     * and filled by getOrderRecord.
     */
    private HashMap<Integer, EmpPresenceRecord> empRecords = new HashMap<Integer, EmpPresenceRecord>();
    private HashMap<Integer, OrderPerformanceRecord> orderRecords
        = new HashMap<Integer, OrderPerformanceRecord>();
    /**
     * Filter employees with parent entries removed, or null when the filter is off; it narrows
     * which completed orders are selected.
     */
    private Set<Integer> empSet;
    /**
     * Every employee appearing in any selected order's log; this decides whose passes are fetched
     * and turned into presence intervals.
     */
    private HashSet<Integer> totalEmpSet = new HashSet<Integer>();

    private DeviceOverviewData deviceOverviewData = null;

    private Date        startDate = null;
    private Date        endDate=null;

    /**
     * Returns the record for this employee, creating and storing one with an empty pass list on
     * first request, so callers never get null.
     */
    public EmpPresenceRecord getEmpRecord(int id) {
        EmpPresenceRecord r = null;
        r = empRecords.get(id);
        if (r == null) {
            r = new EmpPresenceRecord();
            r.dayPasses = new Vector<EmpPresenceRecord.Pass>();
            empRecords.put(id, r);
        }
        return r;
    }
    
    /**
     * Same lazy creation as getEmpRecord, with an empty actions vector.
     */
    private OrderPerformanceRecord getOrderRecord(int id) {
        OrderPerformanceRecord r = null;
        r = orderRecords.get(id);
        if (r == null) {
            r = new OrderPerformanceRecord();
            r.actions = new Vector<Action>();
            orderRecords.put(id, r);
        }
        return r;
    }

    /**
     * Receives each pass from the log filter. N and X directions are dropped, IN stays IN and
     * every other direction is stored as OUT. Each pass is appended to the employee's dayPasses in
     * the order events arrive.
     */
    LogEventAdapter logEventAdapter = new LogEventAdapter()  {
        @Override
        public void on2PassDetected2(Date xDate, long frameTs, int iDev,
            LogEventDispatcher.Direction2 eDirection, int eReason, int alkoValue, int iEmp,
            byte[] bKey) {

            if (eDirection==LogEventDispatcher.Direction2.N) return;
            if (eDirection==LogEventDispatcher.Direction2.X) return;

            EmpPresenceRecord r = getEmpRecord(iEmp);
            LogEventDispatcher.Direction2 eDir;
            if (eDirection==LogEventDispatcher.Direction2.IN)
                eDir=LogEventDispatcher.Direction2.IN;
            else
                eDir=LogEventDispatcher.Direction2.OUT;
            r.dayPasses.add(new EmpPresenceRecord.Pass(xDate, eDir, iDev));
        }
    };

    /**
     * Turns an employee's passes into inside intervals, starting from the stored location at
     * startDate. It ignores an OUT while outside and an IN while inside, opens an interval on IN
     * and closes it on OUT. An interval still open at the end is closed at endDate with devEnd 0.
     * Starting outside, passes IN 09:00, IN 09:05, OUT 12:00 give one interval 09:00–12:00.
     */
    private void onParseBeginEmpRecord(EmpPresenceRecord r) {
        Date        lastMark=startDate;
        boolean lastMarkIsInside = (r.location==EmpPresenceRecord.EmpLocation.INSIDE);

        int lastMarkAp = r.prevDayLastPassAp;
        for (EmpPresenceRecord.Pass pass : r.dayPasses) {
            Date curMark = pass.time;
            boolean curMarkIsInside = pass.dir==LogEventDispatcher.Direction2.IN;
            int curMarkAp = pass.ap;
            if (!lastMarkIsInside && !curMarkIsInside) continue;
            if (!lastMarkIsInside && curMarkIsInside) {
                lastMark = curMark;
                lastMarkIsInside = curMarkIsInside;
                lastMarkAp = curMarkAp;
            }
            else if (lastMarkIsInside && !curMarkIsInside) {
                EmpPresenceTime pt = new EmpPresenceTime();
                pt.beg = lastMark.getTime();
                pt.end = curMark.getTime();
                pt.devBeg = lastMarkAp;
                pt.devEnd = curMarkAp;
                r.intervals.add(pt);
                lastMark = curMark;
                lastMarkIsInside =  curMarkIsInside;
                lastMarkAp = curMarkAp;
            }
        }
        if (lastMarkIsInside) {
            EmpPresenceTime pt = new EmpPresenceTime();
            pt.beg = lastMark.getTime();
            pt.end = endDate.getTime();
            pt.devBeg = lastMarkAp;
            pt.devEnd = 0;
            r.intervals.add(pt);
        }

        // The final state is stored back so the record shows where the employee was at endDate.
        r.location = lastMarkIsInside ? EmpPresenceRecord.EmpLocation.INSIDE : EmpPresenceRecord.EmpLocation.OUTSIDE;
    }

    /**
     * Loads the full action history of every order with a COMPLETED entry in the range. It then
     * derives each order's PERFORMED stretches the same way passes become presence intervals.
     */
    private void onParseDbOrdersLogs() {
        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();

            StringBuffer sb = new StringBuffer(100);
            // The subquery picks orders with a COMPLETED log entry from startDate inclusive up to
            // endDate exclusive. All log rows of those orders are then read, including ones
            // outside the range.
            sb.append("SELECT ORDER_ID FROM MISC_GALS_ORDER_LOGS WHERE LOG_TIME>=\"");
            sb.append(Common.formatDatetime(startDate));
            sb.append("\" AND LOG_TIME<\"");
            sb.append(Common.formatDate(endDate));
            sb.append("\"");
            sb.append(" AND STATUS='COMPLETED'");

            // Employee narrowing goes into SQL only when the filter says it can; otherwise
            // completed orders of every employee are included.
            if(empSet != null && ! empSet.isEmpty() && reportParamPanel.getEmpFilter().canBeOptimized()) {
                sb.append(" AND EMP_ID IN (");
                sb.append(EmpSetTools.setToString(empSet));
                sb.append(")");
            }

            String query1;
            if(sb.length() != 0) {
                query1 = "SELECT * FROM MISC_GALS_ORDER_LOGS" +
                         " WHERE ORDER_ID IN (" + sb.toString() + ")" +
                         " ORDER BY ORDER_ID,ID";

                ResultSet xSqlRes1 = xSqlConnection.query(query1);
                while (xSqlRes1.next()) {
                    // Rows arrive ordered by order and then log ID, so each order's actions vector
                    // is in log order, which the stretch pass below relies on.
                    int iOrderId = xSqlRes1.getInt("ORDER_ID");
                    OrderPerformanceRecord r = getOrderRecord(iOrderId);
                    Action xAction = new Action();
                    xAction.number = iOrderId;
                    xAction.empId = xSqlRes1.getInt("EMP_ID");
                    xAction.invNumber = xSqlRes1.getString("INV_ID");
                    xAction.actionTime = xSqlRes1.getTimestamp("LOG_TIME");
                    String sStatus =  xSqlRes1.getString("STATUS");
                    xAction.status = Order.Status.valueOf(sStatus);
                    r.actions.add(xAction);
                }
            }
        }
        catch (SQLException xE) { xE.printStackTrace(); }
        finally {
            SqlPool.release(xSqlConnection);
        }

        // Records exist only for orders with rows read above, so every record here has at least
        // one action.
        for (Integer orderId : orderRecords.keySet()) {
            OrderPerformanceRecord r = getOrderRecord(orderId);
            Date lastMark = startDate;
            boolean lastMarkIsPerformed = false;
            int lastMarkEmp = 0;
            String lastMarkInvNumber = null;
            for (Action action : r.actions) {
                Date curMark = action.actionTime;
                boolean curMarkIsPerformed = action.status == Order.Status.PERFORMED;
                int curMarkEmp = action.empId;
                String curMarkInvNumber = action.invNumber;
                // Every employee in an order's log is collected, not only those who performed it.
                totalEmpSet.add(action.empId);
                // A non-PERFORMED status while not performing is ignored, and a repeated PERFORMED
                // keeps the earlier start. PERFORMED 10:00, PERFORMED 10:30, COMPLETED 11:00 give
                // one stretch 10:00–11:00.
                if (!lastMarkIsPerformed && !curMarkIsPerformed) continue;
                if (!lastMarkIsPerformed && curMarkIsPerformed) {
                    lastMark = curMark;
                    lastMarkIsPerformed = curMarkIsPerformed;
                    lastMarkEmp = curMarkEmp;
                    lastMarkInvNumber = curMarkInvNumber;
                }
                else if (lastMarkIsPerformed && !curMarkIsPerformed) {
                    OrderPerformanceTime pt = new OrderPerformanceTime();
                    pt.begTime = lastMark.getTime();
                    pt.endTime = curMark.getTime();
                    // The employee and inventory id are taken from the closing action.
                    pt.empId = curMarkEmp;
                    pt.invNumber = curMarkInvNumber;
                    r.intervals.add(pt);
                    lastMark = curMark;
                    lastMarkIsPerformed =  curMarkIsPerformed;
                    lastMarkEmp = curMarkEmp;
                    lastMarkInvNumber = curMarkInvNumber;
                }
            }
            // A stretch still open after the last action is cut at endDate.
            if (lastMarkIsPerformed) {
                OrderPerformanceTime pt = new OrderPerformanceTime();
                pt.begTime = lastMark.getTime();
                pt.endTime = endDate.getTime();
                pt.empId = lastMarkEmp;
                pt.invNumber = lastMarkInvNumber;
                r.intervals.add(pt);
            }
        }
    }

    /**
     * Step order matters: the order logs fill totalEmpSet and orderRecords, which the pass filter
     * and start date need. Passes must be parsed before presence intervals are built, and overlaps
     * are computed before output.
     */
    @Override
    protected void generateReport() throws XlReportWriter.EndRequest, IOException, ReportingException {
        deviceOverviewData = new DeviceOverviewData();

        onParseDbOrdersLogs();

        LogFilter xLogFilter = new LogFilter();
        xLogFilter.setLogEventDispatcher(logEventAdapter);
        xLogFilter.setEmpIdSet(totalEmpSet);
        xLogFilter.setApIdSet(deviceOverviewData.getPerimiterApMask());
        // Passes are read from the earliest first action among the selected orders, which can fall
        // before startDate.
        xLogFilter.setDateBegin(getStartDateForReport());
        xLogFilter.setDateEnd(endDate);
        xLogFilter.loadFilter("ORDERS_REPORT");

        DbLogParser xDbLogParser = new DbLogParser();
        xDbLogParser.setDateRange(getStartDateForReport(), endDate);
        xDbLogParser.setProgressDialog(this, progressMin, progressMax);
        xDbLogParser.setFetchEmpIdSet(totalEmpSet);
        xDbLogParser.setFetchEmpId0(false);
        xDbLogParser.setEventDispatcher2(xLogFilter);
        try {
            xDbLogParser.parse();
        } catch(Exception xE) {
            setTextFieldVisible(true);
            addLogLine(String.format(Common.getStr("report.common.failedToParseLogs"), xE.toString()));
            setCloseAfterCompletion(false);
            return;
        }

        // Only employees in totalEmpSet get presence intervals; those with no passes get an empty
        // record from getEmpRecord.
        for (Integer empId : totalEmpSet) {
            onParseBeginEmpRecord(getEmpRecord(empId));
        }

        updateDurationPerformanceOrder();

        dumpResult();
    }

    @Override
    public ReportParamPanel createReportParamPanel() {
        return new OrdersReportParamPanel();
    }

    @Override
    public void execute(ReportParamPanel xReportParamPanel) {
        // Any other panel type is reported as an internal error.
        if (!(xReportParamPanel instanceof OrdersReportParamPanel)) {
            Common.error(MainWindow.get(), Common.getStr("Common.genericInternalError"));
            return;
        }
        reportParamPanel = (OrdersReportParamPanel)xReportParamPanel;
        startDate = reportParamPanel.getDatetime1();

        // Both dates must be set and the second must not fall before the first.
        if (startDate != null && reportParamPanel.getDatetime2() != null
            && !reportParamPanel.getDatetime2().before(startDate)) {
            // The end becomes midnight after the chosen end day, an exclusive bound. An end of day
            // 5 at 14:00 gives day 6 at 00:00, and dumpResult subtracts the day again for display.
            endDate = Common.truncDate(Common.addDaysToDate(reportParamPanel.getDatetime2(), 1));

            Set<Integer> xSet = null;
            if (reportParamPanel.getEmpFilter().isActive()) {
                // The filter's id set is copied into a new HashSet before parents are removed from
                // it.
                xSet = new HashSet<Integer>(reportParamPanel.getEmpFilter().getIdSetIfActive());
                EmpSetTools.removeAllParents(xSet);
            }
            empSet = xSet;

            setProgressValue(progressMin);
            setCancelable(true, null);
            setTextFieldVisible(true);
            clearLog();
            setCloseAfterCompletion(true);

            start();
            reportParamPanel = null;
            xlsFree();
        } else Common.info(MainWindow.get(), Common.getStr("ZonePresenceTimeReport.IncorrectDateRange"));
    }

    /**
     * For each order, sums the seconds where each PERFORMED stretch overlaps any presence interval
     * of the stretch's employee, and drops stretches with no overlap. The index steps back after
     * each removal so the next element is not skipped.
     */
    private void updateDurationPerformanceOrder () {
        for (Integer orderId : orderRecords.keySet()) {
            OrderPerformanceRecord r = getOrderRecord(orderId);
            if(r.intervals == null || r.intervals.isEmpty()) continue;
            for(int i = 0; i < r.intervals.size(); i++) {
                OrderPerformanceTime pt = r.intervals.get(i);
                EmpPresenceRecord empRec = getEmpRecord(pt.empId);
                if(empRec.intervals == null || empRec.intervals.isEmpty()) {
                    r.intervals.remove(pt);
                    i--;
                } else {
                    boolean isIntersectPeriods = false;
                    for(EmpPresenceTime empPt : empRec.intervals) {
                        // Presence starting inside the stretch counts from its start to whichever
                        // end comes first. Stretch 10:00–11:00 and presence 10:40–12:00 add 1200
                        // s. Each bound is cut to whole seconds before subtracting.
                        if(empPt.beg >= pt.begTime && empPt.beg <= pt.endTime) {
                            r.totalTime = r.totalTime + (((empPt.end <= pt.endTime) ? empPt.end : pt.endTime)/1000 - empPt.beg/1000);
                            isIntersectPeriods = true;
                        } else if(empPt.end >= pt.begTime && empPt.end <= pt.endTime) {
                            r.totalTime = r.totalTime + (empPt.end/1000 - ( (pt.begTime <= empPt.beg) ? empPt.beg : pt.begTime ) / 1000 );
                            isIntersectPeriods = true;
                        } else if(empPt.beg < pt.begTime && empPt.end > pt.endTime) {
                            r.totalTime = r.totalTime + (pt.endTime/1000 - pt.begTime/1000);
                            isIntersectPeriods = true;
                            break;
                        }
                    }
                    if(!isIntersectPeriods) {
                        r.intervals.remove(pt);
                        i--;
                    }
                }
            }
        }
    }
    /**
     * Writes a title row and a header with creation time and the shown range. Then it writes one
     * row per order in ascending id, with the last action's employee name and inventory id and the
     * rounded performance time.
     */
    private void dumpResult() throws ReportingException, XlReportWriter.EndRequest, IOException {
        xlsBegin("misc_gals_orders");
        xlsWriter().beginRow("TITLE");
        xlsWriter().endRow();
        xlsWriter().beginRow("HEAD");
        xlsWriter().setValue("CREATION", Common.dateToStr(new Date()));
        xlsWriter().setValue("TIME1", Common.dateToStrNoTime(startDate));
        xlsWriter().setValue("TIME2",  Common.dateToStrNoTime(Common.addDaysToDate(endDate, -1)));
        xlsWriter().endRow();

        Object[] orderSet = orderRecords.keySet().toArray();
        Arrays.sort(orderSet);
        double iProcessed = 0;
        for (Object i : orderSet) {
            // Progress runs from progressMin by the share of orders already written.
            setProgressValue(progressMin + (100.0 * (iProcessed/orderSet.length)));
            iProcessed += 1;
             OrderPerformanceRecord r = getOrderRecord((Integer)i);
            xlsWriter().beginRow("ROW");
            String sNumber = String.valueOf(i);
            String sEmp = EmpTools.getNameEmpById(r.actions.get(r.actions.size()-1).empId);
            int iTime = (int)r.totalTime;
            // A remainder of 30 s or more rounds to the next minute: 3690 s becomes 3750 and
            // prints 01:02, while 3689 s stays and prints 01:01.
            iTime = iTime % 60 >= 30 ? iTime + 60 : iTime; // sec-to-min round up
            int h = (iTime/60)/60;
            int m = (iTime/60)%60;
            // Hours are zero-padded to two digits up to 99 and printed unpadded beyond that.
            String sTime = String.format(h <= 99 ? "%02d:%02d" : "%d:%02d", h, m);

            String sInvNumber = r.actions.get(r.actions.size()-1).invNumber;
            xlsWriter().setValue("NUMBER", sNumber);
            xlsWriter().setValue("NAME", sEmp);
            xlsWriter().setValue("TIME", sTime);
            xlsWriter().setValue("INVNUMBER",sInvNumber);
            xlsWriter().endRow();
        }
        xlsEnd(true);
    }

    /**
     * Returns the earliest first-logged action time over all orders, never later than endDate, or
     * endDate when no order was selected.
     */
    private Date getStartDateForReport  () {

        if (orderRecords!=null && !orderRecords.isEmpty()) {
            Date xStartTime = endDate;
            for (Integer orderId : orderRecords.keySet()) {
                OrderPerformanceRecord r = getOrderRecord(orderId);
                xStartTime = xStartTime.after(r.actions.get(0).actionTime) ?
                             r.actions.get(0).actionTime : xStartTime;
            }
            return xStartTime;
        } else return endDate;
    }
}
