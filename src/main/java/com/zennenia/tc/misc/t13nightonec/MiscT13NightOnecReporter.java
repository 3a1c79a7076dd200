/*
 * Runs the night-split timesheet export to a 1C server chosen by id. generateReport opens the 1C
 * connection, builds a MiscT13NightOnecCommon over the inherited period, parser and selection, and
 * loads every available employee. dumpReport then filters and sorts them and writes each one
 * through the helper before the 1C report is ended. Messages go to the log text only when no
 * external output stream is set.
 */
package com.zennenia.tc.misc.t13nightonec;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.repository.PersonalRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.reports.fw.Reporter;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.onec.EmpNotFoundReportingException;
import com.zennenia.tc.reports.onec.Onec;
import com.zennenia.tc.reports.onec.OnecFactory;
import com.zennenia.tc.reports.workuniversal.ActualWorkTimeDayParser;
import com.zennenia.tc.reports.workuniversal.ActualWorkTimeWithoutDinnerDayParser;
import com.zennenia.tc.reports.workuniversal.DayParser;
import com.zennenia.tc.reports.workuniversal.RulesOfficialWorkTimeDayParser;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.util.Iterator;

public class MiscT13NightOnecReporter extends Reporter
{
    private Onec onec = null;

    private MiscT13NightOnecCommon t13ReporterCommon = null;

    public MiscT13NightOnecReporter(DayParser xDayParser)
    {
        super(true, true);

        // Fixes this reporter's output to 1C.
        setDestination(Destination.DEST_1C);

        // dayParser, like dateBeg, dateEnd, personalSelection and oneCServerID, is an inherited
        // field that the reporter passes on to the common helper.
        dayParser = xDayParser;

        setTextFieldVisible(true);
    }

    @Override
    protected void generateReport()
            throws ReportingException, XlReportWriter.EndRequest
    {
        try
        {
            if (outputStreamExternal == null)
            {
                addLogLine(Common.getStr("T13Report.starting1C"));
            }

            // A non-positive server id ends the run without opening 1C and without any log
            // message.
            if (oneCServerID <= 0)
            {
                return;
            }

            // openOnec has already logged the failure when it returns null.
            onec = openOnec(oneCServerID);
            if (onec == null)
            {
                return;
            }

            t13ReporterCommon = new MiscT13NightOnecCommon(dayParser, dateBeg, dateEnd,
                    personalSelection, oneCServerID, onec);

            // Every available employee record is loaded, ordered by name; dumpReport then narrows
            // the list to the selection and reorders it by parent name.
            t13ReporterCommon.empSortedData =  RepositoryProvider.getInstance()
                    .getRepository(PersonalRepo.class)
                    .getFiltered("STATUS='AVAILABLE' AND TYPE = 'EMP' " +
                            "ORDER BY NAME");

            // Employees are written first and the base report is ended next; the 1C report is
            // closed after both.
            dumpReport();

            endReport();

            if (onec != null)
            {
                if (outputStreamExternal == null)
                {
                    addLogLine(Common.getStr("T13Report.closing1C"));
                }

                onec.endReport();
                onec = null;
            }

            if (outputStreamExternal == null)
            {
                openReport();
            }

            if (outputStreamExternal == null)
            {
                addLogLine(Common.getStr("T13Report.done"));
            }
        } catch (ReportingException xE)
        {
            // The exception is printed and rethrown, so the caller still sees the failure.
            xE.printStackTrace();

            throw xE;
        }
    }

    /**
     * A factory exception and a null result lead to the same handling. When no external stream is
     * set, the error is logged, the text field is kept open, automatic closing is turned off and
     * progress is set to 100.
     */
    private Onec openOnec(int id)
    {
        Onec r = null;

        try
        {
            r = OnecFactory.createInstance(id);
        } catch (Exception e)
        {
            if (outputStreamExternal == null)
            {
                addLogLine(Common.getStr("T13Report.errorStartingOnec") + " " + e);
                setTextFieldVisible(true);
                setCloseAfterCompletion(false);
                setProgressValue(100);
            }

            return null;
        }

        if (r == null)
        {
            if (outputStreamExternal == null)
            {
                addLogLine(Common.getStr("T13Report.failedToFindOnec"));
                setTextFieldVisible(true);
                setCloseAfterCompletion(false);
                setProgressValue(100);
            }
        }

        return r;
    }

    protected void dumpReport()
            throws ReportingException
    {
        // Filtering runs before sorting, so the per-comparison repository lookups run only for
        // selected employees.
        t13ReporterCommon.filterEmpListBySelection();
        t13ReporterCommon.sortEmpListByDepName();

        t13ReporterCommon.repBegin();

        Iterator<PersonalDataItem> xEmpIter = t13ReporterCommon.empSortedData.iterator();
        while (xEmpIter.hasNext())
        {
            // Termination is checked between employees; an employee already begun is finished
            // first.
            if (toBeTerminated())
            {
                return;
            }

            PersonalDataItem xData = xEmpIter.next();


            try
            {
                t13ReporterCommon.dumpEmpPresence(xData);
            } catch (EmpNotFoundReportingException e)
            {
                // A missing employee is logged, and the loop moves on to the next one.
                if (outputStreamExternal == null)
                {
                    addLogLine(Common.getStr("T13Report.FailedToFindEmp") +
                            " " + xData.name +
                            "(" + xData.number + ")");
                    setTextFieldVisible(true);
                    setCloseAfterCompletion(false);
                    setProgressValue(100);
                }
            } catch (ReportingException e)
            {
                // Any other reporting error is logged and rethrown, which stops the remaining
                // employees.
                if (outputStreamExternal == null)
                {
                    addLogLine(Common.getStr("T13Report.errorCreatingDoc") + " " + e);
                    setTextFieldVisible(true);
                    setCloseAfterCompletion(false);
                    setProgressValue(100);
                }

                throw e;
            }
        }
    }

    /**
     * Enabled only when the MISC_T13NIGHTONEC setting is at least 1 and the parser is one of the
     * three listed types.
     */
    public static boolean isEnabled(DayParser xDayParser)
    {
        if( Globals.get().getInt("MISC_T13NIGHTONEC") < 1 )
        {
            return false;
        }

        return  xDayParser instanceof ActualWorkTimeDayParser    ||
                xDayParser instanceof ActualWorkTimeWithoutDinnerDayParser    ||
                xDayParser instanceof RulesOfficialWorkTimeDayParser;
    }


}
