/*
 * Writes alarm-line state changes within a chosen period to an "alarmlog" spreadsheet. The execute
 * method loads each line's parent group before start(). The generateReport method writes the
 * header and runs AlarmDbLogParser with the panel's dates and alarm filter, with this class as
 * dispatcher. The parser calls onAlarmLog for each record, and each call writes at most one row.
 * Rows are left out for lines whose parent group the active user may not see.
 */
package com.zennenia.tc.reports.nu2;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.alarm.Alarm;
import com.zennenia.tc.alarm.AlarmLineState;
import com.zennenia.tc.alarmlogdb.AlarmDbLogParser;
import com.zennenia.tc.alarmlogdb.AlarmLogEventDispatcher;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.repository.AlarmRepository;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.users.ActiveUser;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AlarmLogReport extends Report implements AlarmLogEventDispatcher {
	private AlarmLogReportParamPanel reportParamPanel = null;
	private Map<Integer,Integer> parentsMap = new HashMap<>();

	@Override
	public ReportParamPanel createReportParamPanel() {
		return new AlarmLogReportParamPanel();
	}

	@Override
	public void execute(ReportParamPanel paramPanel) {
		if( !(paramPanel instanceof AlarmLogReportParamPanel) ) {
			Common.error(MainWindow.get(), Common.getStr("Common.genericInternalError"));
            return;
		}
		this.reportParamPanel = (AlarmLogReportParamPanel)paramPanel;
		
		try {
			// The parent map must be loaded before start(), because onAlarmLog reads it for each
			// row; a database error stops the report before the dialog opens.
			parentsMap = RepositoryProvider.getInstance().getRepository(AlarmRepository.class).getParents();
		} catch (SQLException e) {
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            return;
		}

        setProgressValue(0.0);
        setCancelable(true, null);
        setTextFieldVisible(true);
        clearLog();
        setCloseAfterCompletion(true);
        start();
        this.reportParamPanel = null;
        xlsFree();
	}

	@Override
	protected void generateReport() throws ReportingException,
	XlReportWriter.EndRequest, AlarmDbLogParser.AlarmDbLogParserException, IOException {
		// The header row is written before parsing begins, so the HEAD row comes before all ROW
		// rows.
		xlsBegin("alarmlog");
        xlsWriter().beginRow("HEAD");
            xlsWriter().setValue("CREATION", Common.dateToStr(new Date()));
        xlsWriter().endRow();
		
		AlarmDbLogParser logParser = new AlarmDbLogParser();
		logParser.setDateRange(reportParamPanel.getDatetime1(),
				reportParamPanel.getDatetime2());
		logParser.setAlarmFilter(reportParamPanel.getAlarmFilter());
		logParser.setEventDispatcher(this);
		logParser.setProgressDialog(this, 0.0, 100.0);
		// Exceptions from parsing go up to the caller; xlsEnd runs only when parsing finishes
		// normally.
		logParser.parse();

		xlsEnd(true);
	}

	@Override
	public void onAlarmLog(Date logDatetime, int lineId, int newState)
			throws ReportingException, XlReportWriter.EndRequest {
		// A line missing from parentsMap is always written; a line that has a parent is written
		// only if the user can see that group.
		if (parentsMap.containsKey(lineId))
		{
			// if has parent and not show for user -> return
			if ( !ActiveUser.getUser().canSeeAlmGroup(parentsMap.get(lineId)) )
				return;
		}
		
		xlsWriter().beginRow("ROW");
        xlsWriter().setValue("DATETIME", Common.formatDatetime(logDatetime));
        
        // A line missing from the alarm holder is shown by its id in parentheses, for example
        // "(17)".
        Alarm alarm = Database.getAlarmDataHolder().getById(lineId);
        if(alarm == null)
        	xlsWriter().setValue("LINE", String.format("(%d)", lineId));
        else
        	xlsWriter().setValue("LINE", alarm.getName());
        
        // The event column gets the name of the new state decoded from the raw state value.
        AlarmLineState alarmState = new AlarmLineState(newState);
        String state = alarmState.getStateName();
        xlsWriter().setValue("EVENT", state);

        xlsWriter().endRow();
	}
}
