/*
 * Parameter panel for the pay period summary report, built with absolute positioning. Below the
 * inherited period panel it stacks an employee filter panel and an account type filter panel. Each
 * filter panel edits an IdFilter stored in the inherited empFilter or accountFilter field.
 */
package com.zennenia.tc.misc.payperiodsummaryreport;

import com.zennenia.tc.Common;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.reports.fw2.IdFilterParamPanel;
import com.zennenia.tc.reports.fw2.IdFilterParamPanelSetEditor;
import com.zennenia.tc.reports.fw2.ReportParamPanel;

import java.util.HashSet;
import java.util.Set;

public class MiscPayPeriodSummaryReportParamPanel extends ReportParamPanel {
	private IdFilterParamPanel empFilterPanel;
	
	private IdFilterParamPanel accountFilterPanel;
	
	public MiscPayPeriodSummaryReportParamPanel() {

		// With a null layout each child is placed by setBounds, and y tracks the next free
		// vertical position with 5-pixel gaps.
		setLayout(null);

		int y = 0;

		createPeriodPanel(y);

		y += periodPanel.getHeight() + 5;

		empFilter = new IdFilter();
		// The filter starts with an empty id set, so turning it on without picking employees is
		// rejected in the report's execute.
		empFilter.setIdSet(new HashSet<Integer>());
		empFilterPanel = IdFilterParamPanel.createEmpFilterPanel(false);
		empFilterPanel.setIdFilter(empFilter);
		add(empFilterPanel);
		empFilterPanel.setBounds(0, y, empFilterPanel.getWidth(), empFilterPanel.getHeight());
		y += empFilterPanel.getHeight() + 5;

		accountFilter = new IdFilter();
		accountFilter.setIdSet(new HashSet<Integer>());
		// Editing the account id set is handed to the inherited editAccountIdSet.
		IdFilterParamPanelSetEditor xAccountSetEditor = new IdFilterParamPanelSetEditor() {
			@Override
			public void onEditIdSet(Set<Integer> set) {
				editAccountIdSet(set);
			}
		};
		accountFilterPanel = new IdFilterParamPanel(Common.getStr("ReportParamPanel.AccountIdFilter.Title"), Common.getStr("ReportParamPanel.AccountIdFilter.Off"), Common.getStr("ReportParamPanel.AccountIdFilter.On"), null, xAccountSetEditor);
		accountFilterPanel.setIdFilter(accountFilter);
		add(accountFilterPanel);
		accountFilterPanel.setBounds(0, y, accountFilterPanel.getWidth(), accountFilterPanel.getHeight());
		y += accountFilterPanel.getHeight() + 5;

		// The height is y, which already ends with a 5-pixel gap after the last panel, plus 10.
		setSize(450, y + 10);
	}
}
