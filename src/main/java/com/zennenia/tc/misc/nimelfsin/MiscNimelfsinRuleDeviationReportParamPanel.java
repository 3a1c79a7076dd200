/*
 * Parameter panel with absolute layout, stacking the period panel and the employee filter panel
 * with 5-pixel gaps. The filter is attached to the inherited empFilter, which the report reads
 * through getEmpFilter, and it starts with an empty id set.
 */
package com.zennenia.tc.misc.nimelfsin;

import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.reports.fw2.IdFilterParamPanel;
import com.zennenia.tc.reports.fw2.ReportParamPanel;

import java.util.HashSet;

public class MiscNimelfsinRuleDeviationReportParamPanel extends ReportParamPanel {
    private IdFilterParamPanel empFilterPanel;

    public MiscNimelfsinRuleDeviationReportParamPanel() {
        setLayout(null);
        int y = 0;
        createPeriodPanel(y);
        y += periodPanel.getHeight() + 5;

        super.empFilter = new IdFilter();
        super.empFilter.setIdSet(new HashSet<>());

        empFilterPanel = IdFilterParamPanel.createEmpFilterPanel(false);
        empFilterPanel.setIdFilter(super.empFilter);
        add(empFilterPanel);
        empFilterPanel.setBounds(0, y, empFilterPanel.getWidth(), empFilterPanel.getHeight());
        y += empFilterPanel.getHeight() + 5;

        setSize(450, y+10);
    }

    /**
     * Two ordering modes, each carrying a pair of total flags.
     */
    public enum OrderType {
        TIME, DEPARTMENTS;

        boolean isEmpTotal, isDepTotal;
    }
}
