/*
 * Lays out the parameter panel for the menu-items pay report, holding only the period picker, with
 * the panel sized to fit it.
 */
package com.zennenia.tc.reports.nu2;

import com.zennenia.tc.reports.fw2.ReportParamPanel;

public class PayReportMenuItemsParamPanel extends ReportParamPanel {

    public PayReportMenuItemsParamPanel() {
        setLayout(null);

        /* Controls */

        int y = 0;
        createPeriodPanel(y);
        y += periodPanel.getHeight() + 5;

        /* Self-settings */
        setSize(450, y + 10);

    }
}
