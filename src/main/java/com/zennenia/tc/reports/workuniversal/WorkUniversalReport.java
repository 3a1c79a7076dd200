/*
 * Builds a work-time report for a chosen period and set of employees. In free mode it fills a
 * spreadsheet template through the inherited xls writer; otherwise it hands a timesheet to a
 * Reporter. execute checks the panel dates, loads the profile parameters into ParamsHolder, sets
 * up the progress window and calls start(), and it clears the caches and parser state once start()
 * returns. generateReport selects the employees, groups them by department, loads logs into
 * WorkUniversalFactory and then either runs WorkUniversalParser with this object as its event
 * dispatcher or starts the reporter. Through the produceReport* callbacks, the row helpers read
 * shared fields (empSet, empGroupByDep, currentEmp, depId, isShowEmpName, isShowDate), so these
 * hold state across calls within one run.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.misc.t13nightonec.MiscT13NightOnecReporter;
import com.zennenia.tc.misc.workuniversal1.WorkDayTimeActualPeriodParser;
import com.zennenia.tc.misc.workuniversal1.WorkHolidaysNumberActualPeriodParser;
import com.zennenia.tc.misc.workuniversal1.WorkNightTimeActualPeriodParser;
import com.zennenia.tc.misc.workuniversal1.WorkOvertimeActualPeriodParser;
import com.zennenia.tc.personal.PersonalDataHolder;
import com.zennenia.tc.reports.fw.Reporter;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.nu.T13ReporterCommon;
import com.zennenia.tc.reports.nu.T13ReporterNormal;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.sideparam.SideParamTypesManager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Report that also takes the produceReport* callbacks of WorkUniversalEventDispatcher;
 * generateReport registers it with the parser in free mode.
 */
public class WorkUniversalReport extends Report implements WorkUniversalEventDispatcher
{
    /**
     * Set by execute and read throughout generateReport and the row helpers, then set back to null
     * once start() returns, so it is valid only during a run.
     */
    private WorkUniversalReportParamPanel reportParamPanel = null;
    /**
     * True until the first row for currentEmp is written; onLogRow and totalDataFillByEmp use it
     * to write the employee's title or name row once, then onLogRow clears it.
     */
    private boolean isShowEmpName;
    /**
     * True at the start of each day in produceReportByDay, so that day's first written row is a
     * ROW-DATE row carrying the date; onLogRow clears it.
     */
    private boolean isShowDate;
    /**
     * Employee ids after filtering and reorderEmpsByDeps: employees with parentId 0 first, then
     * each department's employees in name order. It is null outside a run, which each
     * produceReport* method checks.
     */
    private ArrayList<Integer> empSet;
    /**
     * Maps parentId to that department's employee ids in name order; getDepSummary reads it, and
     * reorderEmpsByDeps rebuilds empSet from it.
     */
    private Map<Integer, List<Integer>> empGroupByDep;
    /**
     * Department whose header writeDepInfoIfNeeded wrote last; -1 means no header yet in this run,
     * and execute resets it to -1.
     */
    private int depId;
    /**
     * Employee whose rows are being written; onLogRow, writeDepInfoIfNeeded, fillSideParams and
     * totalDataFillByEmp all read it, so callers set it before calling them.
     */
    private PersonalDataItem currentEmp;

    @Override
    public ReportParamPanel createReportParamPanel()
    {
        // No panel is built here; execute refuses any panel that is not a
        // WorkUniversalReportParamPanel.
        return null;
    }

    /**
     * Validates the panel, prepares parameters and the progress window, runs the report through
     * start(), then resets the per-run state so the next run starts clean.
     */
    @Override
    public void execute(ReportParamPanel xReportParamPanel)
    {
        // A fresh run must not treat a department from the previous run as already open, or
        // writeDepInfoIfNeeded would emit totals for it.
        depId = -1;

        if(!(xReportParamPanel instanceof WorkUniversalReportParamPanel)) {
            Common.error(MainWindow.get(), Common.getStr("Common.genericInternalError"));
            return;
        }

        reportParamPanel = (WorkUniversalReportParamPanel)xReportParamPanel;
        // Both dates are required, and the start may equal the end because after() is strict; a
        // missing date and a reversed period both show the same wrong-period message.
        if(reportParamPanel.getDatetime1()!=null&&reportParamPanel.getDatetime2()!=null) {
            if (reportParamPanel.getDatetime1().after(reportParamPanel.getDatetime2())) {
                Common.info(this, Common.getStr("ReportsTab.WrongPeriod"));
                return;
            }
        } else {
            Common.info(this, Common.getStr("ReportsTab.WrongPeriod"));
            return;
        }

        // Loaded before start() because generateReport reads the represent type, free mode and
        // display flags from ParamsHolder.
        ParamsHolder.get().loadParamsFromDb(reportParamPanel.profileId);

        setProgressValue(0);
        setCancelable(true, null);
        setTextFieldVisible(true);
        clearLog();
        setCloseAfterCompletion(true);
        // The OD cache mode is set before the run; it is cleared again after start() together with
        // the rule id cache.
        WorkUniversalODCache.get().setMode(WorkUniversalODCache.Mode.UNIVERSAL);
        start();
        // After the run the panel, the employee list and the grouping are dropped, the caches are
        // cleared and every day and period parser is reset, so no accumulated values carry over;
        // xlsFree from the base then runs.
        reportParamPanel = null;
        empSet = null;
        empGroupByDep = null;
        WorkUniversalRuleIdCache.get().clear();
        WorkUniversalODCache.get().clear();
        for(DayParser xDP: WorkUniversalFactory.get().getDayParsers())
            xDP.reset();
        for (PeriodParser xPP: WorkUniversalFactory.get().getPeriodParsers())
            xPP.reset();
        xlsFree();
    }

