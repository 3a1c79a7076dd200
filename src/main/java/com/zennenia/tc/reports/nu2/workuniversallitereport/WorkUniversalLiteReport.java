/*
 * Builds a spreadsheet report that lists, for each day of a period, each selected employee's
 * details, contacts, up to five side parameter values and that day's pass, leaving and total
 * times. generateReport runs the stages in a fixed order: open a temporary file and writer, set
 * which optional columns are visible, write the header, gather the data, write the rows, then
 * close the writer and stream. Gathering loads the employees, drops those that fail isWrongEmp,
 * fetches contacts and side parameters once and builds a fresh row list per date. Times are then
 * filled in from WorkUniversalLiteParser by day index. Optional callbacks carry stage text,
 * progress percentages, cancellation and reporting errors, and a cancellation makes the later
 * stages return early.
 */
package com.zennenia.tc.reports.nu2.workuniversallitereport;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.repository.PersonalRepo;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.misc.urwlite.model.PeriodTypeURW;
import com.zennenia.tc.misc.urwlite.model.URWLiteReportDTO;
import com.zennenia.tc.personal.PersonalDataHolder;
import com.zennenia.tc.reports.ReportProvider;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlFile;
import com.zennenia.tc.reports.xl.XlOutputStream;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.reports.xl.XlReportWriterFactory;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.sideparam.SideParamTypesManager;
import com.zennenia.tc.tools.DateUtils;
import com.zennenia.tc.tools.EmpNotifications;
import com.zennenia.tc.tools.FileNameUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Class collecting data on the selected parameter for a certain period of time.
 */
@NullMarked
public class WorkUniversalLiteReport implements ReportProvider {
    /**
     * Assigned by beginReport; endReport clears the writer and stream, and the finally block of
     * generateReport clears the writer again.
     */
    private @Nullable XlFile file = null;
    private @Nullable XlOutputStream outputStream = null;
    private @Nullable XlReportWriter xlsWriter = null;

    private final PersonalRepo personalRepository;
    private final URWLiteReportDTO currentReportParam;

    /**
     * A LinkedHashMap keeps dates in insertion order, which is the order from getDateInterval.
     * writeReport relies on this to output days in sequence, and addTimeToRowList relies on it so
     * its day counter matches each date's position.
     */
    private final Map<java.util.Date, List<WorkUniversalLiteDataRow>> workUniversalLiteDataMap;

    /**
     * Set by the constructor and replaceable through setReportsDates before generateReport runs;
     * both bound the temp file name, the date list and the parser.
     */
    private java.util.Date dateBegin;
    private java.util.Date dateEnd;

    private final @Nullable Consumer<String> logger;
    private final @Nullable Consumer<Integer> progressDialog;
    private final @Nullable BooleanSupplier reportTerminatedCheck;
    private final @Nullable Consumer<ReportingException> exceptionConsumer;

    /**
     * Matches the five SIDEPARAM columns and the five slots of ItemSideParams; selections beyond
     * five get no column.
     */
    public static final int MAX_NUMBER_OF_SIDEPARAM = 5;

    public WorkUniversalLiteReport(URWLiteReportDTO currentReportParam,
                                   java.util.Date actionEventDate,
                                   PersonalRepo personalRepository,
                                   @Nullable Consumer<String> logger,
                                   @Nullable Consumer<Integer> progressDialog,
                                   @Nullable BooleanSupplier reportTerminatedCheck,
                                   @Nullable Consumer<ReportingException> exceptionConsumer) {
        this.currentReportParam = currentReportParam;
        this.logger = logger;
        this.progressDialog = progressDialog;
        this.reportTerminatedCheck = reportTerminatedCheck;
        this.exceptionConsumer = exceptionConsumer;
        this.personalRepository = personalRepository;

        workUniversalLiteDataMap = new LinkedHashMap<>();

        // An arbitrary period requires explicit dates and throws NullPointerException if either is
        // missing. Every other period type computes its bounds relative to actionEventDate.
        if (currentReportParam.periodDTO().periodType() == PeriodTypeURW.ARBITRARY_PERIOD) {
            dateBegin = Objects.requireNonNull(currentReportParam.periodDTO().dateFrom());
            dateEnd = Objects.requireNonNull(currentReportParam.periodDTO().dateTo());
        } else {
            dateBegin = currentReportParam.periodDTO().periodType().getFromDate(actionEventDate);
            dateEnd = currentReportParam.periodDTO().periodType().getUntilDate(actionEventDate);
        }
    }

