/*
 * Builds an Excel report of employees who were inside the selected zones at the start of a period,
 * or who passed through a device bordering those zones during it. Devices are first sorted into
 * those whose zone A or zone B passes the zone filter. Pass events are then replayed from 31 days
 * before the period start up to its end, and onPass keeps the last known inside state before the
 * period and marks passes within it. Pre-period insiders are merged into the result, which is
 * resolved to names and department names, sorted and written through the misc_nimelfsin_zone
 * template. The fields act as working state for one generateReport run and are nulled at the end.
 */
package com.zennenia.tc.misc.nimelfsin;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.logdb.LogEventAdapter;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.io.IOException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

public class MiscNimelfsinZoneReport extends Report {
    private MiscNimelfsinZoneReportParamPanel reportParamPanel = null;

    /**
     * One output line, ordered by employee name and then by department name. Both fields are
     * non-null because a missing department becomes "".
     */
    private static class Row implements Comparable<Row> {
        public String name;
        public String depName;

        public Row(String name, String depName) {
            this.name = name;
            this.depName = depName;
        }

        @Override
        public int compareTo(Row o) {
            int r = this.name.compareTo(o.name);
            if (r != 0) {
                return r;
            }
            return this.depName.compareTo(o.depName);
        }
    }

    /**
     * apAset holds devices whose zone A is selected and apBset holds devices whose zone B is
     * selected. A device can be in both sets.
     */
    private HashSet<Integer> apAset = null;
    private HashSet<Integer> apBset = null;
    /**
     * Maps each employee to whether their latest pre-period pass left them inside a selected zone.
     */
    private HashMap<Integer, Boolean> empToInsideBeforePeriod;
    private HashSet<Integer> resultEmpSet = null;

    @Override
    public ReportParamPanel createReportParamPanel() {
        return new MiscNimelfsinZoneReportParamPanel();
    }

    @Override
    public void execute(ReportParamPanel xReportParamPanel) {
        // Any other panel type produces a generic internal error and no report.
        if (!(xReportParamPanel instanceof MiscNimelfsinZoneReportParamPanel)) {
            Common.error(MainWindow.get(), Common.getStr("Common.genericInternalError"));
            return;
        }

        this.reportParamPanel = (MiscNimelfsinZoneReportParamPanel) xReportParamPanel;
        setProgressValue(0);
        setCancelable(true, null);
        setTextFieldVisible(true);
        clearLog();
        setCloseAfterCompletion(true);
        start();
        reportParamPanel = null;
        xlsFree();
    }

    /**
     * Once an employee is in the result set, later passes are ignored. Because Date.before is
     * strict, a pass exactly at datetime1 counts as inside the period and a pass at or after
     * datetime2 is dropped.
     */
    private void onPass(Date date, int ap, LogEventDispatcher.Direction2 dir, int emp)  {
        if (resultEmpSet.contains(emp)) {
            return;
        }
        if (date.before(reportParamPanel.getDatetime1())) {
            // An OUT pass leaves the person on the device's B side, so zone B membership decides;
            // every other direction uses zone A. put overwrites earlier entries, so the last pass
            // wins. Example: OUT at device 7 with zone B selected sets true, and a later IN at a
            // device whose zone A is not selected sets false.
            HashSet<Integer> apSet = dir == LogEventDispatcher.Direction2.OUT ? apBset : apAset;
            empToInsideBeforePeriod.put(emp, apSet.contains(ap));
        } else if (date.before(reportParamPanel.getDatetime2())) {
            // Inside the period, any pass at a device touching a selected zone on either side is
            // enough, regardless of direction.
            if (apAset.contains(ap) || apBset.contains(ap)) {
                resultEmpSet.add(emp);
            }
        }
    }

