/*
 * Builds and starts an employee-location report limited to the zones drawn as closed polygons
 * among the selected plan objects. It fills a new EmpLocationReportParamPanel with a zone filter
 * and a sort choice. It then copies the panel's values into EmpLocationSettings and hands them,
 * with the active user's id, to an EmpLocationReporter. Equality ignores state, so all instances
 * are interchangeable.
 */
package com.zennenia.tc.plan.actions;

import com.zennenia.tc.Common;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.plan.objects.InputHandlerActions;
import com.zennenia.tc.plan.objects.PlanObject;
import com.zennenia.tc.plan.objects.PolyPlanObject;
import com.zennenia.tc.reports.nu2.EmpLocationReportParamPanel;
import com.zennenia.tc.reportstab.reports.emplocation.EmpLocationReporter;
import com.zennenia.tc.reportstab.reports.emplocation.EmpLocationSettings;
import com.zennenia.tc.users.ActiveUser;

import java.util.HashSet;
import java.util.LinkedHashSet;

import javax.swing.Icon;

public class EmpsInZonePlanAction extends PlanAction
{
    /**
     * Loaded once for the class and shared by menu and toolbar, because the toolbar getters
     * delegate to the menu ones.
     */
    private final static Icon empsIcon = Common.createImageIcon("icon-tab-reports-personal.gif");

    public boolean addOnToolbar()
    {
        return true;
    }

    public boolean addInMenu()
    {
        return true;
    }

    public Icon getToolbarIcon()
    {
        return getMenuIcon();
    }

    public String getToolbarHint()
    {
        return getMenuText();
    }

    public Icon getMenuIcon()
    {
        return empsIcon;
    }

    public String getMenuText()
    {
        return Common.getStr("Plan.EmpsInZoneAction");
    }

    public void doAction(PlanObject[] objects, InputHandlerActions actions, PlanPopupMenu popupMenu)
    {
        //создаем набор параметров для репорта
        EmpLocationReportParamPanel xParamPanel = new EmpLocationReportParamPanel();

        //добавляем в фильтр по зонам те, в которых нарисованы полигональные объекты
        IdFilter zonesIds = new IdFilter();
        // A set collapses several polygons drawn for the same zone into one id.
        HashSet<Integer> set = new HashSet<Integer>();
        for(PlanObject o : objects)
        {
            // Open polygons and non-polygon objects are skipped; if none qualifies, the filter is
            // still switched on with an empty id set.
            if(o instanceof PolyPlanObject && ((PolyPlanObject)o).isClosed())
            {
                set.add(((PolyPlanObject)o).getZoneId());
            }
        }
        zonesIds.setIdSet(set);
        zonesIds.setActive(true);
        xParamPanel.setZoneFilter(zonesIds);
        xParamPanel.setSortBy(1);

        //строим репорт
        EmpLocationSettings empLocationSettings = new EmpLocationSettings(
                xParamPanel.isNowTimeSelected(),
                xParamPanel.isSpecTimeSelected(),
                xParamPanel.getTimeDate(),
                xParamPanel.getAllowTimeInMinutes(),
                xParamPanel.isSortByEmp(),
                xParamPanel.isSortByZone(),
                false,
                false,
                new LinkedHashSet<Integer>(),
                xParamPanel.getEmpFilter(),
                xParamPanel.getZoneFilter(),
                false,
                false
        );
        // The settings are read back from the panel after setZoneFilter and setSortBy, so the
        // report gets the polygon zones. doAction returns right after start() and shows nothing
        // itself.
        EmpLocationReporter xReport = new EmpLocationReporter(empLocationSettings, ActiveUser.getUser().getId());
        xReport.start();
    }

    public int hashCode()
    {
        return 0;
    }

    public boolean equals(Object obj)
    {
        if (obj == null)
            return false;
        if (!(obj instanceof EmpsInZonePlanAction))
            return false;

        return true;
    }
}
