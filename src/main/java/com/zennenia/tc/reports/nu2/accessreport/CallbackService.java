/*
 * Bundles optional callbacks the report uses to log stage names, report progress, poll for
 * termination and forward ReportingExceptions. Any of them may be null: the other methods then do
 * nothing, and shouldReportTerminate returns false.
 */
package com.zennenia.tc.reports.nu2.accessreport;

import com.zennenia.tc.Common;
import com.zennenia.tc.reports.fw.ReportingException;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

@RequiredArgsConstructor
class CallbackService {

    public enum ReportStage {SIDE_PARAM, ACCESS, WRITING}

    // services
    private final @Nullable Consumer<String> logger;
    private final @Nullable Consumer<Integer> progressDialog;
    // observers
    private final @Nullable BooleanSupplier  reportTerminatedCheck;
    private final @Nullable Consumer<ReportingException> exceptionConsumer;


    public void addStage(ReportStage reportStage) {
        if (logger != null) {
            // The stage name picks a localized key, e.g. ACCESS gives "AccessReport.Stage.ACCESS".
            logger.accept(Common.getStr("AccessReport.Stage." + reportStage.name()));
        }
    }

    public void setProgress(int value) {
        if (progressDialog != null) {
            // Values are percentages from 0 to 100 as computed by AccessReport.
            progressDialog.accept(value);
        }
    }

    public boolean shouldReportTerminate() {
        if (reportTerminatedCheck == null) {
            return false;
        }
        return reportTerminatedCheck.getAsBoolean();
    }

    public void consumeException(ReportingException exception) {
        if (exceptionConsumer != null) {
            exceptionConsumer.accept(exception);
        }
    }

}
