/*
 * Builds a spreadsheet that counts passes per department over a chosen period for the employees
 * picked in the parameter panel. execute() checks the panel's period, keeps the panel in pp and
 * calls start(); generateReport() then reads pp. It first fills empToData with one EmpInfo per
 * employee, taking the department from the employee's tree path. It then runs DbLogParser over the
 * period, and each pass event adds to that employee's count. Finally it sums the counts by
 * department name and writes them in sorted order, followed by a grand total.
 */
package com.zennenia.tc.misc.deppasscount;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.logdb.LogEventAdapter;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.personal.PersonalDataFiltered;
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
import java.util.LinkedHashMap;
import java.util.Set;

public class DepPassCountReport extends Report {

    private static class Pass {
        public Date time;
        public LogEventDispatcher.Direction2 dir;
    }

    /**
     * Сотрудник, отдел в котором он находится, и число его проходов
     */
    private static class EmpInfo implements Comparable<EmpInfo> {

        /**
         * An id of -1 and empty name and dep are placeholders that generateReport() overwrites;
         * dep stays empty when the employee's tree path is too short to name a department.
         */
        public int id = -1;
        public String name = "";
        public String dep = "";

        public int passes = 0;

        /**
         * Sorts by department first and then by name, both as case-sensitive string comparisons.
         */
        @Override
        public int compareTo(EmpInfo o) {
            int r = dep.compareTo(o.dep);
            if (r != 0) {
                return r;
            }
            return name.compareTo(o.name);
        }

        public String getDepName() { return dep; }
    }

    private static Calendar calendar = null;

    private DepPassCountReportParamPanel pp = null;

    /**
     * Данные по сотрудникам несколько распределены. Нами анализируюстя только те, что
     * были в фильтре, только их идентификаторы и информация где они находятся
     */
    private LinkedHashMap<Integer, EmpInfo> empToData = new LinkedHashMap<>();

    /**
     * Used here only to get each employee's tree path, from which the department name is read.
     */
    private PersonalDataFiltered filtered = new PersonalDataFiltered();