    /**
     * Sends stage text to the optional logger and does nothing when it is null.
     */
    private void addStageInfoToProgressDialog(String log) {
        if(logger != null) {
            logger.accept(log);
        }
    }

    private void updateProgressBar(int value) {
        if(progressDialog != null) {
            progressDialog.accept(value);
        }
    }

    /**
     * With no check supplied the report is never cancelled.
     */
    private boolean toBeTerminated() {
        if(reportTerminatedCheck == null) {
            return false;
        }

        return reportTerminatedCheck.getAsBoolean();
    }

    /**
     * This class is holding the data of one single employee and shall handle an "empty" (=null) value
     * as well.
     */
    private static class WorkUniversalLiteDataRow{
        /**
         * Used only to look up the day's pass event for this employee and is never written to the
         * sheet.
         */
        private int id;
        private @Nullable String name;
        private @Nullable String dep;
        private @Nullable String pos;
        private @Nullable String tabId;
        private @Nullable String email;
        private @Nullable String phoneNumber;
        private @Nullable String telegram;
        private @Nullable String max;
        private @Nullable ItemSideParams sideParams;
        /**
         * These three stay null until addTimeToRowList fills them.
         */
        private @Nullable String passTime;
        private @Nullable String leavingTime;
        private @Nullable String totalTime;
    }

    /**
     * Holds one employee's side parameter display values in the order the parameters were
     * selected.
     */
    private static class ItemSideParams {
        private @Nullable String sideParam1;
        private @Nullable String sideParam2;
        private @Nullable String sideParam3;
        private @Nullable String sideParam4;
        private @Nullable String sideParam5;

        /**
         * Fills the first slot that is still null, so a sixth value is dropped. getSideParams
         * passes "" instead of null so every call takes a new slot; for example, values "A", ""
         * and "B" land in slots 1, 2 and 3.
         */
        public void setNextSideParam(@Nullable String value) {
            if(sideParam1 == null) {
                sideParam1 = value;
            } else if(sideParam2 == null) {
                sideParam2 = value;
            } else if(sideParam3 == null) {
                sideParam3 = value;
            } else if(sideParam4 == null) {
                sideParam4 = value;
            } else if(sideParam5 == null) {
                sideParam5 = value;
            }
        }
    }

    @Override
    public void setReportsDates(java.util.Date dateBegin, java.util.Date dateEnd) {
        this.dateBegin = dateBegin;
        this.dateEnd = dateEnd;
    }

    /**
     * Runs every stage in order. An EndRequest from the writer still finishes the file through
     * endReport, and a failure during that close is only logged. A ReportingException is logged
     * and passed to exceptionConsumer, and the file is still returned. If beginReport never
     * created the file, the final requireNonNull throws NullPointerException.
     */
    @Override
    public XlFile generateReport() throws IOException, SQLException, DbLogParser.DbLogParserException {
        try {
            beginReport();
            addOptionalColumns();
            dumpHead();
            prepareData();
            writeReport();
            endReport();
        } catch (XlReportWriter.EndRequest xe) {
            try {
                endReport();
            } catch (ReportingException | IOException xE) {
                Common.logException(xE);
            }
        } catch (ReportingException xE) {
            Common.logException(xE);

            if (exceptionConsumer != null) {
                exceptionConsumer.accept(xE);
            }
        } finally {
            // destroying self & break relations
            xlsWriter = null;
        }

        return Objects.requireNonNull(file);
    }

