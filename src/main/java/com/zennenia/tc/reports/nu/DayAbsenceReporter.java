/*
 * Lists, day by day, every selected employee with no IN or OUT pass on that day. The log parser
 * streams filtered events, and each pass marks its employee present in the data map for the
 * current day. When an event falls on a later day, rewindDays closes the current day, writing rows
 * for unmarked employees in department order, and opens each following day with all flags cleared.
 * Since rewindDays only moves forward, events are expected in ascending date order. end() rewinds
 * to dateEnd and closes the final day.
 */
package com.zennenia.tc.reports.nu;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.repository.PersonalRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.logdb.LogEventAdapter;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.logdb.LogFilter;
import com.zennenia.tc.reports.fw.Reporter;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class DayAbsenceReporter extends Reporter
{
    /**
     * Reused by rewindDays, where it also carries the advanced date from one loop pass to the
     * next.
     */
    GregorianCalendar gregorianCalendar = Common.createCalendar();
    private boolean shortFio = false;
    private boolean ruleColumn = false;

    public DayAbsenceReporter()
    {
        super(false, true);
    }

    public void setShortFio(boolean bValue)
    {
        this.shortFio = bValue;
    }

    public void setDisplayRuleColumn(boolean bValue)
    {
        this.ruleColumn = bValue;
    }

    /**
     * Order matters: employees are loaded, filtered and sorted, the parser and filter are
     * restricted, the head row is written and dateBeg is opened, parsing drives the callbacks, and
     * end() flushes the remaining days. Parser failures are rethrown as ReportingException.
     */
    @Override protected void generateReport() throws ReportingException, XlReportWriter.EndRequest
    {
        try
        {
            empSortedData =
                RepositoryProvider.getInstance().getRepository(PersonalRepo.class).getFiltered("STATUS='AVAILABLE' AND TYPE = 'EMP' ORDER BY NAME"); //$NON-NLS-1$
            filterEmpListBySelection();
            sortEmpListByDepName();

            // We will fetch logs only for selected employees.
            dbLogParser.setFetchEmpId0(false);
            dbLogParser.setFetchEmpIdSet(personalSelection);

            dbLogParser.setFetchApId0(false);

            // Iterate over 2-pass events
            LogFilter xLogFilter = new LogFilter();
            xLogFilter.setEmpIdSet(personalSelection);
            xLogFilter.setDateBegin(dateBeg);
            xLogFilter.setDateEnd(dateEnd);
            xLogFilter.loadFilter("DAY_ABSENCE_REPORT");
            xLogFilter.setLogEventDispatcher(new LogEventAdapter()
            {
                @Override public void on2PassDetected2(Date xDate, long frameTs, int iDev, LogEventDispatcher.Direction2 eDirection, int eReason, int alkoValue,
                    int iEmp, byte[] bKey) throws XlReportWriter.EndRequest
                {
                    // Only IN and OUT passes count. Days are rewound before marking, so the mark
                    // lands on the event's own day.
                    if(eDirection == LogEventDispatcher.Direction2.OUT || eDirection == LogEventDispatcher.Direction2.IN)
                    {
                        rewindDays(xDate);
                        data.put(iEmp, true);
                    }
                }
            });

            // Initiate report engine
            beginReport(Reporter.Destination.DEST_XL, "dayabsence"); //$NON-NLS-1$
            // The RULE column is shown only after setDisplayRuleColumn(true).
            xlWriter.setColumnState("RULE", ruleColumn); //$NON-NLS-1$
            begin();

            // Refresh personal data before parsing.
            Database.getPersonalDataHolder().updateFromDb();

            // Progress is reported over the range 0 to 100.
            dbLogParser.setProgressDialog(this, 0, 100);
            dbLogParser.setEventDispatcher2(xLogFilter);
            dbLogParser.setDateRange(dateBeg, dateEnd);
            dbLogParser.parse();
            end();

            // Display report
            endReport();
            openReport();
        }
        catch(DbLogParser.DbLogParserException e)
        {
            throw new ReportingException(e.toString());
        }
    }

    /** data map maps emp ID to the boolean value that denotes 
     *  whether a pass of the employee was registered on the current day. */
    HashMap<Integer, Boolean> data = new HashMap<Integer, Boolean>();

    protected void begin() throws ReportingException, XlReportWriter.EndRequest
    {
        // Every selected employee starts with a false entry, so each one gets a row for a day
        // without passes.
        for(Integer xEmp : personalSelection)
            data.put(xEmp, false);

        xlWriter.beginRow("HEAD"); //$NON-NLS-1$
        xlWriter.setValue("CREATION", Common.dateToStr(new Date())); //$NON-NLS-1$
        xlWriter.setValue("DATEBEG", Common.dateToStr(dateBeg)); //$NON-NLS-1$
        xlWriter.setValue("DATEEND", Common.dateToStr(dateEnd)); //$NON-NLS-1$
        xlWriter.endRow();

        openDay(dateBeg);
    }

    Date currentDay = null;

    protected void openDay(Date xDate)
    {
        // Clears every flag, but keeps the keys.
        this.currentDay = xDate;
        for(Integer xEmp : data.keySet())
            data.put(xEmp, false);
    }

    private void dumpEmpRows(PersonalDataItem xEmp) throws ReportingException, XlReportWriter.EndRequest
    {
        // Obtain boolean value for the current employee.
        int iEmp = xEmp.id;
        Boolean isRegistered = data.get(iEmp);
        // A missing map entry counts as not registered.
        if(isRegistered == null)
            isRegistered = false;

        // Row is written only if the employee was not registered on the current day.
        if(isRegistered)
            return;

        PersonalDataItem xItem = Database.getPersonalDataHolder().getById(iEmp);
        // Employees missing from the personal data holder are skipped without a row.
        if(xItem == null)
            return;

        String sDate = Common.formatDate(currentDay);
        String sName = xItem.name;
        if(shortFio)
            sName = Common.shortFIO(sName);
        String sNumber = xItem.number;

        xlWriter.beginRow("ROW"); //$NON-NLS-1$
        xlWriter.setValue("DATE", sDate); //$NON-NLS-1$
        xlWriter.setValue("NAME", sName); //$NON-NLS-1$
        xlWriter.setValue("NUMBER", sNumber); //$NON-NLS-1$
        xlWriter.setValue("DEP", personalRepo.get(xEmp.parentId).name); //$NON-NLS-1$

        if(ruleColumn)
        {
            // Obtain and fill in access rule name
            AccessRule xRule = findApplRule(iEmp, currentDay, -1);
            // When no rule applies, the cell is left as an empty string.
            String sRule = xRule == null ? "" : xRule.getName(); //$NON-NLS-1$
            xlWriter.setValue("RULE", sRule); //$NON-NLS-1$
        }

        xlWriter.endRow();
    }

    private void closeDay() throws XlReportWriter.EndRequest
    {
        // Does nothing before begin() has opened a day.
        if(currentDay == null)
            return;

        try
        {
            for(PersonalDataItem xEmp : empSortedData)
            {
                // Stops on a termination request. A ReportingException also ends this day's
                // output, leaving the remaining employees without rows.
                if(toBeTerminated())
                    return;

                if(personalSelection.contains(xEmp.id))
                    dumpEmpRows(xEmp);
            }
        }
        catch(ReportingException e)
        {
            return;
        }
    }

    private void rewindDays(Date xDate) throws XlReportWriter.EndRequest
    {
        // Iterate day-by-day until the event day is reached.
        for(;;)
        {
            // Obtain current event year/month/day
            gregorianCalendar.setTime(xDate);
            // Only the calendar day fields are compared, so times within a day don't matter.
            int year2 = gregorianCalendar.get(Calendar.YEAR);
            int month2 = gregorianCalendar.get(Calendar.MONTH) + 1;
            int day2 = gregorianCalendar.get(Calendar.DAY_OF_MONTH);

            // Obtain current report day year/month/day
            gregorianCalendar.setTime(currentDay);
            int year1 = gregorianCalendar.get(Calendar.YEAR);
            int month1 = gregorianCalendar.get(Calendar.MONTH) + 1;
            int day1 = gregorianCalendar.get(Calendar.DAY_OF_MONTH);

            // If the days match, terminate. Otherwise close current day and
            // update date variable.
            if(year1 == year2 && month1 == month2 && day1 == day2)
                break;
            closeDay();
            // The calendar still holds currentDay from the second setTime, so adding one day
            // yields the next day with the same time of day. For example, currentDay 5 March and
            // an event on 7 March close 5 and 6 March, then stop at 7 March.
            gregorianCalendar.add(GregorianCalendar.DAY_OF_MONTH, 1);
            openDay(gregorianCalendar.getTime());
        }
    }

    private void end() throws XlReportWriter.EndRequest
    {
        // The day containing dateEnd is itself closed and written.
        rewindDays(dateEnd);
        closeDay();
    }

}
