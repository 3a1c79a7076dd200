/*
 * Runs the access report inside a progress dialog. The constructor wires the report to a new
 * writer, a data loader, DemoAccessService and a callback service built from the dialog's own
 * methods. progressProcess generates the workbook and opens it; on I/O, SQL or log parser failures
 * it logs, adds a message line and keeps the dialog open.
 */
package com.zennenia.tc.reports.nu2.accessreport;

import com.zennenia.tc.Common;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlFile;

import java.awt.Window;
import java.io.IOException;
import java.sql.SQLException;

public class AccessReportProgressDialog extends ProgressDialog {

    private final AccessReport reportProvider;

    public AccessReportProgressDialog(Window ownerDialog, String title, AccessReportConfiguration currentReportParam) {
        super(ownerDialog, title);

        reportProvider = new AccessReport(
                new AccessReportWriter(),
                new AccessReportDataLoader(),
                new DemoAccessService(),
                new CallbackService(this::addLogLine, this::setProgressValue, this::toBeTerminated, this::onError),
                currentReportParam);
    }

    @Override
    protected void progressProcess() {
        setTextFieldVisible(true);
        setCloseAfterCompletion(true);

        try {
            XlFile xlFile = reportProvider.generateReport();
            xlFile.open();
        } catch (IOException | SQLException | DbLogParser.DbLogParserException xE) {
            Common.logException(xE);
            addLogLine(Common.getStr("Reporter.ExceptionError", xE.toString()));
            // After a failure the dialog stays open instead of closing on completion.
            setCloseAfterCompletion(false);
        }
    }

    /**
     * ReportingExceptions forwarded by the report are shown as an error with this dialog as
     * parent.
     */
    private void onError(ReportingException exception) {
        Common.error(this, exception.getMessage());
    }

}
