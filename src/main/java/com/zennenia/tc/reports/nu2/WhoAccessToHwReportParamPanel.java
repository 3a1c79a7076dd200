/*
 * Parameter form for the device-access report, holding a single AP filter panel bound to an
 * IdFilter that starts with an empty id set. Set edits go to the inherited editApIdSet, and
 * WhoAccessToHwReport reads the filter back through getApFilterPanel.
 */
package com.zennenia.tc.reports.nu2;

import com.zennenia.tc.Common;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.reports.fw2.IdFilterParamPanel;
import com.zennenia.tc.reports.fw2.IdFilterParamPanelSetEditor;
import com.zennenia.tc.reports.fw2.ReportParamPanel;

import java.util.HashSet;
import java.util.Set;

/** 
 * Сотрудники имеющие доступ к АП - параметры отчета
 *
 */
@SuppressWarnings("serial")
public class WhoAccessToHwReportParamPanel extends ReportParamPanel {
	IdFilterParamPanel apFilterPanel;

	public WhoAccessToHwReportParamPanel()
	{
		// Layout
		setLayout(null);
		int y = 0;
		
		// Filters
		apFilter = new IdFilter();
		// The filter must exist before the panel is bound to it below.
		apFilter.setIdSet(new HashSet<Integer>());
		
		// AP ID panel
		{
			IdFilterParamPanelSetEditor xApSetEditor = new IdFilterParamPanelSetEditor() {
				@Override
				public void onEditIdSet(Set<Integer> set) {
					editApIdSet(set);
				}
			};
			apFilterPanel = new IdFilterParamPanel(
					Common.getStr("ReportParamPanel.ApIdFilter.Title"),
					Common.getStr("ReportParamPanel.ApIdFilter.Off"),
					Common.getStr("ReportParamPanel.ApIdFilter.On"),
					null,
					xApSetEditor);
			apFilterPanel.setIdFilter(apFilter);
			add(apFilterPanel);
			apFilterPanel.setBounds(0, y, apFilterPanel.getWidth(), apFilterPanel.getHeight());
			y += apFilterPanel.getHeight() + 5;
		}
		
		// The height equals the AP panel's height plus its 5-pixel gap, with no extra bottom
		// margin.
		setSize(450, y);
	}

	/**
	 * @return the apFilterPanel
	 */
	public IdFilterParamPanel getApFilterPanel() {
		// The report reads the AP filter through this panel, using getIdFilter().
		return apFilterPanel;
	}
}
