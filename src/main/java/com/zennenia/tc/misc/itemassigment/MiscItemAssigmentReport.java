/*
 * Builds a spreadsheet report of item assign and revoke events from MISC_ITEMSASSLOG for a period
 * chosen on the parameter panel. execute checks that the panel is of this report's type and that
 * the period is valid, stores the panel, resets the progress UI and calls start. generateReport
 * reads the dates from the panel stored by execute, queries the log ordered by time, writes one
 * HEAD row and then one ROW per log entry. Each row resolves the item and employee names through
 * the personal-data holder and the operator login through a freshly loaded user list.
 */
package com.zennenia.tc.misc.itemassigment;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.users.UsersList;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MiscItemAssigmentReport extends Report {
    private UsersList usersList = null;
    private MiscItemAssigmentReportParamPanel reportParamPanel = null;

    @Override
    protected void generateReport() throws ReportingException, XlReportWriter.EndRequest, IOException {
        // The user list is reloaded from the database on each run so that operator logins can be
        // looked up from its cache below.
        usersList = new UsersList();
        usersList.updateFromDb();
        Date reportPeriodDate1 = reportParamPanel.getDatetime1();
        Date reportPeriodDate2 = reportParamPanel.getDatetime2();

        // The bounds are written as text literals for BETWEEN, which includes both ends, so a
        // period ending at 18:00:00 still takes rows stamped exactly 18:00:00.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date1Str = sdf.format(reportPeriodDate1);
        String date2Str = sdf.format(reportPeriodDate2);

        SqlConnection xSqlConnection = SqlPool.alloc();
        try {
            String query = "SELECT * FROM MISC_ITEMSASSLOG WHERE DATETIME BETWEEN '" + date1Str + "' AND '" +
                    date2Str + "' ORDER BY DATETIME";
            ResultSet xSqlRes = xSqlConnection.query(query);

            xlsBegin("misc_itemass");
            xlsWriter().beginRow("HEAD");
            xlsWriter().setValue("CREATION", Common.dateToStr(new Date()));
            xlsWriter().setValue("DATEBEG", Common.dateToStr(reportPeriodDate1));
            xlsWriter().setValue("DATEEND", Common.dateToStr(reportPeriodDate2));
            xlsWriter().endRow();

            while (xSqlRes.next()) {
                xlsWriter().beginRow("ROW");

                xlsWriter().setValue("DATE", Common.dateToStr(xSqlRes.getTimestamp("DATETIME")));
                // Any OPTYPE other than ASSIGN is labelled as a revoke.
                xlsWriter().setValue("EVENTTYPE", xSqlRes.getString("OPTYPE").equals("ASSIGN") ?
                        Common.getStr("Misc.ItemAssigmentReport.EventType.Assign") :
                        Common.getStr("Misc.ItemAssigmentReport.EventType.Revoke"));

                // Item and employee ids are both looked up in the personal-data holder; an id with
                // no entry is written as "???" and the row is still written.
                PersonalDataItem item = Database.getPersonalDataHolder().getById(xSqlRes.getInt("ITEMID"));
                if (item != null) {
                    xlsWriter().setValue("ITEMNAME", item.name);
                } else {
                    xlsWriter().setValue("ITEMNAME", "???");
                }

                PersonalDataItem emp = Database.getPersonalDataHolder().getById(xSqlRes.getInt("EMPID"));
                if (emp != null) {
                    xlsWriter().setValue("EMP", emp.name);
                } else {
                    xlsWriter().setValue("EMP", "???");
                }

                int userId = xSqlRes.getInt("USERID");
                String userLogin = usersList.getCachedUserLogin(userId);
                if (userLogin == null) {
                    // An uncached login is shown as the bare id in parentheses, e.g. user 42
                    // becomes "(42)".
                    userLogin = String.format("(%d)", userId);
                }
                xlsWriter().setValue("OPERATOR", userLogin);
                xlsWriter().endRow();
            }
            xlsEnd(true);
        } catch (SQLException xE) {
            Common.logException(xE);
            return;
        } finally {
            // The pooled connection is released on every exit, including the SQL error path and
            // any other exception.
            SqlPool.release(xSqlConnection);
        }
    }

    @Override
    public ReportParamPanel createReportParamPanel() {
        return new MiscItemAssigmentReportParamPanel();
    }

    @Override
    public void execute(ReportParamPanel xReportParamPanel) {
        // Any other panel type shows a generic internal error and the report does not start.
        if (!(xReportParamPanel instanceof MiscItemAssigmentReportParamPanel)) {
            Common.error(MainWindow.get(), Common.getStr("Common.genericInternalError"));
            return;
        }

        reportParamPanel = (MiscItemAssigmentReportParamPanel) xReportParamPanel;

        // Both dates must be set and the start must not be after the end; equal start and end
        // dates pass.
        if (reportParamPanel.getDatetime1() == null || reportParamPanel.getDatetime2() == null ||
                reportParamPanel.getDatetime1().after(reportParamPanel.getDatetime2())) {
            Common.info(MainWindow.get(), Common.getStr("ReportsTab.WrongPeriod"));
            return;
        }

        setProgressValue(0.0D);
        setCancelable(true, null);
        setTextFieldVisible(true);
        clearLog();
        setCloseAfterCompletion(true);
        start();
        xlsFree();
    }
}
