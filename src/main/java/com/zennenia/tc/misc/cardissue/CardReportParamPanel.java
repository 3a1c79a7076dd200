/*
 * Parameter panel that offers only the inherited period selector, sized to fit it with a small
 * bottom margin.
 */
package com.zennenia.tc.misc.cardissue;

import com.zennenia.tc.reports.fw2.ReportParamPanel;

public class CardReportParamPanel extends ReportParamPanel {

    public CardReportParamPanel(){
        setLayout( null );

        int y = 0;

        createPeriodPanel(y);
        y += periodPanel.getHeight() + 5;

        setSize(450, y + 10);
    }
}
