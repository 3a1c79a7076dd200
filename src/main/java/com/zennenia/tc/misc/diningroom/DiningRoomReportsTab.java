/*
 * Hosts the dining-room reports screen as a main-window tab, with one shared parameter panel on
 * top and four buttons below it. Each button runs its own numbered execute method on a fresh
 * DiningRoomReport and passes the same panel, so the report can read the period and filters the
 * user set. Failures are logged and printed, then swallowed so the tab stays usable. The tab keeps
 * no editable data, so its tab hooks do nothing.
 */
package com.zennenia.tc.misc.diningroom;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindowTab;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

public class DiningRoomReportsTab extends MainWindowTab {

    DiningRoomReportParamPanel diningRoomReportParamPanel;

    /**
     * These are public static fields; the two texts are looked up through Common.getStr once, when
     * the class is loaded.
     */
    public static String ICON_NAME = "icon-neutral.png";
    public static String ICON_TEXT = Common.getStr("DiningRoomReportsTab.IconText");
    public static String TOOLTIP_TEXT = Common.getStr("DiningRoomReportsTab.ToolTip");

    public DiningRoomReportsTab() {
        int xCurPanelY;

        // With a null layout every child needs explicit bounds, and xCurPanelY tracks the vertical
        // positions.
        setLayout(null);

        xCurPanelY = 10;
        diningRoomReportParamPanel = new DiningRoomReportParamPanel();
        // The button stack starts 10 pixels below the panel. For example, a 180-pixel panel puts
        // the first button at y 200, and each 30-pixel button plus its gap adds 40.
        diningRoomReportParamPanel.setLocation(0, xCurPanelY); add(diningRoomReportParamPanel); xCurPanelY += diningRoomReportParamPanel.getHeight() + 10;

        JButton xEmployeesListReportButton = new JButton(Common.getStr("ReportTemplate.DiningRoom1.Title"));
        xEmployeesListReportButton.setBounds(10, xCurPanelY, 600, 30);
        // Hides the focus outline on the button.
        xEmployeesListReportButton.setFocusPainted(false);
        add(xEmployeesListReportButton);
        xEmployeesListReportButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                produceReport1();
            }
        });
        xCurPanelY += xEmployeesListReportButton.getHeight() + 10;

        JButton xDinnerLogReportButton = new JButton(Common.getStr("ReportTemplate.DiningRoom2.Title"));
        xDinnerLogReportButton.setBounds(10, xCurPanelY, 600, 30);
        xDinnerLogReportButton.setFocusPainted(false);
        add(xDinnerLogReportButton);
        xDinnerLogReportButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                produceReport2();
            }
        });
        xCurPanelY += xDinnerLogReportButton.getHeight() + 10;

        JButton xDinnerRegisterReportButton = new JButton(Common.getStr("ReportTemplate.DiningRoom3.Title"));
        xDinnerRegisterReportButton.setBounds(10, xCurPanelY, 600, 30);
        xDinnerRegisterReportButton.setFocusPainted(false);
        add(xDinnerRegisterReportButton);
        xDinnerRegisterReportButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                produceReport3();
            }
        });
        xCurPanelY += xDinnerRegisterReportButton.getHeight() + 10;

        // The last button does not advance xCurPanelY, since nothing is placed after it.
        JButton xDinnerRegisterDepsReportButton = new JButton(Common.getStr("ReportTemplate.DiningRoom4.Title"));
        xDinnerRegisterDepsReportButton.setBounds(10, xCurPanelY, 600, 30);
        xDinnerRegisterDepsReportButton.setFocusPainted(false);
        add(xDinnerRegisterDepsReportButton);
        xDinnerRegisterDepsReportButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                produceReport4();
            }
        });
    }

    private void produceReport1() {
        try {
            // A new report object is made for each click, so no state carries over between runs.
            DiningRoomReport xReport = new DiningRoomReport();
            xReport.execute1(diningRoomReportParamPanel);
        } catch (Exception xE) {
            Common.logException(xE);
            xE.printStackTrace();
        } finally {
        }
    }

    private void produceReport2() {
        try {
            DiningRoomReport xReport = new DiningRoomReport();
            xReport.execute2(diningRoomReportParamPanel);
        } catch (Exception xE) {
            Common.logException(xE);
            xE.printStackTrace();
        } finally {
        }
    }

    private void produceReport3() {
        try {
            DiningRoomReport xReport = new DiningRoomReport();
            xReport.execute3(diningRoomReportParamPanel);
        } catch (Exception xE) {
            Common.logException(xE);
            xE.printStackTrace();
        } finally {
        }
    }

    private void produceReport4() {
        try {
            DiningRoomReport xReport = new DiningRoomReport();
            xReport.execute4(diningRoomReportParamPanel);
        } catch (Exception xE) {
            Common.logException(xE);
            xE.printStackTrace();
        } finally {
        }
    }

    // Методы класса MainWindowTab
    // При переключении на это закладку - вызывается onFocusGet(), а при ухода - onFocusLost().
    @Override public void onFocusGet() {}
    @Override public void onFocusLost() {}
    @Override public JPanel getTabPanel() { return this; }
    /**
     * Always false, so the tab never reports unsaved changes, and discardChanges has nothing to
     * undo.
     */
    @Override public boolean isTabDataModified() {
        return false;
    }
    @Override public void discardChanges() {
    }

}
