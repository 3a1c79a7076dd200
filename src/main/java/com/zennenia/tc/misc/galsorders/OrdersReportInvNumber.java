/*
 * Builds an Excel report of order log entries over a date range, grouped by inventory number.
 * execute checks the parameter panel and the two dates, stores startDate and an exclusive endDate,
 * and calls start(). generateReport reads matching rows from MISC_GALS_ORDER_LOGS into
 * orderRecords, then dumpResult writes one heading row per inventory number followed by its
 * actions. The panel, both dates and orderRecords are fields shared across these steps.
 */
package com.zennenia.tc.misc.galsorders;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.personal.EmpTools;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

public class OrdersReportInvNumber extends Report {
    public static final double progressMin=0;
    public static final double progressMax=100;

    private OrdersReportInvNumberParamPanel reportParamPanel = null;

    private class OrderPerformanceRecord {
        public Vector<Action> actions = null;
        public long totalTime = 0;
    }

    private HashMap<String, OrderPerformanceRecord> orderRecords
        = new HashMap<String, OrderPerformanceRecord>();

    /**
     * Creates and stores a record with an empty action list on first use, so callers never get
     * null.
     */
    private OrderPerformanceRecord getOrderRecord(String sInvNumber) {
        OrderPerformanceRecord r = null;
        r = orderRecords.get(sInvNumber);
        if (r == null) {
            r = new OrderPerformanceRecord();
            r.actions = new Vector<Action>();
            orderRecords.put(sInvNumber, r);
        }
        return r;
    }

    private Date        startDate = null;
    private Date        endDate=null;


    private void onParseDbOrdersLogs() {
        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();

            // The range is half-open, startDate <= LOG_TIME < endDate, with both dates formatted
            // straight into the SQL text.
            StringBuffer sb = new StringBuffer(100);
            sb.append(
                "SELECT * FROM MISC_GALS_ORDER_LOGS " +
                "WHERE \"");
            sb.append(Common.formatDatetime(startDate));
            sb.append("\" <= LOG_TIME"
                + " AND LOG_TIME < \"");
            sb.append(Common.formatDatetime(endDate));
            sb.append("\"");

            // With the filter off this stays empty, so the query gets no bound parameters.
            String[] invNumbers = new String[0];
            if (reportParamPanel.isActiveFilter()) {

                sb.append(" AND INV_ID IN (");
                invNumbers = reportParamPanel.getInvNumbers();
                // An active filter with no numbers ends here without querying, and the finally
                // block still releases the connection.
                if ( invNumbers.length==0 ) return;
                // One placeholder per number, so three numbers give "?,?,?".
                sb.append(String.join(",", Collections.nCopies(invNumbers.length, "?")));
                sb.append(")");
            }
            // Because of this ordering, each record's action list is in ORDER_ID, then LOG_TIME,
            // order.
            sb.append(" ORDER BY ORDER_ID,LOG_TIME");
            ResultSet xSqlRes = xSqlConnection.query(sb.toString(), (Object[]) invNumbers);
            while (xSqlRes.next()) {
                String sInvNumber = xSqlRes.getString("INV_ID");
                OrderPerformanceRecord r = getOrderRecord(sInvNumber);
                Action xAction = new Action();
                xAction.number = xSqlRes.getInt("ORDER_ID");
                xAction.empId = xSqlRes.getInt("EMP_ID");
                xAction.invNumber = sInvNumber;
                xAction.actionTime = xSqlRes.getTimestamp("LOG_TIME");
                String sStatus =  xSqlRes.getString("STATUS");
                // valueOf throws IllegalArgumentException for status text with no matching
                // constant, and the SQLException handler below does not catch it.
                xAction.status = Order.Status.valueOf(sStatus);
                r.actions.add(xAction);
            }
        }
        catch (SQLException xE) { xE.printStackTrace(); }
        finally {
            SqlPool.release(xSqlConnection);
        }
    }

    @Override
    protected void generateReport() throws ReportingException, XlReportWriter.EndRequest, IOException {
        onParseDbOrdersLogs();
        dumpResult();
    }

    @Override
    public ReportParamPanel createReportParamPanel() {
        return new OrdersReportInvNumberParamPanel();
    }

    @Override
    public void execute(ReportParamPanel xReportParamPanel) {
        if (!(xReportParamPanel instanceof OrdersReportInvNumberParamPanel)) {
            Common.error(MainWindow.get(), Common.getStr("Common.genericInternalError"));
            return;
        }
        reportParamPanel = (OrdersReportInvNumberParamPanel)xReportParamPanel;
        startDate = reportParamPanel.getDatetime1();

        // Both dates are required and the second must not be before the first; equal dates give a
        // single-day range.
        if (startDate != null && reportParamPanel.getDatetime2() != null
            && !reportParamPanel.getDatetime2().before(startDate)) {
            // endDate is one day past the second date, so every log time on that day still falls
            // below the exclusive bound.
            endDate = Common.truncDate(Common.addDaysToDate(reportParamPanel.getDatetime2(), 1));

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

    private void dumpResult() throws ReportingException, XlReportWriter.EndRequest, IOException {
        xlsBegin("misc_gals_orders_invnumbers");
        xlsWriter().beginRow("TITLE");
        xlsWriter().endRow();
        xlsWriter().beginRow("HEAD");
        xlsWriter().setValue("CREATION", Common.dateToStr(new Date()));
        xlsWriter().setValue("TIME1", Common.dateToStrNoTime(startDate));
        // One day is taken back off endDate so the heading shows the last day included, not the
        // exclusive bound.
        xlsWriter().setValue("TIME2",  Common.dateToStrNoTime(Common.addDaysToDate(endDate, -1)));
        xlsWriter().endRow();

        Object[] orderSet = orderRecords.keySet().toArray();
        // Inventory numbers are sorted as strings, so "10" comes before "9".
        Arrays.sort(orderSet);
        double iProcessed = 0;
        for (Object i : orderSet) {
            // Progress is set before each group, so with four groups it reads 0, 25, 50 and 75,
            // and never reaches 100 here.
            setProgressValue(progressMin + (100.0 * (iProcessed/orderSet.length)));
            iProcessed += 1;
            // The key comes from the map itself, so this finds the existing record and creates
            // nothing.
            OrderPerformanceRecord r = getOrderRecord((String)i);
            xlsWriter().beginRow("TEXT");
            xlsWriter().setValue("TEXT", (String)i);
            xlsWriter().endRow();
            for (Action action : r.actions) {
                xlsWriter().beginRow("ROW");
                String sNumber = String.valueOf(action.number);
                // The employee name is looked up for each row.
                String sEmp = EmpTools.getNameEmpById(action.empId);
                String sDate = Common.dateToStrNoSec(action.actionTime);
                String sType = action.status.toString();
                xlsWriter().setValue("NUMBER", sNumber);
                xlsWriter().setValue("NAME", sEmp);
                xlsWriter().setValue("DATE", sDate);
                xlsWriter().setValue("TYPE", sType);
                xlsWriter().endRow();
            }
        }
        xlsEnd(true);
    }
}
