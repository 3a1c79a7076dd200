/*
 * Lays out this report's parameters with absolute positioning: the inherited period panel at the
 * top, then an employee filter panel bound to a new IdFilter that starts with an empty id set,
 * with 5 pixels between them and the panel sized to fit both.
 */
package com.zennenia.tc.misc.luxoft;

import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.reports.fw2.IdFilterParamPanel;
import com.zennenia.tc.reports.fw2.ReportParamPanel;

import java.util.HashSet;

public class LuxoftReportParamPanel extends ReportParamPanel {

    private IdFilterParamPanel empFilterPanel;

    public LuxoftReportParamPanel() {
        setLayout(null);

        int y = 0;
        createPeriodPanel(y);
        y += periodPanel.getHeight() + 5;

        empFilter = new IdFilter();
        empFilter.setIdSet(new HashSet<Integer>());

        empFilterPanel = IdFilterParamPanel.createEmpFilterPanel(false);
        empFilterPanel.setIdFilter(empFilter);
        add(empFilterPanel);
        empFilterPanel.setBounds(0, y, empFilterPanel.getWidth(), empFilterPanel.getHeight());
        y += empFilterPanel.getHeight() + 5;

        setSize(450, y+10);
    }
}