    @Override
    protected void generateReport() throws DbLogParser.DbLogParserException, ReportingException, XlReportWriter.EndRequest, IOException {
        apAset = new HashSet<>();
        apBset = new HashSet<>();

        {
            SqlConnection xSqlConnection = null;

            try {
                xSqlConnection = SqlPool.alloc();
                // Only rows with TYPE 'DEVICE' are read, so only passes at those IDs can match
                // either set.
                ResultSet sqlRes = xSqlConnection.query("SELECT ID,ZONEA,ZONEB FROM DEVICES WHERE TYPE='DEVICE'");
                while (sqlRes.next()) {
                    int apId = sqlRes.getInt("ID");
                    int zoneA = sqlRes.getInt("ZONEA");
                    int zoneB = sqlRes.getInt("ZONEB");
                    if (this.reportParamPanel.getZoneFilterPanel().getIdFilter().isFiltered(zoneA, false)) {
                        apAset.add(apId);
                    }
                    if (this.reportParamPanel.getZoneFilterPanel().getIdFilter().isFiltered(zoneB, false)) {
                        apBset.add(apId);
                    }
                }
            } catch (Exception x) {
                Common.logException(x);
                x.printStackTrace();
                Common.error(this, Common.getStr("Common.errorAccessingDb"));
                return;
            } finally {
                SqlPool.release(xSqlConnection);
                xSqlConnection = null;
            }
        }

        empToInsideBeforePeriod = new HashMap<>();
        resultEmpSet = new HashSet<>();

        {
            // The state before the period comes only from this 31-day lookback. An employee whose
            // last pass was earlier has no map entry and is not counted as inside.
            Date logParseStartTime = Common.addDaysToDate(reportParamPanel.getDatetime1(), -31);

            DbLogParser logParser = new DbLogParser();
            logParser.setDateRange(
                    logParseStartTime,
                    reportParamPanel.getDatetime2()
            );
            logParser.setProgressDialog(
                    this, 0, 100
            );
            // The employee filter limits which passes are fetched, and events with employee 0 or
            // device 0 are excluded.
            logParser.setFetchEmpIdSet(reportParamPanel.getEmpFilter().getIdSetIfActive());
            logParser.setFetchEmpId0(false);
            logParser.setFetchApIdSet(null);
            logParser.setFetchApId0(false);
            logParser.setEventDispatcher2(new LogEventAdapter() {
                @Override
                public void on2PassDetected2(Date xDate, long frameTs, int iDev, LogEventDispatcher.Direction2 eDirection, int eReason, int alkoValue, int iEmp, byte[] bKey) {
                    onPass(xDate, iDev, eDirection, iEmp);
                }
            });
            logParser.parse();
        }

        // Employees who were inside when the period began are added to those who passed during it.
        for (Integer emp: empToInsideBeforePeriod.keySet()) {
            Boolean value = empToInsideBeforePeriod.get(emp);
            if (value) {
                resultEmpSet.add(emp);
            }
        }

        HashMap<Integer, String> depIdToName = new HashMap<>();
        ArrayList<Row> data = new ArrayList<>();
        {
            SqlConnection xSqlConnection = null;

            try {
                xSqlConnection = SqlPool.alloc();

                // Departments are loaded first so each employee's PARENT_ID can be resolved. A
                // parent that is missing or not AVAILABLE gives an empty department name.
                ResultSet sqlRes = xSqlConnection.query("SELECT ID,NAME FROM PERSONAL WHERE TYPE='DEP' AND STATUS='AVAILABLE'");
                while (sqlRes.next()) {
                    int id = sqlRes.getInt("ID");
                    String name = Common.bytesToStr(sqlRes.getBytes("NAME"));
                    depIdToName.put(id, name);
                }

                // Only AVAILABLE employees are listed, even if others are in resultEmpSet.
                sqlRes = xSqlConnection.query("SELECT ID,PARENT_ID,NAME FROM PERSONAL WHERE TYPE='EMP' AND STATUS='AVAILABLE'");
                while (sqlRes.next()) {
                    int id = sqlRes.getInt("ID");
                    if (resultEmpSet.contains(id)) {
                        int parentId = sqlRes.getInt("PARENT_ID");
                        String name = Common.bytesToStr(sqlRes.getBytes("NAME"));
                        String depName = depIdToName.get(parentId);
                        if (depName == null) {
                            depName = "";
                        }
                        data.add(new Row(name, depName));
                    }
                }
            } catch (Exception x) {
                Common.logException(x);
                x.printStackTrace();
                Common.error(this, Common.getStr("Common.errorAccessingDb"));
                return;
            } finally {
                SqlPool.release(xSqlConnection);
                xSqlConnection = null;
            }
        }

        Collections.sort(data);

        // The output is one HEAD row with the creation time and period bounds, followed by one ROW
        // per sorted entry.
        xlsBegin("misc_nimelfsin_zone");

        // HEAD
        xlsWriter().beginRow("HEAD");
        {
            xlsWriter().setValue("CREATION", Common.dateToStr(new Date()));
            xlsWriter().setValue("DATEBEG", Common.dateToStr(reportParamPanel.getDatetime1()));
            xlsWriter().setValue("DATEEND", Common.dateToStr(reportParamPanel.getDatetime2()));
        }
        xlsWriter().endRow();

        for (Row row: data) {
            xlsWriter().beginRow("ROW");
            {
                xlsWriter().setValue("FIO", row.name);
                xlsWriter().setValue("DEP", row.depName);
            }
            xlsWriter().endRow();
        }

        xlsEnd(true);
        apAset = null;
        apBset = null;
        empToInsideBeforePeriod = null;
        resultEmpSet = null;
    }
}
