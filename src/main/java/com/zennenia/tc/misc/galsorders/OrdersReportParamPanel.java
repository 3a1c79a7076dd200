/*
 * Builds a report parameter panel that stacks the inherited period panel, with the second period
 * hidden, above an employee id filter panel. The panel's empFilter starts with an empty id set and
 * is handed to that filter panel. The filter panel's set-editor callback is routed to
 * editEmpIdSet.
 */
package com.zennenia.tc.misc.galsorders;

import com.zennenia.tc.Common;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.reports.fw2.IdFilterParamPanel;
import com.zennenia.tc.reports.fw2.IdFilterParamPanelSetEditor;
import com.zennenia.tc.reports.fw2.ReportParamPanel;

import java.util.HashSet;
import java.util.Set;

public class OrdersReportParamPanel extends ReportParamPanel {

    IdFilterParamPanel empFilterPanel;

    public OrdersReportParamPanel() {
        // empFilter is created here, before setIdFilter below, so the filter panel receives a
        // ready object with a non-null, empty id set.
        empFilter = new IdFilter();
        empFilter.setIdSet(new HashSet<Integer>());

        setLayout(null);
        int y = 0;
        final boolean bIsVisiblePeriod2 = false; // Всегда показываем только период 1
        createPeriodPanel(y, bIsVisiblePeriod2);
        y+=periodPanel.getHeight()+10;

        empFilterPanel = new IdFilterParamPanel(Common.getStr("Misc_Gals_Orders.OrdersReportParamPanel.EmpIdFilter.Title"),
                Common.getStr("Misc_Gals_Orders.OrdersReportParamPanel.EmpIdFilter.Off"),
                Common.getStr("Misc_Gals_Orders.OrdersReportParamPanel.EmpIdFilter.On"),
                null,
                new IdFilterParamPanelSetEditor() {
                    // When the id set is edited, the filter panel passes it to editEmpIdSet, which
                    // the panel inherits.
                    @Override
                    public void onEditIdSet(Set<Integer> idSet) {
                        editEmpIdSet(idSet);
                    }
                });
        empFilterPanel.setIdFilter(empFilter);
        add(empFilterPanel);
        empFilterPanel.setLocation(0, y);
        y+=empFilterPanel.getHeight();

        // The width is fixed at 450, and the height is the stacked blocks plus a 10-pixel margin.
        setSize(450, y+10);
    }
}
