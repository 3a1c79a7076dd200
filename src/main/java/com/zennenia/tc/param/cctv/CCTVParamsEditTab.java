/*
 * Settings tab that lists CCTV servers, edits the selected one in a shared editor, and holds a
 * global LPR delay timeout. Selecting a row loads that server into the editor; later edits set
 * isModified and enable Discard, and Apply only while the editor's data validates. Switching rows
 * or adding a server while edits are pending asks whether to apply or discard them. Apply writes
 * only into the in-memory server objects; panelToCfg persists the servers through saveToSql,
 * stores the timeout in Globals (0 meaning off), then sends two async notices to the server. The
 * list model reads the manager's list on every call, so fireGlobalUpdate is enough to show
 * additions and removals.
 */
package com.zennenia.tc.param.cctv;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.CCTVServersManager;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.param.ParamEditTab;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.editor.NumberTextField;
import com.zennenia.tc.ui.ToolButton;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeListener;

public class CCTVParamsEditTab extends ParamEditTab {
    public static String NAME = Common.getStr("CCTVParamEditTab.Title");

    private final ToolButton addCCTVServer;
    private final ToolButton removeCCTVServer;
    private final JList<CCTVServer> serversList;
    private final JCheckBox lprDelayTimeoutCheck;
    private final NumberTextField lprDelayTimeoutField;
    /**
     * Shown in the timeout field whenever the stored timeout is 0 or less.
     */
    private static final int DEFAULT_LPR_DELAY_TIMEOUT = 30;

    private final CCTVServerEditor currentEditor;
    private final JButton applyButton;
    private final JButton discardButton;

    /**
     * Removed before each programmatic reload of the editor and added back afterwards, so that
     * loading data does not count as a user edit.
     */
    private final ChangeListener editorListener;

    // Lists the manager's servers, skipping the first two entries
    private static class ServersListModel extends AbstractListModel<CCTVServer> {
        @Override
        public int getSize() {
            // The manager's first two servers are never shown; for example, with 5 servers the
            // list has 3 rows.
            return CCTVServersManager.get().getServers().size() - 2;
        }

        @Override
        public CCTVServer getElementAt(int index) {
            // Row 0 maps to manager index 2, matching the offset in getSize.
            return CCTVServersManager.get().getServers().get(index + 2);
        }

        public void fireGlobalUpdate() {
            // Marks every row as changed, because the model holds no copy of the data and cannot
            // tell what changed.
            fireContentsChanged(this, 0, getSize() - 1);
        }
    }

    /**
     * isModified marks editor edits not yet applied or discarded; currentServerIdx is the row
     * whose server is loaded in the editor, used to restore the selection.
     */
    private boolean isModified = false;
    private int currentServerIdx = 0;

