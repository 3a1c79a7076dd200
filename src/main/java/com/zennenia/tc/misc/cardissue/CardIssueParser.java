/*
 * Reads employee records from the PERSONAL table for a date range and hands each qualifying one,
 * as display-ready strings, to a CardIssueEventDispatcher. Callers must set the date range before
 * parse, may set a progress dialog and a dispatcher, and then call parse with the report type.
 * parse borrows a pooled SQL connection for parseImpl. parseImpl builds one WHERE clause,
 * optionally counts the matching rows for progress, streams the rows through processLogDbRow and
 * ends with onLogEnd. The type given to parse decides both the filter column and which rows are
 * kept.
 */
package com.zennenia.tc.misc.cardissue;

import com.zennenia.tc.Common;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

public class CardIssueParser {

    public class CartIssueParserException extends Exception {
        public CartIssueParserException(String s) {
            super(s);
        }
    }

    /**
     * Start and end of the half-open range [date1, date2). setDateRange stores copies, so later
     * changes to the caller's Date objects do not affect a parse.
     */
    Date date1 = null;
    Date date2 = null;
    CardIssueEventDispatcher eventDispatcher = null;

    ProgressDialog progressDialog = null;

    /**
     * Progress is reported to the dialog scaled into [progressMin, progressMax].
     */
    double progressMin = 0.0;
    double progressMax = 0.0;
    int processed;

    CardReportType type;

    public CardIssueParser() {
    }

    public void setDateRange(Date xDate1, Date xDate2) {
        date1 = (Date) xDate1.clone();
        date2 = (Date) xDate2.clone();
    }

    public void setProgressDialog(ProgressDialog xProgressDialog, double dProgressMin, double dProgressMax) {
        progressDialog = xProgressDialog;
        progressMin = dProgressMin;
        progressMax = dProgressMax;
    }

    public void setEventDispatcher(CardIssueEventDispatcher xDispatcher) {
        eventDispatcher = xDispatcher;
    }

    /**
     * Turns one result row into a dispatcher call, or returns early to skip it.
     */
    private void processLogDbRow(ResultSet xSqlRes) throws SQLException, XlReportWriter.EndRequest {
        Date xDate = null;
        Date xExpTime = null;
        xDate = xSqlRes.getTimestamp("CODEKEYTIME");
        // Rows without CODEKEYTIME fall back to CREATEDTIME, matching the OR in the issue-report
        // filter.
        if (xDate == null) xDate = xSqlRes.getTimestamp("CREATEDTIME");
        if ( type == CardReportType.CARD_EXPIRATION ) {
            xExpTime = xSqlRes.getTimestamp("EXPTIME");
            // Expiration reports skip rows that have no expiry time.
            if (xExpTime == null) return;
        }

        String sName = Common.bytesToStr(xSqlRes.getBytes("NAME"));
        String sTabId = Common.bytesToStr(xSqlRes.getBytes("TABID"));
        int iDepId = xSqlRes.getInt("PARENT_ID");
        // Guests are never reported.
        if (PersonalDataItem.EmpType.fromString(xSqlRes.getString("EMP_TYPE")) == PersonalDataItem.EmpType.GUEST) return;

        {
            // skip employees located anywhere under the card stop-list department
            for (PersonalDataItem item = Database.getPersonalDataHolder().getById(iDepId); item != null && !item.isRoot(); item = Database.getPersonalDataHolder().getById(item.parentId)) {
                // The direct department is checked too. The walk ends at the root, which is itself
                // not compared, or at an id the holder does not know.
                if (item.name.equals(Common.getStr("ReportTemplate.CardStopList"))) return;
            }
        }

        String sPos = Common.bytesToStr(xSqlRes.getBytes("POS"));

        String sCode;
        {
            byte[] bKey = xSqlRes.getBytes("CODEKEY");
            if (Common.isKeyOk(bKey)) {
                // Keys starting with 0x18 print byte 1 as three digits and bytes 2 to 3 as a
                // five-digit number; for example, 18 7B 30 39 gives 123,12345. Other valid keys
                // use the common key format, and invalid ones get the report.personal.noKey text.
                if (bKey[0] == 0x18) {
                    int iField1 = bKey[1] & 0xff;
                    int iField2 = ((bKey[2] & 0xff) << 8) + (bKey[3] & 0xff);
                    sCode = String.format("%03d,%05d", iField1, iField2);
                } else {
                    sCode = Common.keyToStr(bKey);
                }
            } else {
                sCode = Common.getStr("report.personal.noKey");
            }
        }

        if (eventDispatcher != null) eventDispatcher.onLogRow(xDate, sName, sTabId, sCode, iDepId, sPos, xExpTime);
    }

