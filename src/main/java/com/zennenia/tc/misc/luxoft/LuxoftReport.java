/*
 * Builds a spreadsheet attendance report over a period of up to 31 days for a set of employees who
 * must all belong to one branch. generateReport refreshes personal data, picks the filtered or all
 * employees, and records each one's branch and department from its tree path. It then parses the
 * access log from one day before the period to past its end, collecting each employee's IN/OUT
 * passes through an event callback. For every employee and day, EmpInfo derives first entry, last
 * exit, time inside and their span in seconds since midnight, and rows are written sorted and
 * grouped by department. generateReport reads reportParamPanel, so execute must assign it before
 * calling start.
 */
package com.zennenia.tc.misc.luxoft;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.logdb.LogEventAdapter;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class LuxoftReport extends Report {

    /**
     * Shared by every getSeconds call; each call overwrites its time before reading fields.
     */
    static Calendar calendar = Common.createCalendar();
    private LuxoftReportParamPanel reportParamPanel = null;

    /**
     * One log pass: when it happened and whether it was an entry or an exit.
     */
    private static class Pass {
        public Date time;
        public LogEventDispatcher.Direction2 dir;
    }

    /**
     * Per-employee data; passes are appended in the order the log delivers them, and the day
     * lookups treat that order as chronological; ordering by department then name puts each
     * department's rows together.
     */
    private static class EmpInfo implements Comparable<EmpInfo> {
        public int id = -1;
        public String name = "";
        public String number = "";
        public String branch = "";
        public String dep = "";
        public ArrayList<Pass> passes = new ArrayList<Pass>();

        @Override
        public int compareTo(LuxoftReport.EmpInfo o) {
            int r = dep.compareTo(o.dep);
            if (r != 0) return r;

            return name.compareTo(o.name);
        }

        /**
         * Collects passes in the half-open range from date to date plus one day, so date is
         * expected to be a midnight; the early break relies on passes being chronological.
         */
        private ArrayList<Pass> getPassesForDate(Date date) {
            ArrayList<Pass> r = new ArrayList<Pass>(16);
            Date nextDate = Common.addDaysToDate(date, 1);
            for (Pass pass : passes) {
                if (pass.time.before(date))
                    continue;

                if (pass.time.before(nextDate))
                    r.add(pass);
                else
                    break; // iterating in chronological order, so can stop right here
            }

            return r;
        }

        // Returns 0 if the employee was still inside at the end of the previous day,
        // -1 if there is no entry on this date
        public int getFirstIn(Date date) {
            ArrayList<Pass> prevDayPasses = getPassesForDate(Common.addDaysToDate(date, -1));
            if (prevDayPasses.size() > 0 && prevDayPasses.get(prevDayPasses.size() - 1).dir == LogEventDispatcher.Direction2.IN) {
                return 0;
            }

            ArrayList<Pass> curDayPasses = getPassesForDate(date);
            for (Pass pass : curDayPasses) {
                if (pass.dir == LogEventDispatcher.Direction2.IN)
                    return getSeconds(pass.time);
            }

            return -1;
        }

        // If the employee is still inside at the end of the day, the end of the day is used
        public int getLastOut(Date date) {
            ArrayList<Pass> curDayPasses = getPassesForDate(date);

            if (curDayPasses.size() > 0 && curDayPasses.get(curDayPasses.size() - 1).dir == LogEventDispatcher.Direction2.IN)
                return 86399; // 86400 is too much, so use 23:59:59

            if (curDayPasses.size() > 0)
                return getSeconds(curDayPasses.get(curDayPasses.size() - 1).time);
            else
                return -1;
        }

        /**
         * Sums each IN immediately followed by OUT, adds midnight up to the first OUT when the
         * previous day ended inside, and adds the last IN up to 86400; e.g. previous day ending
         * IN, then OUT 08:00, IN 09:00, OUT 17:00, IN 22:00 gives 28800 + 28800 + 7200 = 64800.
         */
        public int getTimeInOffice(Date date) {
            int result = 0;
            ArrayList<Pass> curDayPasses = getPassesForDate(date);

            for (int i = 0; i < curDayPasses.size() - 1; ++i) {
                Pass pass1 = curDayPasses.get(i);
                Pass pass2 = curDayPasses.get(i + 1);

                if ((pass1.dir == LogEventDispatcher.Direction2.IN) && (pass2.dir == LogEventDispatcher.Direction2.OUT)) {
                    result += getSeconds(pass2.time) - getSeconds(pass1.time);
                }
            }

            if (curDayPasses.size() > 0 && curDayPasses.get(0).dir == LogEventDispatcher.Direction2.OUT) {
                ArrayList<Pass> prevDayPasses = getPassesForDate(Common.addDaysToDate(date, -1));
                if (prevDayPasses.size() > 0 && prevDayPasses.get(prevDayPasses.size() - 1).dir == LogEventDispatcher.Direction2.IN)
                    result += getSeconds(curDayPasses.get(0).time);
            }

            if (curDayPasses.size() > 0 && curDayPasses.get(curDayPasses.size() - 1).dir == LogEventDispatcher.Direction2.IN)
                result += 24*60*60 - getSeconds(curDayPasses.get(curDayPasses.size() - 1).time);

            return result;
        }

        /**
         * Span from first entry to last exit, or -1 when either is missing; e.g. a carried-over
         * entry (0) and a day ending inside (86399) give 86399.
         */
        public int getOutMinusIn(Date date) {
            int t1 = getFirstIn(date);
            if (t1 < 0) return -1;

            int t2 = getLastOut(date);
            if (t2 < 0) return -1;

            return t2 - t1;
        }

        /**
         * Seconds since midnight of the calendar's time zone, from 0 to 86399.
         */
        private int getSeconds(Date date) {
            calendar.setTime(date);
            int h = calendar.get(Calendar.HOUR_OF_DAY);
            int m = calendar.get(Calendar.MINUTE);
            int s = calendar.get(Calendar.SECOND);

            return h*60*60 + m*60 + s;
        }

        /**
         * Hours are not wrapped at 24, so multi-day totals stay readable, e.g. 93784 gives
         * "26:03:04"; negative values mean missing and give an empty string.
         */
        public String formatTime(int value) {
            if (value < 0) return "";
            int s = value % 60; value = value / 60;
            int m = value % 60;
            int h = value / 60;

            return String.format("%d:%02d:%02d", h, m, s);
        }
    };

    /**
     * Filled by generateReport; its keys also limit which employees the log parser fetches, and
     * the pass callback looks entries up here.
     */
    private HashMap<Integer, EmpInfo> empToData = new HashMap<Integer, EmpInfo>();

    @Override
    public ReportParamPanel createReportParamPanel() {
        return new LuxoftReportParamPanel();
    }

    @Override
    public void execute(ReportParamPanel xReportParamPanel) {
        // Only this report's own panel type carries the period and employee filter read below.
        if (!(xReportParamPanel instanceof LuxoftReportParamPanel)) {
            Common.error(MainWindow.get(), Common.getStr("Common.genericInternalError"));
            return;
        }
        reportParamPanel = (LuxoftReportParamPanel) xReportParamPanel;

        if (reportParamPanel.getDatetime1() == null || reportParamPanel.getDatetime2() == null) {
            Common.info(this, Common.getStr("ReportsTab.WrongPeriod"));
            return;
        }

        if (reportParamPanel.getDatetime1().after(reportParamPanel.getDatetime2())) {
            Common.info(this, Common.getStr("ReportsTab.WrongPeriod"));
            return;
        }

        // At most 30 passes the check; the inclusive count later adds one, giving up to 31 day
        // columns, matching DAY1 to DAY31.
        long delta = Common.getDaysCount(reportParamPanel.getDatetime1(), reportParamPanel.getDatetime2());
        if (delta > 30) {
            Common.info(this, Common.getStr("misc.LuxoftReport.TooLongPeriod"));
            return;
        }

        setProgressValue(0);
        setCancelable(true, null);
        setTextFieldVisible(false);
        clearLog();
        setCloseAfterCompletion(true);
        start();
        // The panel is cleared and the spreadsheet data freed once start returns.
        reportParamPanel = null;
        xlsFree();
    }

    @Override
    protected void generateReport() throws XlReportWriter.EndRequest, ReportingException, IOException, DbLogParser.DbLogParserException {
        // A set, so an id that resolves to an item already added is listed once.
        HashSet<PersonalDataItem> emps = new HashSet<PersonalDataItem>();

        // Refreshed first so the lookups and tree paths below match the database.
        Database.getPersonalDataHolder().updateFromDb();

        // With an active filter, ids that resolve to nothing or to non-employees are skipped
        // silently.
        if (reportParamPanel.getEmpFilter().isActive()) {
            Set<Integer> idSet = reportParamPanel.getEmpFilter().getIdSet();

            for (Integer id : idSet) {
                PersonalDataItem item = Database.getPersonalDataHolder().getById(id);
                if (item != null && item.isEmp())
                    emps.add(item);
            }
        } else {
            for (PersonalDataItem dataItem : Database.getPersonalDataHolder().getAll()) {
                if (dataItem.isEmp())
                    emps.add(dataItem);
            }
        }

        // fill data about employees (branch & department), abort if emps belong to different branches

        for (PersonalDataItem emp : emps) {
            // A missing path aborts the whole report rather than listing the employee without a
            // branch.
            PersonalDataItem[] path = Database.getPersonalDataHolder().getTreePath(emp);
            if (path == null) {
                Common.error(this, Common.getStr("Common.genericInternalError"));
                return;
            }

            EmpInfo empInfo = new LuxoftReport.EmpInfo();
            empInfo.id = emp.id;
            empInfo.name = emp.name;
            empInfo.number = emp.number;

            // For a path of length 4 the branch is element 1 and the department element 2, the one
            // before the last; shorter paths leave both empty.
            if (path.length > 2) {
                empInfo.branch = path[1].name;
                empInfo.dep = path[path.length - 2].name;
            }

            empToData.put(empInfo.id, empInfo);
        }

        // An empty branch counts as a value too, so mixing employees with and without a branch
        // also aborts; with no employees the set stays empty and the title gets an empty branch.
        HashSet<String> uniqBranches = new HashSet<String>();
        for (EmpInfo empInfo : empToData.values()) {
            uniqBranches.add(empInfo.branch);
        }

        if (uniqBranches.size() > 1) {
            Common.error(this, Common.getStr("misc.LuxoftReport.EmpsBelongToDiffBranches"));
            return;
        }

        // query the log

        Date logBeginDate = Common.addDaysToDate(Common.truncDate(reportParamPanel.getDatetime1()), -1);
        // The log starts one day before the period so the previous day's last pass is known for
        // carry-over, and ends two days after the last truncated day to cover that whole day.
        Date logEndDate = Common.addDaysToDate(Common.truncDate(reportParamPanel.getDatetime2()), 2);
        DbLogParser parser = new DbLogParser();
        parser.setDateRange(logBeginDate, logEndDate);
        parser.setProgressDialog(this, 0, 100);
        parser.setFetchEmpIdSet(this.empToData.keySet());
        // Passes without a personal id are not fetched.
        parser.setFetchEmpId0(false);

        // Passes with ids below 1 or of employees not in the report are dropped; the rest are
        // appended in delivery order.
        LogEventAdapter dispatcher = new LogEventAdapter() {
            @Override
            public void on2PassDetected2(Date xDate, long frameTs, int iDev, LogEventDispatcher.Direction2 eDirection, int eReason,
                                         int alkoValue, int iEmp, byte[] bKey) {
                if (iEmp < 1) return;

                EmpInfo empInfo = LuxoftReport.this.empToData.get(iEmp);
                if (empInfo == null) return;

                LuxoftReport.Pass pass = new LuxoftReport.Pass();
                pass.time = xDate;
                pass.dir = eDirection;

                empInfo.passes.add(pass);
            }
        };
        parser.setEventDispatcher2(dispatcher);

        // Fills each EmpInfo's passes through the callback above before any row is written.
        parser.parse();

        // generate xls

        Date firstDay = Common.truncDate(reportParamPanel.getDatetime1());
        Date lastDay = Common.truncDate(reportParamPanel.getDatetime2());
        long daysCount = Common.getDaysCount(firstDay, lastDay);
        // Inclusive of both ends, e.g. the 1st to the 3rd gives 3 days.
        daysCount++;
        xlsBegin("misc_luxoft");
        // enable only the day columns that fall into the period
        for (int i = 1; i <= 31; ++i) {
            // The template has 31 day columns; those past the period are turned off.
            xlsWriter().setColumnState("DAY"+i, i <= daysCount);
        }

        // The check above leaves at most one branch here.
        String branch = (uniqBranches.size() == 1) ? uniqBranches.iterator().next() : "";
        String titleText = String.format(Common.getStr("misc.LuxoftReport.BranchTitle"), branch, Common.formatDateRus(firstDay), Common.formatDateRus(lastDay));
        xlsWriter().beginRow("HEAD");
        xlsWriter().setValue("TITLE", titleText);
        xlsWriter().endRow();

        // sort empsInfo by dep/name

        ArrayList<EmpInfo> empsToReport = new ArrayList<EmpInfo>(this.empToData.values());
        // Sorting by department then name is what lets the loop below emit each department header
        // once.
        Collections.sort(empsToReport);

        // output to file

        String currentDep = null;
        for (EmpInfo empInfo : empsToReport) {
            // A header row with the department name and the period's dates starts each new
            // department.
            if (currentDep == null || !currentDep.equals(empInfo.dep)) {
                titleText = String.format(Common.getStr("misc.LuxoftReport.DepTitle"), empInfo.dep);
                xlsWriter().beginRow("DEPHEAD");
                xlsWriter().setValue("TITLE", titleText);
                for (int i = 1; i <= daysCount; ++i) {
                    xlsWriter().setValue("DATE"+i, Common.formatDateRus(Common.addDaysToDate(firstDay, i - 1)));
                }
                xlsWriter().endRow();

                currentDep = empInfo.dep;
            }

            xlsWriter().beginRow("ROW");
            xlsWriter().setValue("NAME", empInfo.name);

            // Sums only time inside; span values are not added.
            int total = 0;
            for (int i = 1; i <= daysCount; ++i) {
                Date date = Common.addDaysToDate(firstDay, i - 1);
                int firstIn = empInfo.getFirstIn(date);
                int lastOut = empInfo.getLastOut(date);
                int timeInOffice = empInfo.getTimeInOffice(date);
                int outMinusIn = empInfo.getOutMinusIn(date);
                xlsWriter().setValue("P"+i+"A", (firstIn < 0) ? "" : empInfo.formatTime(firstIn));
                xlsWriter().setValue("P"+i+"B", (lastOut < 0) ? "" : empInfo.formatTime(lastOut));
                // Time inside is never below zero, so a day without passes shows 0:00:00 instead
                // of a blank.
                xlsWriter().setValue("P"+i+"C", (timeInOffice < 0) ? empInfo.formatTime(0) : empInfo.formatTime(timeInOffice));
                xlsWriter().setValue("P"+i+"D", (outMinusIn < 0) ? "" : empInfo.formatTime(outMinusIn));

                total += timeInOffice;
            }
            xlsWriter().setValue("TOTAL", empInfo.formatTime(total));

            xlsWriter().setValue("PIN", empInfo.number);

            xlsWriter().endRow();
        }

        // Finishes the workbook once all rows are written.
        xlsEnd(true);
    }
}
