/*
 * Builds a spreadsheet of employee keys that no one presented at a pass point between a chosen
 * start date and the moment the report runs. The execute method checks the parameter panel,
 * records the start date and any employee filter, and then calls the base report's start(). The
 * generateReport method reads the event log from the start date up to now. For each pass event,
 * logEventAdapter stores the presented key in keysActive when that key belongs to the employee who
 * used it. The dumpResults method then settles the final employee set, sorts it, and writes one
 * row for each non-empty key of each employee that is not in keysActive.
 */
package com.zennenia.tc.reports.nu2;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.logdb.LogEventAdapter;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.personal.PersonalDataHolder;
import com.zennenia.tc.personaltab.CodeKeyDispFormat;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class AbsentEmployeesList extends Report
{
    /**
     * Bounds of the progress scale, passed both to setProgressValue and to the log parser so that
     * parsing fills the whole bar.
     */
    static final public double progressMin = 0;
    static final public double progressMax = 100;

    /**
     * Holds the ids to report on; while the filter is off it stays empty through parsing and is
     * filled by dumpResults.
     */
    private Set<Integer> empsIdSelected = new HashSet<Integer>();
    /**
     * Display strings of keys that were presented by their own holders during the parse;
     * dumpResults checks membership by string, not by bytes.
     */
    private final Set<String> keysActive = new HashSet<String>();

    private AbsentEmployeesListParamPanel reportParamPanel = null;

    private Date startDate = null;
    private Date nowDate = null;

    /**
     * Runs on the caller's thread and sets up the progress dialog before start(); the panel
     * reference is cleared and the spreadsheet freed only after start() returns.
     */
    public void execute(ReportParamPanel xReportParamPanel)
    {
        // A panel of any other type cannot supply the date, filter or order, so the report stops
        // with a generic error.
        if( !(xReportParamPanel instanceof AbsentEmployeesListParamPanel) )
        {
            Common.error(MainWindow.get(), Common.getStr("Common.genericInternalError"));
            return;
        }
        this.reportParamPanel = (AbsentEmployeesListParamPanel)xReportParamPanel;

        startDate = this.reportParamPanel.getStartDate();
        // There is no range without a start date, so the user is told and nothing runs.
        if( startDate == null )
        {
            Common.info(MainWindow.get(), Common.getStr("ZonePresenceTimeReport.IncorrectDateRange"));
            return;
        }

        // Copies the filter's ids so that the later retainAll in dumpResults cannot change the
        // filter's own set.
        if ( this.reportParamPanel.getEmpFilter().isActive() )
            this.empsIdSelected = new HashSet<Integer>(
                    this.reportParamPanel.getEmpFilter().getIdSet() );
        // Id 0 is dropped here, matching setFetchEmpId0(false) below, so it is neither fetched nor
        // listed.
        this.empsIdSelected.remove( new Integer(0) );

        setProgressValue(progressMin);
        setCancelable(true, null);
        setTextFieldVisible(true);
        clearLog();
        setCloseAfterCompletion(true);
        start();
        this.reportParamPanel = null;
        xlsFree();
    }

    public ReportParamPanel createReportParamPanel()
    {
        return null;
    }

    public void generateReport() throws XlReportWriter.EndRequest
    {
        // The end of the range is fixed once and reused as DATEEND in the header, so the parsed
        // range and the printed range are the same.
        nowDate = new Date();
        DbLogParser xDbLogParser = new DbLogParser();
        xDbLogParser.setDateRange(startDate, nowDate);
        xDbLogParser.setProgressDialog(this, progressMin, progressMax);
        xDbLogParser.setFetchEmpIdSet(empsIdSelected);
        xDbLogParser.setFetchEmpId0(false);
        xDbLogParser.setEventDispatcher2(logEventAdapter);
        try {
            // A false result ends the report with nothing written.
            if( !xDbLogParser.parse() ) return; // terminated
        }
        catch( Exception xE )
        {
            Common.logException(xE);
            setTextFieldVisible(true);
            addLogLine(String.format(Common.getStr("report.common.failedToParseLogs"), xE.toString()));
            // Keeps the dialog open so the user can read the failure line that was just added.
            setCloseAfterCompletion(false);
            return;
        }

        // dump results
        try {
            dumpResults();
        }
        catch( ReportingException | IOException xE )
        {
            Common.logException(xE);
            setTextFieldVisible(true);
            addLogLine(Common.getStr("Reporter.ExceptionError", xE.toString()));
            setCloseAfterCompletion(false);
        }
    }

    private final LogEventAdapter logEventAdapter = new LogEventAdapter()
    {
        // Ignores N and X directions, ids of zero or below, and ids unknown to the holder. A key
        // counts only if its display string equals one of the employee's own keys: if employee 5
        // shows key A and A is among employee 5's keys, A is added; if A belongs only to someone
        // else, nothing is stored.
        public void on2PassDetected2(Date xDate, long frameTs, int iDev,
                LogEventDispatcher.Direction2 eDirection, int eReason, int alkoValue, int iEmp, byte[] bKey)
        {
            if( eDirection == LogEventDispatcher.Direction2.N || eDirection == LogEventDispatcher.Direction2.X ) return;
            if( iEmp <= 0 )
                return;

            PersonalDataItem emp = PersonalDataHolder.getInstance().getById(iEmp);
            if (emp == null)
                return;

            // remember the presented key if it belongs to this employee
            for (PersonalDataItem.CodeKey empKey : emp.keys)
            {
                // The presented key is converted on each loop pass; the result is the same every
                // time.
                String bKeyString = CodeKeyDispFormat.detect(bKey).keyToString(bKey);
                if (CodeKeyDispFormat.detect(empKey.key).keyToString(empKey.key)
                        .equals(bKeyString))
                {
                    keysActive.add(bKeyString);
                    return;
                }
            }
            return;
        }
    };



    /**
     * Returns true for null, for a zero-length array, or when every byte is 0, for example
     * {0,0,0}; {0,1} returns false.
     */
    private boolean isEmptyKey(byte[] key)
    {
        if(key == null)
            return true;

        for(byte b : key)
            if(b != 0)
                return false;

        return true;
    }



    /**
     * Reloads personal data from the database first, so employees and keys come from current data
     * while keysActive comes from the parse.
     */
    private void dumpResults() throws ReportingException,
            XlReportWriter.EndRequest, IOException
    {
        Database.getPersonalDataHolder().updateFromDb();
        PersonalDataHolder personalDataHolder = Database.getPersonalDataHolder();

        // With no filter, every employee in the holder is listed, or only those that pass the
        // creation-date query; with a filter, the chosen ids are cut down to that query's result.
        if ( !this.reportParamPanel.getEmpFilter().isActive() )
        {
            if( !this.reportParamPanel.getExcludeCreatedAfterStartDate() )
                personalDataHolder.doActionForAll(item->{ empsIdSelected.add(item.id); });
            else
                empsIdSelected = getEmpsIdWithExcludeCreatedAfterStartDate(personalDataHolder);
        }
        else
        {
            if( this.reportParamPanel.getExcludeCreatedAfterStartDate() )
                empsIdSelected.retainAll(getEmpsIdWithExcludeCreatedAfterStartDate(personalDataHolder));
        }


        // Opens the "absent" spreadsheet; the HEAD and ROW names below must match the rows it
        // defines.
        xlsBegin("absent");
        // header
        xlsWriter().beginRow("HEAD");
            xlsWriter().setValue("CREATION", Common.dateToStr(new Date()));
            xlsWriter().setValue("DATEBEG", Common.formatDatetime(startDate));
            xlsWriter().setValue("DATEEND", Common.formatDatetime(nowDate));
        xlsWriter().endRow();

        // emps
        OrderedEmpsProvider xEmpProvider = new OrderedEmpsProvider(personalDataHolder);
        Set<Integer> xEmpsAbsentSorted;

        // Any order type not named below yields an empty set, so only the header gets written.
        switch( this.reportParamPanel.getOrderType() )
        {
            default:
                // nothing
                xEmpsAbsentSorted = new LinkedHashSet<Integer>();
                break;


            case DEP_NEST:
                xEmpsAbsentSorted = xEmpProvider.orderEmps( Collections.unmodifiableSet(empsIdSelected), OrderedEmpsProvider.OrderType.DEP_NEST);
                break;


            case DEP_ABC:
                xEmpsAbsentSorted = xEmpProvider.orderEmps( Collections.unmodifiableSet(empsIdSelected), OrderedEmpsProvider.OrderType.DEP_ABC );
                break;


            case EMP:
                xEmpsAbsentSorted = xEmpProvider.orderEmps( Collections.unmodifiableSet(empsIdSelected), OrderedEmpsProvider.OrderType.EMP );
                break;
        }

        // An id can be missing from the refreshed holder; such ids are skipped.
        for( Integer iEmpId : xEmpsAbsentSorted )
        {
            PersonalDataItem employee = personalDataHolder.getById(iEmpId);
            if (employee == null) 
            {
                continue;
            }

            for(PersonalDataItem.CodeKey empKey : employee.keys)
            {
                String empKeyString = CodeKeyDispFormat.detect(empKey.key).keyToString(empKey.key);

                // Writes one row per key, so an employee with two unseen non-empty keys appears
                // twice, and an employee whose keys were all seen or are all empty does not
                // appear.
                if ( !isEmptyKey(empKey.key)  && !keysActive.contains(empKeyString) )
                {
                    xlsWriter().beginRow("ROW");
                    xlsWriter().setValue("DEP", xEmpProvider.prepareDepPath(iEmpId));
                    xlsWriter().setValue("FIO", employee.name);
                    xlsWriter().setValue("KEY", empKeyString);
                    xlsWriter().setValue("TABID", employee.number);
                    xlsWriter().setValue("POSITION", employee.position);
                    xlsWriter().endRow();
                }
            }
        }

        // Ends the spreadsheet only after every row is written; an exception above skips this
        // call.
        xlsEnd(true);

    }




    /**
     * Returns the ids of available employees created before startDate, or with no creation time,
     * that are also known to the holder. If the query fails, the failure is logged and thrown, so
     * no report is written.
     */
    private Set<Integer> getEmpsIdWithExcludeCreatedAfterStartDate
        (PersonalDataHolder personalDataHolder) throws ReportingException
    {
        SqlConnection xSqlConnection = SqlPool.alloc();
        Set<Integer> filteredEmpsId = new HashSet<>();

        ResultSet xSqlRes = null;
        try
        {
            // Uses a strict less-than, so an employee created exactly at startDate is left out,
            // while a null CREATEDTIME is kept.
            String query =
                String.format("SELECT ID FROM PERSONAL " +
                        "WHERE TYPE='EMP' AND STATUS='AVAILABLE' " +
                        "AND (CREATEDTIME IS NULL OR CREATEDTIME<'%s')",
                        Common.formatDatetime(startDate));
            xSqlRes = xSqlConnection.query(query);

            while(xSqlRes.next())
            {
                int id = xSqlRes.getInt("ID");
                PersonalDataItem emp = personalDataHolder.getById(id);
                // Ids the holder does not know are dropped, so every returned id can be looked up
                // later.
                if (emp == null)
                    continue;

                filteredEmpsId.add(id);
            }
        }
        catch(Exception xE)
        {
            Common.logException(xE);
            throw new ReportingException(xE.toString(), false);
        }
        finally
        {
            // The connection goes back to the pool, and the result set is closed, on both success
            // and failure; an error while closing is ignored.
            SqlPool.release(xSqlConnection);
            try { if( xSqlRes != null ) xSqlRes.close(); } catch( SQLException xE ){}
        }
        return filteredEmpsId;
    }

}
