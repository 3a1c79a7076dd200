/*
 * Lists single passes that an operator allowed with a stated reason, taken from the user action
 * log within the chosen period. execute checks the parameter panel and starts the report, and
 * generateReport writes the header, loads the user list and runs a MiscUserDbLogParser with this
 * object as its event dispatcher. The parser calls onUserLog once per log record, and onUserLog
 * writes a ROW only for records whose text begins with one of the four localized prefixes.
 * usersList is shared state: generateReport fills it before parsing, and onUserLog reads it.
 */
package com.zennenia.tc.misc.allowpassreasonsreport;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.hw.TurnStateData;
import com.zennenia.tc.misc.userlogdb.MiscUserDbLogParser;
import com.zennenia.tc.misc.userlogdb.MiscUserLogEventDispatcher;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.users.UsersList;

import java.io.IOException;
import java.util.Date;

public class MiscAllowPasssReasonsReport extends Report implements MiscUserLogEventDispatcher
{
    
    private MiscAllowPasssReasonsReportParamPanel reportParamPanel = null;
    
    private UsersList usersList;
    /**
     * Localized message prefixes that mark a pass allowed with a reason; prefixes 0 to 3 map to
     * the direction labels report.fw.dir.n, out, in and x in onUserLog, and the text after the
     * prefix is taken as the reason.
     */
    private String textPrefix0 = Common.getStr("UserLog.SinglePassAllowedWithReason.0");
    private String textPrefix1 = Common.getStr("UserLog.SinglePassAllowedWithReason.1");
    private String textPrefix2 = Common.getStr("UserLog.SinglePassAllowedWithReason.2");
    private String textPrefix3 = Common.getStr("UserLog.SinglePassAllowedWithReason.3");
    
    @Override
    protected void generateReport() throws XlReportWriter.EndRequest, ReportingException, IOException {
        xlsBegin("misc_allowpassreasons");
        
        xlsWriter().beginRow("HEAD");
        xlsWriter().setValue("CREATION", Common.dateToStr(new Date()));
        xlsWriter().setValue("DATEBEG", Common.dateToStr(reportParamPanel.getDatetime1()));
        xlsWriter().setValue("DATEEND", Common.dateToStr(reportParamPanel.getDatetime2()));
        xlsWriter().endRow();
        
        // The list must be loaded before parse() because onUserLog resolves operator logins from
        // it for every record.
        usersList = new UsersList();
        usersList.updateFromDb();
        
        MiscUserDbLogParser logParser = new MiscUserDbLogParser();
        logParser.setDateRange(reportParamPanel.getDatetime1(), reportParamPanel.getDatetime2());
        logParser.setProgressDialog(this, 0, 100);
        logParser.setEventDispatcher(this);
        // A parser failure is only logged, so xlsEnd still runs and the file keeps whatever rows
        // were written before the failure.
        try {
            logParser.parse();
        } catch (MiscUserDbLogParser.UserDbLogParserException e) {
            Common.logException(e);
        }
        
        xlsEnd(true);
    }
    
    
   
    @Override
    public ReportParamPanel createReportParamPanel() {
        return new MiscAllowPasssReasonsReportParamPanel();
    }
    
    
    @Override
    public void execute(ReportParamPanel xReportParamPanel) {
        
        // The panel must be the one createReportParamPanel builds, and the period must have both
        // ends set with the start not after the end; otherwise a message is shown and nothing
        // runs.
        if(!(xReportParamPanel instanceof MiscAllowPasssReasonsReportParamPanel)) {
            Common.error(MainWindow.get(), Common.getStr("Common.genericInternalError"));
            return;
        }
        
        reportParamPanel = (MiscAllowPasssReasonsReportParamPanel)xReportParamPanel;

        if((reportParamPanel.getDatetime1() == null || reportParamPanel.getDatetime2() == null || reportParamPanel.getDatetime1().after(reportParamPanel.getDatetime2()))) {
            Common.info(MainWindow.get(), Common.getStr("ReportsTab.WrongPeriod"));
            return;
        }
        
        setProgressValue(0);
        setCancelable(true, null);
        setTextFieldVisible(true);
        clearLog();
        setCloseAfterCompletion(true);
        start();
        xlsFree();
    }
    
    
    
    @Override
    public void onUserLog(Date logDatetime, int apId, int empId, int userId, String clientIp, String text, String createdBy) throws ReportingException, XlReportWriter.EndRequest {
        
        // Records with no employee (id zero or negative) or no text cannot be a reasoned pass, so
        // they are skipped.
        if(empId <= 0)
            return;
            
        if(text == null)
            return;
        
        String dir = "";
        String reason = "";
        
        // The prefixes are tested in order and the first match wins; text that matches none of
        // them is not a reasoned pass and produces no row.
        if(text.startsWith(textPrefix0)) {
            dir = Common.getStr("report.fw.dir.n");
            reason = text.substring(textPrefix0.length());
        } else if(text.startsWith(textPrefix1)) {
            dir = Common.getStr("report.fw.dir.out");
            reason = text.substring(textPrefix1.length());
        } else if(text.startsWith(textPrefix2)) {
            dir = Common.getStr("report.fw.dir.in");
            reason = text.substring(textPrefix2.length());
        } else if(text.startsWith(textPrefix3)) {
            dir = Common.getStr("report.fw.dir.x");
            reason = text.substring(textPrefix3.length());
        } else
            return;
        
        // Example: for text made of prefix 1 followed by "  lost card ", dir becomes the out label
        // and reason becomes "lost card".
        reason = reason.trim();
        
        String apName = (apId > 0) ? TurnStateData.get().getApName(apId) : "";
        
        PersonalDataItem emp = Database.getPersonalDataHolder().getById(empId);
        String empName = (emp != null) ? emp.name : "";
        
        // User id 0 or -1 takes the name recorded in createdBy; other ids come from the cached
        // login list, and a missing name is shown as "???".
        String userName = (userId == 0 || userId == -1) ? createdBy : usersList.getCachedUserLogin(userId);
        if(userName == null)
            userName = "???";
        
        xlsWriter().beginRow("ROW");
        xlsWriter().setValue("DATE", Common.dateToStr(logDatetime));
        xlsWriter().setValue("AP", apName);
        xlsWriter().setValue("DIR", dir);
        xlsWriter().setValue("EMP", empName);
        xlsWriter().setValue("USER", userName);
        xlsWriter().setValue("REASON", reason);
        xlsWriter().endRow();
        
    }
    
    
}