    private void beginReport() throws ReportingException {
        // The name prefix combines the localized report type name with the period bounds.
        file = XlFile.createTmp(FileNameUtil.createPrefixWithPeriod(Common.getStr("ReportsTab.Type.Type79"), dateBegin, dateEnd), true);

        if (file == null) {
            throw new ReportingException("Failed to create file.");
        }

        try {
            outputStream = file.getOutputStream();
        } catch (IOException xEx) {
            // Only the message of the IOException survives this conversion.
            throw new ReportingException(xEx.getMessage());
        }

        // Binds the writer for the "work_time_universal_lite" layout to the open stream; every
        // later stage requires this writer.
        xlsWriter = XlReportWriterFactory.createInstance("work_time_universal_lite", outputStream);
    }

    /**
     * fill DEP, POS, TAB_ID, EMAIL, PHONE_NUMBER, TELEGRAM, MAX, SIDEPARAM1-5 based on the report creation parameters.
     * (=set the columns to be visible at report)
     */
    private void addOptionalColumns() throws ReportingException {
        Objects.requireNonNull(xlsWriter);

        xlsWriter.setColumnState("DEP", currentReportParam.isDepartmentSelected());
        xlsWriter.setColumnState("POS", currentReportParam.isPositionSelected());
        xlsWriter.setColumnState("TAB_ID", currentReportParam.isPersNumberSelected());
        xlsWriter.setColumnState("EMAIL", currentReportParam.isEmailSelected());
        xlsWriter.setColumnState("PHONE_NUMBER", currentReportParam.isPhoneSelected());
        xlsWriter.setColumnState("TELEGRAM", currentReportParam.isTelegramSelected());
        xlsWriter.setColumnState("MAX", currentReportParam.isMaxSelected());

        // Column n is visible only when at least n side parameters are selected. For example, with
        // 2 selected, SIDEPARAM1 and SIDEPARAM2 are shown and columns 3 to 5 are hidden.
        for (int sideParamNumber = 1; sideParamNumber <= MAX_NUMBER_OF_SIDEPARAM; sideParamNumber++) {
            xlsWriter.setColumnState("SIDEPARAM"+sideParamNumber, sideParamNumber <= currentReportParam.selectedSideParams().size());
        }
    }

    /**
     * Writes the header row with the names of the selected side parameters.
     *
     * @throws ReportingException                                   Stop processing errors that occurred while writing the report
     */
    private void dumpHead() throws ReportingException, XlReportWriter.EndRequest {
        Objects.requireNonNull(xlsWriter);

        xlsWriter.beginRow("HEAD");

        SideParamTypesManager sideParamTypesManager = new SideParamTypesManager(SideParamType.TableId.PERSONAL);

        // The column index advances only when the type is found, so an unknown id leaves no blank
        // header between found ones.
        int sideParamIdIndex = 1;
        for(Integer integer : currentReportParam.selectedSideParams()) {
            int sideParamId = integer;
            SideParamType sideParamType = sideParamTypesManager.getSideParam(sideParamId);
            if (sideParamType != null) {
                xlsWriter.setValue("SIDEPARAM" +  sideParamIdIndex, sideParamType.getName());
                sideParamIdIndex++;
            }
        }

        xlsWriter.endRow();
    }

