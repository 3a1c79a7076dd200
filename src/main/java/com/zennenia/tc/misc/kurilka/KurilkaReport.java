/*
 * Produces the smoking-room report. execute() configures the report window and starts it, and
 * generateReport() writes a header row and runs KurilkaParser for the month chosen in the
 * parameter panel. Each per-employee result comes back through onLogRow(), which writes one
 * spreadsheet row.
 */
package com.zennenia.tc.misc.kurilka;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public class KurilkaReport extends Report implements KurilkaEventDispatcher {

	private KurilkaReportParamPanel reportParamPanel = null; 

	@Override
	public ReportParamPanel createReportParamPanel() {
		return(new KurilkaReportParamPanel());
	}

	@Override
	public void execute(ReportParamPanel xReportParamPanel) {
		// Only the panel made by createReportParamPanel is accepted, because generateReport reads
		// the month, year and filter from it.
		if(!(xReportParamPanel instanceof KurilkaReportParamPanel)) {
			Common.error(MainWindow.get(), Common.getStr("Common.genericInternalError"));
			return;
		}
		reportParamPanel = (KurilkaReportParamPanel)xReportParamPanel;
		setProgressValue(0);
		setCancelable(true, null);
		setTextFieldVisible(true);
		clearLog();
		setCloseAfterCompletion(true); // Автоматически закрыть после успешного выполнения
		start();
		reportParamPanel = null;
		xlsFree();
	}

	@Override
	protected void generateReport() throws ReportingException, XlReportWriter.EndRequest, IOException, KurilkaParser.KurilkaParserException {

		// Проверяем настройки
		if(Configuration.get().getValueInt("Misc_SpecKurilkaAp") == 0) {
			// этот девайс должен быть указан
			Common.infoNoOwner(Common.getStr("Misc.Kurilka.ErrorNoSmokingAP"));
			// Without a configured smoking-room device the parser cannot separate smoking passes,
			// so the report stops before any spreadsheet is begun.
			return;
		}
		
		// Заголовки
		xlsBegin("misc_kurilka");
		xlsWriter().beginRow("HEAD");
		xlsWriter().setValue("CREATION", Common.dateToStr(new Date()));
		xlsWriter().endRow();
		// Парсим
		KurilkaParser logParser = new KurilkaParser();
		Calendar xCal = Common.createCalendar();
		xCal.set(reportParamPanel.getYear(), reportParamPanel.getMonth(), 1);
		// Both range dates fall on the first of the chosen month, and the parser expands this to
		// the whole month; progress spans 0 to 100.
		logParser.setDateRange(xCal.getTime(), xCal.getTime());
		logParser.setOwnerFilter(reportParamPanel.getEmpFilter());
		logParser.setEventDispatcher(this);
		logParser.setProgressDialog(this, 0.0, 100.0);
		logParser.parse();
		xlsEnd(true);
	}

	@Override
	public void onLogRow(String sName, long territoryMilliseconds, long smokingMilliseconds) throws XlReportWriter.EndRequest {
		// Обработчик события — собранный курящий
		try {
			xlsWriter().beginRow("ROW");
			xlsWriter().setValue("FIO", sName != null ? sName : "");
			// Durations print as hours:minutes with hours uncapped and seconds dropped, e.g.
			// 5400000 ms gives 1:30 and 90000000 ms gives 25:00.
			xlsWriter().setValue("TERRITORYTIME", String.format("%d:%02d",
					(territoryMilliseconds/1000/60/60),
					(territoryMilliseconds/1000/60 % 60)));
			xlsWriter().setValue("SMOKINGTIME", String.format("%d:%02d",
					(smokingMilliseconds/1000/60/60),
					(smokingMilliseconds/1000/60 % 60)));
			// Share is smoking time as a percentage of territory time to one decimal, e.g. 3600000
			// of 28800000 ms gives 12.5%; zero smoking gives 0.0%, and smoking with no territory
			// time gives 100.0%, with the separator following the default locale.
			if(smokingMilliseconds != 0) {
				if(territoryMilliseconds == 0 && smokingMilliseconds == 0) {
					xlsWriter().setValue("SHARE", "0.0%");
				} else if(territoryMilliseconds == 0 && (smokingMilliseconds > 0)) {
					xlsWriter().setValue("SHARE", "100.0%");
				} else {
					xlsWriter().setValue("SHARE", String.format("%.1f", ((double)smokingMilliseconds / 
							territoryMilliseconds * 100.0)) + "%");
				}
			} else {
				xlsWriter().setValue("SHARE", "0.0%");
			}
			
			xlsWriter().endRow();
		} catch (ReportingException xE) {
			// A failed row is logged and shown, and auto-close is turned off so the window stays
			// open with the message; later rows are still written.
			Common.logException(xE);
			setTextFieldVisible(true);
			addLogLine(String.format(Common.getStr("report.common.failedToWriteXlsRow"), xE.toString()));
			setCloseAfterCompletion(false);
		}
	}
}
