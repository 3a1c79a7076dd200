/*
 * Builds a test screen with a zoom combo on top, a tool panel and a property editor on the left,
 * and a plan panel in the centre showing floor 1 of the test plan data. The constructor wires the
 * parts together: tool changes reset the plan's tool mark, while the combo and the plan panel each
 * push zoom changes to the other. Selection changes in the test data holder feed the property
 * editor, and edits made there repaint the plan.
 */
package com.zennenia.tc.plan.test;

import com.zennenia.tc.plan.objects.PlanDataHolderListener;
import com.zennenia.tc.plan.objects.PlanObject;
import com.zennenia.tc.plan.objparamui.PropEditorPanel;
import com.zennenia.tc.plan.objparamui.PropEditorPanelListener;
import com.zennenia.tc.plan.tools.ToolPanel;
import com.zennenia.tc.plan.ui.PlanPanel;
import com.zennenia.tc.plan.ui.PlanPanelListener;
import com.zennenia.tc.plan.ui.ZoomCombo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PreFinalPanel extends JPanel {
    /**
     * Floor id handed to the plan panel together with the test data.
     */
    static final int FLOOR_ID = 1;

    JPanel topPanel;
    ZoomCombo zoomCombo;

    JPanel leftPanel;
    ToolPanel toolPanel;
    PropEditorPanel propEditPanel;

    JPanel centerPanel;
    JScrollPane planScrollPane;
    PlanPanel planPanel;

    public PreFinalPanel() {
        this.setLayout(new BorderLayout());

        topPanel = new JPanel();
        this.add(topPanel, BorderLayout.NORTH);

        topPanel.setPreferredSize(new Dimension(1000, 40));
        // With a null layout nothing is sized automatically, so the combo gets explicit bounds
        // below.
        topPanel.setLayout(null);

        zoomCombo = new ZoomCombo();
        topPanel.add(zoomCombo);
        zoomCombo.setBounds(10, 10, 100, 20);

        leftPanel = new JPanel();
        this.add(leftPanel, BorderLayout.WEST);

        leftPanel.setPreferredSize(new Dimension(200, 1000));
        leftPanel.setLayout(null);

        toolPanel = new ToolPanel();
        leftPanel.add(toolPanel);
        toolPanel.setLocation(0, 0);

        propEditPanel = new PropEditorPanel();
        leftPanel.add(propEditPanel);

        // Placed at y 200, below the tool area, and 200 wide to match the left panel's preferred
        // width.
        propEditPanel.setBounds(0, 200, 200, 300);
        propEditPanel.setBorder(new LineBorder(Color.RED));
        propEditPanel.addListener(new PropEditorPanelListener() {
            @Override
            public void onObjectChanged() {
                onObjectChangedInPropEditor();
            }
        });

        centerPanel = new JPanel();
        this.add(centerPanel, BorderLayout.CENTER);

        centerPanel.setLayout(new BorderLayout());

        planPanel = new PlanPanel();
        centerPanel.add(planPanel);

        planPanel.setData(TestPlanDataHolder.getData(), FLOOR_ID);

        // Runs after setData so the combo reads the plan panel's rendering context once the data
        // is in place.
        zoomCombo.updateRenderingContext(planPanel.getRenderingContext());

        // Sets the initial mark; the listener below replaces it each time the tool panel notifies.
        planPanel.setToolXorMark(toolPanel.createXorMark());

        toolPanel.addNotifierListener(() -> {
                planPanel.setToolXorMark(toolPanel.createXorMark());
        });

        zoomCombo.addNotifierListener(() -> {
                planPanel.setZoom(zoomCombo.getZoomValue());
        });

        planPanel.addPlanPanelListener(new PlanPanelListener() {
            @Override
            public void onZoomChanged() {
                // Brings the combo back in line when the plan panel changes its zoom.
                zoomCombo.update(planPanel.getRenderingContext(), planPanel.getZoom());
            }

            @Override
            public void onFloorChangeRequested(int floorId) {
                // The test data has a single floor.
            }
        });

        TestPlanDataHolder.getData().addListener(new PlanDataHolderListener() {
            @Override
            public void onPlanSelectionChanged() {
                PreFinalPanel.this.onPlanSelectionChanged();
            }

            @Override
            public void onPlanDataPossiblyChanged() {
                PreFinalPanel.this.onPlanDataPossiblyChanged();
            }

            @Override
            public void onPlanFloorListDataChanged() {
            }
        });
    }

    public void onPlanSelectionChanged() {
        PlanObject[] sel = TestPlanDataHolder.getData().getSelection();

        // The editor gets an object only when exactly one is selected; a null, empty or multiple
        // selection clears it.
        if ((sel != null) && (sel.length == 1)) {
            propEditPanel.setObject(sel[0]);
        } else {
            propEditPanel.setObject(null);
        }
    }

    public void onPlanDataPossiblyChanged() {
    }

    public void onObjectChangedInPropEditor() {
        // Repaints so the plan shows property values edited in the editor.
        planPanel.repaint();
    }
}
