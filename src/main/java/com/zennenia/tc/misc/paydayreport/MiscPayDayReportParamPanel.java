/*
 * Parameter panel for the pay-day report, with a period selector on top and an employee id filter
 * below, laid out by absolute positions. Its getEmpFilter value is what MiscPayDayReport checks
 * and passes on to the SQL query and the log parser.
 */
package com.zennenia.tc.misc.paydayreport;

import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.reports.fw2.IdFilterParamPanel;
import com.zennenia.tc.reports.fw2.ReportParamPanel;

import java.util.HashSet;

public class MiscPayDayReportParamPanel extends ReportParamPanel {
	private IdFilterParamPanel empFilterPanel;
	
	public MiscPayDayReportParamPanel(){
		setLayout(null);

		// Running vertical offset: each sub-panel is placed at y, and y then advances by its
		// height plus a 5-pixel gap.
		int y=0;

		//-------Period--------
		createPeriodPanel(y);
		y+=(periodPanel.getHeight()+5);
		empFilter=new IdFilter();
		// Starts with an empty id set, which execute rejects while the filter is active, so the
		// user must pick employees.
		empFilter.setIdSet(new HashSet<Integer>());
		empFilterPanel = IdFilterParamPanel.createEmpFilterPanel(false);
		empFilterPanel.setIdFilter(empFilter);
		add(empFilterPanel);
		empFilterPanel.setBounds(0, y, empFilterPanel.getWidth(), empFilterPanel.getHeight());
		y+=(empFilterPanel.getHeight()+5);
		
		// Panel height follows the stacked sub-panels, plus a 10-pixel bottom margin.
		setSize(450, y+10);
	}	
}
