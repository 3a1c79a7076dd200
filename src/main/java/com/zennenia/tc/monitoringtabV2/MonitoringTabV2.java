/*
 * A Swing tab that shows a live MonitoringPanel for either a saved view from the database or an
 * unsaved custom view, with a top bar for refresh, pause, view choice, save, delete and two
 * optional buttons that send a group device-mode command to the server. The constructor builds the
 * three areas and calls init, which loads the view names, restores the view id and pause state
 * from Session and starts the panel; saveSession writes both back when the tab loses focus.
 * m_bSupressUiNotifications is raised around every programmatic change to the combo box or toggle
 * so that their listeners return early. When the shown view is replaced, the code stops the old
 * panel and removes its listener, then builds, adds, listens to and starts a new one with the
 * current pause state. The custom entry is the String m_sCustomViewName, matched by reference.
 */
package com.zennenia.tc.monitoringtabV2;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.Session;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.hw.TurnStateData;
import com.zennenia.tc.misc.controls.SetDevModePanel;
import com.zennenia.tc.monitoring.view.MonitoringPanel;
import com.zennenia.tc.monitoring.view.MonitoringView;
import com.zennenia.tc.monitoring.view.MonitoringViewNames;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.users.ActiveUser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Registered through addViewListener on each MonitoringPanel it creates, so that onViewChanged
 * runs when the user edits the view shown in that panel.
 */
@SuppressWarnings("serial")
public class MonitoringTabV2 extends MainWindowTab implements MonitoringPanel.Listener {
    private JPanel m_xTopPanel;
    private JButton m_xRefreshButton;
    private JToggleButton m_xPauseButton;
    /**
     * Typed as Object because it holds both MonitoringViewNames.Item entries and the custom-view
     * String.
     */
    private JComboBox<Object> m_xViewSelector;
    private JButton m_xSaveButton;
    private JButton m_xDelButton;
    private JButton m_xApUnlockButton;
    private JButton m_xApNormalButton;
    private JPanel m_xContentPanel;
    /**
     * Stays null when init finds no view to show, which is why several handlers test it before
     * use.
     */
    private MonitoringPanel m_xMonitoringPanel = null;
    private JPanel m_xBottomPanel;
    private JLabel m_xPauseActiveLabel;

    private MonitoringViewNames m_xViewNames;
    /**
     * The custom entry is always compared with == against this exact instance, so the same String
     * object must be used for adding, selecting and testing.
     */
    private String m_sCustomViewName = Common.getStr("Monitoring.CustomViewName"); //NOI18N
    /**
     * Set while the code itself changes the selector or pause toggle, so onPauseClick and
     * onViewSelectorChanged ignore those changes.
     */
    private boolean m_bSupressUiNotifications = false;

