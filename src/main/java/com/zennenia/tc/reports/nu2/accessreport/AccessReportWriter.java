/*
 * Writes the access report workbook through an XlReportWriter created with the name "access",
 * putting values into named cells such as DEP, POS, TAB_ID and SIDEPARAM1 to SIDEPARAM5. Calls
 * must come in order: beginReport creates the temporary file, its stream and the writer;
 * showOptionalColumns, dumpHead and writeRow then use the writer; endReport ends the writer and
 * closes the stream. openReport needs only the file, which endReport keeps. The nested row types
 * carry one output row each.
 */
package com.zennenia.tc.reports.nu2.accessreport;

import com.zennenia.tc.Common;
import com.zennenia.tc.reports.fw.ReportingException;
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

    /**
     * All three are null until beginReport; endReport sets the writer and stream back to null but
     * keeps the file.
     */
    private @Nullable XlFile file = null;
    private @Nullable XlOutputStream outputStream = null;
    private @Nullable XlReportWriter xlsWriter = null;

    public XlFile beginReport() throws ReportingException {
        // The name prefix is the localized report type string plus the creation time.
        file = XlFile.createTmp(
                FileNameUtil.createPrefixWithCreationTime(
                        Common.getStr("ReportsTab.Type.Type80"), new Date()),
                true);
        if (file == null) {
            throw new ReportingException("Failed to create file.");
        } else {
            try {
                outputStream = file.getOutputStream();
            } catch (IOException xEx) {
                // The IOException is turned into a ReportingException that keeps only its message.
                throw new ReportingException(xEx.getMessage());
            }
        }

        xlsWriter = XlReportWriterFactory.createInstance("access", outputStream);
        return file;
    }

    void showOptionalColumns(
            boolean departmentSelected,
            boolean positionSelected,
            boolean numberSelected,
            int sideParamCount) throws ReportingException {
        Objects.requireNonNull(xlsWriter);
        xlsWriter.setColumnState("DEP", departmentSelected);
        xlsWriter.setColumnState("POS", positionSelected);
        xlsWriter.setColumnState("TAB_ID", numberSelected);

        // All five side param columns are set each time: with a count of 3, SIDEPARAM1 to
        // SIDEPARAM3 are shown and SIDEPARAM4 and SIDEPARAM5 hidden.
        for (int sideParamNumber = 1; sideParamNumber <= AccessReport.MAX_NUMBER_OF_SIDE_PARAM; sideParamNumber++) {
            xlsWriter.setColumnState("SIDEPARAM" + sideParamNumber, sideParamNumber <= sideParamCount);
        }
    }

    void dumpHead(
            Date reportStart, Date reportEnd,
            LocalDate reportDate,
            List<String> sideParamNames)
            throws ReportingException, XlReportWriter.EndRequest {
        Objects.requireNonNull(xlsWriter);
        xlsWriter.beginRow("HEAD");
        int sideParamIdIndex = 1;
        // Names fill SIDEPARAM1 onward in list order, matching the order of values written by
        // writeRow.
        for (String sideParamName : sideParamNames) {
            xlsWriter.setValue("SIDEPARAM" + sideParamIdIndex, sideParamName);
            sideParamIdIndex++;
        }
        xlsWriter.setValue("REPORT_DATE", DateUtils.localDateToStrAsDateDDMMYYYY(reportDate));
        xlsWriter.setValue("REPORT_START", DateUtils.dateToStrAsDateTime(reportStart));
        xlsWriter.setValue("REPORT_END", DateUtils.dateToStrAsDateTime(reportEnd));
        xlsWriter.endRow();
    }


    // region ACCESS REPORT DATA
    static class AccessReportRowData {
        /**
         * Rows of the same object share one AccessObjectRowData; accessInfo stays null until
         * calculateAccess sets it.
         */
        @Getter private final String accessPointName;
        @Getter private final AccessObjectRowData accessObjectRowData;
        @Getter @Setter private AccessService.@Nullable AccessInfo accessInfo;

        public AccessReportRowData(String accessPointName, AccessObjectRowData accessObjectRowData) {
            this.accessPointName = accessPointName;
            this.accessObjectRowData = accessObjectRowData;
        }

    }

    /**
     * sideParamValueList is null when no side params are configured.
     */
    record AccessObjectRowData (
            String name,
            String department,
            String position,
            String number,
            @Nullable List<String> sideParamValueList
    ){}
    // endregion


    void writeRow(AccessReportRowData data) throws ReportingException, XlReportWriter.EndRequest {
        Objects.requireNonNull(xlsWriter);
        xlsWriter.beginRow("ROW");
        xlsWriter.setValue("ACCESS_POINT", data.getAccessPointName());
        xlsWriter.setValue("ACCESS_OBJECT", data.getAccessObjectRowData().name());
        // Without access info the result cell is empty.
        xlsWriter.setValue("ACCESS_RESULT", data.getAccessInfo() != null ?
                normalizeAccessResult(data.getAccessInfo().accessResult()) : "");
        // Both cells get the negated flag: for PARTIAL, additionalChecks true, ruleConditions
        // false, this writes the False string here and the True string for RULE_CONDITIONS. A null
        // access info gives the False string in both.
        xlsWriter.setValue("ADDITIONAL_CHECKS", normalizeBoolean(
                data.getAccessInfo() != null && !data.getAccessInfo().additionalChecks()));
        xlsWriter.setValue("RULE_CONDITIONS", normalizeBoolean(
                data.getAccessInfo() != null && !data.getAccessInfo().ruleConditions()));
        xlsWriter.setValue("DEP", data.getAccessObjectRowData().department());
        xlsWriter.setValue("POS", data.getAccessObjectRowData().position());
        xlsWriter.setValue("TAB_ID", data.getAccessObjectRowData().number());
        // With a null list the side param cells are left unset.
        if (data.getAccessObjectRowData().sideParamValueList() != null) {
            int sideParamIdIndex = 1;
            for(String sideParamValue : data.getAccessObjectRowData().sideParamValueList()) {
                xlsWriter.setValue("SIDEPARAM" + sideParamIdIndex, sideParamValue);
                sideParamIdIndex++;
            }
        }
        xlsWriter.endRow();
    }


    void endReport() throws ReportingException, IOException {
        // The writer is ended before its stream is closed; after both are cleared, a second call
        // throws from requireNonNull.
        Objects.requireNonNull(xlsWriter).end();
        xlsWriter = null;
        Objects.requireNonNull(outputStream).close();
        outputStream = null;
    }


    public void openReport() {
        Objects.requireNonNull(file).open();
    }


    // region NORMALIZERS
    private static String normalizeBoolean(boolean value) {
        // Booleans become localized strings rather than true or false.
        return Common.getStr(value ? "AccessReport.Boolean.True" : "AccessReport.Boolean.False");
    }

    private static String normalizeAccessResult(AccessService.AccessResult accessResult) {
        // The key is built from the enum name, e.g. DENY gives "AccessReport.AccessResult.DENY",
        // so renaming a constant changes the key.
        return Common.getStr("AccessReport.AccessResult." + accessResult.name());
    }
    // endregion

}
