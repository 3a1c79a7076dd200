/*
 * A Swing panel with absolute layout that gathers the absence report's inputs: a start date, an
 * employee filter, a sort order and a checkbox to leave out employees created after the start
 * date. The constructor stacks these controls from top to bottom using a running y offset and
 * sizes the panel to their total height. The getters return the controls' current values when the
 * report runs.
 */
package com.zennenia.tc.reports.nu2;

import com.zennenia.tc.Common;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.reports.fw2.IdFilterParamPanel;
import com.zennenia.tc.reports.fw2.OrderEmpsPanel;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.fw2.SingleDatePanel;

import java.util.Date;
import java.util.HashSet;

import javax.swing.JCheckBox;

public class AbsentEmployeesListParamPanel extends ReportParamPanel
{
    private IdFilterParamPanel empFilterPanel;
    private SingleDatePanel singleDatePanel;

    private OrderEmpsPanel orderEmpsPanel;
    
    private JCheckBox excludeCreatedAfterStartDate;

    public AbsentEmployeesListParamPanel()
    {
        setLayout(null);

        {
            // Running top offset; each control is placed at y, and y then moves down by that
            // control's height, plus 5 after the date and filter controls.
            int y = 0;

            // single date
            this.singleDatePanel = new SingleDatePanel(Common.getStr("report.absence.StartDate"));
            add(this.singleDatePanel);
            this.singleDatePanel.setLocation
                (0, y);
            y += this.singleDatePanel.getHeight() + 5;

            // empsfilter
            this.empFilter = new IdFilter();
            this.empFilter.setIdSet(new HashSet<Integer>());
            this.empFilterPanel = IdFilterParamPanel.
                createEmpFilterPanel(false, null);
            this.empFilterPanel.setIdFilter(this.empFilter);
            add(this.empFilterPanel);
            this.empFilterPanel.setBounds(0, y, this.empFilterPanel.getWidth(), this.empFilterPanel.getHeight());
            y += this.empFilterPanel.getHeight() + 5;
            
            this.orderEmpsPanel = new OrderEmpsPanel();
            this.orderEmpsPanel.setLocation(0, y);
            add(orderEmpsPanel);
            y += orderEmpsPanel.getHeight();
            
            this.excludeCreatedAfterStartDate = new JCheckBox(Common.getStr("report.absence.ExcludeCreatedAfterStartDate"));
            this.excludeCreatedAfterStartDate.setBounds(0, y, 500, 20);
            add(this.excludeCreatedAfterStartDate);
            y += 20;

            // Fixed width of 470; the height is the sum of the stacked controls, so a control
            // added later must also advance y.
            this.setSize(470, y);
        }
    }
    
    /**
     * Can return null; execute then tells the user and does not run.
     */
    public Date getStartDate()
    {
        return this.singleDatePanel.getDate();
    }
    
    public OrderedEmpsProvider.OrderType getOrderType()
    {
        return this.orderEmpsPanel.getOrderType();
    }
    
    public boolean getExcludeCreatedAfterStartDate()
    {
        return this.excludeCreatedAfterStartDate.isSelected();
    }
}
