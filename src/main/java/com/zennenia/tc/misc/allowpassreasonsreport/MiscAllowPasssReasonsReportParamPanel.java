/*
 * Parameter panel that holds only the period selector, in absolute layout, sized to the period
 * panel's height plus margins.
 */
package com.zennenia.tc.misc.allowpassreasonsreport;

import com.zennenia.tc.reports.fw2.ReportParamPanel;

public class MiscAllowPasssReasonsReportParamPanel extends ReportParamPanel {
    
    public MiscAllowPasssReasonsReportParamPanel() {
        setLayout(null);
        
        int y = 0;
        
        createPeriodPanel(y);
        y += periodPanel.getHeight() + 5;
        
        setSize(450, y + 10);
    }
    

}
