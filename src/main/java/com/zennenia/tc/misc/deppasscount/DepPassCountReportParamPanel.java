/*
 * A parameter panel for the department pass report: a period selector with an employee filter
 * panel placed below it, laid out by hand with 5-pixel gaps.
 */
package com.zennenia.tc.misc.deppasscount;

import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.reports.fw2.IdFilterParamPanel;
import com.zennenia.tc.reports.fw2.ReportParamPanel;

import java.util.HashSet;

public class DepPassCountReportParamPanel extends ReportParamPanel {

    private IdFilterParamPanel empFilterPanel;

    public DepPassCountReportParamPanel() {
        setLayout(null);
        int y = 0;
        {
            createPeriodPanel(y,false);
            y += periodPanel.getHeight() + 5;
        }
        {
            // The inherited empFilter starts with an empty id set and is attached to the filter
            // panel, so the report can read the user's choice through getEmpFilter().
            empFilter = new IdFilter();
            empFilter.setIdSet(new HashSet<Integer>());
            empFilterPanel =  IdFilterParamPanel.createEmpFilterPanel(false);
            empFilterPanel.setIdFilter(empFilter);
            add(empFilterPanel);
            empFilterPanel.setBounds(0, y, empFilterPanel.getWidth(), empFilterPanel.getHeight());
            y += empFilterPanel.getHeight() + 5;
        }
        // The panel is 450 pixels wide and 10 pixels taller than the stacked contents.
        setSize(450, y + 10);
    }
}
