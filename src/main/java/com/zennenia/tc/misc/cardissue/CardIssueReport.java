/*
 * Generates a spreadsheet report of issued cards or of expiring cards for the period chosen in a
 * CardReportParamPanel. execute(panel, type) records the report type and runs the common execute,
 * which checks the panel, prepares the progress window and calls start. generateReport opens the
 * template for the type, writes a header row and runs a CardIssueParser with this object as its
 * dispatcher. The parser calls back onLogRow once per employee and onLogEnd for the total row, and
 * both write into the open spreadsheet.
 */
package com.zennenia.tc.misc.cardissue;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.io.IOException;
import java.util.Date;

public class CardIssueReport extends Report implements CardIssueEventDispatcher {
    public static final boolean DEBUG = false;

    private CardReportParamPanel reportParamPanel = null;
    /**
     * Number for the next data row. It starts at 1 and is advanced by onLogRow, so after n rows it
     * holds n + 1.
     */
    private int lineNumber = 1;
    private CardReportType type;

    @Override
    public ReportParamPanel createReportParamPanel() {
        // Returns a CardReportParamPanel, the only panel type that execute accepts.
        return new CardReportParamPanel();
    }

    /**
     * The type must be set before the common execute runs, because generateReport and onLogRow
     * read it. Calling the one-argument execute directly keeps whatever type was set before.
     */
    public void execute(ReportParamPanel xReportParamPanel, CardReportType type ) {
        this.type = type;
        execute(xReportParamPanel);
    }

    @Override
    public void execute(ReportParamPanel xReportParamPanel ) {
        // Any other panel type shows a generic internal error, and nothing runs.
        if (!(xReportParamPanel instanceof CardReportParamPanel)) {
            Common.error(MainWindow.get(), Common.getStr("Common.genericInternalError"));
            return;
        }
        reportParamPanel = (CardReportParamPanel) xReportParamPanel;

        setProgressValue(0.0);
        setCancelable(true, null);
        setTextFieldVisible(true);
        clearLog();

        // The window closes by itself when done unless a row write fails; the row callbacks switch
        // this off.
        setCloseAfterCompletion(true);

        start();

        // Once start returns, the panel reference is dropped and xlsFree is called.
        reportParamPanel = null;
        xlsFree();
    }

    @Override
    protected void generateReport() throws ReportingException, XlReportWriter.EndRequest, CardIssueParser.CartIssueParserException, IOException {
        // The two branches differ only in the template name; any other type writes nothing.
        if ( type == CardReportType.CARD_ISSUE ) {
            xlsBegin("misc_cardissuelog");
            {
                xlsWriter().beginRow("HEAD");
                {
                    xlsWriter().setValue("CREATION", Common.dateToStr(new Date()));
                }
                xlsWriter().endRow();

                CardIssueParser logParser = new CardIssueParser();
                logParser.setDateRange(reportParamPanel.getDatetime1(), reportParamPanel.getDatetime2());
                logParser.setEventDispatcher(this);
                // The whole progress range 0 to 100 goes to the parser, since it is the only step
                // after the header.
                logParser.setProgressDialog(this, 0, 100);
                logParser.parse(type);
            }
            xlsEnd(true);
        } else if ( type == CardReportType.CARD_EXPIRATION ) {
            xlsBegin("misc_cardexpirationlog");
            {
                xlsWriter().beginRow("HEAD");
                {
                    xlsWriter().setValue("CREATION", Common.dateToStr(new Date()));
                }
                xlsWriter().endRow();

                CardIssueParser logParser = new CardIssueParser();
                logParser.setDateRange(reportParamPanel.getDatetime1(), reportParamPanel.getDatetime2());
                logParser.setEventDispatcher(this);
                logParser.setProgressDialog(this, 0, 100);
                logParser.parse(type);
            }
            xlsEnd(true);
        }
    }

    @Override
    public void onLogRow(Date xDate, String sName, String sTabId, String sCode, int iDepId, String sPos, Date xExpTime) throws XlReportWriter.EndRequest {
        try {
            PersonalDataItem depItem = Database.getPersonalDataHolder().getById(iDepId);

            xlsWriter().beginRow("ROW");
            {
                // Post-increment numbers the rows 1, 2, 3 and so on.
                xlsWriter().setValue("LINENUMBER", Integer.toString(lineNumber++));
                xlsWriter().setValue("DATE", Common.formatDatetime(xDate));
                xlsWriter().setValue("FIO", sName != null ? sName : "");
                xlsWriter().setValue("NUMBER", sTabId != null ? sTabId : "");
                xlsWriter().setValue("DEP", depItem == null ? "" : depItem.name);
                xlsWriter().setValue("KEY", sCode != null ? sCode : "");
                xlsWriter().setValue("POSITION", sPos != null ? sPos : "");
                // Only the expiration template gets the EXPTIME cell; for issue reports xExpTime
                // may be null.
                if ( type == CardReportType.CARD_EXPIRATION ) xlsWriter().setValue("EXPTIME", Common.formatDatetime(xExpTime));
            }
            xlsWriter().endRow();
        } catch (ReportingException xE) {
            Common.logException(xE);
            setTextFieldVisible(true);
            addLogLine(String.format(Common.getStr("report.common.failedToWriteXlsRow"), xE.toString()));
            setCloseAfterCompletion(false);
        }
    }

    @Override
    public void onLogEnd() throws XlReportWriter.EndRequest {
        try {
            xlsWriter().beginRow("ROWTOTAL");
            // Pre-decrement turns the next-row number into the count of rows written: after 3 rows
            // lineNumber is 4, and TOTAL is 3.
            xlsWriter().setValue("TOTAL", Integer.toString(--lineNumber));
            xlsWriter().endRow();
        } catch (ReportingException xE) {
            Common.logException(xE);
            setTextFieldVisible(true);
            addLogLine(String.format(Common.getStr("report.common.failedToWriteXlsRow"), xE.toString()));
            setCloseAfterCompletion(false);
        }
    }
}