    /**
     * Chooses the employees and the output template, writes the free-mode header, widens the
     * period by a day on each side, loads logs and then either parses them into the spreadsheet or
     * starts the timesheet reporter.
     */
    @Override
    protected void generateReport() throws ReportingException, XlReportWriter.EndRequest, IOException, SQLException
    {
        // At least one day parser or one period parser must be selected; if none is, the report
        // stops with an informational message before any output is started.
        boolean isAnyParserChosen = (WorkUniversalFactory.get().getDayParsers().stream().anyMatch(DayParser::isSelected) ||
                WorkUniversalFactory.get().getPeriodParsers().stream().anyMatch(PeriodParser::isSelected));

        if (!isAnyParserChosen) {
            Common.info(this, Common.getStr("report.universalWorkTime.Profiles.IllegalParams.NotAnyParserChosen"));
            return;
        }

        // Outside free mode the two panel dates must pass Common.checkDatesInMonth; in free mode
        // any valid period is accepted.
        if(!ParamsHolder.get().isFreeMode() &&
                !Common.checkDatesInMonth(reportParamPanel.getDatetime1(), reportParamPanel.getDatetime2()) ) {
            Common.error(MainWindow.get(), Common.getStr("ReportsTab.PeriodCoversMoreThanOneMonth"));
            return;
        }

        // Personal data is refreshed before ids are read, so the filter and the isEmp checks below
        // see current records.
        Database.getPersonalDataHolder().updateFromDb();

        // An active employee filter supplies the ids; otherwise every personal item for which
        // isEmp is true is taken.
        if(reportParamPanel.getEmpFilter() != null && reportParamPanel.getEmpFilter().isActive())
            empSet = new ArrayList<>(reportParamPanel.getEmpFilter().getIdSet());
        else {
            empSet = new ArrayList<>();
            Database.getPersonalDataHolder().doActionForAll((item) -> {
                    if(item.isEmp())
                        empSet.add(item.id);
                 }
            );
        }


        // Удаляем сотрудников без подразделения
        empSet.removeIf(empId -> {
            // An id is dropped when it has no record, is not an employee, has a parent that cannot
            // be found, or has a tree path that is null, empty or does not begin at the holder's
            // root; after this every id in empSet resolves through getById.
            PersonalDataItem emp = Database.getPersonalDataHolder().getById(empId);
            if(emp == null)
                return true;
            if(!emp.isEmp())
                return true;
            if (Database.getPersonalDataHolder().getById(emp.parentId) == null)
                return true;
            PersonalDataItem[] path  = PersonalDataHolder.getInstance()
                    .getTreePath(PersonalDataHolder.getInstance().getById(empId));
            if(path == null || path.length == 0 ||
                    path[0].id!=Database.getPersonalDataHolder().getRoot().id)
                return true;
            return false;
        }
        );
        // Sorting by name first means the lists built by groupingBy below keep name order, since
        // the stream is ordered and toList preserves encounter order.
        empSet.sort(Comparator.comparing(empId -> Database.getPersonalDataHolder().getById(empId).name));

        // Keys are parentId values, so employees placed directly without a department are grouped
        // under 0.
        empGroupByDep = empSet.stream()
                .collect(Collectors.groupingBy(empId -> Database.getPersonalDataHolder().getById(empId).parentId,
                            Collectors.toList()));

        // Replaces empSet's contents with the department-ordered sequence; every later loop over
        // empSet sees employees grouped by department.
        reorderEmpsByDeps();

        // The factory gets the final ordered list before logs are loaded.
        WorkUniversalFactory.get().setEmpsSet(empSet);

        Reporter xReporter = null;

        DayParser xDayParser = null;

        // The template follows the represent type: the employee templates differ by whether period
        // totals are needed, and day and total-only have their own; for any other type outside
        // free mode a timesheet reporter is built instead.
        if (ParamsHolder.get().getRepresentType() == ParamsHolder.RepresentType.BY_EMP ||
                ParamsHolder.get().getRepresentType() == ParamsHolder.RepresentType.BY_DEPEMP) {
            if(WorkUniversalFactory.get().isPeriodDataNeeded())
                xlsBegin("work_time_universal_emp");
            else
                xlsBegin("work_time_universal_emp_withouttotal");
        } else if (ParamsHolder.get().getRepresentType() == ParamsHolder.RepresentType.BY_DAY)
            xlsBegin("work_time_universal_day");
        else if(ParamsHolder.get().getRepresentType() == ParamsHolder.RepresentType.TOTAL_ONLY)
            xlsBegin("work_time_universal_total_only");
        else if (!ParamsHolder.get().isFreeMode()) {
            // The timesheet uses the first day parser that is enabled for the timesheet and has a
            // selected value; with none the method returns without output.
            xDayParser = getSelectedDayParserForTabel();
            if (xDayParser == null)
                return;

            // The reporter takes the employees as a HashSet, so department order from empSet is
            // not passed on.
            final HashSet<Integer> xEmpsHashSet = new HashSet<>(empSet);

            // The 1C export uses MiscT13NightOnecReporter only when that class accepts the chosen
            // parser; otherwise T13ReporterNormal goes to 1C or to Excel, and for Excel the form
            // follows the represent type, while any other type leaves the reporter's default form.
            if ((ParamsHolder.RepresentType.TABEL_EXCEL_1C.equals(reportParamPanel.getRepresentType())) &&
                    (MiscT13NightOnecReporter.isEnabled(xDayParser))) {
                xReporter = new MiscT13NightOnecReporter(xDayParser);
                xReporter.setPersonalSelection(xEmpsHashSet);
                xReporter.set1CServerID(reportParamPanel.get1CServerID());
            }
            else
            {
                T13ReporterNormal xT13ReporterNormal = new T13ReporterNormal(xDayParser);
                xReporter = xT13ReporterNormal;
                xReporter.setPersonalSelection(xEmpsHashSet);

                if (ParamsHolder.RepresentType.TABEL_EXCEL_1C.equals(reportParamPanel.getRepresentType())) {
                    xReporter.setDestination(Reporter.Destination.DEST_1C);
                    xReporter.set1CServerID(reportParamPanel.get1CServerID());
                } else {
                    xReporter.setDestination(Reporter.Destination.DEST_XL);
                    if (ParamsHolder.RepresentType.TABEL_EXCEL_FULL.equals(reportParamPanel.getRepresentType()))
                        xT13ReporterNormal.setForm(T13ReporterCommon.Form.FULL);
                    else if (ParamsHolder.RepresentType.TABEL_EXCEL_OKUD.equals(reportParamPanel.getRepresentType()))
                        xT13ReporterNormal.setForm(T13ReporterCommon.Form.OKUD);
                    else if (ParamsHolder.RepresentType.TABEL_EXCEL_TINY.equals(reportParamPanel.getRepresentType()))
                        xT13ReporterNormal.setForm(T13ReporterCommon.Form.TINY);
                    else if (ParamsHolder.RepresentType.TABEL_EXCEL_EXTRA_TINY.equals(reportParamPanel.getRepresentType()))
                        xT13ReporterNormal.setForm(T13ReporterCommon.Form.EXTRA_TINY);
                }
            }
        }

        // Free-mode header: optional columns are switched on or off before the HEAD row is
        // written.
        if(ParamsHolder.get().isFreeMode()) {

            xlsWriter().setColumnState("DEP",ParamsHolder.get().isDepDataShow());
            xlsWriter().setColumnState("POS",ParamsHolder.get().isPosDataShow());
            xlsWriter().setColumnState("NUM",ParamsHolder.get().isNumDataShow());
            // Row-based layouts show one column per day-parser value, visible only if that value
            // is selected.
            if (ParamsHolder.get().getRepresentType() == ParamsHolder.RepresentType.BY_EMP ||
                    ParamsHolder.get().getRepresentType() == ParamsHolder.RepresentType.BY_DAY ||
                    ParamsHolder.get().getRepresentType() == ParamsHolder.RepresentType.BY_DEPEMP){
                for (DayParser xDP: WorkUniversalFactory.get().getDayParsers())
                    for(int i=0;i<xDP.getValuesNumber();i++)
                        xlsWriter().setColumnState(xDP.getColumnNameByNumber(i),xDP.isSelectedByNumber(i));
            } else {
                if(ParamsHolder.get().getRepresentType() == ParamsHolder.RepresentType.TOTAL_ONLY) {
                    for(PeriodParser xPP: WorkUniversalFactory.get().getPeriodParsers() )
                        for(int i=0;i<xPP.getValuesNumber();i++)
                            xlsWriter().setColumnState(xPP.getColumnNameByNumber(i), xPP.isSelectedByNumber(i));
                    // With the configuration flag off, the first column of each of the four listed
                    // period parsers is hidden; fresh instances are created only to read their
                    // column names.
                    if( !Configuration.get().getValueBoolean("WorkUniversalReport.Misc1")) {
                        xlsWriter().setColumnState(new WorkDayTimeActualPeriodParser().getColumnNameByNumber(0), false);
                        xlsWriter().setColumnState(new WorkHolidaysNumberActualPeriodParser().getColumnNameByNumber(0), false);
                        xlsWriter().setColumnState(new WorkNightTimeActualPeriodParser().getColumnNameByNumber(0), false);
                        xlsWriter().setColumnState(new WorkOvertimeActualPeriodParser().getColumnNameByNumber(0), false);
                    }
                }
            }

            // SIDE1 to SIDE5 are visible only up to the number of configured side parameters; with
            // 2 configured, SIDE1 and SIDE2 show and SIDE3 to SIDE5 are hidden, and more than 5
            // still gives five columns.
            for(int iSideParamIdx=1; iSideParamIdx<=5; iSideParamIdx++)
                xlsWriter().setColumnState("SIDE"+iSideParamIdx, (iSideParamIdx<=ParamsHolder.get().getSideParamsIdx().size()));

            xlsWriter().beginRow("HEAD");
            xlsWriter().setValue("CREATION", Common.dateToStr(new Date()));
            xlsWriter().setValue("DATEBEG", Common.dateToStrNoTime(reportParamPanel.getDatetime1()));
            xlsWriter().setValue("DATEEND", Common.dateToStrNoTime(reportParamPanel.getDatetime2()));

            SideParamTypesManager xMng = new SideParamTypesManager(SideParamType.TableId.PERSONAL);
            int iSideParamIdxIndex = 1;
            // Side-parameter names fill SIDE columns in order; a type that cannot be found is
            // skipped without using a column number, so the names stay packed to the left.
            for(int iSideParamIdx: ParamsHolder.get().getSideParamsIdx())
            {
                SideParamType xSP = xMng.getSideParam(iSideParamIdx);
                if(xSP!=null) {
                    xlsWriter().setValue("SIDE"+iSideParamIdxIndex, xSP.getName());
                    iSideParamIdxIndex++;
                }
            }
            xlsWriter().endRow();

        }

        // The log range runs from one day before the start to one day after the end; for a period
        // from day 1 to day 30, date0 is the day before day 1 and dateNp1 is day 31 with its
        // seconds set to 59.
        Date date0 = Common.addDaysToDate(reportParamPanel.getDatetime1(), -1);
        Date dateNp1 = Common.addDaysToDate(reportParamPanel.getDatetime2(), 1);

        Calendar xCal2 = Common.createCalendar();
        xCal2.setTime(dateNp1);
        xCal2.set(Calendar.SECOND, 59);
        dateNp1 = xCal2.getTime();

        if (Configuration.get().getValueBoolean("WUdebug")) {
            Common.log("\nWUdebug: Panel dates, start - "+Common.formatDatetime(reportParamPanel.getDatetime1())
                    + ", finish - "+Common.formatDatetime(reportParamPanel.getDatetime2()));
            Common.log("WUdebug: Report dates, 0-day - "+Common.formatDatetime(date0)
                    + ", N+1 - "+Common.formatDatetime(dateNp1));
        }

        // The widened dates are stored before the logs are loaded, because the reload below runs
        // after this.
        ParamsHolder.get().setReportDates(date0, dateNp1);

        SqlConnection xConnection = null;

        // A failed reload is logged and ends the report with an error, and the connection is
        // always returned to the pool.
        try {
            xConnection = SqlPool.alloc();
            WorkUniversalFactory.get().reLoadLogsFromDb(xConnection, false);
        } catch (Exception xE) {
            Common.logException(xE);
            throw new ReportingException(Common.getStr("Common.errorAccessingDb"));
        }
        finally {
            SqlPool.release(xConnection);
        }

        // In free mode the parser drives the produceReport* callbacks on this object, and the
        // workbook is finished only if the run was not cancelled.
        if (ParamsHolder.get().isFreeMode()) {
            WorkUniversalParser logParser = new WorkUniversalParser(reportParamPanel.getRepresentType());
            logParser.setEventDispatcher(this);
            logParser.parse();
            if(!toBeTerminated())
                xlsEnd(true);
        }
        else if(!ParamsHolder.get().isFreeMode() && xReporter != null)
        {
            // The reporter's period starts at date0, the day before the panel start, and ends at
            // the panel end without the extra day.
            xReporter.setPeriod(date0, reportParamPanel.getDatetime2());
            xReporter.setShortFIO(ParamsHolder.get().isShortFIO());
            xReporter.setIncludeTechDetails(false);
            xReporter.start();
        }
    }

