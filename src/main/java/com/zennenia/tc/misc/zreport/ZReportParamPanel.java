/*
 * A parameter panel that holds only a period selector, 450 wide and just tall enough for it.
 */
package com.zennenia.tc.misc.zreport;

import com.zennenia.tc.reports.fw2.ReportParamPanel;

public class ZReportParamPanel extends ReportParamPanel {

	public ZReportParamPanel() {
		setLayout(null);
		createPeriodPanel(0);
		setSize(450, periodPanel.getHeight() + 10);
	}

}
