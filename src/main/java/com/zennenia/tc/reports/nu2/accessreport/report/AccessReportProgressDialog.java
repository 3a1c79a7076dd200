/*
 * Runs access report generation inside a ProgressDialog and opens the finished spreadsheet. The
 * constructor wires an AccessReport to its writer, data loader, localization, collator and access
 * calculation service. It also routes the report's log lines, progress values and cancel checks
 * back to this dialog through a CallbackService. progressProcess handles each failure type by
 * logging it, showing an error and adding a log line, then keeps the dialog open; a cancelled run
 * ends quietly.
 */
package com.zennenia.tc.reports.nu2.accessreport.report;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.nu2.accessreport.calculation.AccessCalculationLog;
import com.zennenia.tc.reports.nu2.accessreport.calculation.AccessCalculationProcessor;
import com.zennenia.tc.reports.nu2.accessreport.calculation.AccessCalculationService;
import com.zennenia.tc.reports.nu2.accessreport.configuration.AccessReportConfiguration;
import com.zennenia.tc.reports.nu2.accessreport.server.ServerAccessGateway;
import com.zennenia.tc.reports.nu2.accessreport.server.ServerAccessMessageCodec;
import com.zennenia.tc.reports.nu2.accessreport.server.ServerAccessReplySource;
import com.zennenia.tc.reports.nu2.accessreport.server.mapper.ServerAccessReplyMapper;
import com.zennenia.tc.reports.nu2.accessreport.server.mapper.ServerAccessRequestMapper;
import com.zennenia.tc.reports.xl.XlFile;

import java.awt.Window;
import java.io.IOException;
import java.sql.SQLException;
import java.text.Collator;
import java.util.concurrent.atomic.AtomicBoolean;

public class AccessReportProgressDialog extends ProgressDialog {

    private final AccessReport reportProvider;
    /**
     * Ensures showErrorOnce displays at most one message box for the life of this dialog.
     */
    private final AtomicBoolean errorShown = new AtomicBoolean(false);

    public AccessReportProgressDialog(Window ownerDialog, String title, AccessReportConfiguration currentReportParam) {
        super(ownerDialog, title);
        // Log lines, progress values and termination checks from the report go to this dialog's
        // own methods.
        reportProvider = new AccessReport(
                new AccessReportWriter(),
                new AccessReportDataLoader(),
                new CallbackService(this::addLogLine, this::setProgressValue, this::toBeTerminated),
                currentReportParam,
                new AccessReportClock(),
                new AccessReportLocalization(),
                createAccessCalculationService(),
                Collator.getInstance());
    }

    /**
     * The two configuration flags set trace and debug logging on one shared AccessCalculationLog.
     * The codec, gateway and mappers are built once and captured by the supplier, so each
     * ServerAccessReplySource it creates shares them.
     */
    private AccessCalculationService createAccessCalculationService() {
        AccessCalculationLog log = new AccessCalculationLog(
                Configuration.get().getValueBoolean("AccessReport.AccessCalculation.Trace"),
                Configuration.get().getValueBoolean("AccessReport.AccessCalculation.Debug"));

        ServerAccessMessageCodec messageCodec = new ServerAccessMessageCodec();
        ServerAccessGateway gateway = new ServerAccessGateway(messageCodec, log);
        ServerAccessRequestMapper requestMapper = new ServerAccessRequestMapper();
        ServerAccessReplyMapper replyMapper = new ServerAccessReplyMapper();
        AccessCalculationProcessor processor = new AccessCalculationProcessor(
                log,
                AccessCalculationProcessor.DEFAULT_REPLY_TIMEOUT,
                AccessCalculationProcessor.DEFAULT_REPLY_POLL_INTERVAL);

        return new AccessCalculationService(
                () -> new ServerAccessReplySource(gateway, messageCodec, requestMapper, replyMapper, log),
                processor,
                log);
    }

    @Override
    protected void progressProcess() {
        setTextFieldVisible(true);
        // Closing after completion is the default. Each error branch below turns it off so the
        // user can read the log, while a cancelled run leaves it on.
        setCloseAfterCompletion(true);
        try {
            XlFile xlFile = reportProvider.generateReport();
            // The file is opened only after generation returns; an IOException from opening it is
            // handled by the IOException branch as well.
            xlFile.open();
        } catch (ReportingException exception) {
            Common.logException(exception);
            String message = exception.getMessage();
            // A null exception message gives no message box, only the log line below.
            if (message != null) {
                showErrorOnce(message);
            }
            addLogLine(Common.getStr("Reporter.ExceptionError", exception.toString()));
            setCloseAfterCompletion(false);
        } catch (IOException exception) {  // NOSONAR
            Common.logException(exception);
            String message = exception.getMessage();
            if (message != null) {
                showErrorOnce(message);
            }
            addLogLine(Common.getStr("Reporter.IOExceptionError", exception.toString()));
            setCloseAfterCompletion(false);
        } catch (AccessReportCancelledException e) {
            // cancelled
        } catch (AccessReportException exception) {
            Common.logException(exception);
            // Shows a fixed localized text over the main window instead of the exception message,
            // without going through showErrorOnce.
            Common.error(MainWindow.get(), Common.getStr("AccessReport.Exception"));
            addLogLine(Common.getStr("Reporter.ExceptionError", Common.getStr("AccessReport.Exception")));
            setCloseAfterCompletion(false);
        } catch (SQLException | RuntimeException exception) {
            Common.logException(exception);
            // Any SQLException or unchecked exception is reported as a database access error.
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            addLogLine(Common.getStr("Reporter.ExceptionError", Common.getStr("Common.errorAccessingDb")));
            setCloseAfterCompletion(false);
        }
    }

    private void showErrorOnce(String message) {
        // compareAndSet lets only the first caller flip the flag, so later errors still reach the
        // log but show no message box.
        if (errorShown.compareAndSet(false, true)) {
            Common.error(this, message);
        }
    }
}
