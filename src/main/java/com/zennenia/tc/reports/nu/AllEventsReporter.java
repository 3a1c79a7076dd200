/*
 * Builds a spreadsheet report of the access-log events in a date range, filtered by event kind and
 * by the selected personnel. generateReport sets up the log parser, reads personnel data, then
 * chains a LogFilter into a LogFormatter whose callback is onFormattedLog, which writes one row
 * per kept event. The include and display setters only take effect if called before
 * generateReport, since the flags are read there and again in each callback. Events with a
 * positive employee id use the REGULAR row template with number, name and optional position; all
 * others use NOEMP.
 */
package com.zennenia.tc.reports.nu;

import com.zennenia.tc.Common;
import com.zennenia.tc.logdb.LogFilter;
import com.zennenia.tc.logdb.LogFormatter;
import com.zennenia.tc.logdb.LogFormatterEventDispatcher;
import com.zennenia.tc.logdb.LogItem;
import com.zennenia.tc.reports.fw.DeviceOverviewData;
import com.zennenia.tc.reports.fw.EmployeeData;
import com.zennenia.tc.reports.fw.Reporter;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.users.ActiveUser;

import java.util.Date;
import java.util.HashSet;

public class AllEventsReporter extends Reporter implements LogFormatterEventDispatcher {
    protected boolean m_bIncludePass = false;
    protected boolean m_bIncludePassDeny = false;
    protected boolean m_bIncludePanelPass = false;
    protected boolean m_bIncludeBreakingPass = false;
    protected boolean m_bIncludeDevState = false;
    protected boolean m_bIncludeSysMessages = false;
    protected boolean m_bIncludeLprNumberDetected = false;
    protected boolean m_bIncludeMngState = false;
    protected boolean m_bDisplayPosColumn = false;

    /**
     * Created anew by each generateReport run and used by onFormattedLog to name access points, so
     * it stays null until a report is generated.
     */
    private DeviceOverviewData m_xDeviceOverviewData = null;

    public AllEventsReporter() {
        super(false /* need apdata */);
    }

    public void setIncludePass(boolean bValue) {m_bIncludePass = bValue;}
    public void setIncludePassDeny(boolean bValue) {m_bIncludePassDeny = bValue;}
    public void setIncludePanelPass(boolean bValue) {m_bIncludePanelPass = bValue;}
    public void setIncludeBreakingPass(boolean bValue) {m_bIncludeBreakingPass = bValue;}
    public void setIncludeDevState(boolean bValue) {m_bIncludeDevState = bValue;}
    public void setIncludeSysMessages(boolean bValue) {m_bIncludeSysMessages = bValue;}
    public void setIncludeLprEvents(boolean bValue) {m_bIncludeLprNumberDetected = bValue;}    
    public void setIncludeMngState(boolean bValue) {m_bIncludeMngState = bValue;}
    public void setDisplayPosColumn(boolean bValue) {m_bDisplayPosColumn = bValue;}

    @Override
    protected void generateReport() throws ReportingException {
        m_xDeviceOverviewData = new DeviceOverviewData();
        // Records with employee id 0 are fetched only when at least one of the panel, breaking,
        // device-state, system, LPR or management-state kinds is requested.
        m_xDbLogParser.setFetchEmpId0(m_bIncludePanelPass || m_bIncludeBreakingPass || m_bIncludeDevState || m_bIncludeSysMessages || m_bIncludeLprNumberDetected || m_bIncludeMngState);
        // When neither pass, deny nor management-state events are wanted, the parser gets an empty
        // id set instead of the personnel selection.
        if (!m_bIncludePass && !m_bIncludePassDeny && !m_bIncludeMngState)
            m_xDbLogParser.setFetchEmpIdSet(new HashSet<Integer>());
        else
            m_xDbLogParser.setFetchEmpIdSet(m_xPersonalSelection);
        // Reads the personnel columns that onFormattedLog later shows: name, tab number and
        // position.
        doForAllPersonal("ID,PARENT_ID,TYPE,NAME,TABID,POS", createDefaultPersonalAction(false));

        LogFormatter xLogFormatter = new LogFormatter();
        xLogFormatter.setDispatcher(this);

        // The filter keeps only the requested event kinds for the selected people and dates, then
        // forwards them to the formatter, which calls back onFormattedLog.
        LogFilter xLogFilter = new LogFilter();
        xLogFilter.setLogEventDispatcher(xLogFormatter);
        xLogFilter.setEmpIdSet(m_xPersonalSelection);
        xLogFilter.setDate1(m_xDateBeg);
        xLogFilter.setDate2(m_xDateEnd);
        xLogFilter.setKeepPassDetected(m_bIncludePass);
        xLogFilter.setKeepPassDeny(m_bIncludePassDeny);
        xLogFilter.setKeepPanelPassDetected(m_bIncludePanelPass);
        xLogFilter.setKeepBreakingPass(m_bIncludeBreakingPass);
        // The single system-messages flag turns on seven kinds at once: trace, fire unlock, box
        // open, door hold begin and end, texts and raw reports.
        xLogFilter.setKeepTrace(m_bIncludeSysMessages);
        xLogFilter.setKeepFireUnlock(m_bIncludeSysMessages);
        xLogFilter.setKeepBoxOpen(m_bIncludeSysMessages);
        xLogFilter.setKeepApOnlineStatus(m_bIncludeDevState);
        xLogFilter.setKeepDoorHoldBegin(m_bIncludeSysMessages);
        xLogFilter.setKeepDoorHoldEnd(m_bIncludeSysMessages);
        xLogFilter.setKeepLprNumberDetected(m_bIncludeLprNumberDetected);
        xLogFilter.setKeepMngStateChanged(m_bIncludeMngState);
        xLogFilter.setKeepTexts(m_bIncludeSysMessages);
        xLogFilter.setKeepAlkoDingoRawReports(m_bIncludeSysMessages);

        // Makes the filter the receiver of the events that parseLogsForDateRange reads, so it must
        // be set before parsing starts.
        setLogEventDispatcher(xLogFilter);

        //prepare report template
        beginReport(Reporter.Destination.DEST_XL, "allevents");

        //set additional columns visibility
        setAdditionalColumnsVisibility();

        //prepare header of the report
        dumpReportHead();

        //delegate report work to underlying parent class
        if(parseLogsForDateRange()) {
            //commit report changes
            endReport();

            //open report doc
            openReport();
        } else {
            //log parsing was canceled - close without opening
            endReport();
        }
    }

