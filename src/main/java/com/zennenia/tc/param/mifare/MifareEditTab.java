/*
 * Hosts nine card-technology editors in a tabbed pane, together with shared settings (Wiegand
 * output mode, an optional W26 facility code, a card-hold flag and a reader panel), and moves all
 * of them between the controls and the Globals configuration store. cfgToPanel fills the controls
 * with suppress raised, so the listeners it triggers do not count as edits. Any later user change
 * goes through onModification, which sets modified and notifies change listeners. Every action
 * except clearing the master card first offers to save unsaved changes, then validates, calls
 * panelToCfg and clears the flag before working from the stored configuration.
 */
package com.zennenia.tc.param.mifare;

import com.zennenia.tc.Common;
import com.zennenia.tc.ExtFileFilter;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.param.ParamEditTab;
import com.zennenia.tc.param.mifare.BLE.BleEditor;
import com.zennenia.tc.param.mifare.Classic.MifareClassicEditor;
import com.zennenia.tc.param.mifare.Classic.MifareClassicEmissionRequest;
import com.zennenia.tc.param.mifare.Classic.MifareClassicEmissionRequestListener;
import com.zennenia.tc.param.mifare.DesfireEv1.MifareDesfireEv1Editor;
import com.zennenia.tc.param.mifare.EmMarine.EmMarineEditor;
import com.zennenia.tc.param.mifare.EmvPan.EmvPanEditor;
import com.zennenia.tc.param.mifare.HID.HIDEditor;
import com.zennenia.tc.param.mifare.Other.MifareOtherEditor;
import com.zennenia.tc.param.mifare.Plus.MifarePlusEditor;
import com.zennenia.tc.param.mifare.Plus.MifarePlusEmissionRequest;
import com.zennenia.tc.param.mifare.Plus.MifarePlusEmissionRequestListener;
import com.zennenia.tc.param.mifare.PlusBy.MifarePlusByEditor;
import com.zennenia.tc.reader.DesktopReadersManager;
import com.zennenia.tc.reader.mifare.BLE.LocalizedEnum;
import com.zennenia.tc.reader.mifare.SpnxReaderMf.SpnxReaderClearMfMasterCardTask;
import com.zennenia.tc.reader.mifare.SpnxReaderMf.SpnxReaderEmissionMfMasterCardTask;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.tools.IntTextField;
import com.zennenia.tc.tools.KeepPathFileChooser;
import com.dralevel.reader.pcsc.DescribedPcscException;
import com.dralevel.reader.pcsc.PcscCardReaderTaskListener;
import com.dralevel.reader.pcsc.PcscException;
import com.dralevel.reader.pcsc.WiegandMode;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

