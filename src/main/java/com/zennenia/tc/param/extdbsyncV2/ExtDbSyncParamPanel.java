/*
 * Edits a list of external database sync sources in one Swing panel. A combo at the top picks a
 * source from an ExtDbSyncSourcesSnapshot. The middle shows the source's common settings plus an
 * ExtDbSyncTypePanel for its type, and Apply/Discard buttons at the bottom commit or reload the
 * edits. The Apply button's enabled state is the only record of pending edits: field listeners
 * turn it on, and loading a source turns it off. setCurrentSourceFromIndex copies a source into
 * the widgets, onApplyButtonClicked copies the widgets back into that source, and
 * cfgToPanel/panelToCfg load and save the whole snapshot; setHintManager must run before
 * validation or checkGuiElementsState, because both call the hint manager.
 */
package com.zennenia.tc.param.extdbsyncV2;

import com.zennenia.tc.Common;
import com.zennenia.tc.Common.DocumentListenerAdapter;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.editor.NumberTextField;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.validation.AbstractTextFieldValidator;
import com.zennenia.tc.ui.ToolButton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentListener;

import static com.zennenia.tc.Common.askConfirm;
import static com.zennenia.tc.Common.getStr;
import static com.zennenia.tc.Common.info;
import static com.zennenia.tc.Common.logException;

/**
 * Acts as a Notifier whose listeners are told when a source is applied, added or removed.
 */
public class ExtDbSyncParamPanel extends JPanel implements Notifier {
    private final JTextField nameField;
    private final JLabel delPolicyLabel;
    /**
     * Holds the destination text used by the MOVE delete policy; it is shown only while MOVE is
     * selected.
     */
    private JTextField delPolicyField;
    /**
     * Bound to delPolicyField; it rejects text that is blank after trimming or that starts with
     * "$".
     */
    private final AbstractTextFieldValidator delPolicyFieldValidator;

    /**
     * Items of delPolicyCombo; name() is what a source stores in del_policy, and toString() gives
     * the localized label shown in the combo.
     */
    private enum DeletePolicy {
        DELETE,
        MOVE;

        @Override
        public String toString() {
            return getStr("DBSyncParamEditTab.DelPolicy." + name());
        }

        /**
         * Accepts either the stored constant name or the localized label, so "MOVE" and MOVE's
         * label both give MOVE; any other string gives null.
         */
        private static DeletePolicy getDelPolicy(String delPolicyStr) {
            for (DeletePolicy delPolicy : DeletePolicy.values()) {
                if (delPolicy.name().equals(delPolicyStr) || delPolicy.toString().equals(delPolicyStr)) {
                    return delPolicy;
                }
            }
            return null;
        }
    }

    private FilterableComboBox delPolicyCombo;
    /**
     * A JComboBox fires DESELECTED for the old item and SELECTED for the new one, so deselections
     * are dropped to act once per change. The listener shows the destination field only for MOVE
     * and marks edits as pending; it is detached while a source is loaded so loading does not
     * enable Apply.
     */
    private final ItemListener delPolicyComboListener = e -> {
        if (!e.getSource().equals(delPolicyCombo)) return;
        if (e.getStateChange() == ItemEvent.DESELECTED ) return;
        DeletePolicy policy = (DeletePolicy)e.getItem();
        if (policy == null) return;
        delPolicyField.setVisible(policy == DeletePolicy.MOVE);
        enableApplyCancelButtons(true);
        updateUI();
    };

    private final JLabel syncTimeLabel; // label for syncTimeEditor

    private final JCheckBox dbSyncCheckBox; // enabled
    /**
     * A number field plus a seconds/minutes/hours combo that reports its value in seconds; every
     * text or unit change calls its own listeners with a null event, so listeners must not read
     * the event.
     */
    private static class SyncTimeEditor extends JPanel {
        private final NumberTextField timeField;
        private final FilterableComboBox combo;

