/*
 * Parameter panel holding only a period panel and an employee filter, stacked at absolute
 * positions with a 5-pixel gap. TotalReport reads the period and the filter from it.
 */
package com.zennenia.tc.misc.leroy;

import com.zennenia.tc.Common;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.reports.fw2.IdFilterParamPanel;
import com.zennenia.tc.reports.fw2.OptionsPanel;
import com.zennenia.tc.reports.fw2.ReportParamPanel;

import java.util.HashSet;

public class ReportParamPanelTotal extends ReportParamPanel {
    public enum RowOrderType { 
        BY_DATES, BY_EMPS;

        /**
         * Shows the localized string whose key is the constant's own name, such as BY_DATES.
         */
        public String toString() {
            return Common.getStr("" + name());
        }
    };


    private IdFilterParamPanel empFilterPanel;
    private OptionsPanel orderOptionsPanel;

    public ReportParamPanelTotal() {
        setLayout(null);
        int y = 0;

        createPeriodPanel(y);
        y += periodPanel.getHeight() + 5;

        empFilter = new IdFilter();
        empFilter.setIdSet(new HashSet<>());
        empFilterPanel = IdFilterParamPanel.createEmpFilterPanel(false);
        empFilterPanel.setIdFilter(empFilter);
        add(empFilterPanel);
        empFilterPanel.setBounds(0, y, empFilterPanel.getWidth(), empFilterPanel.getHeight());
        y += empFilterPanel.getHeight() + 5;

        
        // The height is the bottom of the filter panel plus a 10-pixel margin.
        setSize(450, y + 10);
    }
}