    private void prepareData() throws ReportingException, XlReportWriter.EndRequest, SQLException, DbLogParser.DbLogParserException {
        if (toBeTerminated()) {
            return;
        }

        // Refreshes the shared personal data before any lookups, so getById and isWrongEmp see the
        // current database state.
        Database.getPersonalDataHolder().updateFromDb();

        ArrayList<Integer> empIdList = new ArrayList<>(currentReportParam.personalIds());

        addStageInfoToProgressDialog(Common.getStr("ReportTemplate.UniversalWorkTimeLite.ProgressTracker.AccessObjectProcessing"));

        List<PersonalDataItem> empList = new ArrayList<>();
        // Ids with no matching item are silently skipped.
        empIdList.stream()
            .map(id -> Database.getPersonalDataHolder().getById(id))
            .filter(Objects::nonNull)
            .forEach(empList::add);

        updateProgressBar(20);

        // wrong employees have not been filtered out yet, so they are removed here
        empList.removeIf(WorkUniversalLiteReport::isWrongEmp);

        // One report day per date returned for the period; each date becomes a key in the row map.
        List<java.util.Date> reportDates = DateUtils.getDateInterval(dateBegin, dateEnd);

        addStageInfoToProgressDialog(Common.getStr("ReportTemplate.UniversalWorkTimeLite.ProgressTracker.ObtainingContacts"));

        // Contacts and side parameters are fetched for the full requested id list, including
        // employees that were removed above.
        HashMap<Integer, HashMap<String, String>> contactInfo =
                personalRepository.getContactInformation(empIdList);

        updateProgressBar(40);

        Map<Integer, ItemSideParams> sideParams = getSideParams(empIdList);

        for (java.util.Date date : reportDates) {
            if(toBeTerminated()) {
                return;
            }

            // convertToRows runs once per date so each day gets its own row objects;
            // addTimeToRowList sets different times on each. A cancellation here leaves the map
            // only partly filled and skips the time calculation.
            workUniversalLiteDataMap.put(date, convertToRows(empList, contactInfo, sideParams));
        }

        addTimeToRowList(empIdList);
    }

    private void writeReport() throws ReportingException, XlReportWriter.EndRequest {
        Objects.requireNonNull(xlsWriter);

        if(toBeTerminated()) {
            return;
        }

        addStageInfoToProgressDialog(Common.getStr("ReportTemplate.UniversalWorkTimeLite.ProgressTracker.ReportWriting"));

        for(Map.Entry<java.util.Date, List<WorkUniversalLiteDataRow>> entry : workUniversalLiteDataMap.entrySet()) {
            for(WorkUniversalLiteDataRow row : entry.getValue()) {
                xlsWriter.beginRow("ROW");
                // The date key is written as a date-time string on every row for that day.
                xlsWriter.setValue("DATE", DateUtils.dateToStrAsDateTime(entry.getKey()));
                xlsWriter.setValue("FIO", row.name);
                xlsWriter.setValue("DEP", row.dep);
                xlsWriter.setValue("POS", row.pos);
                xlsWriter.setValue("TAB_ID", row.tabId);
                xlsWriter.setValue("EMAIL", row.email);
                xlsWriter.setValue("PHONE_NUMBER", row.phoneNumber);
                xlsWriter.setValue("TELEGRAM", row.telegram);
                xlsWriter.setValue("MAX", row.max);
                // This throws NullPointerException when a row has no side parameter entry, which
                // happens if getSideParams returned early on cancellation. Values for hidden
                // columns are still set; their visibility comes from addOptionalColumns.
                xlsWriter.setValue("SIDEPARAM1", Objects.requireNonNull(row.sideParams).sideParam1);
                xlsWriter.setValue("SIDEPARAM2", row.sideParams.sideParam2);
                xlsWriter.setValue("SIDEPARAM3", row.sideParams.sideParam3);
                xlsWriter.setValue("SIDEPARAM4", row.sideParams.sideParam4);
                xlsWriter.setValue("SIDEPARAM5", row.sideParams.sideParam5);
                xlsWriter.setValue("PASS_TIME", row.passTime);
                xlsWriter.setValue("LEAVING_TIME", row.leavingTime);
                xlsWriter.setValue("TOTAL_TIME", row.totalTime);
                xlsWriter.endRow();
            }
        }

        updateProgressBar(100);
    }

