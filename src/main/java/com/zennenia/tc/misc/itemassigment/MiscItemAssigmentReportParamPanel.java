/*
 * Parameter panel for the item assignment report with only a period selector, sized to that
 * panel's height plus 15.
 */
package com.zennenia.tc.misc.itemassigment;

import com.zennenia.tc.reports.fw2.ReportParamPanel;

public class MiscItemAssigmentReportParamPanel extends ReportParamPanel {
    public MiscItemAssigmentReportParamPanel() {
        setLayout(null);
        int y = 0;
        createPeriodPanel(y);
        y += periodPanel.getHeight() + 5;
        setSize(450, y + 10);
    }
}