    public CCTVParamsEditTab() {
        setLayout(new GridBagLayout());

        JPanel listButtons = new JPanel(new GridBagLayout());

        addCCTVServer = new ToolButton("add-item");
        addCCTVServer.setMinimumSize(new Dimension(40, 40));
        addCCTVServer.setPreferredSize(new Dimension(40, 40));
        addCCTVServer.setToolTipText(Common.getStr("CCTVParamsPanel.addCCTVServer"));
        addCCTVServer.addActionListener(e -> onAddCCTVServerClicked());

        removeCCTVServer = new ToolButton("del-item");
        // Stays disabled until a row is selected.
        removeCCTVServer.setEnabled(false);
        removeCCTVServer.setMinimumSize(new Dimension(40, 40));
        removeCCTVServer.setPreferredSize(new Dimension(40, 40));
        removeCCTVServer.setToolTipText(Common.getStr("CCTVParamsPanel.removeCCTVServer"));
        removeCCTVServer.addActionListener(e -> onRemoveCCTVServerClicked());

        listButtons.add(addCCTVServer, new GridBagConstraints(
                0, 0,
                1, 1,
                0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        listButtons.add(removeCCTVServer, new GridBagConstraints(
                1, 0,
                1, 1,
                0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        // Empty filler that takes all the extra width, keeping both buttons packed on the left.
        listButtons.add(new JPanel(), new GridBagConstraints(
                2, 0,
                1, 1,
                1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        add(listButtons, new GridBagConstraints(
                0, 0,
                1, 1,
                0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 5, 5, 5), 0, 0));

        serversList = new JList<>(new ServersListModel());
        serversList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        serversList.addListSelectionListener(e -> {
            // Only the final event of a selection change is handled, so a mouse drag loads the
            // editor once.
            if (!e.getValueIsAdjusting()) {
                onCCTVServersListSelectionChanged();
            }
        });
        JScrollPane scrollPane = new JScrollPane(serversList);
        scrollPane.setMinimumSize(new Dimension(200, 600));
        scrollPane.setPreferredSize(new Dimension(200, 600));
        add(scrollPane, new GridBagConstraints(
                0, 1,
                1, 1,
                0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH,
                new Insets(5, 5, 5, 5), 0, 0));

        lprDelayTimeoutCheck = new JCheckBox(Common.getStr("CCTVParamsPanel.lprDelayTimeout"));
        add(lprDelayTimeoutCheck, new GridBagConstraints(
                0, 2,
                2, 1,
                0.0, 1.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 0), 0, 0));

        JPanel formTimeoutDelay = new JPanel(new GridBagLayout());
        // Accepts 0 up to Integer.MAX_VALUE seconds.
        lprDelayTimeoutField = new NumberTextField(0, Integer.MAX_VALUE);
        lprDelayTimeoutField.setValue(DEFAULT_LPR_DELAY_TIMEOUT);
        lprDelayTimeoutField.setMinimumSize(new Dimension(30, 20));
        lprDelayTimeoutField.setPreferredSize(new Dimension(30, 20));
        formTimeoutDelay.add(lprDelayTimeoutField, new GridBagConstraints(
                0, 0,
                1, 1,
                0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        // Timeout edits notify the tab's listeners directly and do not set isModified; they are
        // stored only by panelToCfg.
        lprDelayTimeoutField.getDocument().addDocumentListener(new Common.DocumentListenerAdapter(e -> notifyChangeListeners()));
        lprDelayTimeoutCheck.addActionListener(e -> {
            notifyChangeListeners();
            // The field is editable only while the checkbox is ticked.
            lprDelayTimeoutField.setEditable(lprDelayTimeoutCheck.isSelected());
        });

        JLabel lprDelayTimeoutSeconds = new JLabel(Common.getStr("CCTVParamsPanel.lprDelayTimeoutSeconds"));
        lprDelayTimeoutSeconds.setMinimumSize(new Dimension(60, 20));
        lprDelayTimeoutSeconds.setPreferredSize(new Dimension(60, 20));
        formTimeoutDelay.add(lprDelayTimeoutSeconds, new GridBagConstraints(
                1, 0,
                1, 1,
                1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 0, 0), 0, 0));
        add(formTimeoutDelay, new GridBagConstraints(
                2, 2,
                1, 1,
                1.0, 1.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(5, 5, 0, 0), 0, 0));

        JPanel editorPanelWithButtons = new JPanel(new GridBagLayout());

        // A single editor is reused for every server; it stays hidden until a row is selected.
        currentEditor = new CCTVServerEditor();
        currentEditor.setVisible(false);
        currentEditor.setBorder(new TitledBorder(Common.getStr("CCTVServerEditor.Title")));
        editorPanelWithButtons.add(currentEditor, new GridBagConstraints(
                0, 0,
                2, 1,
                1.0, 1.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        JPanel bottomButtonsPanel = new JPanel(new GridBagLayout());

        applyButton = new JButton(Common.getStr("Common.apply"));
        applyButton.setVisible(false);
        applyButton.setMinimumSize(new Dimension(150, 30));
        applyButton.setPreferredSize(new Dimension(150, 30));
        applyButton.setMaximumSize(new Dimension(150, 30));
        applyButton.addActionListener(e -> onApplyButtonClicked());

        discardButton = new JButton(Common.getStr("Common.discard"));
        discardButton.setVisible(false);
        discardButton.setMinimumSize(new Dimension(150, 30));
        discardButton.setPreferredSize(new Dimension(150, 30));
        discardButton.setMaximumSize(new Dimension(150, 30));
        discardButton.addActionListener(e -> onCancelButtonClicked());

        bottomButtonsPanel.add(applyButton, new GridBagConstraints(
                0, 0,
                1, 1,
                1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        bottomButtonsPanel.add(discardButton, new GridBagConstraints(
                1, 0,
                1, 1,
                1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 5, 0, 0), 0, 0));
        editorPanelWithButtons.add(bottomButtonsPanel, new GridBagConstraints(
                0, 1,
                1, 1,
                0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(5, 0, 0, 0), 0, 0));

        add(editorPanelWithButtons, new GridBagConstraints(
                1, 1,
                2, 1,
                1.0, 1.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(5, 5, 0, 0), 0, 0));

        // Any editor change marks the tab modified; Apply is enabled only while the current data
        // validates, Discard always.
        editorListener = e -> {
            isModified = true;
            applyButton.setEnabled(currentEditor.validateData());
            discardButton.setEnabled(true);
        };
    }

    private void onCancelButtonClicked() {
        currentEditor.removeChangeListener(editorListener);
        // Reloads the selected server's stored values into the editor, dropping the edits.
        currentEditor.setServer(serversList.getSelectedValue());
        currentEditor.cfgToPanel();

        discardButton.setEnabled(false);
        applyButton.setEnabled(false);

        currentEditor.addChangeListener(editorListener);
        isModified = false;
    }

    private void onApplyButtonClicked() {
        currentEditor.removeChangeListener(editorListener);
        // Writes the editor into the server object; refresh then repaints the rows, whose text may
        // depend on the edited values.
        currentEditor.panelToCfg();

        refresh(null);

        discardButton.setEnabled(false);
        applyButton.setEnabled(false);

        currentEditor.addChangeListener(editorListener);

        // Tells the tab's owner there are changes to persist.
        notifyChangeListeners();

        isModified = false;
    }

    private void onCCTVServersListSelectionChanged() {
        if (isModified) {
            // Re-selecting the loaded row keeps the edits; this also catches the event raised when
            // setSelectedIndex restores the previous row below, which returns here because
            // isModified is still true.
            if (currentServerIdx == serversList.getSelectedIndex()) {
                return;
            }

            // Yes applies the pending edits, No discards them; either way the newly chosen server
            // is then loaded.
            if (Common.askConfirm(this, Common.getStr("Common.askToSaveModifications.Text"))) {
                // Invalid edits cannot be applied, so the previous row is selected again and the
                // edits stay in the editor.
                if (!validateData()) {
                    serversList.setSelectedIndex(currentServerIdx);
                    return;
                }
                applyButton.doClick();
            } else {
                discardButton.doClick();
            }
        }

        // The remove button follows the selection; with nothing selected it is disabled.
        addCCTVServer.setEnabled(true);
        removeCCTVServer.setEnabled(serversList.getSelectedValue() != null);
        currentEditor.removeChangeListener(editorListener);
        currentServerIdx = serversList.getSelectedIndex();
        isModified = false;

        // The editor is loaded even with no selection, but it and its buttons are hidden in that
        // case.
        currentEditor.setServer(serversList.getSelectedValue());
        currentEditor.cfgToPanel();

        discardButton.setEnabled(false);
        applyButton.setEnabled(false);

        if (serversList.getSelectedValue() == null) {
            currentEditor.setVisible(false);
            discardButton.setVisible(false);
            applyButton.setVisible(false);
        } else {
            currentEditor.setVisible(true);
            discardButton.setVisible(true);
            applyButton.setVisible(true);
        }

        currentEditor.addChangeListener(editorListener);
    }

    /**
     * Pending edits are resolved by the same apply-or-discard question used when switching rows.
     */
    private void onAddCCTVServerClicked() {
        if (isModified) {
            if (Common.askConfirm(this, Common.getStr("Common.askToSaveModifications.Text"))) {
                applyButton.doClick();
            } else {
                discardButton.doClick();
            }
        }

        // The add dialog needs a JDialog ancestor; without one the click does nothing.
        JDialog parent = (JDialog) SwingUtilities.getAncestorOfClass(JDialog.class, this);
        if (parent == null) {
            return;
        }

        CCTVServer newServer = CCTVAddEditServerDialog.execute(parent);

        // A null result leaves the list and selection as they were.
        if (newServer != null) {
            // Cleared first so the selection handler runs without asking about edits that were
            // already resolved.
            isModified = false;
            // The model reads the manager live, so the new server can be selected before the
            // update event is fired.
            refresh(newServer);
            onCCTVServersListSelectionChanged();
            notifyChangeListeners();
        }
    }

    private void onRemoveCCTVServerClicked() {
        CCTVServer serverToRemove = serversList.getSelectedValue();
        if (serverToRemove == null) {
            return;
        }

        if (Common.askConfirm(this, Common.getStr("CCTVServerEditor.SureToDelete"))) {
            // Clearing the flag and the selection before removal keeps the selection handler from
            // prompting about, or keeping, the server being deleted.
            isModified = false;
            serversList.clearSelection();

            CCTVServersManager.get().removeServer(serverToRemove);

            refresh(null);
            onCCTVServersListSelectionChanged();
            notifyChangeListeners();

            // After the removal nothing is selected, so the button is turned off.
            if (serversList.getSelectedValue() == null) {
                removeCCTVServer.setEnabled(false);
            }
        }
    }

    public void refresh(Object selectedItem) {
        if (selectedItem != null) {
            // setSelectedValue also scrolls the row into view.
            serversList.setSelectedValue(selectedItem, true);
        }

        ((ServersListModel) serversList.getModel()).fireGlobalUpdate();
    }

    @Override
    public void cfgToPanel() {
        // Re-reads the servers, dropping any in-memory changes not yet saved.
        CCTVServersManager.get().reload();

        refresh(null);

        int lprDelay = Globals.get().getInt("LPR_DELAY_TIMEOUT");
        // A stored value above 0 means enabled; for example, 0 leaves the box unticked and shows
        // 30 in a read-only field.
        if (lprDelay > 0) {
            lprDelayTimeoutCheck.setSelected(true);
            lprDelayTimeoutField.setText(String.valueOf(lprDelay));
            lprDelayTimeoutField.setEditable(true);
        } else {
            lprDelayTimeoutCheck.setSelected(false);
            lprDelayTimeoutField.setText(String.valueOf(DEFAULT_LPR_DELAY_TIMEOUT));
            lprDelayTimeoutField.setEditable(false);
        }
    }

    @Override
    public void panelToCfg() {
        // On confirmation the pending edits are applied and then written into the server object
        // once more before saving.
        if (containsUnsavedChanges()) {
            if (Common.askConfirm(this, Common.getStr("Common.askToSaveModifications.Text"))) {
                applyChanges();
                currentEditor.panelToCfg();
            } else {
                discardButton.doClick();
            }
        }

        // Everything held by the manager is saved, including servers added or removed since the
        // last load.
        CCTVServersManager.get().saveToSql();

        if (lprDelayTimeoutCheck.isSelected()) {
            // 0 is stored when the checkbox is off, which cfgToPanel reads back as disabled.
            Globals.get().setInt("LPR_DELAY_TIMEOUT", lprDelayTimeoutField.getValue());
        } else {
            Globals.get().setInt("LPR_DELAY_TIMEOUT", 0);
        }

        try {
            // The notices go out only after saving; if building a message fails, the error is only
            // logged and the saved settings stay in place.
            Message messageCheckGlobals = new Message();
            messageCheckGlobals.putAsyncHeader(ServerProtocol.GATE_ASYNC_CHECKGLOBALS);
            Server.get().sendAsync(messageCheckGlobals);

            Message messageCheckCCTVServers = new Message();
            messageCheckCCTVServers.putAsyncHeader(ServerProtocol.GATE_ASYNC_CHECKCCTVSERVERS);
            Server.get().sendAsync(messageCheckCCTVServers);
        } catch (Message.EndOfBufferException e) {
            Common.logException(e);
        }
    }

    @Override
    public boolean validateData() {
        // Shows a message to the user as well as returning false.
        if (currentEditor != null && !currentEditor.validateData()) {
            Common.info(this, Common.getStr("CCTVParamsPanel.IncorrectParameters"));
            return false;
        }

        return true;
    }

    @Override
    public boolean containsUnsavedChanges() {
        // Only editor edits count; timeout changes are not reported here.
        return currentEditor != null && isModified;
    }

    @Override
    public void discardChanges() {
        // Drops the editor's edits, then reloads the manager, which also drops servers added or
        // removed since the last load.
        discardButton.doClick();
        CCTVServersManager.get().reload();
    }

    @Override
    public void applyChanges() {
        // Runs the same handler as the Apply button.
        applyButton.doClick();
    }
}