public class MifareEditTab extends ParamEditTab implements
        MifareParamModificationListener, MifareClassicEmissionRequestListener,
        MifarePlusEmissionRequestListener, MifareWiegandModeProvider {

    /**
     * Localized string resolved once, when the class is loaded.
     */
    public static String NAME = Common.getStr("MifareEditTab");
    /**
     * Pixel step per scroll unit for each editor tab's vertical scrollbar.
     */
    private static int SCROLL_SPEED = 16;

    /**
     * Entries are LocalizedEnum wrappers around WiegandMode values; getMifareWiegandMode unwraps
     * the selected one.
     */
    private final FilterableComboBox wiegandCombo;
    /**
     * Each tab is a JScrollPane whose viewport view is an editor; the emission handlers reach the
     * active editor by casting along that path.
     */
    private final JTabbedPane panel;
    private final JCheckBox w26FacilityCheck;
    /**
     * Shown only while w26FacilityCheck is ticked; its value must lie in 0..255.
     */
    private final IntTextField w26FacilityField;
    private final JPanel w26FacilityPanel;
    private final JCheckBox cardHoldEnabled;
    private final Z2CardReaderPanel z2CardReaderPanel;

    /**
     * List order is the tab order and also the order of validation, loading and saving.
     */
    private final List<MifareEditor> editors = new ArrayList<>();
    private final EmvPanEditor emvPanEditor;

    /**
     * Set by onModification and reported by containsUnsavedChanges; in this class it is cleared
     * only by the save-before-action paths.
     */
    private boolean modified = false;
    /**
     * Raised during cfgToPanel so listener-driven onModification calls are ignored while values
     * are loaded.
     */
    private boolean suppress = false;

    public MifareEditTab() {
        setLayout(new GridBagLayout());

        JLabel wiegandLabel = new JLabel(Common.getStr("MifareEditTab.WiegandMode"));
        wiegandCombo = new FilterableComboBox(LocalizedEnum.of(WiegandMode.values(), "MifareWiegandMode."));
        // Nothing is selected until cfgToPanel runs, so getMifareWiegandMode returns null before
        // then.
        wiegandCombo.setSelectedItem(null);

        panel = new JTabbedPane();
        // Hides the separator line under the tabs in look-and-feels that read this client
        // property.
        panel.putClientProperty("JTabbedPane.showContentSeparator", false);

        w26FacilityCheck = new JCheckBox(Common.getStr("MifareEditTab.W26FacilityCheck"));
        w26FacilityCheck.setFocusPainted(false);

        w26FacilityField = new IntTextField(0, 3) {
            // Adds a range check, the span of one unsigned byte, to the base validity check: 255
            // passes, while 256 or -1 fails even when the text parses.
            @Override
            public boolean isValid() {
                if (!super.isValid()) {
                    return false;
                }
                int f = getValue();
                return f >= 0 && f <= 255;
            }
        };

        HelpButton w26Help = new HelpButton(Common.getStr("MifareEditTab.W26FacilityHelp"));
        w26FacilityPanel = new JPanel();
        w26FacilityPanel.setLayout(new BoxLayout(w26FacilityPanel, BoxLayout.X_AXIS));
        w26FacilityPanel.add(w26FacilityCheck);
        w26FacilityPanel.add(w26FacilityField);
        w26FacilityPanel.add(Box.createHorizontalGlue());
        w26FacilityPanel.add(w26Help);

        cardHoldEnabled = new JCheckBox(Common.getStr("MifareEditTab.CardHoldEnabled"));
        cardHoldEnabled.setFocusPainted(false);

        JPanel cardHoldPanel = new JPanel();
        cardHoldPanel.setLayout(new BoxLayout(cardHoldPanel, BoxLayout.X_AXIS));
        cardHoldPanel.add(cardHoldEnabled);
        cardHoldPanel.add(Box.createHorizontalGlue());
        cardHoldPanel.add(new HelpButton(Common.getStr("MifareEditTab.CardHoldHelp")));

        z2CardReaderPanel = new Z2CardReaderPanel();

        JButton spnxReaderMfMasterCardButton = new JButton(Common.getStr("MifareEditTab.SpnxReaderMfMasterCard"));
        JButton spnxReaderClearMfMasterCardButton = new JButton(Common.getStr("MifareEditTab.SpnxReaderClearMfMasterCard"));
        JButton spnxReaderMfEmailButton = new JButton(Common.getStr("MifareEditTab.SpnxReaderMfEmail"));
        JButton spnxReaderMfFileButton = new JButton(Common.getStr("MifareEditTab.SpnxReaderMfFile"));

        spnxReaderMfMasterCardButton.addActionListener(e -> onSpnxReaderMfMasterCardButtonClick());
        spnxReaderClearMfMasterCardButton.addActionListener(e -> onSpnxReaderClearMfMasterCardButtonClick());
        spnxReaderMfEmailButton.addActionListener(e -> onSpnxReaderMfEmailButtonClick());
        spnxReaderMfFileButton.addActionListener(e -> onSpnxReaderMfFileButtonClick());

        JPanel usbReaderPanel = new JPanel();

        // Besides the two listeners set below, the Classic editor receives this tab itself in its
        // constructor.
        MifareClassicEditor classicEditor = new MifareClassicEditor(this);
        classicEditor.setModificationListener(this);
        classicEditor.setEmissionRequestListener(this);
        MifareDesfireEv1Editor desfireEv1Editor = new MifareDesfireEv1Editor();
        desfireEv1Editor.setModificationListener(this);
        MifarePlusEditor plusEditor = new MifarePlusEditor();
        plusEditor.setModificationListener(this);
        plusEditor.setEmissionRequestListener(this);
        MifarePlusByEditor plusByEditor = new MifarePlusByEditor();
        plusByEditor.setModificationListener(this);
        // The Plus-By editor's listener carries no request object; onByEmissionRequest only tells
        // the editor to perform its emission.
        plusByEditor.setEmissionListener(e -> onByEmissionRequest());

        MifareOtherEditor otherEditor = new MifareOtherEditor();
        otherEditor.setModificationListener(this);
        BleEditor bleEditor = new BleEditor();
        bleEditor.setModificationListener(this);
        EmMarineEditor emMarineEditor = new EmMarineEditor();
        emMarineEditor.setModificationListener(this);
        HIDEditor hidEditor = new HIDEditor();
        hidEditor.setModificationListener(this);
        emvPanEditor = new EmvPanEditor();
        emvPanEditor.setModificationListener(this);

        editors.add(classicEditor);
        editors.add(desfireEv1Editor);
        editors.add(plusEditor);
        editors.add(plusByEditor);
        editors.add(otherEditor);
        editors.add(bleEditor);
        editors.add(emMarineEditor);
        editors.add(hidEditor);
        editors.add(emvPanEditor);

        // Tab titles are keyed by editor class name, so each title is found through the runtime
        // class of its editor.
        Map<String, String> editorsName = new HashMap<>();
        editorsName.put(classicEditor.getClass().getName(), Common.getStr("MifareEditTab.ClassicEditor"));
        editorsName.put(desfireEv1Editor.getClass().getName(), Common.getStr("MifareEditTab.DesfireEv1Editor"));
        editorsName.put(plusEditor.getClass().getName(), Common.getStr("MifareEditTab.PlusEditor"));
        editorsName.put(plusByEditor.getClass().getName(), Common.getStr("MifareEditTab.PlusByEditor"));
        editorsName.put(otherEditor.getClass().getName(), Common.getStr("MifareEditTab.OtherEditor"));
        editorsName.put(bleEditor.getClass().getName(), Common.getStr("MifareEditTab.BleEditor"));
        editorsName.put(emMarineEditor.getClass().getName(), Common.getStr("MifareEditTab.EmMarineEditor"));
        editorsName.put(hidEditor.getClass().getName(), Common.getStr("MifareEditTab.HIDEditor"));
        editorsName.put(emvPanEditor.getClass().getName(), Common.getStr("MifareEditTab.EmvPanEditor"));

        for (MifareEditor editor : editors) {
            JScrollPane scrollPane = new JScrollPane(editor);
            scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            scrollPane.getVerticalScrollBar().setUnitIncrement(SCROLL_SPEED);
            panel.addTab(editorsName.get(editor.getClass().getName()), scrollPane);
        }

        // Row 0 holds the label and combo side by side; every later component spans both columns
        // on its own row. Only the tabbed pane has vertical weight, so it takes any extra height.
        // The final add uses y without incrementing because no row follows.
        int y = 0;
        add(wiegandLabel, new GridBagConstraints(0, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        add(wiegandCombo, new GridBagConstraints(1, y++, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        add(panel, new GridBagConstraints(0, y++, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        add(w26FacilityPanel, new GridBagConstraints(0, y++, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        add(cardHoldPanel, new GridBagConstraints(0, y++, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        add(z2CardReaderPanel, new GridBagConstraints(0, y++, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        add(spnxReaderMfMasterCardButton, new GridBagConstraints(0, y++, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        add(spnxReaderClearMfMasterCardButton, new GridBagConstraints(0, y++, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        add(spnxReaderMfEmailButton, new GridBagConstraints(0, y++, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        add(spnxReaderMfFileButton, new GridBagConstraints(0, y, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

        // JComboBox fires this for both the deselected and the selected item, so it runs twice per
        // change; each step gives the same result both times. The facility panel appears only for
        // W26 when MF_W26_FACILITY_VISIBLE is above zero. A null mode hides it.
        wiegandCombo.addItemListener(e -> {
            WiegandMode mode = getMifareWiegandMode();
            boolean visible = mode == WiegandMode.W26 && Globals.get().getInt("MF_W26_FACILITY_VISIBLE") > 0;
            w26FacilityPanel.setVisible(visible);
            w26FacilityField.setVisible(w26FacilityCheck.isSelected());
            // Lays out the box panel at once so the space of a shown or hidden field is
            // redistributed without waiting for a revalidate.
            w26FacilityPanel.getLayout().layoutContainer(w26FacilityPanel);
            // The EMV PAN editor is told the new mode directly. It receives null when nothing
            // valid is selected.
            emvPanEditor.setWiegandMode(mode);
            onModification();
        });

        w26FacilityCheck.addItemListener(e -> {
            w26FacilityField.setVisible(w26FacilityCheck.isSelected());
            w26FacilityPanel.getLayout().layoutContainer(w26FacilityPanel);
            onModification();
        });

        // Each text edit of the facility field counts as a modification.
        w26FacilityField.getDocument().addDocumentListener(new Common.DocumentListenerAdapter(
                e -> onModification()));

        cardHoldEnabled.addItemListener(e -> onModification());
        z2CardReaderPanel.addItemListener(e -> onModification());
    }

    /**
     * Editors are checked in list order and the first failing one stops the check. The facility
     * field is checked only when its box is ticked, whatever the current mode or panel visibility.
     */
    @Override
    public boolean validateData() {
        for (MifareEditor editor : editors) {
            if (!editor.validateEditor()) {
                return false;
            }
        }
        if (w26FacilityCheck.isSelected() && !w26FacilityField.isValid()) {
            Common.info(this, Common.getStr("MifareEditTab.W26FacilityInvalid"));
            return false;
        }
        return true;
    }

    @Override
    public void cfgToPanel() {
        // Cleared again at the end, so the combo, checkbox and editor listeners fired while
        // loading leave modified untouched.
        suppress = true;

        // A missing or unknown stored name gives null here, which falls back to W26; panelToCfg
        // uses the same default.
        WiegandMode mode = WiegandMode.fromName(Globals.get().getString("MF_WIEGAND_MODE"));
        if (mode == null) {
            mode = WiegandMode.W26;
        }
        wiegandCombo.setSelectedItem(new LocalizedEnum<>("MifareWiegandMode.", mode));

        for (MifareEditor editor : editors) {
            editor.cfgToEditor();
        }

        // Mirrors the combo listener's visibility rule, because that listener's own onModification
        // is suppressed but its layout work depends on event timing.
        boolean showW26Panel = mode == WiegandMode.W26 && Globals.get().getInt("MF_W26_FACILITY_VISIBLE") > 0;
        w26FacilityPanel.setVisible(showW26Panel);
        // Facility settings are loaded only in W26 mode; in other modes the checkbox and field
        // keep whatever they held before.
        if (mode == WiegandMode.W26) {
            boolean w26Enabled = Globals.get().getInt("MF_W26_FACILITY_ENABLED") > 0;
            w26FacilityCheck.setSelected(w26Enabled);
            w26FacilityField.setVisible(w26Enabled);
            if (w26Enabled) {
                w26FacilityField.setText(Integer.toString(Globals.get().getInt("MF_W26_FACILITY")));
                // A stored value outside 0..255, for example 300, is shown as 0 instead.
                if (!w26FacilityField.isValid()) {
                    w26FacilityField.setText("0");
                }
            }
        }

        cardHoldEnabled.setSelected(Globals.get().getInt("MR_CARD_HOLD_ENABLED") > 0);

        suppress = false;
    }

    @Override
    public void panelToCfg() {
        // With no valid selection, W26 is stored, matching the default cfgToPanel applies.
        WiegandMode mode = getMifareWiegandMode();
        if (mode == null) {
            mode = WiegandMode.W26;
        }

        z2CardReaderPanel.save();
        Globals.get().setString("MF_WIEGAND_MODE", mode.name());

        // Each editor writes its own keys. This method does not reset modified; callers here clear
        // it themselves after saving.
        for (MifareEditor editor : editors) {
            editor.editorToCfg();
        }

        // Facility keys are written only in W26 mode. When the box is unticked, MF_W26_FACILITY
        // keeps its previous stored value and only the enabled flag drops to 0.
        if (mode == WiegandMode.W26) {
            boolean enabled = w26FacilityCheck.isSelected();
            Globals.get().setInt("MF_W26_FACILITY_ENABLED", enabled ? 1 : 0);
            if (enabled) {
                Globals.get().setInt("MF_W26_FACILITY", w26FacilityField.getValue());
            }
        }

        Globals.get().setInt("MR_CARD_HOLD_ENABLED", cardHoldEnabled.isSelected() ? 1 : 0);
    }

    @Override
    public boolean containsUnsavedChanges() {
        return modified;
    }

    /**
     * Called by every editor and by this tab's own listeners. Notifications go to listeners
     * registered through the ParamEditTab base.
     */
    @Override
    public void onModification() {
        // Edits caused by cfgToPanel must not mark the tab dirty.
        if (suppress) {
            return;
        }
        modified = true;
        notifyChangeListeners();
    }

    @Override
    public void onClassicEmissionRequest(MifareClassicEmissionRequest request) {
        if (!modified) {
            JScrollPane scrollPane = (JScrollPane) panel.getSelectedComponent();
            MifareClassicEditor editor = (MifareClassicEditor) scrollPane.getViewport().getView();
            editor.performProxEmissionAccordingToRequest(request);
            return;
        }

        if (!Common.askConfirm(SwingUtilities.getAncestorOfClass(JDialog.class, this),
                Common.getStr("MifareEditTab.AskForSave"))) {
            return;
        }

        if (!validateData()) {
            return;
        }

        panelToCfg();
        modified = false;
        notifyChangeListeners();

        JScrollPane scrollPane = (JScrollPane) panel.getSelectedComponent();
        MifareClassicEditor editor = (MifareClassicEditor) scrollPane.getViewport().getView();
        editor.performProxEmissionAccordingToRequest(request);
    }

    @Override
    public void onPlusEmissionRequest(MifarePlusEmissionRequest request) {
        if (!modified) {
            JScrollPane scrollPane = (JScrollPane) panel.getSelectedComponent();
            MifarePlusEditor editor = (MifarePlusEditor) scrollPane.getViewport().getView();
            editor.performProxEmissionAccordingToRequest(request);
            return;
        }

        if (!Common.askConfirm(SwingUtilities.getAncestorOfClass(JDialog.class, this),
                Common.getStr("MifareEditTab.AskForSave"))) {
            return;
        }

        if (!validateData()) {
            return;
        }

        panelToCfg();
        modified = false;
        notifyChangeListeners();

        JScrollPane scrollPane = (JScrollPane) panel.getSelectedComponent();
        MifarePlusEditor editor = (MifarePlusEditor) scrollPane.getViewport().getView();
        editor.performProxEmissionAccordingToRequest(request);
    }

    /**
     * Returns null when nothing is selected or the selected entry does not wrap a WiegandMode.
     */
    @Override
    public WiegandMode getMifareWiegandMode() {
        Object selected = wiegandCombo.getSelectedItem();
        if (selected instanceof LocalizedEnum<?>) {
            Object value = ((LocalizedEnum<?>) selected).getValue();
            if (value instanceof WiegandMode) {
                return (WiegandMode) value;
            }
            return null;
        }
        return null;
    }

    /**
     * Offers to save unsaved changes first, as the emission handlers do, so a save may already be
     * complete when the cast below runs.
     */
    private void onByEmissionRequest() {

        if (modified) {
            if (!Common.askConfirm(SwingUtilities.getAncestorOfClass(JDialog.class, this),
                    Common.getStr("MifareEditTab.AskForSave"))) {

                return;
            }

            if (!validateData()) {
                return;
            }

            panelToCfg();
            modified = false;
            notifyChangeListeners();
        }

        try {
            JScrollPane scrollPane = (JScrollPane) panel.getSelectedComponent();
            MifarePlusByEditor editor = (MifarePlusByEditor) scrollPane.getViewport().getView();
            editor.performEmission();
        } catch (ClassCastException ex) {
            Common.logException(ex);
            throw new IllegalStateException(ex);
        }

    }

    private void onSpnxReaderMfMasterCardButtonClick() {
        // The master card is written from stored configuration, so unsaved edits are saved first
        // or the action is abandoned.
        if (modified) {
            if (!Common.askConfirm(SwingUtilities.getAncestorOfClass(JDialog.class, this),
                    Common.getStr("MifareEditTab.AskForSave"))) {

                return;
            }

            if (!validateData()) {
                return;
            }

            panelToCfg();
            modified = false;
            notifyChangeListeners();
        }

        SpnxReaderEmissionMfMasterCardTask task = new SpnxReaderEmissionMfMasterCardTask();
        // The wait dialog is created before the listener so each callback can dispose it.
        MifareCardReaderTaskWaitDialog dialog = new MifareCardReaderTaskWaitDialog(
                (JDialog) SwingUtilities.getAncestorOfClass(JDialog.class, this), task);

        // Callbacks may arrive off the event thread, so disposal and messages are posted through
        // invokeLater. A cancel only closes the dialog.
        task.addListener(new PcscCardReaderTaskListener() {
            @Override
            public void onMifareCardReaderTaskTimeout() {
                SwingUtilities.invokeLater(dialog::dispose);
                showErrorInUiThread(Common.getStr("MifareEditTab.TaskTimeout"));
            }

            @Override
            public void onMifareCardReaderTaskSucceed() {
                SwingUtilities.invokeLater(dialog::dispose);
                showInfoInUiThread(Common.getStr("MifareEditTab.TaskSuccess"));
            }

            @Override
            public void onMifareCardReaderTaskException(PcscException e) {
                SwingUtilities.invokeLater(dialog::dispose);
                showMifareExceptionInUiThread(e);
            }

            @Override
            public void onMifareCardReaderTaskCanceled() {
                SwingUtilities.invokeLater(dialog::dispose);
            }
        });

        // The listener is attached before the task reaches the reader, so no outcome is missed. If
        // the reader rejects the task, the dialog is never shown and the error is reported
        // instead.
        try {
            DesktopReadersManager.get().getMifareCardReader().setMifareCardReaderTask(task);
            dialog.setVisible(true);
        } catch (PcscException e) {
            showMifareExceptionInUiThread(e);
        }
    }

    private void onSpnxReaderMfEmailButtonClick() {
        if (modified) {
            if (!Common.askConfirm(SwingUtilities.getAncestorOfClass(JDialog.class, this),
                    Common.getStr("MifareEditTab.AskForSave"))) {

                return;
            }

            if (!validateData()) {
                return;
            }

            panelToCfg();
            modified = false;
            notifyChangeListeners();
        }

        // Runs after any save. Without an enclosing dialog the method returns silently, so the
        // email dialog is never opened.
        JDialog parent = (JDialog) SwingUtilities.getAncestorOfClass(JDialog.class, this);
        if (parent == null) {
            return;
        }

        // Both SMTP host and sender must be non-empty before the email dialog opens; otherwise the
        // user is told and nothing is sent.
        if (Globals.get().getString("EMAIL_SMTP_HOST").isEmpty()
                || Globals.get().getString("EMAIL_SENDER").isEmpty()) {
            Common.info(parent, Common.getStr("MifareEditTab.OutgoingEmailNotSet"));
            return;
        }

        MifareSendConfigEmailDialog dialog = new MifareSendConfigEmailDialog(parent);
        dialog.setVisible(true);
    }

    private void onSpnxReaderMfFileButtonClick() {
        if (modified) {
            if (!Common.askConfirm(SwingUtilities.getAncestorOfClass(JDialog.class, this),
                    Common.getStr("MifareEditTab.AskForSave"))) {

                return;
            }

            if (!validateData()) {
                return;
            }

            panelToCfg();
            modified = false;
            notifyChangeListeners();
        }

        File file = null;

        // The filter recognises the rconf extension and the empty extension. It also decides below
        // whether ".rconf" must be appended to the chosen name.
        ExtFileFilter filter = new ExtFileFilter(Common.getStr("MifareEditTab.SpnxReaderMfFile.Extension"));
        filter.addExtension("rconf");
        filter.addExtension("");

        // The key names the preference under which the chooser remembers its last directory.
        KeepPathFileChooser fileChooser = new KeepPathFileChooser("MifareEditTab.onSpnxReaderMfFileButtonClick.LastDir");
        fileChooser.setFileFilter(filter);

        // The suggested name is the current date and time with special characters replaced,
        // followed by "-Profile".
        String suggestFileName = "Profile";
        fileChooser.setSelectedFile(
                new File(Common.replaceSpecialCharacters(Objects.requireNonNull(Common.dateToStrNoSec(new Date()))) + "-" + suggestFileName)
        );

        int r = fileChooser.showSaveDialog(this);

        // Ask again until the chosen name contains no special characters or the dialog is cancelled
        while (r == JFileChooser.APPROVE_OPTION) {
            file = fileChooser.getSelectedFile();
            if (!Common.isContainSpecialCharacters(file.getName())) {
                break;
            }
            Common.error(MainWindow.get(),
                    Common.getStr("MifareEditTab.SpnxReaderMfFile.SaveFileError.InvalidSymbols"));
            fileChooser.setSelectedFile(file);
            r = fileChooser.showSaveDialog(this);
        }
        if (r != JFileChooser.APPROVE_OPTION) {
            return;
        }

        // A name the filter rejects gets ".rconf" appended; for example "profile" becomes
        // "profile.rconf" when the filter does not accept it.
        if (!filter.accept(file)) {
            file = new File(file + ".rconf");
        }

        // Writes the zipped configuration from MifareConfig, built from the settings saved above.
        // Any failure is logged and reported with a generic save error.
        try {
            FileOutputStream fo = new FileOutputStream(file);
            fo.write(MifareConfig.getMfConfigAsZip());
            fo.flush();
            fo.close();
        } catch (Exception x) {
            Common.logException(x);
            Common.error(MainWindow.get(),
                    Common.getStr("MifareEditTab.SpnxReaderMfFile.SaveFileError.SaveFileError")
            );
        }
    }

    /**
     * Unlike the other actions, there is no save prompt, so unsaved edits stay pending. Otherwise
     * the flow matches the master card write: wait dialog, listener first, then the task is handed
     * to the reader.
     */
    private void onSpnxReaderClearMfMasterCardButtonClick() {
        SpnxReaderClearMfMasterCardTask task = new SpnxReaderClearMfMasterCardTask();
        MifareCardReaderTaskWaitDialog dialog = new MifareCardReaderTaskWaitDialog(
                (JDialog) SwingUtilities.getAncestorOfClass(JDialog.class, this), task);

        task.addListener(new PcscCardReaderTaskListener() {
            @Override
            public void onMifareCardReaderTaskTimeout() {
                SwingUtilities.invokeLater(dialog::dispose);
                showErrorInUiThread(Common.getStr("MifareEditTab.TaskTimeout"));
            }

            @Override
            public void onMifareCardReaderTaskSucceed() {
                SwingUtilities.invokeLater(dialog::dispose);
                showInfoInUiThread(Common.getStr("MifareEditTab.TaskSuccess"));
            }

            @Override
            public void onMifareCardReaderTaskException(PcscException e) {
                SwingUtilities.invokeLater(dialog::dispose);
                showMifareExceptionInUiThread(e);
            }

            @Override
            public void onMifareCardReaderTaskCanceled() {
                SwingUtilities.invokeLater(dialog::dispose);
            }
        });

        try {
            DesktopReadersManager.get().getMifareCardReader().setMifareCardReaderTask(task);
            dialog.setVisible(true);
        } catch (PcscException ex) {
            showMifareExceptionInUiThread(ex);
        }
    }

    /**
     * Posts an information message to the event thread, parented to the enclosing dialog.
     */
    private void showInfoInUiThread(String error) {
        SwingUtilities.invokeLater(() -> Common.info(SwingUtilities.getAncestorOfClass(JDialog.class, this), error));
    }

    /**
     * Posts an error message to the event thread, parented to the enclosing dialog.
     */
    private void showErrorInUiThread(String error) {
        SwingUtilities.invokeLater(() -> Common.error(SwingUtilities.getAncestorOfClass(JDialog.class, this), error));
    }

    /**
     * The message text is the localized string whose key is the exception's error identifier. The
     * message is parented to this tab rather than to the dialog.
     */
    private void showMifareExceptionInUiThread(PcscException ex) {
        SwingUtilities.invokeLater(() -> Common.error(this, Common.getStr(((DescribedPcscException) ex).getErrorIdentifier())));
    }
}