    @Override
    protected void generateReport() throws DbLogParser.DbLogParserException, ReportingException, XlReportWriter.EndRequest, IOException {
        // The employees are collected in a set, so each item is turned into at most one EmpInfo.
        HashSet<PersonalDataItem> emps = new HashSet<>();
        // Reloads the personal data before reading it, so the ids taken from the filter are
        // resolved against current records.
        Database.getPersonalDataHolder().updateFromDb();
        // With an active filter, only its ids are used, and ids with no record or with a
        // non-employee record are dropped; otherwise every employee record is taken.
        if (pp.getEmpFilter().isActive()) {
            Set<Integer> idSet = pp.getEmpFilter().getIdSet();
            for (Integer id : idSet) {
                PersonalDataItem item = Database.getPersonalDataHolder().getById(id);
                if (item != null && item.isEmp()) {
                    emps.add(item);
                }
            }
        } else {
            for (PersonalDataItem dataItem: Database.getPersonalDataHolder().getAll()) {
                if (dataItem.isEmp())
                    emps.add(dataItem);
            }
        }
        for (PersonalDataItem emp: emps) {
            PersonalDataItem[] path = filtered.getTreePath(emp);
            // A single employee without a tree path stops the whole report after an error message,
            // and no spreadsheet is written.
            if (path == null) {
                Common.error(this, Common.getStr("Common.genericInternalError"));
                return;
            }
            EmpInfo empInfo = new DepPassCountReport.EmpInfo();
            empInfo.id = emp.id;
            empInfo.name = emp.name;
            // The element just before the last one in the path gives the department name; for a
            // path of length 3 that is path[1], and paths of length 1 or 2 leave dep empty.
            if (path.length > 2)
                empInfo.dep = path[path.length - 2].name;
            empToData.put(empInfo.id, empInfo);
        }
        // Both ends are cut to the day, and the end is moved one day forward; a period ending on
        // the 5th at 14:00 therefore gives a range end at the start of the 6th, past all of the
        // last day.
        Date logBeginDate = Common.truncDate(pp.getDatetime1());
        Date logEndDate = Common.truncDate(pp.getDatetime2());
        logEndDate = Common.addDaysToDate(logEndDate, 1);
        DbLogParser parser = new DbLogParser();
        parser.setDateRange(logBeginDate, logEndDate);
        parser.setProgressDialog(this, 0, 100);
        // Asks the parser only for the employees in empToData and excludes employee id 0.
        parser.setFetchEmpIdSet(empToData.keySet());
        parser.setFetchEmpId0(false);

        parser.setEventDispatcher2(new LogEventAdapter() {
            @Override
            public void on2PassDetected2(Date xDate, long frameTs,
                                         int iDev, LogEventDispatcher.Direction2 eDirection, int eReason, int alkoValue,
                                         int iEmp, byte bKey[]) {
                // Events with no real employee (id below 1) or for an employee outside empToData
                // are ignored; direction is not checked, so entries and exits both add one.
                if(iEmp < 1)
                    return;
                EmpInfo empInfo = empToData.get(iEmp);
                if(empInfo == null)
                    return;
                ++empInfo.passes;
            }
        });

        // The event callbacks above fill the passes counters, and the spreadsheet below is built
        // from those counters once parse() returns.
        parser.parse();

        /**
         * Выводим отчет.
         * Привентивно чистить нечего, по сколько в empToData только то, что
         * учавствовало в отчете и никакого мусора нет.
         */
        xlsBegin("misc_deppasscount");
        xlsWriter().beginRow("HEAD");
        xlsWriter().setValue("DEP_NAME", Common.getStr("misc.DepPassCount.DepColumn.Text"));
        xlsWriter().setValue("PASSES_COUNT", Common.getStr("misc.DepPassCount.DepPassColumn.Text"));
        xlsWriter().endRow();

        // Sums per department name; for example, employees in "A" with 3 and 2 passes and one with
        // an empty dep and 1 pass give {"A"=5, ""=1} and a total of 6.
        HashMap<String, Integer> depsPasses = new HashMap<>();
        var totalPasses = 0;
        for (EmpInfo emp : empToData.values()) {
            var val = emp.passes;
            if (depsPasses.containsKey(emp.getDepName()))
                val += depsPasses.get(emp.getDepName());
            depsPasses.put(emp.getDepName(), val);
            totalPasses += emp.passes;
        }
        // The names are sorted as strings, so the empty department, when present, is written
        // first.
        var depNames = new ArrayList<String>(depsPasses.keySet());
        Collections.sort(depNames);
        for (var depName : depNames) {
            var count = depsPasses.get(depName);
            xlsWriter().beginRow("ROW");
            xlsWriter().setValue("DEP_NAME", depName);
            xlsWriter().setValue("PASSES_COUNT", String.valueOf(count));
            xlsWriter().endRow();
        }
        // The total comes from the employees' own counts, so it equals the sum of the department
        // rows.
        xlsWriter().beginRow("TOTAL");
        xlsWriter().setValue("TOTAL_COUNT", String.valueOf(totalPasses));
        xlsWriter().endRow();
        xlsEnd(true);
    }


    @Override
    public ReportParamPanel createReportParamPanel() {
        return new DepPassCountReportParamPanel();
    }


    @Override
    public void execute(ReportParamPanel xReportParamPanel) {
        // Only a DepPassCountReportParamPanel carries the period and employee filter that
        // generateReport() reads.
        if (!(xReportParamPanel instanceof DepPassCountReportParamPanel)) {
            Common.error(MainWindow.get(), Common.getStr("Common.genericInternalError"));
            return;
        }
        pp = (DepPassCountReportParamPanel) xReportParamPanel;
        // A missing bound or a start after the end is reported to the user, and nothing runs.
        if (pp.getDatetime1() == null || pp.getDatetime2() == null) {
            Common.info(this, Common.getStr("ReportsTab.WrongPeriod"));
            return;
        }
        if (pp.getDatetime1().after(pp.getDatetime2())) {
            Common.info(this, Common.getStr("ReportsTab.WrongPeriod"));
            return;
        }
        // Resets the progress display, allows cancelling and hides the text field before start()
        // runs the report.
        setProgressValue(0);
        setCancelable(true, null);
        setTextFieldVisible(false);
        clearLog();
        setCloseAfterCompletion(true);
        start();
        // Освобождаем ссылки на параметры и данные отчета
        pp = null;
        xlsFree();
    }
}
