/*
 * Builds a spreadsheet report of parking sessions from the MISC_NP table for a chosen set of
 * employee ids and a date range. The caller sets the range and ids through the two setters, then
 * calls execute, which checks them, prepares the progress window, starts the run and frees the
 * spreadsheet writer. generateReport writes one HEAD row, counts the matching records, then writes
 * one ROW per record. Progress is reported as the share of that count already written.
 */
package com.zennenia.tc.misc.nimelparking;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.personal.PersonalDataHolder;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Set;

public class NpReport extends Report {

    private Date beginning;
    private Date ending;

    private Set<Integer> ids;

    @Override
    protected void generateReport() throws ReportingException, IOException, XlReportWriter.EndRequest {
        // Opens the workbook from the "miscnp" template; the success, empty and error paths below
        // each close it with xlsEnd.
        xlsBegin("miscnp");

        xlsWriter().beginRow("HEAD");
        xlsWriter().setValue("CREATION", Common.dateToStr(new Date()));
        xlsWriter().setValue("DATEBEG", Common.dateToStr(beginning));
        xlsWriter().setValue("DATEEND", Common.dateToStr(ending));
        xlsWriter().endRow();

        SqlConnection connection = SqlPool.alloc();
        try {
            // Joins the ids into a comma-separated SQL list, e.g. ids {3, 7} give "3, 7"; execute
            // refuses an empty set, so the IN list is never empty when reached that way.
            String list = "";
            boolean first = true;
            for (Integer id : ids) {
                if (!first) {
                    list += ", ";
                }
                list += id;
                if (first) {
                    first = false;
                }
            }
            // Both queries share this clause, so the count matches the rows listed: only sessions
            // with an entry time and an exit time inside the range, with the two placeholders
            // bound to beginning then ending.
            String where = "WHERE EMP_ID IN (" + list + ") AND (EXIT_TIME BETWEEN ? AND ?) AND ENTRY_TIME IS NOT NULL";
            String query = "SELECT COUNT(*) AS COUNT FROM MISC_NP " + where;
            ResultSet result = connection.query(query, beginning, ending);

            // Serves as the progress denominator below; it stays 0 if the count query yields no
            // row.
            int count = 0;
            if (result.next()) {
                count = result.getInt("COUNT");
            }

            // With no matching sessions, progress jumps to 100 and the workbook is closed as
            // successful with only the header row.
            if (count == 0) {
                setProgressValue(100.0);
                xlsEnd(true);
                return;
            }

            query = "SELECT EMP_ID, PAYMENT, MODE, COMETO, ENTRY_TIME, EXIT_TIME FROM MISC_NP " + where;
            result = connection.query(query, beginning, ending);

            int processed = 0;
            PersonalDataHolder holder = Database.getPersonalDataHolder();
            while (result.next()) {
                int id = result.getInt("EMP_ID");
                PersonalDataItem emp = holder.getById(id);
                String lp = emp.name;
                // Department column is the employee's path string in the personnel hierarchy,
                // requested with the flag false.
                String dep = holder.getPathStr(emp, false);
                // Empty MODE or COMETO bytes are replaced by localized "not specified" text so the
                // cell is never blank.
                String mode = Common.bytesToStr(result.getBytes("MODE"));
                if (mode.isEmpty()) {
                    mode = Common.getStr("Misc.Np.Mode.NotSpecified");
                }
                String comeTo = Common.bytesToStr(result.getBytes("COMETO"));
                if (comeTo.isEmpty()) {
                    comeTo = Common.getStr("Misc.Np.ComeTo.NotSpecified");
                }
                Date entryTime = result.getTimestamp("ENTRY_TIME");
                Date exitTime = result.getTimestamp("EXIT_TIME");
                int price = result.getInt("PAYMENT");

                xlsWriter().beginRow("ROW");
                xlsWriter().setValue("LP", lp);
                xlsWriter().setValue("DEP", dep);
                xlsWriter().setValue("MODE", mode);
                xlsWriter().setValue("COMETO", comeTo);
                xlsWriter().setValue("ENTRYTIME", Common.formatDatetime(entryTime));
                xlsWriter().setValue("EXITTIME", Common.formatDatetime(exitTime));
                xlsWriter().setValue("PAYMENT", Integer.toString(price));
                xlsWriter().endRow();

                processed++;

                // E.g. after 3 of 12 rows the share is 0.25, so progress is set to 25.0.
                double persent = (double) processed / count;
                setProgressValue(100.0 * persent);
            }

            xlsEnd(true);
        }
        catch (SQLException ex) {
            Common.logException(ex);
            Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
            xlsEnd(false);
        }
        finally {
            // Returns the connection to the pool on every path, including the early return and the
            // error case.
            SqlPool.release(connection);
        }
    }

    @Override
    public ReportParamPanel createReportParamPanel() {
        // No parameter panel; all parameters come from setDateRange and setIds.
        return null;
    }

    @Override
    public void execute(ReportParamPanel xReportParamPanel) {
        // Requires both dates, beginning strictly before ending, and at least one id; otherwise a
        // generic error is shown and nothing runs.
        if ((beginning == null) || (ending == null) || (beginning.compareTo(ending) >= 0) || (ids == null) || (ids.isEmpty())) {
            Common.error(MainWindow.get(), Common.getStr("Common.genericInternalError"));
            return;
        }

        setProgressValue(0.0);
        setCancelable(true, null);
        setTextFieldVisible(true);
        clearLog();
        setCloseAfterCompletion(true);

        start();
        xlsFree();
    }

    /**
     * Must be called before execute, together with setIds.
     */
    public void setDateRange(Date beginning, Date ending) {
        this.beginning = beginning;
        this.ending = ending;
    }

    public void setIds(Set<Integer> ids) {
        this.ids = ids;
    }

}
