/*
 * Reads tariff log records whose LOGTIME lies in a configured half-open date range and passes each
 * one to a listener. Callers set the range, and optionally a progress dialog and an event
 * dispatcher, before calling parse. parse takes a pooled SQL connection, turns SQL errors into the
 * nested exception and returns the connection in all cases. parseImpl builds the time filter,
 * counts rows when progress is shown, then streams the joined rows through processLogDbRow to the
 * dispatcher and finally signals completion.
 */
package com.zennenia.tc.misc.tariff.tarifflogdb;

import com.zennenia.tc.Common;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

public class TariffDbLogParser {

    public class TariffDbLogParserException extends Exception {
        public TariffDbLogParserException(String str) { super(str); }
    }

    Date date1 = null;
    Date date2 = null;
    TariffLogEventDispatcher eventDispatcher = null;
    ProgressDialog progressDialog = null;
    double progressMin = 0.0;
    double progressMax = 0.0;

    /**
     * Must be called before parse, since parseImpl reads both dates; the clones keep later changes
     * to the caller's objects out of the query.
     */
    public void setDateRange(Date date1, Date date2){
        this.date1 = (Date) date1.clone();
        this.date2 = (Date) date2.clone();
    }

    /**
     * progressMin and progressMax bound the slice of the dialog's scale that this parse fills.
     */
    public void setProgressDialog(ProgressDialog progressDialog, double progressMin, double progressMax){
        this.progressDialog = progressDialog;
        this.progressMin = progressMin;
        this.progressMax = progressMax;
    }

    public void setEventDispatcher(TariffLogEventDispatcher eventDispatcher){
        this.eventDispatcher = eventDispatcher;
    }

    public void parse() throws TariffDbLogParserException, XlReportWriter.EndRequest {
        SqlConnection sqlConnection = null;
        try {
            sqlConnection = SqlPool.alloc();
            parseImpl(sqlConnection);
        } catch(SQLException e){
            throw new TariffDbLogParserException("Error downloading log data from db: " + e.toString());
        } finally {
            SqlPool.release(sqlConnection);
        }            
    }
    
    /**
     * The row count is only queried when a progress dialog is set; otherwise iCount stays 0 and is
     * never divided by.
     */
    private void parseImpl(SqlConnection sqlConnection) throws SQLException, XlReportWriter.EndRequest {
        ResultSet sqlRes = null;
                
        //select date
        Calendar xCal = Common.createCalendar();
        xCal.setTime(date1);
        int y1 = xCal.get(Calendar.YEAR);
        // Calendar months start at zero, so January is 0 here and becomes 1 in the SQL literal.
        int m1 = xCal.get(Calendar.MONTH)+1;
        int d1 = xCal.get(Calendar.DAY_OF_MONTH);
        int h1 = xCal.get(Calendar.HOUR_OF_DAY);
        int mm1 = xCal.get(Calendar.MINUTE);
        int s1 = xCal.get(Calendar.SECOND);
        
        xCal.setTime(date2);
        int y2 = xCal.get(Calendar.YEAR);
        int m2 = xCal.get(Calendar.MONTH)+1;
        int d2 = xCal.get(Calendar.DAY_OF_MONTH);
        int h2 = xCal.get(Calendar.HOUR_OF_DAY);
        int mm2 = xCal.get(Calendar.MINUTE);
        int s2 = xCal.get(Calendar.SECOND);
        
        StringBuffer sb = new StringBuffer();
        // The start is inclusive and the end exclusive, so back-to-back ranges share no rows.
        sb.append(String.format(
            "LOGTIME>='%04d-%02d-%02d %02d:%02d:%02d' AND LOGTIME<'%04d-%02d-%02d %02d:%02d:%02d'",
            y1,m1,d1,h1,mm1,s1,
            y2,m2,d2,h2,mm2,s2
            ));
        String whereStr = sb.toString();
        
        //query count
        int iCount = 0;
        if(this.progressDialog != null){
            String sQuery = 
                "SELECT COUNT(*) AS R FROM SP_SRT_LOG WHERE " +
                whereStr;

            sqlRes = sqlConnection.query(sQuery);
            sqlRes.next();
            iCount = sqlRes.getInt("R");
            sqlRes.close();
            // With a dialog and no matching rows, the method returns before onTariffLogResult, so
            // the dispatcher gets no completion call.
            if(iCount < 1) return;
        }
        
        //query items
        String sQuery = 
            "SELECT SP_SRT_LOG.ID,LOGTIME,PERSONAL.NAME,SP_SRT_TARIFFS.NAME,TIME1,TIME2,SP_SRT_LOG.S1,SP_SRT_LOG.S2,SP_SRT_LOG.S3 " +
            "FROM SP_SRT_LOG " +
            "INNER JOIN PERSONAL ON SP_SRT_LOG.OBJID=PERSONAL.ID " +
            "INNER JOIN SP_SRT_TARIFFS ON SP_SRT_LOG.TARIFFID=SP_SRT_TARIFFS.ID " + 
            "WHERE " +
            whereStr;
        
        sqlRes = sqlConnection.query(sQuery);
        try {
            int iProcessed = 0;
            while(sqlRes.next()){
                // The dialog is updated once per 100 rows. For example, with min 0.2, max 0.8 and
                // 500 rows, at row 200 d is 0.4 and the value is 0.2 + 0.6 * 0.4 = 0.44.
                if(this.progressDialog != null && iProcessed%100 == 0){
                    double d = iProcessed;
                    d /= iCount;

                    this.progressDialog.setProgressValue(this.progressMin + (this.progressMax - this.progressMin) * d);
                }
            
                processLogDbRow(sqlRes);
                iProcessed ++;
            }
        
            // Completion is signalled only after every row is handled; an exception from a row
            // skips it, but the finally still closes the result set.
            if(this.eventDispatcher != null)
                this.eventDispatcher.onTariffLogResult();
        } finally {
            sqlRes.close();
        }
    }
    
    private void processLogDbRow(ResultSet sqlRes) throws SQLException, XlReportWriter.EndRequest {
        int id = sqlRes.getInt("ID");
        Date logDatetime = sqlRes.getTimestamp("LOGTIME");
        String empName = Common.bytesToStr(sqlRes.getBytes("PERSONAL.NAME"));
        String tariffName = Common.bytesToStr(sqlRes.getBytes("SP_SRT_TARIFFS.NAME"));
        Date time1 = sqlRes.getTimestamp("TIME1");
        Date time2 = sqlRes.getTimestamp("TIME2");
        // getDouble yields 0 for SQL NULL, so a missing value reaches the dispatcher as 0.0, not
        // null.
        Double s1 = sqlRes.getDouble("SP_SRT_LOG.S1");
        Double s2 = sqlRes.getDouble("SP_SRT_LOG.S2");
        Double s3 = sqlRes.getDouble("SP_SRT_LOG.S3");
        
        if(this.eventDispatcher != null)
            this.eventDispatcher.onTariffLog(id, logDatetime, empName, tariffName, time1, time2, s1, s2, s3);        
    }
            
}
