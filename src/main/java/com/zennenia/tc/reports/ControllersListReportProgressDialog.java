/*
 * Runs a ControllersListReport inside a progress dialog. The constructor hands the report this
 * dialog's log, progress, termination and error callbacks, and progressProcess then generates the
 * report. IOException and SQLException are logged and shown as a log line, with the dialog left
 * open. ReportingException reaches onError, which shows it in a message over the main window.
 */
package com.zennenia.tc.reports;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.misc.controllers.dto.ControllersListReportDTO;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.nu2.ControllersListReport;

import java.awt.Window;
import java.io.IOException;
import java.sql.SQLException;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.NullMarked;

@NullMarked
public class ControllersListReportProgressDialog extends ProgressDialog
{
    ControllersListReport controllersListReport;

    public ControllersListReportProgressDialog(Window xOwnerDialog, String sTitle, @NonNull final ControllersListReportDTO currentReportParam)
    {
        super(xOwnerDialog, sTitle);

        // The method references bind to this dialog, so the report's log lines and progress values
        // appear here, and the report can query toBeTerminated.
        controllersListReport = new ControllersListReport(
                currentReportParam, this::addLogLine, this::setProgressValue, this::toBeTerminated,
                this::onError);
    }

    @Override
    protected void progressProcess()
    {
        setTextFieldVisible(true);
        // Auto-close is enabled for the success path; the catch block turns it off again.
        setCloseAfterCompletion(true);

        try {
            this.controllersListReport.generateReport();
        } catch (IOException | SQLException xE) {
            Common.logException(xE);
            setTextFieldVisible(true);
            addLogLine(Common.getStr("Reporter.ExceptionError", xE.toString()));
            // Keeps the dialog open after a failure so the error line stays readable.
            setCloseAfterCompletion(false);
        }
    }

    /**
     * The message is shown over MainWindow.get(), not over this dialog.
     */
    public void onError(ReportingException exception) {
        Common.error(MainWindow.get(), exception.getMessage());
    }
}
