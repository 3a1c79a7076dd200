/*
 * Runs the same employee presence report as the interactive reporter, but without the Reporter
 * base: there are no log lines, progress display or termination checks. Callers configure the
 * period, selection, destination, 1C server ID, form and flags through the setters, then call
 * generateReport. The report runs only when an external output stream was given. beginReport wraps
 * that stream in an XlOutputStream for an Excel writer, and endReport finishes the writer.
 * ReportingExceptions are logged rather than thrown, so a caller learns of failure only from the
 * log.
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
import com.zennenia.tc.reports.xl.XlOutputStream;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.reports.xl.XlReportWriterFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

public class T13ReporterQuiet
{
    private Onec            onec = null;
    private T13ReporterCommon t13ReporterCommon = null;
    
    /**
     * Milliseconds in one hour: 60 × 60 × 1000 = 3,600,000.
     */
    public final static long HOUR = 60 * 60 * 1000;

    /**
     * Set only by beginReport for DEST_XL with an external stream, and cleared by endReport, so
     * each writer serves one report.
     */
    protected XlReportWriter           xlWriter;
    
    protected DayParser                dayParser;    // интерфейс для парсинга рабочих дней
    protected OutputStream outputStreamExternal;       // Выходной поток, если предоставлен

    protected Reporter.Destination dest;
    
    protected int                     oneCServerID;                // ИД заданного сервера 1С
    
    /**
     * Employee IDs passed to T13ReporterCommon, which filters the loaded list by them.
     */
    protected HashSet<Integer>        personalSelection;
    protected Date                    dateBeg;    // Начало периода для формирования отчета
    protected Date                    dateEnd;  // Конец периода

    protected boolean                 shortFIO; // краткие ФИО в выходных отчетах
    protected boolean                 includeTechDetails;
    
    protected OutputStream outputStream;

    public void setPersonalSelection(HashSet<Integer> xPersonalSelection)
    {
        personalSelection = xPersonalSelection;
    }

    public void setPeriod(Date xDateBeg, Date xDateEnd)
    {
        dateBeg = xDateBeg;
        dateEnd = xDateEnd;
    }

    public void setShortFIO(boolean bValue)
    {
        shortFIO = bValue;
    }
    
    public void setIncludeTechDetails(boolean bValue)
    {
        includeTechDetails = bValue;
    }
    
    public final void setDestination(Reporter.Destination eDest)
    {
        dest = eDest;
    }

    public final void set1CServerID(int i1CServerID)
    {
        oneCServerID = i1CServerID;
    }

        /*
     Вызывается генератором в начале отчета - запускает механизм вывода в XLS
     */
    protected void beginReport(Reporter.Destination eDest, String sName)
            throws ReportingException
    {
        // The destination given here replaces the one set through setDestination.
        dest = eDest;

        // Only DEST_XL creates a writer. Other destinations leave xlWriter as it was.
        switch (dest)
        {
            case DEST_XL:
                if (outputStreamExternal != null)
                    xlWriter = XlReportWriterFactory.createInstance(sName, new XlOutputStream(outputStreamExternal));
                break;
        }
    }

    /*
     Вызывается генератором в конце отчета - в зависимости выходного типа завершает отчет и запускает вывод в поток
     xlWriter = null - гарантируется, что 1 репортер сможет создать только 1 отчет. В противном случае следовало бы проверять генератор,
     с которым связан уже объект
     */
    protected void endReport()
            throws ReportingException
    {
        switch (dest)
        {
            case DEST_XL:
                // endReport expects beginReport to have created the writer for DEST_XL, because
                // end() is called without a null check.
                xlWriter.end();
                xlWriter = null;
                // The external stream is never closed here, so it stays open for the caller.
                if (outputStreamExternal == null)
                {
                    try
                    {
                        outputStream.close();
                        outputStream = null;
                    }
                    catch (IOException xEx)
                    {
                        // The IOException is turned into a ReportingException carrying its
                        // message.
                        throw new ReportingException("Failed to close stream (IOException): " + xEx.getMessage());
                    }
                }
                break;
        }
    }
    
    
    public T13ReporterQuiet(DayParser xDayParser, OutputStream xOutputStreamExternal)
    {
        dayParser = xDayParser;
        outputStreamExternal = xOutputStreamExternal;
    }
    
    public void generateReport()
        throws XlReportWriter.EndRequest
    {
        // Without an external stream the call returns at once and writes nothing.
        if (outputStreamExternal == null)
            return;
        
        try
        {
            if (dest == Reporter.Destination.DEST_1C)
            {
                // Unlike the interactive reporter, an invalid server ID or a failed connection
                // returns silently.
                if (oneCServerID <= 0)
                    return;

                onec = openOnec(oneCServerID);
                if (onec == null)
                    return;
            }
            else
            {
                // Same form-to-report-name mapping as the interactive reporter. A form outside
                // these five starts no writer.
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
            t13ReporterCommon.empSortedData = RepositoryProvider.getInstance().getRepository(PersonalRepo.class).getFiltered("STATUS='AVAILABLE' AND TYPE = 'EMP' ORDER BY NAME");
            
            dumpReport();

            endReport();

            if (onec != null)
            {
                onec.endReport();
                onec = null;
            }
        }
        catch (ReportingException xE)
        {
            // The exception is logged and not rethrown. EndRequest is not caught here, so it still
            // propagates.
            Common.logException(xE);
        }
    }
    
    private Onec openOnec(int id)
    {
        // Returns null both on any exception from the factory and when the factory itself returns
        // null, with no message either way.
        Onec r = null;

        try
        {
            r = OnecFactory.createInstance(id);
        }
        catch (Exception e)
        {
            return null;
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
        int                         iCount = 1;
        // There is no termination check, so the loop always walks the whole list unless a database
        // error ends it.
        while (xEmpIter.hasNext())
        {
            xData = xEmpIter.next();
            
            try
            {
                t13ReporterCommon.repEmpBegin(xData, iCount);
                t13ReporterCommon.dumpEmpPresence(xData.id);
                t13ReporterCommon.repEmpEnd();
            } catch (EmpNotFoundReportingException e) {
            } catch (SQLException ex) {
                // A database error is logged and ends the loop, and generateReport still calls
                // endReport on the rows written so far.
                Common.logException(ex);
                return;       
            }
            
            // The count also advances after an EmpNotFoundReportingException, whose employee is
            // skipped without any message.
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