        private final List<ActionListener> listeners = new ArrayList<>();
        private void addActionListener( ActionListener listener ) {
            listeners.add(listener);
        }
        private void removeActionListener( ActionListener listener ) {
            listeners.remove(listener);
        }
        private void notifyActionListeners() {
            for (ActionListener listener : listeners) {
                listener.actionPerformed(null);
            }
        }

        private SyncTimeEditor()  {
            setLayout(new GridBagLayout());
            // Starts with Integer.MAX_VALUE as the limit; the unit listener below lowers the limit
            // for minutes and hours.
            timeField = new NumberTextField(0, Integer.MAX_VALUE);
            timeField.getDocument().addDocumentListener(new DocumentListenerAdapter(e -> {
                notifyActionListeners();
            }));

            add(timeField,  new GridBagConstraints(0, 0, 1, 1, 1.0, 0,
                    GridBagConstraints.WEST,
                    GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));

            combo = new FilterableComboBox() {
                // Reports a zero size while the combo has no parent; otherwise it keeps the
                // natural width at a fixed height of 20.
                @Override
                public Dimension getPreferredSize() {
                    Container parent = this.getParent();
                    if (parent == null) {
                        return new Dimension(0, 0);
                    }
                    return new Dimension(super.getPreferredSize().width, 20);
                }
            };
            combo.addItem(getStr("Common.time.sec"));
            combo.addItem(getStr("Common.time.min"));
            combo.addItem(getStr("Common.time.hour"));

            // Switching unit resets the field's upper bound for that unit before the listeners are
            // told.
            combo.addActionListener(e -> {
                switch (combo.getSelectedIndex()) {
                    case 0 -> timeField.setMaxValue(Integer.MAX_VALUE);
                    case 1 -> timeField.setMaxValue(35791394);
                    case 2 -> timeField.setMaxValue(596523);
                }
                notifyActionListeners();
            });
            add(combo, new GridBagConstraints(1, 0, 1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 0, 0, 0), 0, 0));
        }

