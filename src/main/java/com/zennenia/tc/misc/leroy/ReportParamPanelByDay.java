/*
 * Parameter panel for a by-day report, stacking a period panel, an employee filter, an order
 * choice and a row-type choice at absolute positions. The constructor places each subpanel at a
 * running y offset and sizes the panel to fit. The two getters turn the selected option index back
 * into an enum.
 */
package com.zennenia.tc.misc.leroy;

import com.zennenia.tc.Common;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.reports.fw2.IdFilterParamPanel;
import com.zennenia.tc.reports.fw2.OptionsPanel;
import com.zennenia.tc.reports.fw2.ReportParamPanel;

import java.util.HashSet;

public class ReportParamPanelByDay extends ReportParamPanel {
    public enum OrderType { BY_DATES, BY_EMPS }
    public enum RowTypes { ALL, WORK_SHIFTS, DEVIATIONS }

    private IdFilterParamPanel empFilterPanel;
    private OptionsPanel orderPanel;
    private OptionsPanel rowTypesPanel;

    public ReportParamPanelByDay() {
        setLayout(null);
        // Running top edge: each subpanel's height moves it down, with 5 extra pixels after the
        // period and filter panels, and the final value sets the panel height.
        int y = 0;

        createPeriodPanel(y);
        y += periodPanel.getHeight() + 5;

        // The filter panel is handed this IdFilter, which starts with an empty id set.
        empFilter = new IdFilter();
        empFilter.setIdSet(new HashSet<>());
        empFilterPanel = IdFilterParamPanel.createEmpFilterPanel(false);
        empFilterPanel.setIdFilter(empFilter);
        add(empFilterPanel);
        empFilterPanel.setBounds(0, y, empFilterPanel.getWidth(), empFilterPanel.getHeight());
        y += empFilterPanel.getHeight() + 5;

        orderPanel = new OptionsPanel(Common.getStr("Misc.Leroy.ByDay.OrderType.Title"),
                new String[] {
                    Common.getStr("Misc.Leroy.ByDay.OrderType.ByDays"),
                    Common.getStr("Misc.Leroy.ByDay.OrderType.ByEmps")
                });
        add(orderPanel);
        orderPanel.setLocation(0, y);
        y += orderPanel.getHeight();

        rowTypesPanel = new OptionsPanel(Common.getStr("Misc.Leroy.ByDay.RowType.Title"),
                new String[] {
                    Common.getStr("Misc.Leroy.ByDay.RowType.All"),
                    Common.getStr("Misc.Leroy.ByDay.RowType.WorkShift"),
                    Common.getStr("Misc.Leroy.ByDay.RowType.Deviations")
                });
        add(rowTypesPanel);
        rowTypesPanel.setLocation(0, y);
        y += rowTypesPanel.getHeight();


        setSize(450, y + 10);
    }

    public OrderType getOrderType() {
        // Option 0 is the by-days label; any other state, including nothing selected, gives
        // BY_EMPS.
        if (orderPanel.isSelected(0)) {
            return OrderType.BY_DATES;
        } else {
            return OrderType.BY_EMPS;
        }
    }

    public RowTypes getRowsType() {
        // Indices follow the label order given in the constructor: 0 is All, 1 is WorkShift, and
        // anything else is DEVIATIONS.
        if (rowTypesPanel.isSelected(0)) {
            return RowTypes.ALL;
        } else if (rowTypesPanel.isSelected(1)) {
            return RowTypes.WORK_SHIFTS;
        } else {
            return RowTypes.DEVIATIONS;
        }
    }
}
