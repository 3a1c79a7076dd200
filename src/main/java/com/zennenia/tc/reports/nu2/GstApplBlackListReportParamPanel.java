/*
 * Parameter panel holding only the period picker, sized to its height plus margins.
 */
package com.zennenia.tc.reports.nu2;

import com.zennenia.tc.reports.fw2.ReportParamPanel;

public class GstApplBlackListReportParamPanel extends ReportParamPanel {
  public GstApplBlackListReportParamPanel() {
    setLayout(null);
    int y=0;
    createPeriodPanel(y);
    y+=periodPanel.getHeight()+5;
    setSize(450, y+10);
  }
}
