/*
 * Parameter panel with only the period selector: 450 wide and 15 pixels taller than that selector.
 */
package com.zennenia.tc.misc.daedetector;

import com.zennenia.tc.reports.fw2.ReportParamPanel;

public class DaeDetectorReportParamPanel extends ReportParamPanel  {
    public DaeDetectorReportParamPanel() {
        setLayout(null);
        int y = 0;
        createPeriodPanel(y);
        y += periodPanel.getHeight() + 5;
        setSize(450, y+10);
    }
}
