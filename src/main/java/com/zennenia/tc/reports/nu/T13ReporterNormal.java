/*
 * Produces a per-employee presence report over a date period, either as an Excel document in one
 * of five forms or through a 1C server chosen by ID. generateReport opens the destination and
 * builds a T13ReporterCommon from the period, selection, form and 1C connection. It then loads the
 * available employees, and dumpReport filters, sorts and writes one block per employee. endReport
 * and onec.endReport close the outputs afterwards. Log lines, the error display and opening the
 * finished report happen only when no external output stream was supplied.
 */
package com.zennenia.tc.reports.nu;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.repository.PersonalRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.reports.fw.Reporter;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.onec.EmpNotFoundReportingException;
import com.zennenia.tc.reports.onec.Onec;
import com.zennenia.tc.reports.onec.OnecFactory;
import com.zennenia.tc.reports.workuniversal.DayParser;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.sql.SQLException;
import java.util.Iterator;

public class T13ReporterNormal extends Reporter
{

    /**
     * Non-null only between a successful openOnec and the close at the end of generateReport.
     */
    private Onec            onec = null;
    /**
     * A new helper is built on every generateReport, and dumpReport relies on it existing.
     */
    private T13ReporterCommon t13ReporterCommon = null;
    
    public T13ReporterNormal(DayParser xDayParser)
    {
        super(true, true);
        // The inherited dayParser field is only handed on to T13ReporterCommon.
        dayParser = xDayParser;
        
        setTextFieldVisible(true);
    }
    
    @Override
    // Переопределяем генератор, чтобы проверить доступность и инициализировать 1С
    protected void generateReport()
            throws ReportingException, XlReportWriter.EndRequest
    {
        try
        {
            // For 1C no beginReport is called. A server ID of zero or less, or a failed
            // connection, ends the method with nothing written.
            if (dest == Reporter.Destination.DEST_1C)
            {
                if (outputStreamExternal == null)
                    addLogLine(Common.getStr("T13Report.starting1C"));

                if (oneCServerID <= 0)
                    return;

                onec = openOnec(oneCServerID);
                if (onec == null)
                    return;
            }
            else
            {
                if (outputStreamExternal == null)
                    addLogLine(Common.getStr("T13Report.savingXls"));

                // Each form picks a report name. A form outside these five starts no writer.
                if (T13ReporterCommon.Form.FULL.equals(form))
                    beginReport(dest, "t13");
                else if (T13ReporterCommon.Form.OKUD.equals(form))
                    beginReport(dest, "t0504421");
                else if (T13ReporterCommon.Form.BG76.equals(form))
                    beginReport(dest, "t_bg76");
                else if (T13ReporterCommon.Form.TINY.equals(form))
                    beginReport(dest, "t13tiny");
                else if (T13ReporterCommon.Form.EXTRA_TINY.equals(form))
                    beginReport(dest, "t13extratiny");
            }

            t13ReporterCommon = new T13ReporterCommon(xlWriter, dayParser, dateBeg, dateEnd, dest, personalSelection, form, oneCServerID, onec);
            t13ReporterCommon.shortFIO = shortFIO;
            // Only employees with STATUS AVAILABLE and TYPE EMP are loaded, ordered by name.
            // dumpReport then filters this list by the selection and re-sorts it by department
            // name.
            t13ReporterCommon.empSortedData = RepositoryProvider.getInstance().getRepository(PersonalRepo.class).getFiltered("STATUS='AVAILABLE' AND TYPE = 'EMP' ORDER BY NAME");
            
            dumpReport();

            endReport();

            // 1C is closed after endReport, and onec is cleared so the connection is not reused.
            if (onec != null)
            {
                if (outputStreamExternal == null)
                    addLogLine(Common.getStr("T13Report.closing1C"));

                onec.endReport();
                onec = null;
            }

            // openReport and the final log line run only when the output went to the reporter's
            // own file, not to a caller's stream.
            if (outputStreamExternal == null)
                openReport();

            if (outputStreamExternal == null)
                addLogLine(Common.getStr("T13Report.done"));
        } catch (ReportingException xE) {
            // The trace is printed, then the exception is rethrown so the caller still sees the
            // failure.
            xE.printStackTrace();
            throw xE;
        }
    }
	
    /**
     * Returns null if the factory throws or returns null. In either case, when there is no
     * external stream, it logs why, shows the log, keeps the window open and sets progress to 100
     * so the message stays visible.
     */
    private Onec openOnec(int id)
    {
        Onec r = null;

        try
        {
            r = OnecFactory.createInstance(id);
        }
        catch (Exception e)
        {
            if (outputStreamExternal == null)
            {
                addLogLine(Common.getStr("T13Report.errorStartingOnec") + " " + e);
                setTextFieldVisible(true);
                setCloseAfterCompletion(false);
                setProgressValue(100.0);
            }
            return null;
        }
        if (r == null)
            if (outputStreamExternal == null)
            {
                addLogLine(Common.getStr("T13Report.failedToFindOnec"));
                setTextFieldVisible(true);
                setCloseAfterCompletion(false);
                setProgressValue(100.0);
            }
        return r;
    }
    
    // Непосредственно генератор
    protected void dumpReport()
            throws ReportingException, XlReportWriter.EndRequest
    {
        t13ReporterCommon.filterEmpListBySelection();
        t13ReporterCommon.sortEmpListByDepName();
        
        t13ReporterCommon.repBegin();
        
        Iterator<PersonalDataItem>  xEmpIter = t13ReporterCommon.empSortedData.iterator();
        PersonalDataItem            xData;
        // iCount is the running number passed to repEmpBegin. It also advances past an employee
        // skipped for EmpNotFoundReportingException, so if the second employee is missing, the
        // third is still numbered 3.
        int                         iCount = 1;
        // The loop stops early on a termination request.
        while (xEmpIter.hasNext() && !toBeTerminated())
        {
            xData = xEmpIter.next();
            
            try
            {
                t13ReporterCommon.repEmpBegin(xData, iCount);
                
                t13ReporterCommon.dumpEmpPresence(xData.id);
                
                t13ReporterCommon.repEmpEnd();
            }
            catch (EmpNotFoundReportingException e)
            {
                // A missing employee is logged and skipped, and the loop goes on with the next
                // one.
                if (outputStreamExternal == null)
                {
                    addLogLine(Common.getStr("T13Report.FailedToFindEmp") + " " + xData.name + "(" + xData.number + ")");
                    setTextFieldVisible(true);
                    setCloseAfterCompletion(false);
                    setProgressValue(100.0);
                }
            } catch (SQLException ex) {
                // A database error shows an error and ends the loop, but generateReport still
                // calls endReport on the rows written so far.
                Common.logException(ex);
                Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
                return;       
            } catch (ReportingException xEx) {
                if (outputStreamExternal == null)
                {
                    addLogLine(Common.getStr("T13Report.errorCreatingDoc") + " " + xEx);
                    setTextFieldVisible(true);
                    setCloseAfterCompletion(false);
                    setProgressValue(100.0);
                }
                // Any other reporting error aborts the whole report after it is logged.
                throw xEx;
            }
            
            iCount++;
        }
    }
    
    public void setForm(T13ReporterCommon.Form eForm)
    {
        form = eForm;
    }
    
    /**
     * Defaults to FULL, which selects the "t13" report name.
     */
    protected T13ReporterCommon.Form      form = T13ReporterCommon.Form.FULL;
}
