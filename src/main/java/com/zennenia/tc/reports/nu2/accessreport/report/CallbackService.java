/*
 * Forwards report stage names, progress values and termination checks to three optional callbacks,
 * skipping any that is null; without a termination check, shouldReportTerminate returns false.
 */
package com.zennenia.tc.reports.nu2.accessreport.report;

import com.zennenia.tc.Common;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Lombok generates a constructor taking the logger, progress and termination callbacks in field
 * order.
 */
@AllArgsConstructor
class CallbackService {

    public enum ReportStage {
        SIDE_PARAM, ACCESS, WRITING
    }

    private final @Nullable Consumer<String> logger;
    private final @Nullable Consumer<Integer> progressDialog;
    private final @Nullable BooleanSupplier reportTerminatedCheck;

    public void addStage(ReportStage reportStage) {
        // The stage message key comes from the enum name, for example AccessReport.Stage.WRITING.
        if (logger != null)
            logger.accept(Common.getStr("AccessReport.Stage." + reportStage.name()));
    }

    public void setProgress(int value) {
        if (progressDialog != null)
            progressDialog.accept(value);
    }

    public boolean shouldReportTerminate() {
        if (reportTerminatedCheck == null)
            return false;

        return reportTerminatedCheck.getAsBoolean();
    }
}
