/*
 * Builds a report parameter panel that holds a period selector and a user ID filter, stacked top
 * to bottom with absolute positioning. The constructor creates an empty filter and gives it to the
 * filter panel. The filter panel's set editor forwards to the inherited editUserIdSet.
 */
package com.zennenia.tc.misc.mes.workstations.report;

import com.zennenia.tc.Common;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.reports.fw2.IdFilterParamPanel;
import com.zennenia.tc.reports.fw2.IdFilterParamPanelSetEditor;
import com.zennenia.tc.reports.fw2.ReportParamPanel;

import java.util.HashSet;
import java.util.Set;

public class MiscMesReportParamPanel extends ReportParamPanel {
	private IdFilterParamPanel userFilterPanel;

	public MiscMesReportParamPanel() {
		userFilter = new IdFilter();
		userFilter.setIdSet(new HashSet<Integer>());

		// A null layout means every child needs explicit bounds, which is why y accumulates each
		// child's height plus a 5-pixel gap.
		setLayout(null);

		int y = 0;

		createPeriodPanel(y);
		y += periodPanel.getHeight() + 5;

		IdFilterParamPanelSetEditor xUserSetEditor = new IdFilterParamPanelSetEditor() {			
			@Override
			public void onEditIdSet(Set<Integer> set) {
				editUserIdSet(set, false);
			}
		}; 

		userFilterPanel = new IdFilterParamPanel(Common.getStr("ReportParamPanel.UserIdFilter.Title"), 
				Common.getStr("ReportParamPanel.UserIdFilter.Off"), 
				Common.getStr("ReportParamPanel.UserIdFilter.On"),
				null,
				xUserSetEditor
				);
		userFilterPanel.setIdFilter(userFilter);
		add(userFilterPanel);
		userFilterPanel.setBounds(0, y, userFilterPanel.getWidth(), userFilterPanel.getHeight());
		y += userFilterPanel.getHeight() + 5;


		// The final height adds a 10-pixel bottom margin below the last child.
		setSize(450, y + 10);
	}
}