    /**
     * Returns the first day parser, in factory order, that is enabled for the timesheet and has at
     * least one selected value; returns null if there is none.
     */
    private DayParser getSelectedDayParserForTabel()
    {
        for (DayParser xDP: WorkUniversalFactory.get().getDayParsers()) {
            if(xDP.isEnableForTabel()){
                for(int iValue=0; iValue<xDP.getValuesNumber(); iValue++) {
                    if(xDP.isSelectedByNumber(iValue))
                    {
                        return xDP;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds a department's path name for display and sorting, or an empty string when there is no
     * tree path.
     */
    private String prepareFullDepName(int depId, String delimiter)
    {
        PersonalDataItem[] path  = PersonalDataHolder.getInstance()
                .getTreePath(PersonalDataHolder.getInstance().getById(depId));
        if(path == null)
            return "";

        // The first path element is dropped; for a path root, Plant, Shop 3 joined with "/", the
        // result is "Plant/Shop 3".
        return Stream.of(path).skip(1).map(e -> e.name).collect(Collectors.joining(delimiter));
    }

    /**
     * Writes one spreadsheet row for an employee and day index, in the employee layouts or the
     * by-day layout; callers must set currentEmp and the first-row flags beforehand.
     */
    private void onLogRow(int iEmpId, int iDay) throws ReportingException, XlReportWriter.EndRequest
    {
        // In the employee layouts, every row after an employee's first is a plain ROW, and the
        // name is repeated only when isRepeatEmpName is set.
        if(reportParamPanel.getRepresentType() == ParamsHolder.RepresentType.BY_EMP ||
                reportParamPanel.getRepresentType() == ParamsHolder.RepresentType.BY_DEPEMP) {
            if(!isShowEmpName) {
                xlsWriter().beginRow("ROW");
                if(ParamsHolder.get().isRepeatEmpName())
                    xlsWriter().setValue("FIO", ParamsHolder.get().isShortFIO() ? Common.shortFIO(currentEmp.name) : currentEmp.name);
            }
            else {

                // In BY_DEPEMP this may first close the previous department with its totals and
                // open the new one, so the employee block lands under the right header.
                writeDepInfoIfNeeded();

                // With period totals needed, each employee gets a ROW-TITLE with identity fields
                // and the titles of the selected values, then a separate ROW for the day data.
                if(WorkUniversalFactory.get().isPeriodDataNeeded()) {
                    xlsWriter().beginRow("ROW-TITLE");
                    // If the name is null, the title row carries only the value titles and no
                    // identity or side-parameter cells.
                    if (currentEmp.name != null) {
                        xlsWriter().setValue("FIO", ParamsHolder.get().isShortFIO() ? Common.shortFIO(currentEmp.name) : currentEmp.name);
                        if (ParamsHolder.get().isDepDataShow())
                            xlsWriter().setValue("DEP", currentEmp.parentId != 0 ?
                                    Database.getPersonalDataHolder().getById(currentEmp.parentId).name : "");
                        if (ParamsHolder.get().isPosDataShow())
                            xlsWriter().setValue("POS", currentEmp.position);
                        if (ParamsHolder.get().isNumDataShow())
                            xlsWriter().setValue("NUM", currentEmp.number);
                        fillSideParams();
                    }
                    for (DayParser xDP : WorkUniversalFactory.get().getDayParsers()) {
                        for (int i = 0; i < xDP.getValuesNumber(); i++) {
                            if (xDP.isSelectedByNumber(i))
                                xlsWriter().setValue(xDP.getColumnNameByNumber(i), xDP.getTitleByNumber(i));
                        }
                    }
                    xlsWriter().endRow();

                    xlsWriter().beginRow("ROW");
                    if (ParamsHolder.get().isRepeatEmpName())
                        xlsWriter().setValue("FIO", ParamsHolder.get().isShortFIO() ? Common.shortFIO(currentEmp.name) : currentEmp.name);
                } else {
                    // Without period totals the first day's data goes into this ROW-FIO row
                    // itself, because the code after this branch keeps writing into it until
                    // endRow.
                    xlsWriter().beginRow("ROW-FIO");
                    if (currentEmp.name != null) {
                        xlsWriter().setValue("FIO", ParamsHolder.get().isShortFIO() ? Common.shortFIO(currentEmp.name) : currentEmp.name);
                        if (ParamsHolder.get().isDepDataShow()) {
                            PersonalDataItem depItem = currentEmp.parentId != 0 ? Database.getPersonalDataHolder().getById(currentEmp.parentId) : null;
                            xlsWriter().setValue("DEP", depItem != null ? depItem.name : "");
                        }

                        if (ParamsHolder.get().isPosDataShow())
                            xlsWriter().setValue("POS", currentEmp.position);
                        if (ParamsHolder.get().isNumDataShow())
                            xlsWriter().setValue("NUM", currentEmp.number);
                        fillSideParams();
                    }
                }
                // Clearing the flag makes the employee's later days use the plain ROW branch
                // above.
                isShowEmpName = false;
            }
            // The day index is turned into a date by the factory; with days of week enabled, the
            // weekday from Common.findDow is appended in parentheses.
            Date xDate = WorkUniversalFactory.get().getDayDate(iDay);
            if(!ParamsHolder.get().isDaysOfWeekUsed())
                xlsWriter().setValue("DATE", Common.dateToStrNoTime(xDate));
            else xlsWriter().setValue("DATE", Common.dateToStrNoTime(xDate)+" ("+Common.findDow(xDate, 0)+")" );

            // Only selected values are written, and only when both the value and its field name
            // are non-empty; otherwise the cell stays blank.
            for (DayParser xDP : WorkUniversalFactory.get().getDayParsers()) {
                for (int iValue = 0; iValue < xDP.getValuesNumber(); iValue++) {
                    if (xDP.isSelectedByNumber(iValue)) {
                        String sValue = xDP.getDataByNumber(iEmpId, iDay, iValue);
                        if (!sValue.equals("") && !xDP.getFieldNameByNumber(iValue).equals(""))
                            xlsWriter().setValue(xDP.getFieldNameByNumber(iValue), sValue);
                    }
                }
            }
            xlsWriter().endRow();
        }
        else if(reportParamPanel.getRepresentType() == ParamsHolder.RepresentType.BY_DAY) {
            if(!isShowDate) {
                xlsWriter().beginRow("ROW");
            } else {
                xlsWriter().beginRow("ROW-DATE");
                Date xDate = WorkUniversalFactory.get().getDayDate(iDay);
                if(!ParamsHolder.get().isDaysOfWeekUsed())
                    xlsWriter().setValue("DATE", Common.dateToStrNoTime(xDate));
                else xlsWriter().setValue("DATE", Common.dateToStrNoTime(xDate)+" ("+Common.findDow(xDate, 0)+")" );
                isShowDate = false;
            }
            xlsWriter().setValue("FIO", ParamsHolder.get().isShortFIO() ? Common.shortFIO(currentEmp.name) : currentEmp.name);
            if(ParamsHolder.get().isDepDataShow())
                xlsWriter().setValue("DEP", currentEmp.getDepId() != 0 ? Database.getPersonalDataHolder().getById(currentEmp.getDepId()).name : "");
            if(ParamsHolder.get().isPosDataShow())
                xlsWriter().setValue("POS", currentEmp.position);
            if(ParamsHolder.get().isNumDataShow())
                xlsWriter().setValue("NUM", currentEmp.number);

            fillSideParams();

            for(DayParser xDP: WorkUniversalFactory.get().getDayParsers() )
            {
                for(int iValue=0; iValue<xDP.getValuesNumber(); iValue++)
                {
                    if(xDP.isSelectedByNumber(iValue))
                    {
                        String sValue = xDP.getDataByNumber(iEmpId, iDay, iValue);
                        if( !sValue.equals("") && !xDP.getFieldNameByNumber(iValue).equals("") )
                            xlsWriter().setValue(xDP.getFieldNameByNumber(iValue), sValue);
                    }
                }
            }
            xlsWriter().endRow();
        }
    }

    /**
     * Acts only in BY_DEPEMP and only when currentEmp belongs to a different department than
     * depId, so a header appears once for each run of same-department employees, as empSet
     * supplies them grouped.
     */
    private void writeDepInfoIfNeeded () throws ReportingException, XlReportWriter.EndRequest {
        if (reportParamPanel.getRepresentType() == ParamsHolder.RepresentType.BY_DEPEMP &&
                depId != currentEmp.parentId) {

            if (depId != -1 && //не пишем итоги пред. подразделения, если скромно промолчали
                    WorkUniversalFactory.get().isDepPeriodDataNeeded()) {
                // Before the new header, the previous department's name, a total title row and one
                // ROW-TOTAL-DATA row per summary value are written, for example two selected
                // period values giving two data rows.
                writeDepName(depId);
                xlsWriter().beginRow("ROW-TOTAL-TITLE");
                xlsWriter().endRow();
                for (ValueAdder it : getDepSummary(depId)) {
                    xlsWriter().beginRow("ROW-TOTAL-DATA");
                    xlsWriter().setValue("TOTALDATANAME", it.getName());
                    xlsWriter().setValue("TOTALDATAVALUE", it.getSum());
                    xlsWriter().endRow();
                }
            }

            writeDepName(currentEmp.parentId);
            // The new department becomes the open one; produceReportByEmp and produceReportByDep
            // write its totals after their loops.
            depId = currentEmp.parentId;
        }
    }

    /**
     * Department 0 gets the localized no-department text; otherwise ABC order shows the short name
     * and any other order shows the full path joined with "/".
     */
    private void writeDepName(int depId) throws ReportingException, XlReportWriter.EndRequest {
        xlsWriter().beginRow("ROW-DEP");
        if (depId != 0)
            xlsWriter().setValue("DEP", (reportParamPanel.getDepOrder() == ParamsHolder.DepOrder.ABC) ?
                    Database.getPersonalDataHolder().getById(depId).name :
                    prepareFullDepName(depId, "/"));
        else
            xlsWriter().setValue("DEP", Common.getStr("ReportTemplate.UniversalWorkTime.WithoutDepartment"));
        xlsWriter().endRow();
    }

    /**
     * Writes the grand total section (a heading row, a title row, then one row per summed value),
     * only when total period data is needed.
     */
    private void writeTotalSum () throws ReportingException, XlReportWriter.EndRequest {
        if( !WorkUniversalFactory.get().isTotalPeriodDataNeeded())
            return;
        xlsWriter().beginRow("ROW-DEP");
        xlsWriter().setValue("DEP", Common.getStr("ReportTemplate.UniversalWorkTime.TotalData"));
        xlsWriter().endRow();
        xlsWriter().beginRow("ROW-TOTAL-TITLE");
        xlsWriter().endRow();
        for (ValueAdder it : getTotalSummary()) {
            xlsWriter().beginRow("ROW-TOTAL-DATA");
            xlsWriter().setValue("TOTALDATANAME", it.getName());
            xlsWriter().setValue("TOTALDATAVALUE", it.getSum());
            xlsWriter().endRow();
        }
    }

    /**
     * Returns true when no day-parser value that is being considered has data for this employee
     * and day. With isWithoutDeviation, every parser's selected values are checked; otherwise only
     * deviation parsers' values selected on the panel are checked.
     */
    private boolean isRowEmpty(int iEmpId, int iDay, boolean isWithoutDeviation) {
        for (DayParser xDP : WorkUniversalFactory.get().getDayParsers()) {
            if (isWithoutDeviation){
                for (int iValue = 0; iValue < xDP.getValuesNumber(); iValue++)
                    if ((xDP.isSelectedByNumber(iValue)) &&
                        (xDP.hasDataByNumber(iEmpId, iDay, iValue)))
                        return false;
            } else if (xDP.isDeviation())
                for (int iValue = 0; iValue < xDP.getValuesNumber(); iValue++)
                    if ((xDP.isSelectedByNumberOnPanel(iValue)) &&
                        (xDP.hasDataByNumber(iEmpId, iDay, iValue)))
                        return false;
        }
        return true;
    }

    /**
     * Asks each day parser for day 0 of the employee for every value it may show (selected values,
     * and for deviation parsers also those selected on the panel); the returned strings are
     * discarded, and callers do this just before handling day 1.
     */
    private void touchRowForZeroDay(int iEmpId) {
        for (DayParser xDP : WorkUniversalFactory.get().getDayParsers()){
            for (int iValue = 0; iValue < xDP.getValuesNumber(); iValue++) {
                if (((!xDP.isDeviation()) && xDP.isSelectedByNumber(iValue)) ||
                        ((xDP.isDeviation()) &&
                                (xDP.isSelectedByNumberOnPanel(iValue) || xDP.isSelectedByNumber(iValue))))
                    xDP.getDataByNumber(iEmpId, 0, iValue);
            }
        }
    }

    /**
     * Employee callback: writes each employee's day rows and personal totals, then the last
     * department's totals and the grand total.
     */
    @Override
    public void produceReportByEmp() throws ReportingException, XlReportWriter.EndRequest
    {
        if(empSet==null)
        {
            Common.log("Set of employees is null.");
            return;
        }

        // Without period totals there is a single column-title row at the top; with them, onLogRow
        // writes titles per employee instead.
        if(!WorkUniversalFactory.get().isPeriodDataNeeded()) {
            xlsWriter().beginRow("ROW-TITLE");
            SideParamTypesManager xMng = new SideParamTypesManager(SideParamType.TableId.PERSONAL);
            int iSideParamIdxIndex = 1;
            for (int iSideParamIdx : ParamsHolder.get().getSideParamsIdx()) {
                SideParamType xSP = xMng.getSideParam(iSideParamIdx);
                if (xSP != null) {
                    xlsWriter().setValue("SIDE" + iSideParamIdxIndex, xSP.getName());
                    iSideParamIdxIndex++;
                }
            }
            for (DayParser xDP : WorkUniversalFactory.get().getDayParsers()) {
                for (int iValue = 0; iValue < xDP.getValuesNumber(); iValue++) {
                    if (xDP.isSelectedByNumber(iValue))
                        xlsWriter().setValue(xDP.getColumnNameByNumber(iValue), xDP.getTitleByNumber(iValue));
                }
            }
            xlsWriter().endRow();
        }

        // Employees are re-sorted by name here, so this order is alphabetical across departments
        // rather than the department-grouped order of empSet.
        List<PersonalDataItem> personalDataItems = new ArrayList<>();
        for(int iEmpId: empSet)
            personalDataItems.add(Database.getPersonalDataHolder().getById(iEmpId));
        personalDataItems.sort(Comparator.comparing(o -> o.name));

        int iProcessed = 0;
        double dProgressMax = empSet.size();
        for(PersonalDataItem item: personalDataItems)
        {
            if (toBeTerminated())
                return;

            // dProgressMax is a double, so the percentage is not truncated; after 3 of 8 employees
            // it is 37.5, and an empty empSet never enters the loop, so there is no division by
            // zero.
            setProgressValue(100*iProcessed/dProgressMax);
            iProcessed++;

            currentEmp = item;
            isShowEmpName = true;

            // The factory's day indexes are copied and sorted ascending for each employee, so rows
            // come out in day order.
            Integer[] xDaysIndexes = new Integer[WorkUniversalFactory.get().getDaysIndexes().size()];
            WorkUniversalFactory.get().getDaysIndexes().toArray(xDaysIndexes);
            Arrays.sort(xDaysIndexes);
            if (Configuration.get().getValueBoolean("WUdebug"))
                Common.log("WUdebug: xDaysIndexes - "+Arrays.toString(xDaysIndexes));
            for (Integer iDay : xDaysIndexes) {
                // Day 1 is preceded by the day-0 request for this employee.
                if (iDay == 1)
                    touchRowForZeroDay(item.id);
                // With empty rows enabled, every day gets a row; otherwise days that isRowEmpty
                // reports as empty are skipped.
                if (ParamsHolder.get().isEmptyRowsUsed()) {
                    onLogRow(item.id, iDay);
                } else {
                    if ( !isRowEmpty(item.id, iDay, ParamsHolder.get().isWithoutDeviationRows()) )
                        onLogRow(item.id, iDay);
                }
            }
            // Personal totals follow the employee's day rows; if no day row was written,
            // isShowEmpName is still true and a name row is written first.
            totalDataFillByEmp(item.id);
        }

        // The last department's totals are written here because writeDepInfoIfNeeded writes a
        // department's totals only when the next department begins.
        if (WorkUniversalFactory.get().isDepPeriodDataNeeded()) {
            writeDepName(depId);
            xlsWriter().beginRow("ROW-TOTAL-TITLE");
            xlsWriter().endRow();
            for (ValueAdder it : getDepSummary(depId)) {
                xlsWriter().beginRow("ROW-TOTAL-DATA");
                xlsWriter().setValue("TOTALDATANAME", it.getName());
                xlsWriter().setValue("TOTALDATAVALUE", it.getSum());
                xlsWriter().endRow();
            }
        }

        writeTotalSum();
    }

    /**
     * Same output as produceReportByEmp, but employees are taken in empSet's department-grouped
     * order with no name re-sort.
     */
    @Override
    public void produceReportByDep() throws ReportingException, XlReportWriter.EndRequest
    {
        if(empSet==null)
        {
            Common.log("Set of employees is null.");
            return;
        }

        if(!WorkUniversalFactory.get().isPeriodDataNeeded()) {
            xlsWriter().beginRow("ROW-TITLE");
            SideParamTypesManager xMng = new SideParamTypesManager(SideParamType.TableId.PERSONAL);
            int iSideParamIdxIndex = 1;
            for (int iSideParamIdx : ParamsHolder.get().getSideParamsIdx()) {
                SideParamType xSP = xMng.getSideParam(iSideParamIdx);
                if (xSP != null) {
                    xlsWriter().setValue("SIDE" + iSideParamIdxIndex, xSP.getName());
                    iSideParamIdxIndex++;
                }
            }
            for (DayParser xDP : WorkUniversalFactory.get().getDayParsers()) {
                for (int iValue = 0; iValue < xDP.getValuesNumber(); iValue++) {
                    if (xDP.isSelectedByNumber(iValue))
                        xlsWriter().setValue(xDP.getColumnNameByNumber(iValue), xDP.getTitleByNumber(iValue));
                }
            }
            xlsWriter().endRow();
        }

        int iProcessed = 0;
        double dProgressMax = empSet.size();

        for(int iEmpId: empSet)
        {
            if (toBeTerminated())
                return;

            setProgressValue(100*iProcessed/dProgressMax);
            iProcessed++;

            currentEmp = Database.getPersonalDataHolder().getById(iEmpId);
            isShowEmpName = true;

            Integer[] xDaysIndexes = new Integer[WorkUniversalFactory.get().getDaysIndexes().size()];
            WorkUniversalFactory.get().getDaysIndexes().toArray(xDaysIndexes);
            Arrays.sort(xDaysIndexes);
            if (Configuration.get().getValueBoolean("WUdebug"))
                Common.log("WUdebug: xDaysIndexes - "+Arrays.toString(xDaysIndexes));
            for (Integer iDay : xDaysIndexes) {
                if (iDay == 1)
                    touchRowForZeroDay(iEmpId);
                if (ParamsHolder.get().isEmptyRowsUsed()) {
                    onLogRow(iEmpId, iDay);
                } else {
                    if ( !isRowEmpty(iEmpId, iDay, ParamsHolder.get().isWithoutDeviationRows()) )
                        onLogRow(iEmpId, iDay);
                }
            }
            totalDataFillByEmp(iEmpId);
        }

        if (WorkUniversalFactory.get().isDepPeriodDataNeeded()) {
            writeDepName(depId);
            xlsWriter().beginRow("ROW-TOTAL-TITLE");
            xlsWriter().endRow();
            for (ValueAdder it : getDepSummary(depId)) {
                xlsWriter().beginRow("ROW-TOTAL-DATA");
                xlsWriter().setValue("TOTALDATANAME", it.getName());
                xlsWriter().setValue("TOTALDATAVALUE", it.getSum());
                xlsWriter().endRow();
            }
        }

        writeTotalSum();
    }

    /**
     * Day callback: writes one title row, then for each day a row per employee that passes the
     * empty-row rule, and all period totals at the end.
     */
    @Override
    public void produceReportByDay() throws ReportingException, XlReportWriter.EndRequest
    {
        if(empSet==null)
        {
            Common.log("Set of employees is null.");
            return;
        }

        xlsWriter().beginRow( "ROW-TITLE");
        SideParamTypesManager xMng = new SideParamTypesManager(SideParamType.TableId.PERSONAL);
        int iSideParamIdxIndex = 1;
        // As in the header code above, a missing side-parameter type is skipped without using a column.
        for (int iSideParamIdx : ParamsHolder.get().getSideParamsIdx()) {
            SideParamType xSP = xMng.getSideParam(iSideParamIdx);
            if (xSP != null) {
                xlsWriter().setValue("SIDE" + iSideParamIdxIndex, xSP.getName());
                iSideParamIdxIndex++;
            }
        }
        for (DayParser xDP : WorkUniversalFactory.get().getDayParsers()) {
            for (int iValue = 0; iValue < xDP.getValuesNumber(); iValue++) {
                if (xDP.isSelectedByNumber(iValue))
                    xlsWriter().setValue(xDP.getColumnNameByNumber(iValue), xDP.getTitleByNumber(iValue));
            }
        }
        xlsWriter().endRow();

        Integer[] xDaysIndexSet = new Integer[WorkUniversalFactory.get().getDaysIndexes().size()];
        WorkUniversalFactory.get().getDaysIndexes().toArray(xDaysIndexSet);
        Arrays.sort(xDaysIndexSet);

        int iProcessed = 0;
        // Progress counts days here, not employees.
        double dProgressMax = WorkUniversalFactory.get().getDaysIndexes().size();

        for(int iDay: xDaysIndexSet)
        {
            if (toBeTerminated())
                return;

            setProgressValue(100*iProcessed/dProgressMax);
            iProcessed++;

            isShowDate = true;
            for(int iEmpId: empSet)
            {
                // Each employee is asked for day 0 before that employee's day-1 row.
                if( iDay == 1 )
                    touchRowForZeroDay(iEmpId);
                if (ParamsHolder.get().isEmptyRowsUsed()) {
                    // currentEmp is set only when a row is about to be written, because onLogRow
                    // reads it.
                    currentEmp = Database.getPersonalDataHolder().getById(iEmpId);
                    onLogRow(iEmpId, iDay);
                } else {
                    if ( !isRowEmpty(iEmpId, iDay, ParamsHolder.get().isWithoutDeviationRows()) ) {
                        currentEmp = Database.getPersonalDataHolder().getById(iEmpId);
                        onLogRow(iEmpId, iDay);
                    }
                }
            }
        }

        // All employee, department and grand totals are written after every day has been
        // processed.
        totalDataFillByDay();
    }

    /**
     * Total-only callback: one row per employee, then one per department, then a grand total row,
     * each carrying the summed period values in columns named after each value.
     */
    @Override
    public void produceReportByTotalOnly() throws ReportingException, XlReportWriter.EndRequest
    {
        if(empSet==null)
        {
            Common.log("Set of employees is null.");
            return;
        }

        xlsWriter().beginRow("ROW-TITLE");
        SideParamTypesManager xMng = new SideParamTypesManager(SideParamType.TableId.PERSONAL);
        int iSideParamIdxIndex = 1;
        for(int iSideParamIdx: ParamsHolder.get().getSideParamsIdx())
        {
            SideParamType xSP = xMng.getSideParam(iSideParamIdx);
            if (xSP != null) {
                xlsWriter().setValue("SIDE" + iSideParamIdxIndex, xSP.getName());
                iSideParamIdxIndex++;
            }
        }
        for(PeriodParser xPP: WorkUniversalFactory.get().getPeriodParsers() )
        {
            for(int i=0;i<xPP.getValuesNumber();i++)
            {
                if(xPP.isSelectedByNumber(i))
                    xlsWriter().setValue(xPP.getColumnNameByNumber(i), xPP.getNameByNumber(i));
            }
        }
        xlsWriter().endRow();

        int iProcessed = 0;
        // Progress counts employees and departments for the sections that run; for 10 employees in
        // 3 departments with both needed, the maximum is 13.
        double dProgressMax = 0;
        if( WorkUniversalFactory.get().isEmpPeriodDataNeeded() )
            dProgressMax += empSet.size();
        if( WorkUniversalFactory.get().isDepPeriodDataNeeded() )
            dProgressMax += empGroupByDep.size();

        if( WorkUniversalFactory.get().isEmpPeriodDataNeeded() ) {
            for (int iEmpId : empSet) {
                if (toBeTerminated())
                    return;

                setProgressValue(100 * iProcessed / dProgressMax);
                iProcessed++;

                ArrayList<ValueAdder> empSummary = getEmpSummary(iEmpId);
                // An employee with an empty summary gets no row; getSummary returns an empty list
                // when no selected value has data and empty rows are off.
                if (empSummary.isEmpty())
                    continue;

                currentEmp = Database.getPersonalDataHolder().getById(iEmpId);

                xlsWriter().beginRow("ROW");
                xlsWriter().setValue("FIO", ParamsHolder.get().isShortFIO() ? Common.shortFIO(currentEmp.name) : currentEmp.name);
                if (ParamsHolder.get().isDepDataShow())
                    xlsWriter().setValue("DEP", currentEmp.getDepId() != 0 ? Database.getPersonalDataHolder().getById(currentEmp.getDepId()).name : "");
                if (ParamsHolder.get().isPosDataShow())
                    xlsWriter().setValue("POS", currentEmp.position);
                if (ParamsHolder.get().isNumDataShow())
                    xlsWriter().setValue("NUM", currentEmp.number);

                fillSideParams();
                for (ValueAdder it : empSummary)
                    xlsWriter().setValue(it.getName(), it.getSum());
                xlsWriter().endRow();
            }
        }

        if( WorkUniversalFactory.get().isDepPeriodDataNeeded() ) {
            // This local depId hides the field; because empSet is grouped by department, each run
            // of equal parentIds is one department, so parents 0, 0, 5, 5, 7 give departments 0, 5
            // and 7.
            int depId = -1;
            for (int iEmpId : empSet) {
                int parentId = Database.getPersonalDataHolder().getById(iEmpId).parentId;
                if (parentId == depId)
                    continue;
                depId = parentId;
                if (toBeTerminated())
                    return;

                setProgressValue(100 * iProcessed / dProgressMax);
                iProcessed++;

                ArrayList<ValueAdder> summary = getDepSummary(depId);
                if (summary.isEmpty())
                    continue;

                xlsWriter().beginRow("ROW");
                xlsWriter().setValue("FIO", Common.getStr("ReportTemplate.UniversalWorkTime.TotalData"));
                // Department rows put the total label in FIO and the department name in DEP.
                xlsWriter().setValue("DEP", Database.getPersonalDataHolder().getById(depId).name);
                for (ValueAdder it : summary)
                    xlsWriter().setValue(it.getName(), it.getSum());
                xlsWriter().endRow();
            }
        }

        // The grand total row is skipped when its summary is empty; being last, the early return
        // ends the method.
        if( WorkUniversalFactory.get().isTotalPeriodDataNeeded() ) {
            ArrayList<ValueAdder> summary = getTotalSummary();
            if (summary.isEmpty())
                return;

            xlsWriter().beginRow("ROW");
            xlsWriter().setValue("FIO", Common.getStr("ReportTemplate.UniversalWorkTime.TotalData"));
            for (ValueAdder it : summary)
                xlsWriter().setValue(it.getName(), it.getSum());
            xlsWriter().endRow();
        }
    }

    /**
     * Writes an employee's period totals after their day rows; nothing is written if there are no
     * period parsers or the summary is empty.
     */
    private void totalDataFillByEmp(int iEmpId) throws ReportingException, XlReportWriter.EndRequest
    {
        if( WorkUniversalFactory.get().getPeriodParsers().isEmpty() )
        {
            Common.log("No one period parser exists.");
            return;
        }

        ArrayList<ValueAdder> empSummary = getEmpSummary(iEmpId);
        if (empSummary.isEmpty())
            return;

        // If the employee got no day row, the department header (in BY_DEPEMP) and a name-only row
        // are written first so the totals have a heading.
        if (isShowEmpName) {

            writeDepInfoIfNeeded();

            xlsWriter().beginRow("ROW-TITLE-EMP-ONLY");
            if (currentEmp.name != null) {
                xlsWriter().setValue("FIO", ParamsHolder.get().isShortFIO() ? Common.shortFIO(currentEmp.name) : currentEmp.name);
                if (ParamsHolder.get().isDepDataShow())
                    xlsWriter().setValue("DEP", currentEmp.parentId != 0 ?
                            Database.getPersonalDataHolder().getById(currentEmp.parentId).name : "");
                if (ParamsHolder.get().isPosDataShow())
                    xlsWriter().setValue("POS", currentEmp.position);
                if (ParamsHolder.get().isNumDataShow())
                    xlsWriter().setValue("NUM", currentEmp.number);
                fillSideParams();
            }
            xlsWriter().endRow();
        }
        
        // The name row above is written even when personal totals are not needed; only the totals
        // block depends on this flag.
        if( !WorkUniversalFactory.get().isEmpPeriodDataNeeded() )
            return;
        
        xlsWriter().beginRow("ROW-TOTAL-TITLE");
        xlsWriter().endRow();
        
        for (ValueAdder it : empSummary) {
            xlsWriter().beginRow("ROW-TOTAL-DATA");
            xlsWriter().setValue("TOTALDATANAME", it.getName());
            xlsWriter().setValue("TOTALDATAVALUE", it.getSum());
            xlsWriter().endRow();
        }
    }

    /**
     * Writes every employee's totals, then every department's totals, then the grand total, each
     * section opened by a ROW-TOTAL-TITLE row and each entry by a ROW-TOTAL-NAME row.
     */
    private void totalDataFillByDay() throws ReportingException, XlReportWriter.EndRequest
    {
        if( WorkUniversalFactory.get().getPeriodParsers().isEmpty() )
        {
            Common.log("No one period parser exists.");
            return;
        }

        if( WorkUniversalFactory.get().isEmpPeriodDataNeeded() ) {
            xlsWriter().beginRow("ROW-TOTAL-TITLE");
            xlsWriter().endRow();
            for (int iEmpId : empSet) {
                ArrayList<ValueAdder> summary = getEmpSummary(iEmpId);
                if (summary.isEmpty())
                    continue;

                xlsWriter().beginRow("ROW-TOTAL-NAME");
                xlsWriter().setValue("FIO", (ParamsHolder.get().isShortFIO() ?
                        Common.shortFIO(Database.getPersonalDataHolder().getById(iEmpId).name) :
                        Database.getPersonalDataHolder().getById(iEmpId).name));
                xlsWriter().endRow();
                for (ValueAdder it : summary) {
                    xlsWriter().beginRow("ROW-TOTAL-DATA");
                    xlsWriter().setValue("TOTALDATANAME", it.getName());
                    xlsWriter().setValue("TOTALDATAVALUE", it.getSum());
                    xlsWriter().endRow();
                }
            }
        }

        if( WorkUniversalFactory.get().isDepPeriodDataNeeded() ) {
            xlsWriter().beginRow("ROW-TOTAL-TITLE");
            xlsWriter().endRow();
            // As in produceReportByTotalOnly, each department is summed once per run of equal
            // parentIds in the grouped empSet.
            int depId = -1;
            for (int iEmpId : empSet) {
                int parentId = Database.getPersonalDataHolder().getById(iEmpId).parentId;
                if (parentId == depId)
                    continue;
                depId = parentId;
                ArrayList<ValueAdder> summary = getDepSummary(depId);
                if (summary.isEmpty())
                    continue;
                xlsWriter().beginRow("ROW-TOTAL-NAME");
                xlsWriter().setValue("FIO", Database.getPersonalDataHolder().getById(depId).name);
                xlsWriter().endRow();
                for (ValueAdder it : summary) {
                    xlsWriter().beginRow("ROW-TOTAL-DATA");
                    xlsWriter().setValue("TOTALDATANAME", it.getName());
                    xlsWriter().setValue("TOTALDATAVALUE", it.getSum());
                    xlsWriter().endRow();
                }
            }
        }

        if( WorkUniversalFactory.get().isTotalPeriodDataNeeded() ) {
            ArrayList<ValueAdder> summary = getTotalSummary();
            if (summary.isEmpty())
                return;
            xlsWriter().beginRow("ROW-TOTAL-NAME");
            xlsWriter().setValue("FIO", Common.getStr("ReportTemplate.UniversalWorkTime.TotalData"));
            xlsWriter().endRow();
            for (ValueAdder it : summary) {
                xlsWriter().beginRow("ROW-TOTAL-DATA");
                xlsWriter().setValue("TOTALDATANAME", it.getName());
                xlsWriter().setValue("TOTALDATAVALUE", it.getSum());
                xlsWriter().endRow();
            }
        }
    }

    /**
     * Rebuilds empSet from empGroupByDep: the no-department group (key 0) first, then the other
     * departments sorted by full path for BY_DEPEMP with NEST order, or by short name otherwise;
     * each group keeps name order.
     */
    private void reorderEmpsByDeps() {
        empSet.clear();

        ArrayList<Integer> depSet = new ArrayList<>(empGroupByDep.keySet());
        if (empGroupByDep.containsKey(0)) {
            empSet.addAll(empGroupByDep.get(0));
            depSet.remove(Integer.valueOf(0));
        }

        if (ParamsHolder.get().getRepresentType() == ParamsHolder.RepresentType.BY_DEPEMP
                && ParamsHolder.get().getDepOrder() == ParamsHolder.DepOrder.NEST) {
            Map<Integer, String> depIdToFullName = depSet.stream()
                    .collect(Collectors.toMap(depId -> depId, depId -> prepareFullDepName(depId, "\0")));
            depSet.sort(Comparator.comparing(depIdToFullName::get));
        }
        else
            depSet.sort(Comparator.comparing(depId -> Database.getPersonalDataHolder().getById(depId).name));

        for (int depId : depSet)
            empSet.addAll(empGroupByDep.get(depId));
    }

    /**
     * Writes currentEmp's side-parameter values into SIDE1, SIDE2 and so on, in configured order,
     * converting each raw value to display form.
     */
    private void fillSideParams() throws ReportingException
    {
        int iSideParamNumber = 1;
        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();
            for (int iSideParamIdx : ParamsHolder.get().getSideParamsIdx()) {
                String sRaw = SideParamTypesHolder.get().getSideparamValue(xSqlConnection, SideParamType.TableId.PERSONAL, currentEmp.id, iSideParamIdx);
                String sStr = SideParamTypesHolder.get().humanizeSideparamValue(SideParamType.TableId.PERSONAL, iSideParamIdx, sRaw);
                // Unlike the header loops, the column number advances for every configured index,
                // whether or not its type exists.
                xlsWriter().setValue("SIDE" + iSideParamNumber, sStr);
                iSideParamNumber++;
            }
        }
        catch (Exception x) {
            Common.logException(x);
            Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
        }
        finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
    }

    /**
     * Sums the selected period-parser values over the given employees into one ValueAdder per
     * value, matched by position; every employee walks the same parsers in the same order, so
     * index k always holds the same value. With values A and B selected for two employees,
     * summary[0] gathers both A values and summary[1] both B values.
     */
    private ArrayList<ValueAdder> getSummary(List<Integer> empIds) {
        ArrayList<ValueAdder> summary = new ArrayList<>();
        // In TOTAL_ONLY the spreadsheet column name is used, since produceReportByTotalOnly writes
        // each sum into the cell of that name; other layouts use the display name.
        boolean useColumnName = ParamsHolder.get().getRepresentType() == ParamsHolder.RepresentType.TOTAL_ONLY;
        // With empty rows enabled the summary is always returned; otherwise it stays empty unless
        // some employee has data for some selected value.
        boolean hasData = ParamsHolder.get().isEmptyRowsUsed();
        for (int empId : empIds) {
            int valueIndex = 0;
            for (PeriodParser xPP : WorkUniversalFactory.get().getPeriodParsers()) {
                // A parser that is not selected is skipped as a whole, even before its individual
                // values are checked.
                if (!xPP.isSelected())
                    continue;
                for (int i=0; i<xPP.getValuesNumber(); i++) {
                    if(xPP.isSelectedByNumber(i)) {
                        hasData = hasData || xPP.hasDataByNumber(empId, i);
                        String name = useColumnName ? xPP.getColumnNameByNumber(i) : xPP.getNameByNumber(i);
                        String value = xPP.getDataByNumber(empId, i);
                        if (valueIndex < summary.size())
                            summary.get(valueIndex).addValue(name, value);
                        else
                            summary.add(new ValueAdder(name, value));
                        valueIndex++;
                    }
                }
            }
        }
        // Returning an empty list tells every caller to skip this total block or row.
        return hasData ? summary : new ArrayList<>();
    }

    private ArrayList<ValueAdder> getEmpSummary(int empId) {
        return getSummary(Collections.singletonList(empId));
    }

    private ArrayList<ValueAdder> getDepSummary(int depId) {
        // An unknown department sums over no employees, and the summary is then an empty list.
        return getSummary(empGroupByDep.getOrDefault(depId, Collections.emptyList()));
    }

    private ArrayList<ValueAdder> getTotalSummary() {
        // The grand total sums over every employee in empSet.
        return getSummary(empSet);
    }
}
