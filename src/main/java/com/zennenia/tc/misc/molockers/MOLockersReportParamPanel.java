/*
 * Builds the parameter form for the locker report: a period panel, then ID filter panels for
 * access points, lockers and employees. Each filter starts with an empty ID set. Under a null
 * layout, each row is placed by hand at the running offset y.
 */
package com.zennenia.tc.misc.molockers;

import com.zennenia.tc.Common;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.reports.fw2.IdFilterParamPanel;
import com.zennenia.tc.reports.fw2.IdFilterParamPanelSetEditor;
import com.zennenia.tc.reports.fw2.ReportParamPanel;

import java.util.HashSet;

public class MOLockersReportParamPanel extends ReportParamPanel {
    /**
     * Running top offset: each row is placed at y, then y grows by that row's height plus a
     * 5-pixel gap.
     */
    private int y=0;
    private IdFilterParamPanel empFilterPanel;
    public MOLockersReportParamPanel() {
        super();

        setLayout(null);

        createPeriodPanel(y);
        // For example, a 60-pixel period panel leaves y at 65 for the AP filter row.
        y+=periodPanel.getHeight()+5;
        
        // add AP-filter
        addApFilter();
        addMOLockersFilter();
        addEmpFilter();
        // The width is fixed at 450, and the height adds 25 pixels below the last row.
        setSize(450, y + 25);
    }

    private void addApFilter()
    {
        // apFilter, mOLockersFilter and empFilter are inherited fields; the report reads them
        // through getApFilter and the matching getters.
        apFilter = new IdFilter();
        apFilter.setIdSet(new HashSet<>());

        // Editing the AP set is delegated to the inherited editApIdSet.
        IdFilterParamPanelSetEditor apSetEditor = this::editApIdSet;
        
        final IdFilterParamPanel apFilterPanel = new IdFilterParamPanel(
                Common.getStr("ReportParamPanel.ApIdFilter.Title"),
                Common.getStr("ReportParamPanel.ApIdFilter.Off"),
                Common.getStr("ReportParamPanel.ApIdFilter.On"),
                null, apSetEditor);
        apFilterPanel.setIdFilter(apFilter);
        add(apFilterPanel);
        apFilterPanel.setBounds(0,y,apFilterPanel.getWidth(),apFilterPanel.getHeight());
        y+=apFilterPanel.getHeight()+5;
    }
    
    private void addMOLockersFilter()
    {
        mOLockersFilter = new IdFilter();
        mOLockersFilter.setIdSet(new HashSet<>());
        
        // Editing the locker set is delegated to the inherited editMOLockersSet.
        IdFilterParamPanelSetEditor lockersSetEditor = this::editMOLockersSet;
        
        final IdFilterParamPanel lockersFilterPanel = new IdFilterParamPanel(
                Common.getStr("ReportParamPanel.MOLockersFilter.Title"),
                Common.getStr("ReportParamPanel.MOLockersFilter.Off"),
                Common.getStr("ReportParamPanel.MOLockersFilter.On"),
                null,lockersSetEditor);
        lockersFilterPanel.setIdFilter(mOLockersFilter);
        add(lockersFilterPanel);
        lockersFilterPanel.setBounds(0,y,lockersFilterPanel.getWidth(),lockersFilterPanel.getHeight());
        y+=lockersFilterPanel.getHeight()+5;
    }
    
    private void addEmpFilter()
    {
        empFilter = new IdFilter();
        empFilter.setIdSet(new HashSet<>());
        IdFilterParamPanelSetEditor empSetEditor = set->{
            editEmpIdSet(set);
        };           
        empFilterPanel = new IdFilterParamPanel(
                Common.getStr("ReportParamPanel.EmpIdFilter.Title"),
                Common.getStr("ReportParamPanel.OwnerIdFilter.Off"),
                Common.getStr("ReportParamPanel.OwnerIdFilter.On"),
                null, empSetEditor);
        empFilterPanel.setIdFilter(empFilter);
        // Here bounds are set before add, the reverse of the other rows; under a null layout the
        // order has no effect on placement.
        empFilterPanel.setBounds(0, y,empFilterPanel.getWidth(), empFilterPanel.getHeight());
        add(empFilterPanel);
        y+=empFilterPanel.getHeight()+5;
    }
}