    /**
     * Runs before any row is written, so the POS column is hidden for the whole sheet unless it
     * was enabled.
     */
    protected void setAdditionalColumnsVisibility() throws ReportingException {
        m_xXlsWriter.setColumnState("POS", m_bDisplayPosColumn);
    }

    protected void dumpReportHead() throws ReportingException {
        //dump header cells
        m_xXlsWriter.beginRow("HEAD");
        // The creation cell records the current time; the other two cells echo the requested
        // range.
        m_xXlsWriter.setValue("CREATION", Common.dateToStr(new Date()));
        m_xXlsWriter.setValue("DATEBEG", Common.dateToStr(m_xDateBeg));
        m_xXlsWriter.setValue("DATEEND", Common.dateToStr(m_xDateEnd));
        m_xXlsWriter.endRow();
    }

    @Override
    public void onFormattedLog(LogItem xLogItem) throws ReportingException {
        // For a user with access point restrictions, an event is skipped when its access point bit
        // is not set in the user's mask; events whose access point is 0 or below bypass this
        // check.
        if(
            ActiveUser.getUser().isApRestriction() && xLogItem.getAp() > 0 &&
            !ActiveUser.getUser().getApMask().get(xLogItem.getAp())
        )
            return;

        if(xLogItem.getEmp() > 0) {
            m_xXlsWriter.beginRow("REGULAR");

            // The "?" placeholders remain when the employee id has no entry in m_xEmpData.
            String sName = "?";
            String sTabNumber = "?";
            String sPos = "?";

            EmployeeData xEmployeeData = m_xEmpData.get(xLogItem.getEmp());
            if(xEmployeeData != null) {
                sName = xEmployeeData.m_sName;
                sTabNumber = xEmployeeData.m_sNumber;
                sPos = xEmployeeData.m_sPos;
            }

            m_xXlsWriter.setValue("NUMBER", sTabNumber);
            m_xXlsWriter.setValue("FIO", sName);
            // Writing POS only when the column is visible keeps the row consistent with
            // setAdditionalColumnsVisibility.
            if(m_bDisplayPosColumn)
                m_xXlsWriter.setValue("POS", sPos);
        } else {
            m_xXlsWriter.beginRow("NOEMP");
        }

        // The same timestamp fills two columns, one with the date and one with the time.
        m_xXlsWriter.setValue("DATE", Common.formatDate(xLogItem.getDate()));
        m_xXlsWriter.setValue("TIME", Common.formatTime(xLogItem.getDate()));
        // An access point below 1 means the event has none, so localized empty-field text is shown
        // instead of a name lookup.
        if(xLogItem.getAp() < 1)
            m_xXlsWriter.setValue("AP", Common.getStr("report.allevents.emptyField"));
        else
            m_xXlsWriter.setValue("AP", m_xDeviceOverviewData.getReportApName(xLogItem.getAp()));
        m_xXlsWriter.setValue("DIR", xLogItem.getDir().toReportStr());
        m_xXlsWriter.setValue("EVENT", xLogItem.getArchiveEventStr());
        m_xXlsWriter.endRow();
    }
}
