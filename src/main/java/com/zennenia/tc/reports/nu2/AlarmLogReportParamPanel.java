/*
 * A parameter panel for the alarm log report with absolute layout: a period selector on top and,
 * below it, an on/off filter on alarm ids. Editing the id set goes through an editor that calls
 * editAlarmIdSet. The report reads the dates and the filter through getters inherited from
 * ReportParamPanel.
 */
package com.zennenia.tc.reports.nu2;

import com.zennenia.tc.Common;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.reports.fw2.IdFilterParamPanel;
import com.zennenia.tc.reports.fw2.IdFilterParamPanelSetEditor;
import com.zennenia.tc.reports.fw2.ReportParamPanel;

import java.util.HashSet;
import java.util.Set;

public class AlarmLogReportParamPanel extends ReportParamPanel 
{
    IdFilterParamPanel alarmFilterPanel;

	public AlarmLogReportParamPanel() {
        // The filter starts with an empty id set and is shared with the filter panel, so edits
        // made in the panel reach the filter the report reads.
        this.alarmFilter = new IdFilter();
        this.alarmFilter.setIdSet(new HashSet<Integer>());
        
        setLayout(null);

        {
            int y = 0;
            // createPeriodPanel sets periodPanel, whose height places the controls below it.
            createPeriodPanel(y);
            y += this.periodPanel.getHeight() + 5;

            // Passes the panel's set-edit request to editAlarmIdSet, which edits the id set it is
            // given.
            IdFilterParamPanelSetEditor xAlarmSetEditor = new IdFilterParamPanelSetEditor()
            {
                public void onEditIdSet(Set<Integer> xIdSet)
                {
                    editAlarmIdSet(xIdSet);
                }
            };

            this.alarmFilterPanel = new IdFilterParamPanel(
                Common.getStr("AlarmZoneIdFilter.Title"), 
                Common.getStr("AlarmZoneIdFilter.Off"), Common.getStr("AlarmZoneIdFilter.On"),
                null, xAlarmSetEditor);
            this.alarmFilterPanel.setIdFilter(this.alarmFilter);
            this.add(this.alarmFilterPanel);
            this.alarmFilterPanel.setBounds(0, y, this.alarmFilterPanel.getWidth(), this.alarmFilterPanel.getHeight());
            y += this.alarmFilterPanel.getHeight() + 5;

            // The extra 10 leaves a margin below the last control.
            this.setSize(450, y+10);
        }
	}
}
