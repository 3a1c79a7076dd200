/*
 * Report parameter panel that stacks a period selector, an employee filter and a zone filter
 * vertically, with a 5-pixel gap between them. Both filters start with empty ID sets.
 * MiscNimelfsinZoneReport reads the zone filter through getZoneFilterPanel and the employee filter
 * through getEmpFilter.
 */
package com.zennenia.tc.misc.nimelfsin;

import com.zennenia.tc.Common;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.reports.fw2.IdFilterParamPanel;
import com.zennenia.tc.reports.fw2.IdFilterParamPanelSetEditor;
import com.zennenia.tc.reports.fw2.ReportParamPanel;

import java.util.HashSet;
import java.util.Set;

public class MiscNimelfsinZoneReportParamPanel extends ReportParamPanel {
    private IdFilterParamPanel empFilterPanel;
    private IdFilterParamPanel zoneFilterPanel;

    public MiscNimelfsinZoneReportParamPanel() {
        // With no layout manager, every child is placed through setBounds or setLocation, and the
        // panel's own size is set by hand at the end.
        setLayout(null);

        {
            int y = 0;

            createPeriodPanel(y);

            // y accumulates each block's height plus the gap, giving the top edge of the next
            // block.
            y += periodPanel.getHeight();
            y += 5;

            empFilter = new IdFilter();
            empFilter.setIdSet(new HashSet<>());
            empFilterPanel = IdFilterParamPanel.createEmpFilterPanel(false);
            empFilterPanel.setIdFilter(empFilter);
            this.add(empFilterPanel);
            empFilterPanel.setBounds(0, y, empFilterPanel.getWidth(),
                    empFilterPanel.getHeight());

            y += empFilterPanel.getHeight();
            y += 5;

            zoneFilter = new IdFilter();
            zoneFilter.setIdSet(new HashSet<>());
            // The zone filter reuses the zone labels from the employee location report, and
            // editing of its ID set is passed to editZoneIdSet.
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
            this.add(zoneFilterPanel);
            zoneFilterPanel.setLocation(0, y);

            y += zoneFilterPanel.getHeight();

            // The panel is 450 pixels wide and as tall as the stacked blocks plus a 10-pixel
            // bottom margin.
            this.setSize(450, y + 10);
        }
    }

    public IdFilterParamPanel getEmpFilterPanel() {
        return empFilterPanel;
    }

    public IdFilterParamPanel getZoneFilterPanel() {
        return zoneFilterPanel;
    }
}
