/*
 * Builds a spreadsheet of drug or explosive detections, depending on the ReportType given to the
 * constructor. execute reads the period, refuses a missing or reversed range, sets up the progress
 * dialog and calls start. generateReport runs a DbLogParser over the period and keeps text events
 * whose text starts with the detection prefix for the chosen type and whose person is an employee
 * or guest. These are collected as Row objects, and dumpResult writes one HEAD row and one ROW per
 * match.
 */
package com.zennenia.tc.misc.daedetector;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.logdb.LogEventAdapter;
import com.zennenia.tc.personal.PersonalDataHolder;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class DaeDetectorReport extends Report {

    public DaeDetectorReport(ReportType eReportType) {
        reportType = eReportType;
    }

    /**
     * The type decides both which text prefix is matched and which spreadsheet template is used.
     */
    public static enum ReportType {
        DRUGS,
        EXPLOSIVES
    }

    private DaeDetectorReportParamPanel reportParamPanel = null;
    private ReportType reportType;
    private Date startDate = null;
    private Date endDate = null;
    /**
     * Fetched once, when the report object is created, and used to look up people and departments
     * by id.
     */
    private PersonalDataHolder personalData = Database.getPersonalDataHolder();

    /**
     * One output line: person name, department name, event time and substance text.
     */
    private class Row {
        String fio;
        String dep;
        Date date;
        String substance;
    };

    @Override
    public ReportParamPanel createReportParamPanel() {
        return new DaeDetectorReportParamPanel();
    }

    @Override
    public void execute(ReportParamPanel xReportParamPanel) {
        reportParamPanel = (DaeDetectorReportParamPanel) xReportParamPanel;
        startDate = reportParamPanel.getDatetime1();
        endDate = reportParamPanel.getDatetime2();
        // Equal start and end pass this check; only an end strictly before the start is refused.
        if (startDate == null || endDate == null || endDate.before(startDate)) {
            Common.info(MainWindow.get(), Common.getStr("Misc.DaeDetector.Report.IncorrectDateRange"));
            return;
        }

        setProgressValue(0.0);
        setCancelable(true, null);
        setTextFieldVisible(true);
        clearLog();
        setCloseAfterCompletion(true);
        start();

        reportParamPanel = null;

        xlsFree();
    }

    @Override
    protected void generateReport() throws XlReportWriter.EndRequest, IOException, ReportingException {
        final ArrayList<Row> rows = new ArrayList<Row>();

        DbLogParser xDbLogParser = new DbLogParser();
        xDbLogParser.setDateRange(startDate, endDate);
        xDbLogParser.setProgressDialog(this, 0.0, 100.0);
        xDbLogParser.setFetchEmpId0(false);
        xDbLogParser.setFetchApId0(false);
        xDbLogParser.setEventDispatcher2(new LogEventAdapter() {

            @Override
            public void on2Text(Date xDate, long frameTs, int iDev, int iEmp, String sText, boolean bAtt) {
                // Events whose id is unknown, or whose person is neither an employee nor a guest,
                // are dropped.
                PersonalDataItem x = personalData.getById(iEmp);
                if (x == null || (!x.isEmp() && !x.isGuest())) {
                    return;
                }

                // Prefixes come from Common.getStr and are matched with startsWith, so the match
                // is case-sensitive.
                String drugsDetected = Common.getStr("Misc.DaeDetector.Event.DrugsDetected");
                String explosivesDetected = Common.getStr("Misc.DaeDetector.Event.ExplosivesDetected");

                String substance;
                if (reportType == ReportType.DRUGS && sText.startsWith(drugsDetected)) {
                    // If the text equals the prefix exactly, the substance is empty.
                    substance = sText.substring(Math.min(drugsDetected.length() + 1, sText.length()));
                } else if (reportType == ReportType.EXPLOSIVES && sText.startsWith(explosivesDetected)) {
                    // Skips the prefix plus one separator character. With a 12-character prefix
                    // and a 20-character text, substring(13) keeps the last 7 characters.
                    substance = sText.substring(Math.min(explosivesDetected.length() + 1, sText.length()));
                } else {
                    return;
                }

                Row row = new Row();
                row.fio = x.name;
                PersonalDataItem xDep = personalData.getById(x.getDepId());
                // A person without a known department gets an empty department cell.
                row.dep = xDep != null ? xDep.name : "";
                row.date = xDate;
                row.substance = substance;

                rows.add(row);
            }
        });

        // On a parse failure, the error is logged and shown in the log area, the dialog stays
        // open, and no spreadsheet is written.
        try {
            xDbLogParser.parse();
        } catch (Exception xE) {
            Common.logException(xE);
            setTextFieldVisible(true);
            addLogLine(String.format(Common.getStr("report.common.failedToParseLogs"), xE.toString()));
            setCloseAfterCompletion(false);
            return;
        }

        dumpResult(rows);
    }

    private void dumpResult(ArrayList<Row> rows) throws ReportingException, XlReportWriter.EndRequest, IOException {
        double progressMin = 0.0;
        double progressMax = 100.0;

        // The template name depends on the report type.
        if (reportType == ReportType.DRUGS) {
            xlsBegin("misc_dae_detector_drugs");
        } else {
            xlsBegin("misc_dae_detector_explosives");
        }

        xlsWriter().beginRow("HEAD");

        xlsWriter().setValue("CREATION", Common.dateToStr(new Date()));
        xlsWriter().setValue("TIME1", Common.dateToStr(startDate));
        xlsWriter().setValue("TIME2", Common.dateToStr(endDate));

        xlsWriter().endRow();

        // Progress is set before each row; with 4 rows it goes 0, 25, 50, 75. An empty list skips
        // the loop, so there is no division by zero.
        double iProcessed = 0.0;
        for (Row x : rows) {
            double d = iProcessed;
            d /= rows.size();
            setProgressValue(progressMin + (progressMax - progressMin) * d);
            iProcessed += 1.0;

            xlsWriter().beginRow("ROW");

            xlsWriter().setValue("FIO", x.fio);
            xlsWriter().setValue("DEP", x.dep);
            xlsWriter().setValue("DATETIME", Common.dateToStr(x.date));
            xlsWriter().setValue("SUBSTANCE", x.substance);

            xlsWriter().endRow();
        }

        xlsEnd(true);
    }
}
