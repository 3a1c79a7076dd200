/*
 * Parameter form for the zone presence time report. It lays out a period panel, an employee
 * filter, a zone filter, a three-choice sort option and two checkboxes, stacking them at a running
 * y offset. The employee and zone panels are bound to inherited IdFilters that start with empty id
 * sets. Sort choices are exposed by option index. defaultOrder has no control on the form and
 * changes only through setDefaultOrder.
 */
package com.zennenia.tc.reports.nu2;

import com.zennenia.tc.Common;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.reports.fw2.IdFilterParamPanel;
import com.zennenia.tc.reports.fw2.IdFilterParamPanelSetEditor;
import com.zennenia.tc.reports.fw2.OptionsPanel;
import com.zennenia.tc.reports.fw2.ReportParamPanel;

import java.util.HashSet;
import java.util.Set;

import javax.swing.JCheckBox;

@SuppressWarnings("serial")
public class ZonePresenceTimeReportParamPanel extends ReportParamPanel {
	
    IdFilterParamPanel empFilterPanel;
    IdFilterParamPanel zoneFilterPanel;
    OptionsPanel optionsPanel;
    JCheckBox totalCheckBox;
    JCheckBox hideEmptyRows;
    
    /**
     * Starts false and is changed only by setDefaultOrder; no widget reads or writes it.
     */
    boolean defaultOrder = false;
	
	public ZonePresenceTimeReportParamPanel()
	{
		// Filters
		empFilter = new IdFilter();
		empFilter.setIdSet(new HashSet<Integer>());
		zoneFilter = new IdFilter();
		zoneFilter.setIdSet(new HashSet<Integer>());

		// Layout
		setLayout(null);
		int y = 0;

		// Period panel
		createPeriodPanel(y, true);
		// The period panel is followed by a 10-pixel gap. The sections after it are stacked with
		// no gap.
		y += periodPanel.getHeight() + 10;

        // Employees filter
        empFilterPanel = IdFilterParamPanel.createEmpFilterPanel(false);
        empFilterPanel.setIdFilter(empFilter);
        add(empFilterPanel);
        // setLocation keeps the size the sub-panel gave itself, so only the position is set here.
        empFilterPanel.setLocation(0, y);
        y += empFilterPanel.getHeight(); 
        
        // Zones filter
        zoneFilterPanel = new IdFilterParamPanel(
        		Common.getStr("EmpLocationReportParamPanel.ZoneIdFilter.Title"),
        		Common.getStr("EmpLocationReportParamPanel.ZoneIdFilter.Off"),
        		Common.getStr("EmpLocationReportParamPanel.ZoneIdFilter.On"),
        		null,
        		new IdFilterParamPanelSetEditor() {
        			public void onEditIdSet(Set<Integer> set) {
        				editZoneIdSet(set);
        			}
        		});
        zoneFilterPanel.setIdFilter(zoneFilter);		
        add(zoneFilterPanel);
        zoneFilterPanel.setLocation(0, y);
        y += zoneFilterPanel.getHeight(); 
        
		// Sorting options
		optionsPanel = new OptionsPanel(Common.getStr("ZonePresenceTimeReportParamPanel.SortOptions.Title"), 
				new String[]{Common.getStr("ZonePresenceTimeReportParamPanel.SortOptions.0"),
				Common.getStr("ZonePresenceTimeReportParamPanel.SortOptions.1"),
				Common.getStr("ZonePresenceTimeReportParamPanel.SortOptions.2")});
		// The option indices used by the isOrderBy getters follow the order of these three label
		// strings.
		add(optionsPanel);
		optionsPanel.setLocation(0, y);
		y += optionsPanel.getHeight();

		totalCheckBox = new JCheckBox(Common.getStr("ZonePresenceTimeReportParamPanel.TotalCheck"));
		totalCheckBox.setBounds(0, y, 400, 20);
		add(totalCheckBox);
		// getHeight returns 20 here because setBounds has already been called.
		y += totalCheckBox.getHeight();
		
		hideEmptyRows = new JCheckBox(Common.getStr("ZonePresenceTimeReportParamPanel.HideEmptyRows"));
		hideEmptyRows.setBounds(0, y, 400, 20);
		add(hideEmptyRows);
		y += hideEmptyRows.getHeight();

		// The width is fixed at 450 and the height is the content plus a 10-pixel margin.
		setSize(450, y + 10);
	}
	
	/**
	 * Index 0 is the first sort label, index 1 the second and index 2 the third. Reordering the
	 * labels above changes what each getter means.
	 */
	public boolean isOrderByObj()
	{
		return optionsPanel.isSelected(0);
	}

	public boolean isOrderByZone()
	{
		return optionsPanel.isSelected(1);
	}
	
	public boolean isOrderByDate()
	{
		return optionsPanel.isSelected(2);
	}
	
	public boolean isDefaultOrder() {
		return defaultOrder;
	}
	
	public boolean isTotalCheck() {
		return totalCheckBox.isSelected();
	}
	
	public boolean isHideEmptyRows() {
		return hideEmptyRows.isSelected();
	}
	
	public void setDefaultOrder(boolean value) {
		defaultOrder = value;
	}
}
