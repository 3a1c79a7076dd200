/*
 * Builds the parameter form for the dining-room reports: a period selector, then an employee ID
 * filter and a department ID filter side by side, laid out with absolute coordinates. The panel
 * also acts as a personal-data filter. Only the department editor hands the panel on, so the
 * department picker gets entries screened by isFiltered, while the employee picker gets null
 * instead.
 */
package com.zennenia.tc.misc.diningroom;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.personal.PersonalDataFilter;
import com.zennenia.tc.reports.fw2.IdFilterParamPanel;
import com.zennenia.tc.reports.fw2.IdFilterParamPanelSetEditor;
import com.zennenia.tc.reports.fw2.ReportParamPanel;

import java.util.HashSet;
import java.util.Set;

public class DiningRoomReportParamPanel extends ReportParamPanel implements PersonalDataFilter {
    IdFilterParamPanel empFilterPanel;
    /**
     * Starts with an empty ID set; other code reads it through getDepFilter.
     */
    IdFilter depFilter;
    IdFilterParamPanel depFilterPanel;
    @Override
    public boolean isFiltered(PersonalDataItem xItem) {
        // Отфильтровываем записи, не относящиеся к сотрудникам, гостям и автоматическим, с id больше 4.
        if (!xItem.isAuto() && !xItem.isEmp() && !xItem.isGuest() && (xItem.id > 4)) {
                return true;
        }
        return false;
    }
    public DiningRoomReportParamPanel() {
        int xCurPanelY;

        setLayout(null);

        xCurPanelY = 0;
        // xCurPanelY is the running top edge; each row adds its height plus a 10-pixel gap.
        createPeriodPanel(xCurPanelY); xCurPanelY += periodPanel.getHeight() + 10;

        // Создаём фильтр сотрудников и связываем его с формой ввода.
        empFilter = new IdFilter();
        // Uses the inherited empFilter field, which gets an empty set before the panel is bound to
        // it.
        empFilter.setIdSet(new HashSet<Integer>());
        empFilterPanel = new IdFilterParamPanel(Common.getStr("ReportParamPanel.EmpIdFilter.Title"), Common.getStr("ReportParamPanel.EmpIdFilter.Off"), Common.getStr("ReportParamPanel.EmpIdFilter.On"), null, new IdFilterParamPanelSetEditor() {
            @Override
            public void onEditIdSet(Set<Integer> xIdSet) {
                editEmpIdSet(xIdSet, null);
            }
        });
        empFilterPanel.setIdFilter(empFilter);
        add(empFilterPanel); empFilterPanel.setLocation(10, xCurPanelY);

        // Создаём фильтр отделов и связываем его с формой ввода.
        depFilter = new IdFilter();
        depFilter.setIdSet(new HashSet<Integer>());
        depFilterPanel = new IdFilterParamPanel(Common.getStr("DiningRoomReportParamPanel.DepIdFilter.Title"), Common.getStr("ReportParamPanel.EmpIdFilter.Off"), Common.getStr("ReportParamPanel.EmpIdFilter.On"), null, new IdFilterParamPanelSetEditor() {
            @Override
            public void onEditIdSet(Set<Integer> xIdSet) {
                editEmpIdSet(xIdSet, DiningRoomReportParamPanel.this);
            }
        });
        depFilterPanel.setIdFilter(depFilter);
        // Placed on the same row, 10 pixels to the right of the employee panel's right edge.
        add(depFilterPanel); depFilterPanel.setLocation(empFilterPanel.getLocation().x + empFilterPanel.getWidth() + 10, xCurPanelY);

        // Only the employee panel's height advances the row. For example, a period panel of 60 and
        // an employee panel of 100 give 70 and then 180, so the final size is 948 by 180.
        xCurPanelY += empFilterPanel.getHeight() + 10;

        setSize(948, xCurPanelY);
    }

    public IdFilter getDepFilter() {
        return depFilter;
    }

}