    private void parseImpl(SqlConnection xSqlConnection) throws SQLException, XlReportWriter.EndRequest {
        // Both dates are broken into calendar fields so they can be written into the SQL as
        // literal timestamps.
        Calendar xCal = Common.createCalendar();
        xCal.setTime(date1);
        int y1 = xCal.get( Calendar.YEAR );
        int m1 = xCal.get( Calendar.MONTH ) + 1;
        int d1 = xCal.get( Calendar.DATE );
        int h1 = xCal.get( Calendar.HOUR_OF_DAY );
        int i1 = xCal.get( Calendar.MINUTE );
        int s1 = xCal.get( Calendar.SECOND );
        xCal.setTime(date2);
        int y2 =  xCal.get( Calendar.YEAR );
        int m2 = xCal.get( Calendar.MONTH ) + 1;
        int d2 = xCal.get( Calendar.DATE ) ;
        int h2 = xCal.get( Calendar.HOUR_OF_DAY );
        int i2 = xCal.get( Calendar.MINUTE );
        int s2 = xCal.get( Calendar.SECOND );

        StringBuffer sb = new StringBuffer();
        // The OR pair is wrapped in parentheses so the status and type conditions appended next
        // apply to both alternatives. Without them, AND binds tighter and only the CREATEDTIME
        // branch would be restricted.
        if ( type == CardReportType.CARD_ISSUE ) {
            sb.append(String.format("(CODEKEYTIME>='%04d-%02d-%02d %02d:%02d:%02d' AND CODEKEYTIME<'%04d-%02d-%02d %02d:%02d:%02d' OR CREATEDTIME>='%04d-%02d-%02d %02d:%02d:%02d' AND CREATEDTIME<'%04d-%02d-%02d %02d:%02d:%02d')",
                    y1, m1, d1, h1, i1, s1, y2, m2, d2, h2, i2, s2, y1, m1, d1, h1, i1, s1, y2, m2, d2, h2, i2, s2));
        } else if ( type == CardReportType.CARD_EXPIRATION ) {
            sb.append(String.format("EXPTIME>='%04d-%02d-%02d %02d:%02d:%02d' AND EXPTIME<'%04d-%02d-%02d %02d:%02d:%02d'",
                    y1, m1, d1, h1, i1, s1, y2, m2, d2, h2, i2, s2));
        }
        sb.append(" AND STATUS='AVAILABLE' AND TYPE='EMP'");
        if ( type == CardReportType.CARD_ISSUE ) {
            sb.append(" ORDER BY CODEKEYTIME");
        } else if ( type == CardReportType.CARD_EXPIRATION ) {
            sb.append(" ORDER BY EXPTIME");
        }
        String whereStr = sb.toString();

        int iCount = 0;
        // The count is needed only for progress fractions, so it is skipped when there is no
        // dialog. With a dialog and zero matches, the method returns before onLogEnd; without a
        // dialog, onLogEnd is still called.
        if (progressDialog != null) {
            String sQuery = "SELECT COUNT(*) AS R FROM PERSONAL WHERE " + whereStr;

            ResultSet xSqlRes = xSqlConnection.query(sQuery);
            if (xSqlRes == null) return;
            xSqlRes.next();
            iCount = xSqlRes.getInt("R");
            xSqlRes.close();
            if (iCount < 1) return;
        }

        String sQuery = "SELECT CODEKEYTIME,NAME,TABID,CODEKEY,PARENT_ID,POS,EXPTIME,CREATEDTIME,EMP_TYPE FROM PERSONAL WHERE " + whereStr;
        ResultSet xSqlRes = xSqlConnection.query(sQuery);

        processed = 0;
        while (xSqlRes.next()) {
            // Progress is updated every 100 rows. For example, with 250 rows and a range of 0 to
            // 100, row 200 sets the value to 80.
            if (progressDialog != null && (processed % 100) == 0) {
                double d = processed;
                d /= iCount;
                progressDialog.setProgressValue(progressMin + (progressMax - progressMin) * d);
            }
            processLogDbRow(xSqlRes);
            processed++;
        }

        if (eventDispatcher != null) eventDispatcher.onLogEnd();
    }

    /**
     * Stores the type for parseImpl and processLogDbRow. The connection goes back to the pool in
     * every case. SQL errors are logged and rethrown as CartIssueParserException, while EndRequest
     * passes through unchanged.
     */
    public void parse(CardReportType type) throws CartIssueParserException, XlReportWriter.EndRequest {
        this.type = type;
        SqlConnection xConnection = null;
        try {
            xConnection = SqlPool.alloc();
            parseImpl(xConnection);
        } catch (SQLException xE) {
            Common.logException(xE);
            throw new CartIssueParserException("Error downloading log data from db: " + xE.toString());
        } finally {
            SqlPool.release(xConnection);
        }
    }

}
