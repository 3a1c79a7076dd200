/*
 * Parameter panel with only a period selector, laid out absolutely and sized to fit it.
 */
package com.zennenia.tc.misc.tariff;

import com.zennenia.tc.reports.fw2.ReportParamPanel;

public class TariffLogReportParamPanel extends ReportParamPanel {
	public TariffLogReportParamPanel() {
		setLayout(null);
		int y = 0;
		createPeriodPanel(y);
		y += periodPanel.getHeight()+5;
		setSize(450,y+10);
	}
}
