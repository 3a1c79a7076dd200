/*
 * Wraps a single GuestApplTabPanel as a main window tab, asking it whether data is modified and
 * loading or saving its session as the tab gains or loses focus.
 */
package com.zennenia.tc.guestappltab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindowTab;

import javax.swing.JPanel;

/**
 * This is class represents guest application tab.
 */
public class GuestApplTab extends MainWindowTab {
    public static String ICON_NAME = "icon-tab-gstappl.gif";
    /**
     * Label and tooltip text are looked up through Common.getStr once, when the class is
     * initialized.
     */
    public static String ICON_TEXT = Common.getStr("GuestAppl.Tab");
    public static String TOOLTIP_TEXT = Common.getStr("GuestAppl.Tab.Tooltip");

    /**
     * Each call to getTabPanel returns this same instance.
     */
    private GuestApplTabPanel panel = new GuestApplTabPanel();

    @Override
    public JPanel getTabPanel() {
        return panel;
    }

    @Override
    public void discardChanges() {
        // nothing to do
    }

    @Override
    public boolean isTabDataModified() {
        return panel.isModified();
    }

    @Override
    public void onFocusGet() {
        panel.loadSession();
    }

    @Override
    public void onFocusLost() {
        panel.saveSession();
    }

}
