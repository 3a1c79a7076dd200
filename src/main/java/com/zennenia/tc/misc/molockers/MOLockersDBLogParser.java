/*
 * Reads MISC_MOLOCKERS_LOG rows whose ACTIONTIME lies in a date range, in time order, and passes
 * each row that survives the filters to the event dispatcher as an Event. setDateRange has to be
 * called before parse, because parseImpl reads both dates. The other setters are optional. The
 * device and locker filters are pushed into the SQL WHERE clause when they allow it, and all three
 * filters are applied again per row. When a progress dialog is set, a count query runs first so
 * progress can be scaled between the given minimum and maximum.
 */
package com.zennenia.tc.misc.molockers;

import com.zennenia.tc.Common;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlReportWriter.EndRequest;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

public class MOLockersDBLogParser
{
    private Date startDate = null;
    private Date endDate = null;
    private MOLockersLogEventDispatcher eventDispatcher = null;
    private ProgressDialog progressDialog = null;
    private double progressMin = 0.f;
    private double progressMax = 0.f;
    private IdFilter deviceFilter = null;
    private IdFilter lockersFilter = null;
    private IdFilter empFilter = null;

    MOLockersDBLogParser() { }

    public void setDateRange(Date startDate, Date endDate){
        // Copying the dates means later changes to the caller's Date objects do not move the
        // range.
        this.startDate = (Date) startDate.clone();
        this.endDate = (Date) endDate.clone();
    }

    public void setProgressDialog(ProgressDialog processDialog, double progressMin, double progressMax){
        progressDialog = processDialog;
        this.progressMin = progressMin;
        this.progressMax = progressMax;
    }

    void setDeviceFilter(IdFilter value) {
        deviceFilter = value;
    }

    public void setMOLockersFilter(IdFilter value) {
        lockersFilter = value;
    }

    void setEmpFilter(IdFilter value) {
        empFilter = value;
    }

    public void setEventDispatcher(MOLockersLogEventDispatcher dispatcher){
        eventDispatcher = dispatcher;
    }

    /**
     * Each filter is checked as soon as its column is read, so rejected rows skip the remaining
     * reads; isFiltered returning true keeps the row. An ACTION text that matches no enum constant
     * makes valueOf throw. That exception is not caught in parseImpl, so parse logs it and the
     * rest of the rows are skipped.
     */
    private void processLogDbRow(ResultSet sqlResult)
            throws SQLException, ReportingException, EndRequest
    {
        MOLockersLogEventDispatcher.Event event = new MOLockersLogEventDispatcher.Event();
        event.deviceID = sqlResult.getInt("DEVICEID");

        if ((deviceFilter != null) && !deviceFilter.isFiltered(event.deviceID))
            return;
        event.cellID = sqlResult.getInt("CELLID");
        if ((lockersFilter != null) && !lockersFilter.isFiltered(event.cellID)) {
            return;
        }
        event.personalID = sqlResult.getInt("PERSONALID");
        if ((empFilter != null) && !empFilter.isFiltered(event.personalID)) {
            return;
        }
        event.action = MOLockersLogEventDispatcher.Action.valueOf(sqlResult.getString("ACTION"));
        event.time = sqlResult.getTimestamp("ACTIONTIME");

        if(eventDispatcher != null) {
            eventDispatcher.onEventLog(event);
        }
    }

    /**
     * Calendar months start at 0, hence the +1; MONTH 0 is written as 01. The range is half-open:
     * the start is inclusive and the end exclusive.
     */
    private void parseImpl(SqlConnection connection)
            throws SQLException, EndRequest
    {
        Calendar calendar = Common.createCalendar();
        calendar.setTime(startDate);
        int y1 = calendar.get(Calendar.YEAR);
        int m1 = calendar.get(Calendar.MONTH) + 1;
        int d1 = calendar.get(Calendar.DAY_OF_MONTH);
        int h1 = calendar.get(Calendar.HOUR_OF_DAY);
        int i1 = calendar.get(Calendar.MINUTE);
        int s1 = calendar.get(Calendar.SECOND);
        calendar.setTime(endDate);
        int y2 = calendar.get(Calendar.YEAR);
        int m2 = calendar.get(Calendar.MONTH) + 1;
        int d2 = calendar.get(Calendar.DAY_OF_MONTH);
        int h2 = calendar.get(Calendar.HOUR_OF_DAY);
        int i2 = calendar.get(Calendar.MINUTE);
        int s2 = calendar.get(Calendar.SECOND);
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("ACTIONTIME>='%04d-%02d-%02d %02d:%02d:%02d' " +
                        "AND ACTIONTIME<'%04d-%02d-%02d %02d:%02d:%02d'", y1, m1, d1, h1, i1, s1, y2, m2, d2, h2, i2, s2));
        // An IN clause is added only for a filter that is active and can be optimized. Other
        // filters are enforced only in processLogDbRow, and the employee filter never reaches the
        // SQL.
        if((deviceFilter != null) && deviceFilter.isActive() && deviceFilter.canBeOptimized()) {
            sb.append(" AND DEVICEID IN (");
            sb.append(deviceFilter.getWhereList());
            sb.append(")");
        }
        if((lockersFilter != null) && lockersFilter.isActive() && lockersFilter.canBeOptimized()) {
            sb.append(" AND CELLID IN (");
            sb.append(lockersFilter.getWhereList());
            sb.append(")");
        }

        String whereStr = sb.toString();

        String query;
        ResultSet result;
        int processed;
        int iCount = 0;

        // get total logs count
        if(progressDialog != null){
            query = "SELECT COUNT(*) AS R FROM MISC_MOLOCKERS_LOG WHERE " + whereStr;
            result = connection.query(query);
            result.next();
            iCount = result.getInt("R");
            result.close();
            if(iCount < 1) {
                return;
            }
        }

        query = "SELECT * FROM MISC_MOLOCKERS_LOG WHERE " + whereStr + " ORDER BY ACTIONTIME";
        result = connection.query(query);
        try {
            processed = 0;
            while (result.next()) {
                // Progress is updated every 100 rows. For example, with a minimum of 0.2, a
                // maximum of 0.8 and 500 of 1000 rows processed, the value is 0.2 + 0.6 × 0.5 =
                // 0.5.
                if ((progressDialog != null) && (processed % 100 == 0)) {
                    double d = processed;
                    d /= iCount;
                    progressDialog.setProgressValue(progressMin + (progressMax - progressMin) * d);
                }
                processLogDbRow(result);
                ++processed;
            }
        } catch (ReportingException e) {
            Common.logException(e);
        } finally {
            result.close();
        }
    }

    /**
     * EndRequest is re-thrown so the caller can stop. Any other exception, including a failed
     * allocation or query, is only logged, and the connection goes back to the pool in every case.
     */
    public void parse()
            throws EndRequest
    {
        SqlConnection connection = null;
        try {
            connection = SqlPool.alloc();
            parseImpl(connection);
        } catch (EndRequest endRequest) {
            throw endRequest;
        } catch (Exception xE) {
            Common.logException(xE);
        } finally {
            SqlPool.release(connection);
        }
    }
}
