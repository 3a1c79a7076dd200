/*
 * Runs an external report program chosen by a report index. generateReport gathers employee ids,
 * either from the panel's active filter or from a query for available employees. It writes them,
 * with the panel's period, into a temporary key=value .cfg file. It then launches the command
 * stored under MISC_REPORT<index>_CMD, passing that file's path. execute checks the panel type,
 * stores the panel in a field that generateReport reads, sets up the progress dialog and calls
 * start.
 */
package com.zennenia.tc.misc.customreports;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.OsType;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

public class CustomReport extends Report {

    /**
     * The index selects the global command parameter; for example, index 3 makes generateReport
     * read MISC_REPORT3_CMD.
     */
    public CustomReport(int xReportTypeIndex) {
        reportTypeIndex = xReportTypeIndex;
    }

    private CustomReportParamPanel reportParamPanel = null;
    private int reportTypeIndex = 0;

    @Override
    public ReportParamPanel createReportParamPanel() {
        return new CustomReportParamPanel();
    }

    @Override
    public void execute(ReportParamPanel xReportParamPanel) {
        // For any other panel type, a generic internal error is shown and the report never starts.
        if (!(xReportParamPanel instanceof CustomReportParamPanel)) {
            Common.error(MainWindow.get(), Common.getStr("Common.genericInternalError"));
            return;
        }
        // generateReport reads this field, so it has to be assigned before start() is called.
        reportParamPanel = (CustomReportParamPanel) xReportParamPanel;

        setProgressValue(0.0);
        setCancelable(true, null);
        setTextFieldVisible(false);
        clearLog();
        setCloseAfterCompletion(true);
        start();

        reportParamPanel = null;
    }

    @Override
    @SuppressWarnings({"UnusedAssignment", "CallToThreadDumpStack"})
    protected void generateReport() throws Exception {
        Set<Integer> empSet = null;
        // When the filter is active, its id set is used with id 0 removed, so 0 never appears in
        // the EmpSet line.
        if (reportParamPanel.getEmpFilter().isActive()) {
            empSet = reportParamPanel.getEmpFilter().getIdSet();
            empSet.remove(0);
        }
        else {
            // Without a filter, every PERSONAL row with type EMP and status AVAILABLE is
            // collected. A query failure is only logged, so the set may end up empty or partial
            // instead of raising an error.
            empSet = new HashSet<Integer>();
            SqlConnection xSqlConnection = SqlPool.alloc();
            try {
                ResultSet xSqlRes = xSqlConnection.query("SELECT ID FROM PERSONAL WHERE TYPE='EMP' AND STATUS='AVAILABLE'");
                while (xSqlRes.next()) {
                    empSet.add(xSqlRes.getInt("ID"));
                }
            }
            catch (Exception xE) {
                Common.logException(xE);
            }
            finally {
                // The connection goes back to the pool whether or not the query succeeded.
                SqlPool.release(xSqlConnection);
                xSqlConnection = null;
            }
        }
        // Joins ids with commas: {3, 7, 12} becomes "3,7,12" in HashSet iteration order, which is
        // unspecified. An empty set gives an empty string.
        StringBuilder empSetStr = new StringBuilder(10000);
        for (Integer empId : empSet) {
            if (empSetStr.length() > 0) {
                empSetStr.append(",");
            }
            empSetStr.append(empId.intValue());
        }

        File cfgFile = null;
        try {
            cfgFile = File.createTempFile("tc-tmp", ".cfg");
        }
        catch (IOException xEx) {
            Common.logException(xEx);
            throw new ReportingException("Failed to create file (IOException): " + xEx.getMessage());
        }
        // The file is removed only when the JVM exits, not when the launched program finishes, so
        // that program can still read it.
        cfgFile.deleteOnExit();

        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(cfgFile));
            // The file has three lines, PeriodFrom=, PeriodTill= and EmpSet=, in that order.
            writer.write("PeriodFrom=");
            writer.write(Common.formatDatetime(reportParamPanel.getDatetime1()));
            writer.newLine();
            writer.write("PeriodTill=");
            writer.write(Common.formatDatetime(reportParamPanel.getDatetime2()));
            writer.newLine();
            writer.write("EmpSet=");
            writer.write(empSetStr.toString());
            writer.newLine();
        }
        catch (IOException xEx) {
            Common.logException(xEx);
            throw new ReportingException("Failed to write .cfg file (IOException): " + xEx.getMessage());
        }
        finally {
            // Closing flushes the BufferedWriter, so a failure here can still lose data; it is
            // reported the same way as a write failure.
            try {
                if (writer != null) {
                    writer.close();
                }
            }
            catch (Exception e) {
                Common.logException(e);
                throw new ReportingException("Failed to write .cfg file (IOException): " + e.getMessage());
            }
        }

        String cmdParamName = "MISC_REPORT" + reportTypeIndex + "_CMD";
        String cmdParamValue = Globals.get().getString(cmdParamName);
        // An empty command value stops the report before anything is launched.
        if (cmdParamValue.length() < 1) {
            throw new ReportingException("ERROR: Parameter is not set: " + cmdParamName);
        }

        ProcessBuilder pb;
        if (Common.getOsType() == OsType.WINDOWS) {
            // launch through the shell's "start" command
            pb = new ProcessBuilder("cmd.exe", "/C", "start", cmdParamValue, "\"" + cfgFile.getAbsolutePath() + "\"");
        }
        else {
            // The path is passed as a single argument. Without a shell no quoting is needed.
            pb = new ProcessBuilder(cmdParamValue, cfgFile.getAbsolutePath());
        }
        try {
            // The process is started but not waited on. Its exit status and output are ignored,
            // and the method returns as soon as it has launched.
            pb.start();
        }
        catch (Exception xE) {
            Common.logException(xE);
            throw new ReportingException("ERROR: Failed to start the process: " + xE.getMessage());
        }
    }
}