    /**
     * The writer is ended before the stream is closed so it can finish its output first. Both
     * fields are nulled, so a second call fails on requireNonNull.
     */
    private void endReport() throws ReportingException, IOException {
        // if emergency stop then close unfinished section
        Objects.requireNonNull(xlsWriter).end();
        xlsWriter = null;
        Objects.requireNonNull(outputStream).close();
        outputStream = null;
    }

    /**
     * Skipped after a cancellation; it requires generateReport to have created the file.
     */
    public void openReport(){
        if(toBeTerminated()) {
            return;
        }

        Objects.requireNonNull(file).open();
    }

    /**
     * Rejects items that are not employees, whose parent cannot be found or who are fired. It also
     * rejects items whose tree path is missing, empty or does not start at the root item.
     */
    private static boolean isWrongEmp(PersonalDataItem emp) {
        if (!emp.isEmp()) {
            return true;
        }

        if (Database.getPersonalDataHolder().getById(emp.parentId) == null) {
            return true;
        }

        if (emp.isFired()) {
            return true;
        }

        PersonalDataItem[] path = PersonalDataHolder.getInstance().getTreePath(PersonalDataHolder.getInstance().getById(emp.id));

        return path == null || path.length == 0 || path[0].id != Database.getPersonalDataHolder().getRoot().id;
    }

    /**
     * Converts all data from employee-list to WorkUniversalLiteDataRow-list,
     * getting values from PersonalDataItems, fetched earlier from the database
     * and in addition to that taking the contacts to show them
     */
    private List<WorkUniversalLiteDataRow> convertToRows(List<PersonalDataItem> itemList,
                                                         HashMap<Integer, HashMap<String, String>> contactInfo,
                                                         Map<Integer, ItemSideParams> sideParamsMap) {
        final List<WorkUniversalLiteDataRow> rowList = new ArrayList<>();

        for(PersonalDataItem item :itemList) {
            final WorkUniversalLiteDataRow row = new WorkUniversalLiteDataRow();

            row.id = item.id;
            row.name = item.name;
            // The department is the parent item's name, or "" when parentId is 0. A null lookup
            // cannot occur here because isWrongEmp already removed employees whose parent is not
            // found.
            row.dep =  item.parentId != 0
                    ? Database.getPersonalDataHolder().getById(item.parentId).name
                    : "";
            row.pos = item.position;
            row.tabId = item.number;
            row.email = item.email;
            // Contacts are keyed by notification type name, and the phone number comes from the
            // SMS entry. contactInfo must contain every listed employee id, or the second get
            // throws NullPointerException.
            row.phoneNumber = contactInfo.get(item.id).get(EmpNotifications.Type.SMS.toString());
            row.telegram = contactInfo.get(item.id).get(EmpNotifications.Type.TELEGRAM.toString());
            row.max = contactInfo.get(item.id).get(EmpNotifications.Type.MAX.toString());
            // Null when getSideParams stopped early on cancellation.
            row.sideParams = sideParamsMap.get(row.id);

            rowList.add(row);
        }

        return rowList;
    }

    /**
     * Uses one pooled connection for all lookups and releases it in the finally block, even when a
     * query throws SQLException. For each employee and each selected parameter, the raw value is
     * read, converted to display text, and stored as "" when the display text is null. It returns
     * an empty map when the report is cancelled.
     */
    private Map<Integer, ItemSideParams> getSideParams(ArrayList<Integer> empIdList) throws SQLException {
        Map<Integer, ItemSideParams> sideParamsMap = new HashMap<>();

        if(toBeTerminated()) {
            return sideParamsMap;
        }

        addStageInfoToProgressDialog(Common.getStr("ReportTemplate.UniversalWorkTimeLite.ProgressTracker.GettingParams"));

        SqlConnection sqlConnection = null;
        try {
            sqlConnection = SqlPool.alloc();

            for (Integer empId : empIdList) {
                ItemSideParams itemSideParams = new ItemSideParams();

                for(Integer paramIdx : currentReportParam.selectedSideParams()) {
                    String sideparamValue = SideParamTypesHolder.get().getSideparamValue(sqlConnection, SideParamType.TableId.PERSONAL, empId, paramIdx);

                    String humanizeSideparamValue = SideParamTypesHolder.get().humanizeSideparamValue(SideParamType.TableId.PERSONAL, paramIdx, sideparamValue);
                    itemSideParams.setNextSideParam(humanizeSideparamValue == null ? "" : humanizeSideparamValue);
                }
                sideParamsMap.put(empId, itemSideParams);
            }
        } finally {
            SqlPool.release(sqlConnection);
        }

        // Progress moves 20, 40 and 60 through prepareData, then 80 after the times and 100 after
        // writing.
        updateProgressBar(60);

        return sideParamsMap;
    }

