/*
 * Parameter panel for the attendance report. It stacks the period selector, an employee ID filter
 * and a detailed-deviations checkbox in absolute layout, and y tracks the next free vertical
 * position. AttReport reads the filter with getEmpFilter and the checkbox with isShowDetails.
 */
package com.zennenia.tc.misc.attendancereport;

import com.zennenia.tc.Common;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.reports.fw2.IdFilterParamPanel;
import com.zennenia.tc.reports.fw2.IdFilterParamPanelSetEditor;
import com.zennenia.tc.reports.fw2.ReportParamPanel;

import java.util.HashSet;
import java.util.Set;

import javax.swing.JCheckBox;

public class AttReportParamPanel extends ReportParamPanel {

	private IdFilterParamPanel empFilterPanel;
	private JCheckBox detailedDeviations;
	
	public AttReportParamPanel() {
		setLayout(null);
		int y = 0;
		
		createPeriodPanel(y);
		y += periodPanel.getHeight() + 5;
		
		// The filter starts with an empty ID set, and the set editor adds IDs through
		// editEmpIdSet.
		empFilter = new IdFilter();
		empFilter.setIdSet(new HashSet<Integer>());
		IdFilterParamPanelSetEditor xEmpSetEditor = new IdFilterParamPanelSetEditor() {
			@Override
			public void onEditIdSet(Set<Integer> set) {
				editEmpIdSet(set);
			}
		};
		empFilterPanel = new IdFilterParamPanel(Common.getStr("ReportParamPanel.EmpIdFilter.Title"),
				Common.getStr("ReportParamPanel.OwnerIdFilter.Off"),
				Common.getStr("ReportParamPanel.OwnerIdFilter.On"),
				null, xEmpSetEditor);
		empFilterPanel.setIdFilter(empFilter);
		add(empFilterPanel);
		empFilterPanel.setBounds(0, y, empFilterPanel.getWidth(), empFilterPanel.getHeight());
		y += empFilterPanel.getHeight() + 5;

		detailedDeviations = new JCheckBox(Common.getStr("Misc.Report.AttendanceTime.Deviations.Details"));
        detailedDeviations.setBounds(0, y, 200, 20);
        // Details are on by default, so each deviation is listed with its date instead of one
        // generic marker.
        detailedDeviations.setSelected(true);
        add(detailedDeviations);
        y += detailedDeviations.getHeight() + 5;

		setSize(450, y + 10);
		
		
	}
	
	public boolean isShowDetails()
	{
		return detailedDeviations.isSelected();
	}
}
