/*
 * Builds a report parameter form with absolute positioning. It stacks five subpanels from top to
 * bottom: a time-moment picker, a time-before picker, an employee ID filter, a zone ID filter and
 * a two-choice sort option. Callers read the chosen values through accessors that delegate to the
 * matching subpanel. The two filter panels are bound to filter objects created in the constructor.
 */
package com.zennenia.tc.reports.nu2;

import com.zennenia.tc.Common;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.reports.fw2.IdFilterParamPanel;
import com.zennenia.tc.reports.fw2.IdFilterParamPanelSetEditor;
import com.zennenia.tc.reports.fw2.OptionsPanel;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.fw2.TimeBeforePanel;
import com.zennenia.tc.reports.fw2.TimeMomentPanel;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class EmpLocationReportParamPanel extends ReportParamPanel {
    TimeMomentPanel timeMomentPanel;
    TimeBeforePanel timeBeforePanel;
    IdFilterParamPanel empFilterPanel;
    IdFilterParamPanel zoneFilterPanel;
    OptionsPanel optionsPanel;

    public EmpLocationReportParamPanel() {
        // Both filters start with empty HashSet ID sets, so the panels bound to them below have a
        // set to edit on first use.
        empFilter = new IdFilter();
        empFilter.setIdSet(new HashSet<>());
        zoneFilter = new IdFilter();
        zoneFilter.setIdSet(new HashSet<>());
        // With a null layout, each child keeps the location and size it is given, so every
        // subpanel is placed explicitly and y tracks the running bottom edge.
        setLayout(null);
        int y = 0;
        timeMomentPanel = new TimeMomentPanel(Common.getStr("EmpLocationReportParamPanel.TimeMoment.Title"));
        add(timeMomentPanel);
        timeMomentPanel.setLocation(0, y);
        // Each panel's height advances y; for example, heights 60 and 40 put the next panel at y =
        // 100.
        y += timeMomentPanel.getHeight();
        timeBeforePanel = new TimeBeforePanel(Common.getStr("TimeBeforePanel.Title"));
        timeBeforePanel.setLocation(0, y);
        add(timeBeforePanel);
        y += timeBeforePanel.getHeight();
        
        empFilterPanel = IdFilterParamPanel.createEmpFilterPanel(false);
        empFilterPanel.setIdFilter(empFilter);
        add(empFilterPanel);
        empFilterPanel.setLocation(0, y);
        y += empFilterPanel.getHeight();
        // The anonymous editor passed here forwards the zone ID set being edited to editZoneIdSet.
        zoneFilterPanel = new IdFilterParamPanel(Common.getStr("EmpLocationReportParamPanel.ZoneIdFilter.Title"),
            Common.getStr("EmpLocationReportParamPanel.ZoneIdFilter.Off"),
            Common.getStr("EmpLocationReportParamPanel.ZoneIdFilter.On"),
            null, new IdFilterParamPanelSetEditor() {
        
         @Override
         public void onEditIdSet(Set<Integer> set) {
             editZoneIdSet(set);
         }
         });
        zoneFilterPanel.setIdFilter(zoneFilter);
        add(zoneFilterPanel);
        zoneFilterPanel.setLocation(0, y);
        y += zoneFilterPanel.getHeight();
        optionsPanel = new OptionsPanel(Common.getStr("EmpLocationReportParamPanel.SortOptions.Title"),
                new String[] {
                    Common.getStr("EmpLocationReportParamPanel.SortOptions.0"),
                    Common.getStr("EmpLocationReportParamPanel.SortOptions.1")
        });
        add(optionsPanel);
        optionsPanel.setLocation(0, y);
        y += optionsPanel.getHeight();
        // Width is fixed at 450, and height is the summed child heights plus a 10-pixel bottom
        // margin.
        setSize(450, y + 10);
    }
    public boolean isNowTimeSelected() {
        return timeMomentPanel.isNowSelected();
    }
    public boolean isSpecTimeSelected() {
        return timeMomentPanel.isSpecSelected();
    }
    public Date getTimeDate() {
        return timeMomentPanel.getDate();
    }
    public int getAllowTimeInMinutes() {
        return timeBeforePanel.getAllowTimeInMinutes();
    }
    /**
     * Option index 0 means sort by employee and index 1 means sort by zone; setSortBy takes the
     * same indices.
     */
    public boolean isSortByEmp() {
        return optionsPanel.isSelected(0);
    }
    public boolean isSortByZone() {
        return optionsPanel.isSelected(1);
    }
    public void setSortBy(int iSortType) {
        optionsPanel.setSelected(iSortType);
    }
}