    public MonitoringTabV2() {
        setLayout(new BorderLayout(5, 5));
        setBorder(new EmptyBorder(5, 5, 5, 5));

        // ============================ Top panel

        m_xTopPanel = new JPanel();
        m_xTopPanel.setPreferredSize(new Dimension(1000, 40));
        // With a null layout every child is placed by its setBounds call; the preferred size above
        // is what gives this area its 40 px height in the BorderLayout.
        m_xTopPanel.setLayout(null);
        add(m_xTopPanel, BorderLayout.NORTH);

        m_xRefreshButton = new JButton(Common.createImageIcon("icon-common-refresh.gif")); //NOI18N
        m_xTopPanel.add(m_xRefreshButton);
        m_xRefreshButton.setBounds(10, 0, 40, 40);
        m_xRefreshButton.setToolTipText(Common.getStr("MonitoringTabV2.top.refresh")); //NOI18N
        m_xRefreshButton.setFocusPainted(false);
        m_xRefreshButton.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent xEvent) {
                refresh();
            }
        });

        m_xPauseButton = new JToggleButton(Common.createImageIcon("icon-tab-monitoring-pause.gif")); //NOI18N
        m_xTopPanel.add(m_xPauseButton);
        m_xPauseButton.setBounds(60, 0, 40, 40);
        m_xPauseButton.setToolTipText(Common.getStr("MonitoringTabV2.top.pause")); //NOI18N
        m_xPauseButton.setFocusPainted(false);
        m_xPauseButton.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent xEvent) {
                onPauseClick();
            }
        });

        JLabel xViewLabel = new JLabel(Common.getStr("MonitoringTabV2.top.view")); //NOI18N
        m_xTopPanel.add(xViewLabel);
        xViewLabel.setBounds(120, 10, 40, 20);

        m_xViewSelector = new JComboBox<>();
        m_xTopPanel.add(m_xViewSelector);
        m_xViewSelector.setBounds(160, 10, 400, 20);
        m_xViewSelector.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent xEvent) {
                onViewSelectorChanged();
            }
        });

        m_xSaveButton = new JButton(Common.createImageIcon("icon-tab-monitoring-addview.gif")); //NOI18N
        m_xTopPanel.add(m_xSaveButton);
        m_xSaveButton.setBounds(570, 0, 40, 40);
        m_xSaveButton.setToolTipText(Common.getStr("MonitoringTabV2.top.save")); //NOI18N
        m_xSaveButton.setFocusPainted(false);
        m_xSaveButton.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent xEvent) {
                onSaveClick();
            }
        });

        m_xDelButton = new JButton(Common.createImageIcon("icon-tab-monitoring-delview.gif")); //NOI18N
        m_xTopPanel.add(m_xDelButton);
        m_xDelButton.setBounds(620, 0, 40, 40);
        m_xDelButton.setToolTipText(Common.getStr("MonitoringTabV2.top.remove")); //NOI18N
        m_xDelButton.setFocusPainted(false);
        m_xDelButton.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent xEvent) {
                onRemoveClick();
            }
        });

        m_xApNormalButton = new JButton(Common.createImageIcon("icon-tab-hwtab-mode-normal.gif"));
        m_xTopPanel.add(m_xApNormalButton);
        m_xApNormalButton.setBounds(670, 0, 40, 40);
        m_xApNormalButton.setToolTipText(Common.getStr("MonitoringTabV2.top.ApNormal"));
        m_xApNormalButton.setFocusPainted(false);
        // Hidden by default; shown only by the configuration check below.
        m_xApNormalButton.setVisible(false);
        m_xApNormalButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onApNormalClick();
            }
        });

        m_xApUnlockButton = new JButton(Common.createImageIcon("icon-tab-hwtab-mode-unlock.gif"));
        m_xTopPanel.add(m_xApUnlockButton);
        m_xApUnlockButton.setBounds(720, 0, 40, 40);
        m_xApUnlockButton.setToolTipText(Common.getStr("MonitoringTabV2.top.ApUnlock"));
        m_xApUnlockButton.setFocusPainted(false);
        m_xApUnlockButton.setVisible(false);
        m_xApUnlockButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onApUnlockClick();
            }
        });

        // The same configuration key also holds the access-point list that onApNormalClick and
        // onApUnlockClick parse, so the two buttons appear only when that list exists.
        if (Configuration.get().getValue("Misc_ApToUnlockFromMonTab") != null) {
            m_xApUnlockButton.setVisible(true);
            m_xApNormalButton.setVisible(true);
        }

        if (SetDevModePanel.isFunctionEnabled()) {
            SetDevModePanel x = new SetDevModePanel();
            m_xTopPanel.add(x);
            x.setLocation(690, 0);
        }

        // ========================== Middle

        m_xContentPanel = new JPanel();
        m_xContentPanel.setLayout(new BorderLayout());
        add(m_xContentPanel, BorderLayout.CENTER);

        // =========================== Bottom

        m_xBottomPanel = new JPanel();
        m_xBottomPanel.setPreferredSize(new Dimension(1000, 40));
        m_xBottomPanel.setLayout(new BorderLayout());
        // Holds the large pause label; its visibility follows the pause toggle (see init and
        // onPauseClick).
        m_xBottomPanel.setBackground(Color.YELLOW);
        add(m_xBottomPanel, BorderLayout.SOUTH);

        m_xPauseActiveLabel = new JLabel(Common.getStr("MonitoringTabV2.PauseMode"));
        m_xPauseActiveLabel.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 28));
        m_xBottomPanel.add(m_xPauseActiveLabel, BorderLayout.CENTER);

        // ==========================

        init();
    }

    /**
     * Runs once from the constructor: loads view names, picks the view to show from Session and
     * the operator's rights, builds the content area and sets button states.
     */
    private void init() {
        m_xViewNames = new MonitoringViewNames();

        try {
            m_xViewNames.updateFromDb(true);
        } catch(Exception xE) {
            Common.logException(xE);
            Common.fatalErrorNoOwner(Common.getStr("Common.errorAccessingDb")); //NOI18N
        }

        boolean bOperatorCanEditView = isOperatorAllowedToEditViews();
        // Value written by saveSession: a positive saved-view id, 0 for the custom view, or -1 for
        // none.
        int iViewId = Session.getParamI("MonitoringTab.viewId"); //NOI18N
        boolean bShowView = true;

        // An operator who cannot edit views is not offered the custom view, so the id is turned
        // into -1 and the first saved view is used instead.
        if (iViewId == 0 && !bOperatorCanEditView)
            iViewId = -1;

        // Restoring a saved view: if its id is no longer listed, fall back to the first listed
        // view, e.g. stored id 9 gone and list [3, 5] gives view 3; with an empty list nothing is
        // shown.
        if (iViewId > 0) {
            boolean bViewSelected = updateViewSelectorContent(false, iViewId);
            if (!bViewSelected) {
                if (m_xViewNames.size() > 0) {
                    iViewId = m_xViewNames.getData().get(0).getId();
                    updateViewSelectorSelection(iViewId);
                } else
                    bShowView = false;
            }
        } else if (iViewId == 0) {
            // Custom view: the selector lists all saved views plus the custom entry, with the
            // custom entry selected.
            updateViewSelectorContent(true, 0);
        } else {
            // No view stored: list saved views without the custom entry, then select the first one
            // explicitly.
            updateViewSelectorContent(false, -1);
            if (m_xViewNames.size() > 0) {
                iViewId = m_xViewNames.getData().get(0).getId();
                updateViewSelectorSelection(iViewId);
            } else
                bShowView = false;
        }

        // Nothing to show, so the content area gets only the no-views label and m_xMonitoringPanel
        // stays null.
        if (!bShowView) {
            JLabel xLabel = createNoAccessableViewsLabel();
            m_xContentPanel.removeAll();
            m_xContentPanel.add(xLabel, BorderLayout.CENTER);
            m_xContentPanel.revalidate();
            m_xContentPanel.repaint();
        } else {
            MonitoringView xView = null;
            // Custom view content comes from the session key that saveSession writes when the
            // shown view has a negative id.
            if (iViewId == 0) {
                xView = new MonitoringView();
                xView.loadSession("MonitoringTab.customView"); //NOI18N
            } else {
                try {
                    xView = new MonitoringView(iViewId);
                } catch(Exception xE) {
                    Common.logException(xE);
                    Common.fatalErrorNoOwner(Common.getStr("Common.errorAccessingDb")); //NOI18N
                }
            }
            m_xMonitoringPanel = new MonitoringPanel(xView, "MonitoringTab.MonitoringPanel"); //NOI18N
            m_xContentPanel.removeAll();
            m_xContentPanel.add(m_xMonitoringPanel, BorderLayout.CENTER);
            m_xContentPanel.revalidate();
            m_xContentPanel.repaint();
        }

        int iPauseState = Session.getParamI("MonitoringTab.pauseState"); //NOI18N
        // Only a non-negative stored state is applied to the toggle; the flag is raised around the
        // change so onPauseClick, if reached, returns before the panel exists in a started state.
        if (iPauseState >= 0) {
            m_bSupressUiNotifications = true;
            m_xPauseButton.setSelected(iPauseState > 0);
            m_bSupressUiNotifications = false;
        }

        // Only a positive stored state shows the yellow pause bar; 0 or a negative value hides it.
        m_xBottomPanel.setVisible(iPauseState > 0);

        // Save is allowed only for the custom view (id 0), delete only for a saved view other than
        // id 1, and both only for operators with edit rights; e.g. id 1 leaves delete disabled.
        m_xSaveButton.setEnabled(bShowView && iViewId == 0 && bOperatorCanEditView);
        m_xDelButton.setEnabled(bShowView && iViewId > 0 && iViewId != 1 && bOperatorCanEditView); //TODO think whether default view could be deleted

        // Started last, after the listener is added, so the panel begins paused or running to
        // match the toggle restored above.
        if (m_xMonitoringPanel != null) {
            m_xMonitoringPanel.addViewListener(this);
            m_xMonitoringPanel.start(m_xPauseButton.isSelected());
        }
    }


    private JLabel createNoAccessableViewsLabel() {
        JLabel xLabel = new JLabel(Common.getStr("MonitoringTabV2.noAccessableViews"));
        xLabel.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 22));
        xLabel.setHorizontalAlignment(SwingConstants.CENTER);
        return xLabel;
    }

    /**
     * Edit permission comes from the current user's monitoring-view access rules.
     */
    private boolean isOperatorAllowedToEditViews() {
        return ActiveUser.getUser().getMonViewAccessRules().isEditable();
    }

    /*
     * @param iSelectId 0 -- custom view, -1 -- none
     * @return true if selection has been successful
     */
    private boolean updateViewSelectorContent(boolean bIncludeCustom, int iSelectId) {
        // Rebuilds the list as all saved views in list order followed, when asked, by the custom
        // entry. A positive id succeeds only if m_xViewNames has it; 0 succeeds only when the
        // custom entry was included; a negative id makes no explicit selection and always returns
        // true.
        m_bSupressUiNotifications = true;
        m_xViewSelector.removeAllItems();
        for (MonitoringViewNames.Item xItem : m_xViewNames.getData())
            m_xViewSelector.addItem(xItem);

        if (bIncludeCustom)
            m_xViewSelector.addItem(m_sCustomViewName);

        boolean bResult = false;

        if (iSelectId > 0) {
            // A null item means the id is not among the loaded view names, so the result stays
            // false.
            MonitoringViewNames.Item xItem = m_xViewNames.get(iSelectId);
            if (xItem != null) {
                m_xViewSelector.setSelectedItem(xItem);
                bResult = true;
            }
        } else if (iSelectId == 0) {
            if (bIncludeCustom) {
                m_xViewSelector.setSelectedItem(m_sCustomViewName);
                bResult = true;
            }
        } else
            bResult = true;

        m_bSupressUiNotifications = false;
        return bResult;
    }

    /*
     * @param iSelectId 0 -- custom view, -1 -- none
     * @return true if selection has been successful
     */
    private boolean updateViewSelectorSelection(int iSelectId) {
        // Changes only the selection, then checks by reference that the combo box took it, since a
        // non-editable JComboBox ignores an item that is not in its list; e.g. selecting the
        // custom entry when it was never added returns false.
        m_bSupressUiNotifications = true;
        boolean bResult = false;

        if (iSelectId > 0) {
            MonitoringViewNames.Item xItem = m_xViewNames.get(iSelectId);
            if (xItem != null) {
                m_xViewSelector.setSelectedItem(xItem);
                if (m_xViewSelector.getSelectedItem() == xItem)
                    bResult = true;
            }
        } else if (iSelectId == 0) {
            m_xViewSelector.setSelectedItem(m_sCustomViewName);
            if (m_xViewSelector.getSelectedItem() == m_sCustomViewName)
                bResult = true;
        } else {
            // A negative id clears the selection and counts as success.
            m_xViewSelector.setSelectedItem(null);
            bResult = true;
        }

        m_bSupressUiNotifications = false;
        return bResult;
    }

    @Override public ImageIcon getTabImageIcon() {
        // Built from the monitoring icon and a localized label.
        return makeTabIcon("icon-tab-monitoring.gif", Common.getStr("MonitoringTabV2.IconText")); //NOI18N
    }

    @Override public String getTabToolTipText() {
        return Common.getStr("MonitoringTabV2.Title"); // NOI18N
    }

    @Override public JPanel getTabPanel() {
        return this;
    }

    /**
     * Each focus gain re-reads view names and refreshes the panel; focus loss stores the view and
     * pause state in Session for the next init.
     */
    @Override public void onFocusGet() {
        refresh();
    }

    @Override public void onFocusLost() {
        saveSession();
    }

    /**
     * Always false, so no unsaved changes are reported; the custom view is kept through the
     * session instead.
     */
    @Override public boolean isTabDataModified() {
        return false;
    }

    @Override public void discardChanges() {
        // no op
    }

    /**
     * Pauses or resumes the panel to match the toggle, ignoring changes made by the code itself.
     */
    private void onPauseClick() {
        if (m_bSupressUiNotifications)
            return;

        if (m_xMonitoringPanel != null) {
            if (m_xPauseButton.isSelected())
                m_xMonitoringPanel.pause();
            else
                m_xMonitoringPanel.resume();
        }

        // The pause bar follows the toggle even when no panel is shown.
        m_xBottomPanel.setVisible(m_xPauseButton.isSelected());
    }

    /**
     * Called by the panel when the user edits its view: id -1 marks the view as unsaved custom
     * content, and the selector is moved to the custom entry, adding it first if setSelectedItem
     * did not take it because it was absent.
     */
    @Override public void onViewChanged() {
        m_xMonitoringPanel.getView().setId(-1);

        m_bSupressUiNotifications = true;
        m_xViewSelector.setSelectedItem(m_sCustomViewName);
        if (m_xViewSelector.getSelectedItem() != m_sCustomViewName) {
            m_xViewSelector.addItem(m_sCustomViewName);
            m_xViewSelector.setSelectedItem(m_sCustomViewName);
        }

        m_bSupressUiNotifications = false;
        // The edited view can now be saved as a new view.
        m_xSaveButton.setEnabled(true);
    }


    /**
     * Stores the shown view for init: a saved view keeps its id, e.g. 5; a negative id is stored
     * as 0 and its content written under the custom-view key; no panel gives -1.
     */
    private void saveSession() {
        int iViewId = -1;
        if (m_xMonitoringPanel != null) {
            iViewId = m_xMonitoringPanel.getView().getId();
            if (iViewId < 0) {
                iViewId = 0; // custom view
                m_xMonitoringPanel.getView().saveSession("MonitoringTab.customView"); // NOI18N
            }
        }

        Session.setParam("MonitoringTab.viewId", iViewId); //NOI18N
        // Stored as 1 for paused and 0 for running, matching init's positive test.
        Session.setParam("MonitoringTab.pauseState", m_xPauseButton.isSelected() ? 1 : 0); //NOI18N
    }

    /**
     * Handles a user choice in the selector; programmatic changes are ignored through the flag.
     */
    private void onViewSelectorChanged() {
        if (m_bSupressUiNotifications)
            return;

        Object xSelectedItem = m_xViewSelector.getSelectedItem();

        // Choosing the custom entry keeps the current panel content and only detaches it from its
        // saved id so it can be saved.
        if (xSelectedItem == m_sCustomViewName) {
            m_xMonitoringPanel.getView().setId(-1);
            m_xSaveButton.setEnabled(true);
        } else if (xSelectedItem != null) {
            MonitoringViewNames.Item xItem = (MonitoringViewNames.Item)xSelectedItem;
            int iViewId = xItem.getId();

            // rebuild the selector without the custom entry and check the view is still listed
            boolean bOk = updateViewSelectorContent(false, iViewId);

            // bOk is false only when the id is absent from m_xViewNames; the panel is then left
            // unchanged. The rebuild also drops the custom entry from the list.
            if (bOk) {
                if (m_xMonitoringPanel != null) {
                    // The old panel is stopped and unhooked before being discarded so it no longer
                    // runs or calls onViewChanged.
                    m_xMonitoringPanel.stop();
                    m_xMonitoringPanel.delViewListener(this);
                }

                MonitoringView xView = null;
                try {
                    xView = new MonitoringView(iViewId);
                } catch(Exception xE) {
                    Common.logException(xE);
                    Common.fatalErrorNoOwner(Common.getStr("Common.errorAccessingDb")); //NOI18N
                }
                m_xMonitoringPanel = new MonitoringPanel(xView, "MonitoringTab.MonitoringPanel"); //NOI18N

                m_xContentPanel.removeAll();
                m_xContentPanel.add(m_xMonitoringPanel, BorderLayout.CENTER);
                m_xContentPanel.revalidate();
                m_xContentPanel.repaint();

                m_xMonitoringPanel.addViewListener(this);
                m_xMonitoringPanel.start(m_xPauseButton.isSelected());

                m_xSaveButton.setEnabled(false);
                // A freshly loaded saved view has no pending edits, so save is off; delete follows
                // the same id 1 and permission rule as init.
                m_xDelButton.setEnabled(iViewId != 1 && isOperatorAllowedToEditViews()); //TODO think whether default view could be deleted
            }
        }
    }

    /**
     * Re-syncs turn state, reloads view names and rebuilds the selector while keeping the current
     * choice where possible, then refreshes the panel.
     */
    private void refresh() {
        TurnStateData.get().sync();

        Object xSelectedItem = m_xViewSelector.getSelectedItem();
        // Current choice as an id: custom entry gives 0, a view item gives its id, no selection
        // gives -1.
        int iViewId = -1;
        if (xSelectedItem == m_sCustomViewName)
            iViewId = 0;
        else {
            MonitoringViewNames.Item xItem = (MonitoringViewNames.Item)xSelectedItem;
            if (xItem != null)
                iViewId = xItem.getId();
        }

        try {
            m_xViewNames.updateFromDb(true);
        } catch(Exception xE) {
            Common.logException(xE);
            Common.fatalErrorNoOwner(Common.getStr("Common.errorAccessingDb")); //NOI18N
        }

        // The custom entry is kept only if it was selected. If a selected saved view has left the
        // database list, e.g. view 7, the selector falls back to the custom entry and the view
        // gets id -1 so its content remains as unsaved custom content; -1 always succeeds and
        // needs no fallback.
        boolean bViewSelected = updateViewSelectorContent(iViewId == 0, iViewId);
        if (!bViewSelected) {
            updateViewSelectorContent(true, 0);
            if (m_xMonitoringPanel != null)
                m_xMonitoringPanel.getView().setId(-1);
        }

        if (m_xMonitoringPanel != null)
            m_xMonitoringPanel.refresh();
    }

    private void onSaveClick() {
        // The dialog returns false when nothing was saved; after a save the view's id is read back
        // from the view itself.
        boolean bSaved = SaveViewDialog.execute(MainWindow.get(), m_xMonitoringPanel.getView());
        if (!bSaved)
            return;

        int iViewId = m_xMonitoringPanel.getView().getId();

        try {
            m_xViewNames.updateFromDb(true);
        } catch(Exception xE) {
            Common.logException(xE);
            Common.fatalErrorNoOwner(Common.getStr("Common.errorAccessingDb")); //NOI18N
        }
        // The list is rebuilt from the database without the custom entry and the just-saved view
        // selected.
        updateViewSelectorContent(false, iViewId);

        m_xSaveButton.setEnabled(false);
        m_xDelButton.setEnabled(iViewId != 1 && isOperatorAllowedToEditViews()); //TODO think whether default view could be deleted
    }

    /**
     * Deletes the shown view after confirmation, then shows the first remaining view or the
     * no-views label.
     */
    private void onRemoveClick() {
        MonitoringView xView = m_xMonitoringPanel.getView();

        // View id 1 can never be removed here; an error is shown instead.
        if (xView.getId() == 1) { //TODO think whether default view could be deleted
            Common.error(MainWindow.get(), Common.getStr("MonitoringTabV2.cannotDeleteDefaultView"));
            return;
        }

        boolean b = Common.askConfirm(MainWindow.get(),
            Common.getStr("MonitoringTabV2.deleteConfirm.Text"), Common.getStr("MonitoringTabV2.deleteConfirm.Title")); //NOI18N

        if (!b) return;

        try {
            xView.deleteFromDb();
        } catch(Exception xE) {
            Common.logException(xE);
            Common.fatalErrorNoOwner(Common.getStr("Common.errorAccessingDb")); //NOI18N
        }
        // The deletion is written to the user log with the view's name.
        UserLog.log(Common.getStr("UserLog.monitoringtab.viewDeleted", xView.getName()));
        // Stopped and unhooked before the content area is cleared, as when switching views.
        m_xMonitoringPanel.stop();
        m_xMonitoringPanel.delViewListener(this);
        m_xContentPanel.removeAll();

        try {
            m_xViewNames.updateFromDb(true);
        } catch(Exception xE) {
            Common.logException(xE);
            Common.fatalErrorNoOwner(Common.getStr("Common.errorAccessingDb")); //NOI18N
        }

        // No views left: the selector holds only the custom entry, the content shows the no-views
        // label, save and delete are disabled and the pause toggle is cleared.
        if (m_xViewNames.getData().size() == 0) {
            updateViewSelectorContent(true, -1);
            JLabel xLabel = createNoAccessableViewsLabel();
            m_xContentPanel.add(xLabel, BorderLayout.CENTER);
            m_xContentPanel.revalidate();
            m_xContentPanel.repaint();
            m_xSaveButton.setEnabled(false);
            m_xDelButton.setEnabled(false);
            m_xPauseButton.setSelected(false);
            return;
        }

        // Otherwise the first listed view is shown; unlike onViewSelectorChanged, the selector
        // here keeps the custom entry.
        int iViewId = m_xViewNames.getData().get(0).getId();
        updateViewSelectorContent(true, iViewId);

        try {
            xView = new MonitoringView(iViewId);
        } catch(Exception xE) {
            Common.logException(xE);
            Common.fatalErrorNoOwner(Common.getStr("Common.errorAccessingDb")); //NOI18N
        }
        m_xMonitoringPanel = new MonitoringPanel(xView, "MonitoringTab.MonitoringPanel"); //NOI18N

        m_xContentPanel.add(m_xMonitoringPanel, BorderLayout.CENTER);
        m_xContentPanel.revalidate();
        m_xContentPanel.repaint();

        m_xSaveButton.setEnabled(false);
        // Delete is enabled for any id but 1 without the edit-permission check used elsewhere.
        m_xDelButton.setEnabled(iViewId != 1);
        m_xMonitoringPanel.addViewListener(this);
        m_xMonitoringPanel.start(m_xPauseButton.isSelected());
    }

    /**
     * Sends one asynchronous set-device-mode-group message laid out as header, the int 0, then the
     * access-point mask parsed from the configured list; nothing is sent when that key is absent,
     * and any exception raises a fatal error.
     */
    private void onApNormalClick() {
        try {
            ApMask xMask = new ApMask();
            String sApList = Configuration.get().getValue("Misc_ApToUnlockFromMonTab");
            if (sApList != null) {
                xMask.parseString(sApList);
                Message xMessage = new Message();
                xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_SETDEVMODEGROUP);
                xMessage.putInt(0);
                xMask.write(xMessage);
                Server.get().sendAsync(xMessage);
            }
        } catch (Exception xE) {
            Common.fatalError(MainWindow.get(), "exception in onApNormalClick: " + xE.toString());
        }
    }

        /**
         * Same message as onApNormalClick except that the int written after the header is 2.
         */
        private void onApUnlockClick() {
            try {
                ApMask xMask = new ApMask();
                String sApList = Configuration.get().getValue("Misc_ApToUnlockFromMonTab");
                if (sApList != null) {
                    xMask.parseString(sApList);
                    Message xMessage = new Message();
                    xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_SETDEVMODEGROUP);
                    xMessage.putInt(2);
                    xMask.write(xMessage);
                    Server.get().sendAsync(xMessage);
                }
            } catch (Exception xE) {
                Common.fatalError(MainWindow.get(), "exception in onApUnlockClick: " + xE.toString());
            }
        }

        /**
         * Static so the configuration flag can be read without creating the tab.
         */
        public static boolean isMonitoringV2Enable() {
            return Configuration.get().getValueBoolean("EnableMonitoringV2");
        }
}