        /**
         * Scales the field by the selected unit, e.g. 5 with minutes selected gives 300; callers
         * check for empty text first (see validateSyncTimeField).
         */
        private int getSeconds() {
            int time = timeField.getValue();
            switch (combo.getSelectedIndex()) {
                case 1 -> time *= 60;
                case 2 -> time *= 3600;
            }
            return time;
        }
        /**
         * Picks the largest unit that divides evenly: 7200 shows "2" hours, 120 shows "2" minutes,
         * 90 stays "90" seconds, and 0 shows "0" hours. Both setters fire notifyActionListeners.
         */
        private void setSeconds(int seconds) {
            if (seconds % 3600 == 0) {
                timeField.setText(String.valueOf(seconds / 3600));
                combo.setSelectedIndex(2);
            } else if (seconds % 60 == 0) {
                timeField.setText(String.valueOf(seconds / 60));
                combo.setSelectedIndex(1);
            } else {
                timeField.setText(String.valueOf(seconds));
                combo.setSelectedIndex(0);
            }
        }
    }
    private final SyncTimeEditor syncTimeEditor;

    /**
     * Attached to the enable checkbox and the time editor; it refreshes the hints and marks edits
     * as pending.
     */
    private final ActionListener syncListener = e -> {
        validateContent();
        enableApplyCancelButtons(true);
    };

    private ExtDbSyncTypePanel dbTypePanel;
    private final FilterableComboBox dbTypeCombo;

    /**
     * Shows sources whose type is enabled in the normal text color and the others in the inactive
     * color, with selected rows in the selection color; items must be ExtDbSyncSource objects.
     */
    private static class ServerListComboBox extends FilterableComboBox {
        public ServerListComboBox() {
            super(new DefaultComboBoxModel<>());
            setRenderer(new InListInsetsRenderer() {
                @Override
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    Component comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    if (value == null) return comp;
                    if (!isSelected) {
                        if (ExtDbType.parse(((ExtDbSyncSourcesSnapshot.ExtDbSyncSource)value).type).isEnabled()) {
                            comp.setForeground(UIManager.getColor("TextField.foreground"));
                        } else {
                            comp.setForeground(UIManager.getColor("TextField.inactiveForeground"));
                        }
                    } else {
                        comp.setForeground(UIManager.getColor("TextField.selectionForeground"));
                    }
                    return comp;
                }
            });
        }
    }

    /**
     * cfgToPanel and onAddDbClicked add entries in the snapshot's order, so a combo position is
     * used directly as a snapshot index.
     */
    private FilterableComboBox serverListCombo; // serverIndex to SourcesSnapshot
    private ExtDbSyncSourcesSnapshot sources;
    /**
     * The source that the widgets show; Apply writes into this object and Discard reloads from it.
     */
    private ExtDbSyncSourcesSnapshot.ExtDbSyncSource currentSource;

    /**
     * Does nothing until a type panel exists. Otherwise it swaps in the panel for the selected
     * type, then fills that panel from the source selected in the server combo if the index is in
     * range.
     */
    private final ActionListener dbTypeComboListener = e -> {
        if (dbTypePanel == null) return;
        initDbTypePanel();
        int index = serverListCombo.getSelectedIndex();
        if (index > -1 && index < sources.getSourcesCount()) {
            dbTypePanel.cfgToPanel(sources.getSourceByIndex(index));
        }
    };

    private HintManager hintManager;
    /**
     * Created on first use and reused, so one hint entry is added, updated or removed for the sync
     * time.
     */
    private Hint syncTimeHint;

    private final ToolButton addServerButton;
    private final ToolButton removeServerButton;

    private final JPanel applyCancelPanel;
    private final JButton applyButton;
    private final JButton discardButton;

    private final JPanel propertiesPanel;
    private final JPanel syncSettingsPanel;

    /**
     * Shared by the name and destination fields; any text edit marks changes as pending. Loading
     * code detaches it around setText.
     */
    private final DocumentListener documentListener = new DocumentListenerAdapter(e -> enableApplyCancelButtons(true));

    /**
     * One panel per ExtDbType, built once in the constructor and reused whenever that type is
     * selected again.
     */
    private final List<ExtDbSyncTypePanel> panels = new ArrayList<>();
    /**
     * Given to each type panel so that edits inside it also enable Apply/Discard.
     */
    private final Notifier.Callback changeListener = () -> enableApplyCancelButtons(true);

    /**
     * Builds three regions: the source selector to the north, the properties editor in the center
     * and the apply/discard buttons to the south.
     */
    public ExtDbSyncParamPanel() {
        setLayout(new BorderLayout());

        sources = new ExtDbSyncSourcesSnapshot();

        serverListCombo = new ServerListComboBox();
        serverListCombo.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
        // Reacts only to SELECTED so that one selection change loads one source.
        serverListCombo.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                onComboSelectionChanged(serverListCombo.getSelectedIndex());
            }
        });

        addServerButton = new ToolButton("add-item");
        addServerButton.setToolTipText(getStr("DBSyncParamEditTab.AddButton.ToolTip"));
        addServerButton.setPreferredSize(new Dimension(40,40));
        addServerButton.setMinimumSize(new Dimension(40,40));
        addServerButton.setMaximumSize(new Dimension(40,40));

        addServerButton.addActionListener(e -> onAddDbClicked());

        removeServerButton = new ToolButton("del-item");
        removeServerButton.setPreferredSize(new Dimension(40,40));
        removeServerButton.setToolTipText(getStr("DBSyncParamEditTab.RemoveButton.ToolTip"));
        removeServerButton.setPreferredSize(new Dimension(40,40));
        removeServerButton.setMinimumSize(new Dimension(40,40));
        removeServerButton.setMaximumSize(new Dimension(40,40));

        removeServerButton.addActionListener(e -> onRemoveDbClicked());

        JPanel serverListPanel = new JPanel();
        serverListPanel.setLayout(new BoxLayout(serverListPanel, BoxLayout.LINE_AXIS));

        serverListPanel.add(Box.createRigidArea(new Dimension(15,0)));
        JLabel serverListComboLabel = new JLabel(getStr("DBSyncParamEditTab.ServerListComboLabel.Text"));
        serverListPanel.add(serverListComboLabel);
        serverListPanel.add(Box.createRigidArea(new Dimension(10,0)));

        serverListPanel.add(serverListCombo);

        serverListPanel.add(Box.createRigidArea(new Dimension(10,0)));

        serverListPanel.add(addServerButton);

        serverListPanel.add(Box.createRigidArea(new Dimension(10,0)));

        serverListPanel.add(removeServerButton);

        serverListPanel.add(Box.createRigidArea(new Dimension(15,0)));

        add(serverListPanel, BorderLayout.NORTH);

        applyButton = new JButton(getStr("Common.apply"));
        applyButton.setPreferredSize(new Dimension(140,30));

        applyButton.addActionListener(e -> onApplyButtonClicked());
        discardButton = new JButton(getStr("Common.discard"));
        discardButton.setPreferredSize(new Dimension(140,30));

        discardButton.addActionListener(e -> onCancelButtonClicked());

        applyCancelPanel = new JPanel();
        applyCancelPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        // With RIGHT_TO_LEFT, the first component added (Discard) sits at the far right and Apply
        // sits to its left.
        applyCancelPanel.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        applyCancelPanel.add(discardButton);
        applyCancelPanel.add(applyButton);
        applyCancelPanel.setAlignmentX(Component.RIGHT_ALIGNMENT);

        add(applyCancelPanel, BorderLayout.SOUTH);

        propertiesPanel = new JPanel();
        propertiesPanel.setBorder(BorderFactory.createTitledBorder(getStr("DBSyncParamEditTab.Editing")));
        propertiesPanel.setLayout(new BorderLayout());

        add(propertiesPanel, BorderLayout.CENTER);
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new GridLayout(1,1));
        propertiesPanel.add(topPanel, BorderLayout.NORTH);

        syncSettingsPanel = new JPanel();

        syncSettingsPanel.setLayout(new GridBagLayout());
        JButton requestSingleSyncButton = new JButton(getStr("DBSyncParamEditTab.SingleSync"));
        requestSingleSyncButton.setBounds(360, 5, 350, 20);
        requestSingleSyncButton.addActionListener(e -> requestSingleSync());

        JLabel dbNameLabel = new JLabel(getStr("DBSyncParamEditTab.DBName")); // name label
        nameField = new TextFieldWithContextMenu();
        nameField.getDocument().addDocumentListener(documentListener);
        syncSettingsPanel.add(dbNameLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        syncSettingsPanel.add(nameField, new GridBagConstraints(1, 0, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

        JLabel dbTypeLabel = new JLabel(getStr("DBSyncParamEditTab.DBType")); // type label
        syncSettingsPanel.add(dbTypeLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        // The type panels must exist before initDbTypePanel runs at the end of the constructor.
        for (ExtDbType type : ExtDbType.values()) {
            panels.add(type.createPanel());
        }

        dbTypeCombo = new FilterableComboBox();

        // With null, only enabled types are listed here.
        reloadCombo(null);
        dbTypeCombo.setPreferredSize(new Dimension(dbTypeCombo.getPreferredSize().width, 20));

        // Added after the combo is filled so the first fill does not run the listener.
        dbTypeCombo.addActionListener(dbTypeComboListener);
        syncSettingsPanel.add(dbTypeCombo, new GridBagConstraints(1, 1, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

        dbSyncCheckBox = new JCheckBox(getStr("DBSyncParamEditTab.Enable"));//enabled checkbox
        dbSyncCheckBox.setSelected(false);
        dbSyncCheckBox.setFocusPainted(false);
        dbSyncCheckBox.addActionListener(syncListener);
        syncSettingsPanel.add(dbSyncCheckBox, new GridBagConstraints(0, 2, 3, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

        syncTimeLabel = new JLabel(getStr("DBSyncParamEditTab.SyncTime")); // sync time label
        syncSettingsPanel.add(syncTimeLabel, new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        syncTimeEditor = new SyncTimeEditor();
        syncTimeEditor.addActionListener(syncListener);
        syncSettingsPanel.add(syncTimeEditor, new GridBagConstraints(1, 3, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));

        delPolicyLabel = new JLabel(getStr("DBSyncParamEditTab.DelPolicy.Label"));
        syncSettingsPanel.add(delPolicyLabel, new GridBagConstraints(0, 4, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        delPolicyCombo = new FilterableComboBox();
        for (DeletePolicy p : DeletePolicy.values()) {
            delPolicyCombo.addItem(p);
        }
        delPolicyCombo.setPreferredSize(new Dimension(delPolicyCombo.getPreferredSize().width, 20));

        delPolicyCombo.addItemListener(delPolicyComboListener);
        // The combo keeps its natural width in column 1, while the destination field in column 2
        // takes the extra width.
        syncSettingsPanel.add(delPolicyCombo, new GridBagConstraints(1, 4, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));

        delPolicyField = new TextFieldWithContextMenu();
        delPolicyField.setVisible(false);
        delPolicyField.getDocument().addDocumentListener(documentListener);
        delPolicyFieldValidator = new AbstractTextFieldValidator () {
            @Override
            public boolean validate(String value) {
                value = value.trim();
                return  !value.isEmpty() && !value.startsWith("$");
            }
        };
        delPolicyFieldValidator.bindTo(delPolicyField);
        syncSettingsPanel.add(delPolicyField, new GridBagConstraints(2, 4, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));

        topPanel.add(syncSettingsPanel);

        // Picks the panel for the combo's first type; initDbTypePanel enables Apply, so the next
        // line disables it again for a clean start.
        if (dbTypePanel == null) initDbTypePanel();
        enableApplyCancelButtons(false);
    }

    /**
     * Lists the enabled types plus currentType even when it is disabled, so a source with a
     * disabled type still shows its own type; null lists only enabled types.
     */
    private void reloadCombo(ExtDbType currentType) {
        dbTypeCombo.removeAllItems();
        for (ExtDbType type : ExtDbType.values()) {
            if (type.isEnabled() || currentType==type) {
                dbTypeCombo.addItem(type.getSimpleName());
            }
        }
    }

    private void requestSingleSync() {
        // The info dialog is shown first, owned by the enclosing JDialog if there is one; then the
        // request goes out asynchronously, and any exception is only logged.
        info(SwingUtilities.getAncestorOfClass(JDialog.class, this), getStr("DBSyncParamEditTab.SingleSync.Info"));
        try {
            Message message = new Message();
            message.putAsyncHeader(ServerProtocol.GATE_ASYNC_REQUESTSINGLESYNC);
            Server.get().sendAsync(message);
        } catch (Exception ex){
            logException("ExtDbSyncParamPanel.requestSingleSync()", ex);
        }
    }

    //------------validation----------------
    public boolean validateContent() {
        // With no sources there is nothing to check. Otherwise the time must be valid, the
        // destination must be valid when MOVE is chosen, and the type panel must be valid;
        // evaluation stops at the first failure, so later hints are not refreshed.
        if (sources.getSourcesCount() == 0) return true;
        return validateSyncTimeField() &&
                (delPolicyCombo.getSelectedItem() != DeletePolicy.MOVE || delPolicyFieldValidator.validate()) &&
                dbTypePanel.validateContent();
    }

    /**
     * Used by Apply. A source whose sync is switched off passes without checks. The &= steps run
     * every check even after one fails, so each hint is refreshed; index 1 is MOVE by enum order.
     */
    private boolean validateCurrentSrc() {
        if (!dbSyncCheckBox.isSelected()) return true;
        boolean result = validateSyncTimeField();
        if (delPolicyCombo.getSelectedIndex()==1) {
            result &= delPolicyFieldValidator.validate();
        }
        if (dbTypePanel!=null) {
            result &= dbTypePanel.validateContent();
        }

        return result;
    }

    //---------------------------------------

    //---------DataWithServer-------------

    public void cfgToPanel() {
        // Reloads the snapshot and refills the combo in its order; selecting index 0 fires the
        // item listener, which loads the first source, and with no sources the index stays -1.
        sources.readFromDb();
        int index = -1;
        if (sources.getSourcesCount() > 0) index = 0;
        serverListCombo.removeAllItems();
        for (int i=0; i < sources.getSourcesCount(); i++) {
            serverListCombo.addItem(sources.getSourceByIndex(i));
        }

        serverListCombo.setSelectedIndex(index);
        checkGuiElementsState();
    }

    /**
     * Asks only when edits are pending, applies or discards them, then saves the snapshot in both
     * cases.
     */
    public void panelToCfg() {
        boolean saveChanges = true;
        if (containsUnsavedChanges()) {
            saveChanges = askConfirm(this, getStr("Common.askToSaveModifications.Text"));
        }
        if (saveChanges) {
            applyChanges();
        } else {
            discardChanges();
        }
        sources.saveToDb();
    }

    /**
     * Pending edits are tracked only through the Apply button's enabled state.
     */
    public boolean containsUnsavedChanges() {
        return applyButton.isEnabled();
    }

    public void discardChanges() {
        // doClick runs the button's listener synchronously, the same path as a user click.
        discardButton.doClick();
    }

    public void applyChanges() {
        applyButton.doClick();
    }

    //----------------------------------------------------------------------------

    private boolean validateSyncTimeField() {
        // Empty text counts as 0. Zero sets an error hint and fails; 1 to 59 seconds sets a
        // warning but passes, e.g. 30 seconds; 60 or more, e.g. 1 minute, removes the hint if one
        // exists.
        int seconds = syncTimeEditor.timeField.getText().isEmpty() ? 0 : syncTimeEditor.getSeconds();
        if (seconds==0) {
            if (syncTimeHint==null) {
                syncTimeHint = new Hint();
            }
            syncTimeHint.setHintLevel(Hint.HintLevel.ERROR);
            hintManager.addHint(syncTimeHint);
            syncTimeHint.setHintText(getStr("DBSyncParamEditTab.Hints.SyncTimeField.Empty"));
            return false;
        } else if (seconds < 60) {
            if (syncTimeHint==null) {
                syncTimeHint = new Hint();
            }
            syncTimeHint.setHintLevel(Hint.HintLevel.WARNING);

            hintManager.addHint(syncTimeHint);

            String hintText = getStr("DBSyncParamEditTab.Hints.SyncTimeField.Time.LessThenSixtySeconds");

            syncTimeHint.setHintText(hintText);
        } else {
            if (syncTimeHint != null) {
                hintManager.removeHint(syncTimeHint);
            }
        }
        return true;
    }

    /**
     * Passes the manager to the current type panel; panels swapped in later get it from
     * initDbTypePanel.
     */
    public void setHintManager(HintManager hintManager) {
        this.hintManager = hintManager;
        if (dbTypePanel != null) {
            dbTypePanel.setHintManager(hintManager);
        }
    }

    /**
     * Clears the old panel's hints and takes it out of the layout, then adds the panel for the
     * type text in dbTypeCombo. If that text does not parse, it returns with no panel added. The
     * common sync controls are hidden for SIGUR_SERVER. It ends by enabling Apply because a type
     * change is an edit; setCurrentSourceFromIndex disables Apply again after a load.
     */
    private void initDbTypePanel() {
        if (dbTypePanel != null) {
            dbTypePanel.removeHints();
            propertiesPanel.remove(dbTypePanel);
        }

        ExtDbType dbType = ExtDbType.parse((String)dbTypeCombo.getSelectedItem());
        if (dbType==null) return;

        dbTypePanel = getPanelByType(dbType);

        dbTypePanel.addNotifierListener(changeListener);

        dbTypePanel.setHintManager(hintManager);

        dbSyncCheckBox.setVisible(dbType != ExtDbType.SIGUR_SERVER);
        syncTimeLabel.setVisible(dbType != ExtDbType.SIGUR_SERVER);
        syncTimeEditor.setVisible(dbType != ExtDbType.SIGUR_SERVER);
        delPolicyLabel.setVisible(dbType != ExtDbType.SIGUR_SERVER);
        delPolicyCombo.setVisible(dbType != ExtDbType.SIGUR_SERVER);

        propertiesPanel.add(dbTypePanel, BorderLayout.CENTER);

        updateUI();

        enableApplyCancelButtons(true);
    }

    /**
     * Linear search over the prebuilt panels; returns null for a null type or a type with no
     * panel.
     */
    private ExtDbSyncTypePanel getPanelByType(ExtDbType type) {
        if (type == null) return null;
        for (ExtDbSyncTypePanel panel : panels) {
            if (panel.getType() == type) {
                return panel;
            }
        }
        return null;
    }

    /**
     * Ignores out-of-range indexes such as -1 after the list empties. Pending edits are applied or
     * discarded before the new source loads; this order matters because Apply writes into
     * currentSource, which still refers to the previous source at that point.
     */
    private void onComboSelectionChanged(int index) {
        if (index < 0 || index >= sources.getSourcesCount()) return;
        if (applyButton.isEnabled()) { //save changes to previous source
            if (askConfirm(this, getStr("Common.askToSaveModifications.Text"))) {
                applyButton.doClick();
            } else {
                discardButton.doClick();
            }
        }
        setCurrentSourceFromIndex(index);
    }

    /**
     * Copies a source into the widgets. Change listeners are detached while the values are set, so
     * loading does not count as an edit, and the final call clears anything the reload turned on.
     */
    private void setCurrentSourceFromIndex(int index) {
        currentSource = sources.getSourceByIndex(index);

        dbSyncCheckBox.removeActionListener(syncListener);
        syncTimeEditor.removeActionListener(syncListener);
        delPolicyCombo.removeItemListener(delPolicyComboListener);

        String dbTypeString = currentSource.type;
        if (dbTypeString.isEmpty()) return;

        ExtDbType dbType= ExtDbType.parse(dbTypeString);

        // A source with a disabled type is still shown, but the settings controls are disabled.
        propertiesPanel.setEnabled(dbType.isEnabled());
        Common.enableComponents(syncSettingsPanel, dbType.isEnabled());

        dbSyncCheckBox.setSelected(currentSource.enabled == 1);

        syncTimeEditor.setSeconds(currentSource.period);

        DeletePolicy delPolicy = DeletePolicy.getDelPolicy(currentSource.del_policy);

        delPolicyCombo.setSelectedItem(delPolicy);

        dbSyncCheckBox.addActionListener(syncListener);
        syncTimeEditor.addActionListener(syncListener);
        delPolicyCombo.addItemListener(delPolicyComboListener);

        String s = currentSource.del_dep;
        if (s.startsWith("$")) { // a leading "$" marks a string resource key
            s = s.substring(1);
            s = getStr(s);
        }
        // The listener is swapped out around setText so filling the field does not enable Apply.
        delPolicyField.getDocument().removeDocumentListener(documentListener);
        delPolicyField.setText(s);
        delPolicyField.setVisible(delPolicy == DeletePolicy.MOVE);
        delPolicyField.getDocument().addDocumentListener(documentListener);

        // The type-combo listener is removed while the combo is refilled and selected, then run
        // once explicitly so the type panel is rebuilt exactly once.
        dbTypeCombo.removeActionListener(dbTypeComboListener);
        reloadCombo(dbType);
        dbTypeCombo.setSelectedItem(dbType.getSimpleName());
        dbTypeCombo.addActionListener(dbTypeComboListener);
        dbTypeComboListener.actionPerformed(null);//will call initDbTypePanel() and dbTypePanel.cfgToPanel(sources.getSourceByIndex(index))

        // Detached for the same reason as the destination field above.
        nameField.getDocument().removeDocumentListener(documentListener);
        nameField.setText(currentSource.name);
        nameField.getDocument().addDocumentListener(documentListener);

        checkGuiElementsState();

        enableApplyCancelButtons(false);
    }

    /**
     * If validation fails, a message is shown and nothing is written, so the buttons stay enabled.
     * The type is stored by its enum name rather than its display name. del_dep is written only
     * for MOVE, so choosing DELETE keeps the earlier destination. The type panel writes its own
     * fields last.
     */
    private void onApplyButtonClicked() {
       if (!validateCurrentSrc()) {
            info(this, getStr("DBSyncParamEditTab.OkButtonMessage"));
            return;
        }
        currentSource.enabled = dbSyncCheckBox.isSelected() ? 1 : 0;

        ExtDbType extDbType = ExtDbType.parse((String) dbTypeCombo.getSelectedItem());
        if (extDbType==null) return;
        currentSource.type = extDbType.name();

        currentSource.period = syncTimeEditor.getSeconds();
        DeletePolicy delPolicy = (DeletePolicy) delPolicyCombo.getSelectedItem();
        if (delPolicy != null) {
            currentSource.del_policy = delPolicy.name();
        }
        if (delPolicy == DeletePolicy.MOVE) {
            currentSource.del_dep = delPolicyField.getText();
        }

        currentSource.name = nameField.getText();

        dbTypePanel.panelToCfg(currentSource);

        enableApplyCancelButtons(false);
        notifyNotifierListeners();
        repaint();
    }

    /**
     * Reloads the selected source; the source object was not changed since the last Apply, so the
     * widget edits are lost.
     */
    private void onCancelButtonClicked() {

       setCurrentSourceFromIndex(serverListCombo.getSelectedIndex());
    }

    /**
     * Names the new source from the count, e.g. with 2 sources it gets the suffix "3", and gives
     * it type "SQL". Selecting it goes through the combo's item listener, which settles pending
     * edits first and then loads the new source.
     */
    private void onAddDbClicked() {

        ExtDbSyncSourcesSnapshot.ExtDbSyncSource src = new ExtDbSyncSourcesSnapshot.ExtDbSyncSource();
        src.name = getStr("DBSyncParamEditTab.newSource") + " " + (sources.getSourcesCount()+1);
        src.type = "SQL";

        sources.addSource(src);
        serverListCombo.addItem(src);
        serverListCombo.setSelectedIndex(sources.getSourcesCount() - 1);
        notifyNotifierListeners();
    }

    /**
     * Apply/Discard are disabled first so that the selection change below does not ask to save
     * edits to the source being removed. The snapshot only schedules the removal, while the combo
     * entry is removed at once; then whatever the combo now selects is loaded.
     */
    private void onRemoveDbClicked() {
        enableApplyCancelButtons(false);
        int i = serverListCombo.getSelectedIndex();
        if (i > -1 && i < sources.getSourcesCount()) {
            sources.scheduleSourceByIndexToRemoving(i);
            serverListCombo.removeItemAt(i);
        }
        onComboSelectionChanged(serverListCombo.getSelectedIndex());
        checkGuiElementsState();
        notifyNotifierListeners();
    }

    /**
     * Apply and Discard are always switched together, since both mean that edits are pending.
     */
    private void enableApplyCancelButtons(boolean state) {
        applyButton.setEnabled(state);
        discardButton.setEnabled(state);
    }

    /**
     * Guards against running before the panels exist. With no sources it hides the editor, the
     * buttons and the hints and disables Remove; with sources it shows them and enables Remove.
     * Add is enabled in both cases.
     */
    private void checkGuiElementsState() {
        if (propertiesPanel == null || applyCancelPanel == null) return;
        addServerButton.setEnabled(true);
        if (sources.getSourcesCount() > 0) {
            propertiesPanel.setVisible(true);
            applyCancelPanel.setVisible(true);
            hintManager.setVisible(true);
            removeServerButton.setEnabled(true);
        } else {
            propertiesPanel.setVisible(false);
            applyCancelPanel.setVisible(false);
            hintManager.setVisible(false);
            removeServerButton.setEnabled(false);
        }
    }
}
