/*
 * Writes the access report into a temporary spreadsheet through an XlReportWriter for the access
 * template. beginReport must run first and endReport last, and in between showOptionalColumns,
 * dumpHead and writeRow use the writer. The writer and stream fields are set only between those
 * calls, so every other method throws NullPointerException outside that window. Rows whose access
 * info was never set are written with the ERROR result and blank check columns.
 */
package com.zennenia.tc.reports.nu2.accessreport.report;

import com.zennenia.tc.Common;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.nu2.accessreport.domain.AccessDecision;
import com.zennenia.tc.reports.nu2.accessreport.domain.AccessInfo;
import com.zennenia.tc.reports.xl.XlFile;
import com.zennenia.tc.reports.xl.XlOutputStream;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.reports.xl.XlReportWriterFactory;
import com.zennenia.tc.tools.DateUtils;
import com.zennenia.tc.tools.FileNameUtil;

import java.io.IOException;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

import org.jspecify.annotations.Nullable;

class AccessReportWriter {

    private @Nullable XlOutputStream outputStream = null;
    private @Nullable XlReportWriter xlsWriter = null;

    public XlFile beginReport() throws IOException, ReportingException {
        // The file name prefix combines the localized report type with the current time; a null
        // file from createTmp becomes a ReportingException.
        XlFile file = XlFile.createTmp(FileNameUtil.createPrefixWithCreationTime(Common.getStr("ReportsTab.Type.Type80"), new Date()), true);
        if (file == null)
            throw new ReportingException("Failed to create file.");

        outputStream = file.getOutputStream();
        // The writer writes into the file's stream, which endReport closes.
        xlsWriter = XlReportWriterFactory.createInstance("access", outputStream);
        return file;
    }

    void showOptionalColumns(boolean departmentSelected, boolean positionSelected, boolean numberSelected, int sideParamCount) throws ReportingException {
        Objects.requireNonNull(xlsWriter);
        xlsWriter.setColumnState("DEP", departmentSelected);
        xlsWriter.setColumnState("POS", positionSelected);
        xlsWriter.setColumnState("TAB_ID", numberSelected);

        // There are always five side-parameter columns, and column n is enabled only when n ≤
        // sideParamCount. A count of 2 enables SIDEPARAM1 and SIDEPARAM2 and disables 3 to 5, and
        // any count above 5 enables all five.
        for (int sideParamNumber = 1; sideParamNumber <= 5; sideParamNumber++) {
            xlsWriter.setColumnState("SIDEPARAM" + sideParamNumber, sideParamNumber <= sideParamCount);
        }
    }

    void dumpHead(Date reportStart, Date reportEnd, LocalDate reportDate, List<String> sideParamNames) throws ReportingException, XlReportWriter.EndRequest {
        Objects.requireNonNull(xlsWriter);

        xlsWriter.beginRow("HEAD");
        {
            int sideParamIdIndex = 1;

            // Names fill SIDEPARAM1, SIDEPARAM2 and onward in list order, the same order writeRow
            // uses for the values.
            for (String sideParamName : sideParamNames) {
                xlsWriter.setValue("SIDEPARAM" + sideParamIdIndex, sideParamName);
                sideParamIdIndex++;
            }
        }

        xlsWriter.setValue("REPORT_DATE", DateUtils.localDateToStrAsDateDDMMYYYY(reportDate));
        xlsWriter.setValue("REPORT_START", DateUtils.dateToStrAsDateTime(reportStart));
        xlsWriter.setValue("REPORT_END", DateUtils.dateToStrAsDateTime(reportEnd));
        xlsWriter.endRow();
    }

    /**
     * Values go to every column, whatever state showOptionalColumns set for it.
     */
    void writeRow(AccessReportRowData data) throws ReportingException, XlReportWriter.EndRequest {
        Objects.requireNonNull(xlsWriter);
        xlsWriter.beginRow("ROW");
        xlsWriter.setValue("ACCESS_POINT", data.getAccessPointName());
        xlsWriter.setValue("ACCESS_OBJECT", data.getAccessObjectRowData().name());
        xlsWriter.setValue("ACCESS_RESULT", normalizeAccessResultValue(data.getAccessInfo()));
        xlsWriter.setValue("ADDITIONAL_CHECKS", normalizeAdditionalChecksValue(data.getAccessInfo()));
        xlsWriter.setValue("RULE_CONDITIONS", normalizeRuleConditionsValue(data.getAccessInfo()));
        xlsWriter.setValue("DEP", data.getAccessObjectRowData().department());
        xlsWriter.setValue("POS", data.getAccessObjectRowData().position());
        xlsWriter.setValue("TAB_ID", data.getAccessObjectRowData().number());

        // A null list, which the builder passes when no side-parameter values exist for the
        // object, leaves these cells unset.
        if (data.getAccessObjectRowData().sideParamValueList() != null) {
            int sideParamIdIndex = 1;

            for (String sideParamValue : data.getAccessObjectRowData().sideParamValueList()) {
                xlsWriter.setValue("SIDEPARAM" + sideParamIdIndex, sideParamValue);
                sideParamIdIndex++;
            }
        }
        xlsWriter.endRow();
    }

    void endReport() throws ReportingException, IOException {
        // The writer is ended before its stream is closed. Both fields are then cleared, so a
        // second endReport throws NullPointerException.
        Objects.requireNonNull(xlsWriter).end();
        xlsWriter = null;
        Objects.requireNonNull(outputStream).close();
        outputStream = null;
    }

    private static String normalizeAccessResultValue(@Nullable AccessInfo accessInfo) {
        // A missing result maps to ERROR, and the label key is built from the enum name, for
        // example AccessReport.AccessResult.ERROR.
        AccessDecision accessResult = accessInfo != null
                ? accessInfo.accessResult()
                : AccessDecision.ERROR;
        return Common.getStr("AccessReport.AccessResult." + accessResult.name());
    }

    private static String normalizeAdditionalChecksValue(@Nullable AccessInfo accessInfo) {
        // No access info yields an empty cell rather than a localized true or false.
        return accessInfo != null
                ? Common.getStr(accessInfo.additionalChecks() ? "AccessReport.Boolean.True" : "AccessReport.Boolean.False")
                : "";
    }

    private static String normalizeRuleConditionsValue(@Nullable AccessInfo accessInfo) {
        return accessInfo != null
                ? Common.getStr(accessInfo.ruleConditions() ? "AccessReport.Boolean.True" : "AccessReport.Boolean.False")
                : "";
    }

    /**
     * Rows are created without access info. Only accessInfo has a setter, so it can be filled in
     * after construction, and it stays null if never set.
     */
    @Getter
    static class AccessReportRowData {
        private final String accessPointName;
        private final AccessObjectRowData accessObjectRowData;
        @Setter
        private @Nullable AccessInfo accessInfo;

        public AccessReportRowData(
                String accessPointName,
                AccessObjectRowData accessObjectRowData
        ) {
            this.accessPointName = accessPointName;
            this.accessObjectRowData = accessObjectRowData;
        }
    }

    record AccessObjectRowData(
            String name,
            String department,
            String position,
            String number,
            @Nullable List<String> sideParamValueList
    ) {
        /**
         * List.copyOf keeps an unmodifiable copy and throws on null elements; a null list stays
         * null.
         */
        AccessObjectRowData {
            sideParamValueList = sideParamValueList == null
                    ? null
                    : List.copyOf(sideParamValueList);
        }
    }
}
