/*
 * Shows a read-only floor plan below a floor selection box. Choosing a floor in the box loads that
 * floor into the plan and, once a session is set, saves the floor id to the session so that
 * setSession can select it again later. setAp and setLine find the floor that contains a given
 * access point or line, preferring the floor already shown, switch to it, and scroll the plan to
 * that object. release passes cleanup on to both the plan and the floor box.
 */
package com.zennenia.tc.monitoring.templateblocks;

import com.zennenia.tc.Session;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.monitoringV3.sqlobjects.MonItem;
import com.zennenia.tc.plan.floorui.FloorComboBox;
import com.zennenia.tc.plan.objects.PlanFloor;
import com.zennenia.tc.plan.ui.PlanPanel;
import com.zennenia.tc.plan.ui.PlanPanelListener;
import com.zennenia.tc.users.ActiveUser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

/**
 * Вкладка "План". Общая в различных темах.
 */
public class MonPlanPanel extends JPanel {
    JPanel topPanel;
    FloorComboBox floorCombo;
    PlanPanel planPanel;
    /**
     * Null until setSession is called, so floor choices made before then are not saved.
     */
    String session = null;

    public MonPlanPanel(MonItem item) {

        setLayout(new BorderLayout());

        topPanel = new JPanel();
        topPanel.setPreferredSize(new Dimension(1000, 20));
        add(topPanel, BorderLayout.NORTH);
        topPanel.setLayout(new BorderLayout());

        // комбобокс выбора этажа
        floorCombo = new FloorComboBox(item);
        topPanel.add(floorCombo, BorderLayout.CENTER);
        // Each action of the floor box reloads the plan for the selected floor.
        floorCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onFloorSelectionChangedInCombo();
            }
        });

        // Панель плана
        planPanel = new PlanPanel();
        planPanel.setReadOnly(true);
        // Access-point state control on the plan is allowed only when the active user has the
        // USER_T_MON_CNTLAP flag.
        planPanel.setAllowApMngStateControl(ActiveUser.getFlag("USER_T_MON_CNTLAP"));
        planPanel.addPlanPanelListener(new PlanPanelListener() {
            @Override
            public void onZoomChanged() {
            }

            @Override
            public void onFloorChangeRequested(int targetFloor) {
                // When the plan asks for another floor, the floor box is updated to that floor.
                floorCombo.setSelectedFloor(targetFloor);
            }
        });

        add(planPanel, BorderLayout.CENTER);

        // Loads the plan for whatever floor the box starts with; the session is still null here,
        // so nothing is saved.
        onFloorSelectionChangedInCombo();

        planPanel.startRepaintTimer();
    }

    //Установка сессии
    public void setSession(String session) {
        this.session = session;

        // A saved floor id is used only when it is positive and still found in the plan data; the
        // plan is reloaded afterwards either way.
        int initialFloorId = Session.getParamI(session);
        if ( initialFloorId > 0 ) {
            PlanFloor floor = Database.getPlanDataHolder().findFloorById(initialFloorId);
            if ( floor != null ) {
                floorCombo.setSelectedFloor(floor);
            }
        }
        onFloorSelectionChangedInCombo();
    }

    //Установка ТД
    public void setAp(int ap, boolean att) {
        PlanFloor oldFloor = floorCombo.getSelectedFloor();
        PlanFloor newFloor = null;

        if ( ap > 0) {
            int preferredFloorId = oldFloor == null ? -1 : oldFloor.getId();
            // Passing the current floor id lets the lookup prefer the floor already shown when the
            // access point lies on more than one floor.
            newFloor = Database.getPlanDataHolder().findFloorByAp( ap, preferredFloorId );
        }

        boolean isSelected = newFloor == null ? false : floorCombo.setSelectedFloor(newFloor);

        // Plan data is reloaded only when the floor really changes, for example from floor 3 to
        // floor 5, and not when the access point is already on the shown floor.
        if ( isSelected && ( oldFloor == null || oldFloor.getId() != newFloor.getId() ) ) {
            planPanel.setData( Database.getPlanDataHolder(), newFloor.getId() );
        }

        // The highlight is set even when no floor was found or ap is not positive; scrolling
        // happens only when a floor was selected.
        planPanel.setHighlightedAp(ap, att);
        if ( isSelected  ) {
            planPanel.scrollToApObject(newFloor.getId(), ap);
        }
        planPanel.repaint();
    }

    //Выбор этажа на вкладке "План"
    public void setLine(int line) {
        PlanFloor oldFloor = floorCombo.getSelectedFloor();
        PlanFloor newFloor = null;

        if ( line > 0) {
            int preferredFloorId = oldFloor == null ? -1 : oldFloor.getId();
            newFloor = Database.getPlanDataHolder().findFloorByLine( line, preferredFloorId );
        }

        boolean isSelected = newFloor == null ? false : floorCombo.setSelectedFloor(newFloor);

        if ( isSelected && ( oldFloor == null || oldFloor.getId() != newFloor.getId() ) )  {
            planPanel.setData( Database.getPlanDataHolder(), newFloor.getId() );
        }

        // Clears any access-point highlight, since a line is being shown instead.
        planPanel.setHighlightedAp(-1,false);
        if ( isSelected ) {
            planPanel.scrollToLineObject(newFloor.getId(), line);
        }
        planPanel.repaint();

    }

    public void refresh() {
        planPanel.updateRc();
    }


    private void onFloorSelectionChangedInCombo() {
        PlanFloor floor = floorCombo.getSelectedFloor();
        int floorId = floor == null ? -1 : floor.getId();
        planPanel.setData(Database.getPlanDataHolder(), floorId);
        // Saves the floor only when one is selected (id other than -1) and a session has been set.
        if ( floorId  != -1 && session != null ) {
            Session.setParam(session, floorId);
        }
    }

    /**
     * Releases the plan panel first and then the floor box.
     */
    public void release() {
        planPanel.release();
        floorCombo.release();
    }

}
