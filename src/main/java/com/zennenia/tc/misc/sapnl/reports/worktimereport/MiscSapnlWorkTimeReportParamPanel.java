/*
 * Builds the work-time report's parameter panel with absolute bounds. The period picker sits on
 * top, and 5 pixels below it is an employee filter panel that starts from an empty id set; the
 * panel's height follows from these two children.
 */
package com.zennenia.tc.misc.sapnl.reports.worktimereport;

import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.reports.fw2.IdFilterParamPanel;
import com.zennenia.tc.reports.fw2.ReportParamPanel;

import java.util.HashSet;

public class MiscSapnlWorkTimeReportParamPanel extends ReportParamPanel {
    public MiscSapnlWorkTimeReportParamPanel() {
        int y = 0;
        setLayout(null);
        createPeriodPanel(y, false);
        y += periodPanel.getHeight() + 5;
        empFilter = new IdFilter();
        empFilter.setIdSet(new HashSet<Integer>());
        IdFilterParamPanel panel = IdFilterParamPanel.createEmpFilterPanel(false);
        panel.setIdFilter(empFilter);
        add(panel);
        panel.setBounds(5, y, panel.getWidth(), panel.getHeight());
        y += panel.getHeight() + 5;
        setSize(450, y + 5);
    }
}
