/*
 * Parameter panel for the custom report: a period selector on top and an employee filter panel
 * below it. Both are stacked with absolute bounds and 5-pixel gaps.
 */
package com.zennenia.tc.misc.customreports;

import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.reports.fw2.IdFilterParamPanel;
import com.zennenia.tc.reports.fw2.ReportParamPanel;

import java.util.HashSet;

public class CustomReportParamPanel extends ReportParamPanel {
    public CustomReportParamPanel() {
        // The filter starts with an empty id set and is attached to the filter panel created
        // below, which edits it.
        empFilter = new IdFilter();
        empFilter.setIdSet(new HashSet<Integer>());

        setLayout(null);
        int y = 0;
        createPeriodPanel(y);
        y += periodPanel.getHeight() + 5;
        empFilterPanel = IdFilterParamPanel.createEmpFilterPanel(false);
        empFilterPanel.setIdFilter(empFilter);
        add(empFilterPanel); empFilterPanel.setBounds(0, y, empFilterPanel.getWidth(), empFilterPanel.getHeight());
        y += empFilterPanel.getHeight() + 5;

        setSize(450, y+10);
    }

    IdFilterParamPanel empFilterPanel;
}
