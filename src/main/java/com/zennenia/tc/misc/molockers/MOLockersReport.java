/*
 * Produces a spreadsheet log of locker events. execute checks the parameter panel's type and date
 * range, prepares the progress dialog and calls start. generateReport writes a header row with the
 * creation time, then runs MOLockersDBLogParser with the panel's period and its AP, locker and
 * employee filters, passing this report as the event dispatcher. For each event the parser passes
 * back, onEventLog writes one ROW and turns the person, cell and device IDs into display text,
 * using database lookups for the cell and the device.
 */
package com.zennenia.tc.misc.molockers;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class MOLockersReport extends Report implements MOLockersLogEventDispatcher {
    /**
     * Set by execute before start and set back to null right after start returns; generateReport
     * reads the filters from it.
     */
    private MOLockersReportParamPanel reportParamPanel=null;

    @Override
    protected void generateReport() throws ReportingException, XlReportWriter.EndRequest, IOException {
        
        xlsBegin("molockerslog");
        
        xlsWriter().beginRow("HEAD");
        xlsWriter().setValue("CREATION",Common.dateToStr(new Date()));
        xlsWriter().endRow();
        
        MOLockersDBLogParser logParser = new MOLockersDBLogParser();
        logParser.setDateRange(reportParamPanel.getDatetime1(),reportParamPanel.getDatetime2());
        logParser.setDeviceFilter(reportParamPanel.getApFilter());
        logParser.setMOLockersFilter(reportParamPanel.getMOLockersFilter());
        logParser.setEmpFilter(reportParamPanel.getEmpFilter());
        // The parser calls onEventLog for each matching event, so data rows are written while
        // parse runs, between the header and xlsEnd.
        logParser.setEventDispatcher(this);
        logParser.setProgressDialog(this, 0, 100);
        logParser.parse();
        xlsEnd(true);
    }
    
    @Override
    public ReportParamPanel createReportParamPanel() {
        return new MOLockersReportParamPanel();
    }
    
    @Override
    public void execute(ReportParamPanel reportParamPanel) {
        if (!(reportParamPanel instanceof MOLockersReportParamPanel)) {
            Common.error(MainWindow.get(),
                         Common.getStr("Common.genericInternalError"));
            return;
        }

        this.reportParamPanel = (MOLockersReportParamPanel)reportParamPanel;

        // Rejects a missing bound or a start that is after the end. Equal times pass and give a
        // zero-length period.
        if ((this.reportParamPanel.getDatetime1() == null) ||
            (this.reportParamPanel.getDatetime2() == null) ||
            this.reportParamPanel.getDatetime1().after(this.reportParamPanel.getDatetime2())) {
            Common.info(MainWindow.get(),
                        Common.getStr("ReportsTab.WrongPeriod"));
            return;
        }

        setProgressValue(0);
        setCancelable(true,null);
        setTextFieldVisible(true);
        clearLog();
        setCloseAfterCompletion(true);
        start();

        // clean up
        this.reportParamPanel = null;

        xlsFree();
    }
    
        @Override
    public void onEventLog(Event event) throws ReportingException, XlReportWriter.EndRequest {
        xlsWriter().beginRow("ROW");
        xlsWriter().setValue("DATETIME",Common.formatDatetime(event.time));
        // The resource key is built from the action's string form; for example, an action whose
        // toString is X looks up ReportTemplate.MOLockers.Action.X.
        String action = Common.getStr("ReportTemplate.MOLockers.Action."+event.action.toString());
        xlsWriter().setValue("ACTION", action);
        String name = Common.getStr("ReportTemplate.MOLockers.Server");
        // A negative personal ID keeps the server label. A non-negative ID with no matching
        // personal record is shown as deleted.
        if (event.personalID >= 0) {
            PersonalDataItem personal = Database.getPersonalDataHolder().getById(event.personalID);
            if (personal != null) {
                name = personal.name;
            } else {
                name = Common.getStr("ReportTemplate.MOLockers.Deleted");
            }
        }
        xlsWriter().setValue("WHO", name);
        xlsWriter().setValue("CELL",getCellActualNumber(event.cellID));
        xlsWriter().setValue("DEVICEID",getDeviceName(event.deviceID));
        xlsWriter().endRow();
    }

    /**
     * Returns the cell's ACTUAL_NUMBER as text. A negative ID, a missing row or an SQLException
     * all give the deleted label instead.
     */
    private String getCellActualNumber(int cellID) {
        String name = Common.getStr("ReportTemplate.MOLockers.Deleted");
        if (cellID < 0) {
            return name;
        }
        final SqlConnection xSqlConnection = SqlPool.alloc();
        try {
            ResultSet xSqlRes = xSqlConnection.query("SELECT ACTUAL_NUMBER FROM MISC_MOLOCKERS WHERE ID = " + cellID);
            if (xSqlRes.next()) {
                name = String.valueOf(xSqlRes.getInt("ACTUAL_NUMBER"));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        SqlPool.release(xSqlConnection);
        return name;
    }
    
    /**
     * Same lookup pattern as getCellActualNumber, but reads DEVICES.NAME as bytes and decodes it
     * with Common.bytesToStr.
     */
    private String getDeviceName(int deviceID)
    {
        String name = Common.getStr("ReportTemplate.MOLockers.Deleted");
        if (deviceID < 0) {
            return name;
        }
        final SqlConnection xSqlConnection = SqlPool.alloc();
        try
        {
            ResultSet xSqlRes = xSqlConnection.query("SELECT NAME FROM DEVICES WHERE ID = " + deviceID);
            if (xSqlRes.next()) {
                name = Common.bytesToStr(xSqlRes.getBytes("NAME"));
            }
        }
        catch (SQLException e){ e.printStackTrace(); }
        SqlPool.release(xSqlConnection);
        return name;
    }
}