    private void addTimeToRowList(ArrayList<Integer> empIdList) throws SQLException, DbLogParser.DbLogParserException, ReportingException {
        if(toBeTerminated()) {
            return;
        }

        addStageInfoToProgressDialog(Common.getStr("ReportTemplate.UniversalWorkTimeLite.ProgressTracker.WorkingTimeCalculation"));

        // The parser covers the whole period and the requested ids; its prepareData must run
        // before any getDayPassEvent call.
        final WorkUniversalLiteParser workUniversalLiteParser = new WorkUniversalLiteParser(dateBegin, dateEnd, new HashSet<>(empIdList));
        workUniversalLiteParser.prepareData();

        int currentDay = 0;

        for(Map.Entry<java.util.Date, List<WorkUniversalLiteDataRow>> entry : workUniversalLiteDataMap.entrySet()) {
            for(WorkUniversalLiteDataRow row : entry.getValue()) {
                // currentDay is the position of the date in map order, which is also the order of
                // the dates. For example, the third date of the period is queried as day 2.
                final DayPassEvent dayPassEvent = workUniversalLiteParser.getDayPassEvent(currentDay, row.id);

                // An empty string from the parser means that time is missing.
                final String passTimeFromParser = dayPassEvent.inTime();
                final String leaveTimeFromParser = dayPassEvent.outTime();
                final String totalTimeFromParser = dayPassEvent.totalTime();

                /*
                * if there is no in-time or out-time for the given employee,
                * we shall render out a "-" instead.
                * */
                row.passTime = passTimeFromParser.isEmpty()
                        ? "-"
                        : passTimeFromParser;

                row.leavingTime = leaveTimeFromParser.isEmpty()
                        ? "-"
                        : leaveTimeFromParser;

                /*
                * The following if-else-statements cover the missing in-time, out-time
                * and total time cases.
                * */
                if (passTimeFromParser.isEmpty() && leaveTimeFromParser.isEmpty()) {
                    row.totalTime = Common.getStr("ReportTemplate.UniversalWorkTimeLite.NoEmpLeaveNoEmpPassViolation");
                } else if (passTimeFromParser.isEmpty()) {
                    row.totalTime = Common.getStr("ReportTemplate.UniversalWorkTimeLite.NoEmpPassViolation");
                } else if (leaveTimeFromParser.isEmpty()) {
                    row.totalTime = Common.getStr("ReportTemplate.UniversalWorkTimeLite.NoEmpLeaveViolation");
                } else if (totalTimeFromParser.isEmpty()) {
                    // Both times exist but the parser gave no total, so the row shows the no-total
                    // message. For example, if the in-time is present and the out-time is missing,
                    // the row shows "-" as the leaving time and the no-leave message as the total.
                    row.totalTime = Common.getStr("ReportTemplate.UniversalWorkTimeLite.NoEmpTotalTimeByDay");
                } else {
                    row.totalTime = totalTimeFromParser;
                }
            }
            // Advances once per date, after all of that date's rows.
            currentDay++;
        }

        updateProgressBar(80);
    }
}
