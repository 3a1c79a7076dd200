/*
 * A progress dialog runs the lite work-time report through ReportDesktopManager. It connects the
 * report's log, progress, cancellation and error callbacks to this dialog's own methods.
 */
package com.zennenia.tc.reports.nu2.workuniversallitereport;

import com.zennenia.tc.Common;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.db.orm.repository.PersonalRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.misc.urwlite.model.URWLiteReportDTO;
import com.zennenia.tc.reports.ReportProvider;
import com.zennenia.tc.reports.fw.ReportingException;

import java.awt.Window;
import java.io.IOException;
import java.sql.SQLException;

import org.jspecify.annotations.NonNull;

public class WorkUniversalLiteReportProgressDialog extends ProgressDialog {
    private final ReportDesktopManager workUniversalLiteReportManager;

    public WorkUniversalLiteReportProgressDialog(Window ownerDialog, String title, @NonNull URWLiteReportDTO currentReportParam) {
        super(ownerDialog, title);
        PersonalRepo personalRepository = RepositoryProvider.getInstance().getRepository(PersonalRepo.class);
        // The current time is the action date, so relative period types resolve against the moment
        // the dialog is built.
        ReportProvider reportProvider = new WorkUniversalLiteReport(currentReportParam, new java.util.Date(), personalRepository, this::addLogLine,
            this::setProgressValue, this::toBeTerminated, this::onError);
        this.workUniversalLiteReportManager = new ReportDesktopManager(reportProvider);
    }

    @Override
    protected void progressProcess() {
        setTextFieldVisible(true);
        // By default the dialog closes itself once the report finishes.
        setCloseAfterCompletion(true);

        try {
            workUniversalLiteReportManager.execute();
        } catch (IOException | SQLException | DbLogParser.DbLogParserException xE) {
            Common.logException(xE);
            addLogLine(Common.getStr("Reporter.ExceptionError", xE.toString()));
            // On failure the dialog stays open so the error line written to its log remains
            // visible.
            setCloseAfterCompletion(false);
        }
    }

    /**
     * Reporting errors forwarded by the report are shown as an error message with this dialog as
     * parent.
     */
    private void onError(ReportingException exception) {
        Common.error(this, exception.getMessage());
    }
}
