/*
 * Builds a spreadsheet that totals presence, break, absence and violation durations per employee
 * over the chosen period, with one column per day of the month. execute checks the panel type,
 * stores it, sets the progress and cancel options, and calls start. generateReport then collects
 * employee ids and loads them in batches of 100 through generateRowsForEmps, which appends one Row
 * per employee to rows. It then sorts the rows and writes them through the misc_leroy_total
 * template. Both generation methods read the period and the filter from the stored panel field.
 */
package com.zennenia.tc.misc.leroy;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class TotalReport extends Report {
    /**
     * One output line per employee, ordered by name, then tab id, department and position, each
     * compared with String.compareTo.
     */
    private static class Row implements Comparable<Row> {
        public int empId;
        public String empName;
        public String empTabId;
        public String empDep;
        public String empPos;
        public int presenceValue;
        public int breakValue;
        public int absenceValue;
        public int violationValue;
        /**
         * Indexed by day of month, with 32 slots so that 1 to 31 map directly and slot 0 stays
         * unused.
         */
        public List<Integer> days = new ArrayList<>();

        public Row() {
            for (int i = 0; i <= 31; ++i) {
                days.add(0);
            }
        }

        @Override
        public int compareTo(Row o) {
            int r;
            r = empName.compareTo(o.empName);
            if (r != 0) {
                return r;
            }
            r = empTabId.compareTo(o.empTabId);
            if (r != 0) {
                return r;
            }
            r = empDep.compareTo(o.empDep);
            if (r != 0) {
                return r;
            }
            r = empPos.compareTo(o.empPos);
            if (r != 0) {
                return r;
            }
            return 0;
        }
    };

    private ReportParamPanelTotal reportParamPanel = null;
    private List<Row> rows = new ArrayList<>();

    @Override
    public ReportParamPanel createReportParamPanel() {
        return null;
    }

    @Override
    public void execute(ReportParamPanel xReportParamPanel) {
        // Any other panel type gets a generic error, and the report does not start.
        if (!(xReportParamPanel instanceof ReportParamPanelTotal)) {
            Common.error(MainWindow.get(), Common.getStr("Common.genericInternalError"));
            return;
        }

        reportParamPanel = (ReportParamPanelTotal)xReportParamPanel;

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
     * Returns the day of month, 1 to 31, from the calendar built by Common.createCalendar.
     */
    private int getDayOfMonth(Date date) {
        GregorianCalendar xCal = Common.createCalendar();
        xCal.setTime(date);
        return xCal.get(Calendar.DAY_OF_MONTH);
    }

    @Override
    protected void generateReport() throws ReportingException, XlReportWriter.EndRequest, IOException {
        // Only the day numbers are kept, so the column range below compares them without regard to
        // month.
        int day1 = getDayOfMonth(reportParamPanel.getDatetime1());
        int day2 = getDayOfMonth(reportParamPanel.getDatetime2());

        Database.getPersonalDataHolder().updateFromDb();

        // After the refresh, an active filter keeps only ids that resolve to an employee item;
        // otherwise every employee in the personal data holder is used.
        Collection<Integer> empSet = new ArrayList<>();
        if (reportParamPanel.getEmpFilter().isActive()) {
            for (int empId: reportParamPanel.getEmpFilter().getIdSet()) {
                PersonalDataItem item = Database.getPersonalDataHolder().getById(empId);
                if (item != null && item.isEmp()) {
                    empSet.add(empId);
                }
            }
        } else {
            for (PersonalDataItem dataItem: Database.getPersonalDataHolder().getAll()) {
                if (dataItem.isEmp()) {
                    empSet.add(dataItem.id);
                }
            }
        }

        // Every 100 ids, the batch is processed and progress is set to the share done. With 250
        // employees, progress reads 40 and then 80, and the last 50 go through the call after the
        // loop. When the count is an exact multiple of 100, that final call gets an empty batch.
        List<Integer> empBatch = new ArrayList<>();
        int empsProcessed = 0;
        for (int empId: empSet) {
            empBatch.add(empId);
            ++empsProcessed;
            if (empBatch.size() >= 100) {
                // A failed load has already shown an error, so generation stops before any file is
                // written.
                if (!generateRowsForEmps(empBatch)) {
                    return;
                }
                empBatch.clear();
                setProgressValue(100.0 * empsProcessed / empSet.size());
            }
        }
        if (!generateRowsForEmps(empBatch)) {
            return;
        }

        // Sorting waits until every batch is in, because rows accumulate across batches.
        Collections.sort(rows);
        setProgressValue(100);

        xlsBegin("misc_leroy_total");

        // Day columns are shown only from day1 to day2. For example, a period from the 5th to the
        // 12th shows D5 to D12 and hides the rest.
        for (int i=1; i <= 31; ++i) {
            xlsWriter().setColumnState("D" + i, day1 <= i && i <= day2);
        }

        xlsWriter().beginRow("HEAD");
        xlsWriter().endRow();

        for (Row row: rows) {
            xlsWriter().beginRow("ROW");
            xlsWriter().setValue("NAME", row.empName);
            xlsWriter().setValue("TABID", row.empTabId);
            xlsWriter().setValue("DEP", row.empDep);
            xlsWriter().setValue("POS", row.empPos);

            xlsWriter().setValue("WT", IntRange.formatHHMM(row.presenceValue));
            xlsWriter().setValue("BREAK", IntRange.formatHHMM(row.breakValue));
            xlsWriter().setValue("FACTBREAK", IntRange.formatHHMM(row.absenceValue));
            xlsWriter().setValue("VIOLATION", IntRange.formatHHMM(row.violationValue));

            for (int day = day1; day <= day2; ++day) {
                xlsWriter().setValue("D" + day, IntRange.formatHHMM(row.days.get(day)));
            }
            xlsWriter().endRow();
        }

        xlsEnd(true);
    }

    /**
     * Loads data for the whole batch with one DataProvider, then builds a Row for each id. A
     * missing employee record gives "?" fields. A department id below 1 gives an empty department,
     * and an unknown department gives "?".
     */
    private boolean generateRowsForEmps(Collection<Integer> emps) {
        DataProvider dp = new DataProvider();
        if (!dp.load(emps, reportParamPanel.getDatetime1(), reportParamPanel.getDatetime2(), null)) {
            Common.error(this, Common.getStr("Common.errorAccessingDb"));
            return false;
        }


        for (int empId: emps) {
            PersonalDataItem empItem = Database.getPersonalDataHolder().getById(empId);
            int depId = empItem == null ? -1 : empItem.parentId;
            String depName;
            if (depId < 1) {
                depName = "";
            } else {
                PersonalDataItem depItem = Database.getPersonalDataHolder().getById(depId);
                depName = depItem == null ? "?" : depItem.name;
            }

            Row row = new Row();
            row.empId = empId;
            row.empName = empItem == null ? "?" : empItem.name;
            row.empTabId = empItem == null ? "?" : empItem.number;
            row.empDep = depName;
            row.empPos = empItem == null ? "?" : empItem.position;

            row.presenceValue = 0;
            row.breakValue = 0;
            row.absenceValue = 0;
            row.violationValue = 0;

            // Walks every calendar day from the truncated start to the truncated end, inclusive.
            // Each day's durations are added to the totals, and its presence is stored in the slot
            // for its day of month. If the period spans months, a later date with the same day
            // number replaces the earlier slot value.
            Date curDate = Common.truncDate(reportParamPanel.getDatetime1());
            Date lastDate = Common.truncDate(reportParamPanel.getDatetime2());

            for (; !lastDate.before(curDate); curDate = Common.addDaysToDate(curDate, 1)) {
                int dayIndex = getDayOfMonth(curDate);
                DataProvider.EmpDayData data = dp.getData(empId, curDate);

                row.presenceValue += data.getPresenceDuration();
                row.breakValue += data.getBreakDuration();
                row.absenceValue += data.getAbsenceDuration();
                row.violationValue += data.getViolationDuration();

                row.days.set(dayIndex, data.getPresenceDuration());
            }

            rows.add(row);
        }
        return true;
    }
}
