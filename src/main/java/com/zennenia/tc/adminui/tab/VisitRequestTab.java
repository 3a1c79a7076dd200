/*
 * Presents and edits the visit request service settings as a Swing tab backed by a
 * VisitRequestServiceConfiguration loaded from its config file. Every edit to a field or checkbox
 * goes through onModified, which refreshes visibility, enabled state and password error outlines
 * and enables the Apply and Cancel buttons. Apply validates both passwords, copies the controls
 * into the config object and compares it with the snapshot taken at the last load; if it differs
 * the file is rewritten, with sphinxd stopped before the write and started after it when it is
 * running. Cancel and updateTabData both go through restoreFields, which reloads the file, retakes
 * the snapshot and disables the buttons again.
 */
package com.zennenia.tc.adminui.tab;

import com.zennenia.tc.RestrictedPasswordField;
import com.zennenia.tc.adminui.StartSphinxdDialog;
import com.zennenia.tc.adminui.StopSphinxdDialog;
import com.zennenia.tc.adminui.config.VisitRequestServiceConfiguration;
import com.zennenia.tc.adminui.servicecntl.ServiceMonitor;
import com.zennenia.tc.tools.PassTools;
import com.zennenia.tc.tools.editor.NumberTextField;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentListener;

import static com.zennenia.tc.Common.*;

/*
 * The GUI tab with settings of the visit request service.
 */

public class VisitRequestTab extends AdminUITab {

    /**
     * Length limit passed to RestrictedPasswordField for both the terminal and the personal
     * terminal password fields.
     */
    private static final int PASSWORD_MAX_LENGTH = 30;

    private final JCheckBox visitRequestServiceEnabledCheckBox;

    /**
     * Holds the port label and field; it is shown only while the enabled checkbox is selected, set
     * both in onModified and in restoreFields.
     */
    private final JPanel visitRequestServicePortPanel;
    private final NumberTextField visitRequestServicePortField;

    /**
     * Created disabled and never enabled in this class, yet its text is still written to
     * "terminal.login" on apply.
     */
    private final JTextField terminalUserLoginField;
    private final JPasswordField terminalUserPasswordField;

    private final JTextField personalTerminalUserLoginField;
    private final JPasswordField personalTerminalUserPasswordField;
    /**
     * When selected, the personal terminal password field is disabled, in both onModified and
     * restoreFields.
     */
    private final JCheckBox anonymousAuthEnabledCheckbox;

    private final JCheckBox notifyGuestAboutVisitRequestApproval;

    private final JTextArea personalDataProcessingExplanationArea;

    private final JButton applyButton;
    private final JButton cancelButton;

    /**
     * Working config object: restoreFields reloads it from the file and saveControlsToConfig
     * writes the control values into it before it is compared and flushed.
     */
    private final VisitRequestServiceConfiguration visitRequestConfig;
    /**
     * Snapshot cloned right after each load; onApplyClick compares visitRequestConfig against it
     * to decide whether anything must be written.
     */
    private VisitRequestServiceConfiguration lastVisitRequestConfig;

    /**
     * Stays false while the constructor fills the fields, so the document and action listeners
     * firing during that first restoreFields do not run onModified.
     */
    private boolean isInitialized = false;

    public VisitRequestTab(JFrame owner) {

        super(owner, new GridBagLayout());

        visitRequestConfig = new VisitRequestServiceConfiguration();
        try {
            // The first load happens here so that a read failure is reported before any control is
            // built; restoreFields loads the file again at the end of the constructor.
            visitRequestConfig.loadConfiguration();
        } catch (IOException ex) {
            logException(ex);
            fatalError(this, String.format(getStr("AdminUI.FailedToReadConfig"), visitRequestConfig.getConfigFileName()));
        }

        // One shared listener for every text document, turning each insert, remove or change into
        // a call to onModified.
        DocumentListener documentListener = new DocumentListenerAdapter(e -> onModified());

        JPanel enabledPanel = new JPanel();
        enabledPanel.setLayout(new BoxLayout(enabledPanel, BoxLayout.Y_AXIS));

        visitRequestServiceEnabledCheckBox = new JCheckBox(getStr("AdminUI.VisitRequestService.Enabled"));
        visitRequestServiceEnabledCheckBox.addActionListener(e -> onModified());
        enabledPanel.add(visitRequestServiceEnabledCheckBox);

        visitRequestServicePortPanel = new JPanel(new GridBagLayout());

        JLabel visitRequestServicePortLabel = new JLabel(getStr("AdminUI.VisitRequestService.Port"));
        visitRequestServicePortField = NumberTextField.getPortTextField();
        visitRequestServicePortField.setPreferredSize(new Dimension(50, 20));
        visitRequestServicePortField.setMinimumSize(new Dimension(50, 20));
        // The listener is attached to the port field's own document, so typing a port marks the
        // tab as modified.
        visitRequestServicePortField.getDocument().addDocumentListener(documentListener);

        visitRequestServicePortPanel.add(visitRequestServicePortLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

        visitRequestServicePortPanel.add(visitRequestServicePortField, new GridBagConstraints(1, 0, 2, 1, 1.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));

        JPanel terminalUserPanel = new JPanel(new GridBagLayout());
        terminalUserPanel.setBorder(new TitledBorder(getStr("AdminUI.VisitRequestService.Terminal.User.DisplayName")));

        JLabel terminalUserLoginFieldLabel = new JLabel(getStr("Common.Login"));
        terminalUserLoginField = new TextFieldWithContextMenu();
        terminalUserLoginField.setEnabled(false);
        terminalUserLoginField.setPreferredSize(new Dimension(90, 20));
        terminalUserLoginField.setMinimumSize(new Dimension(90, 20));
        terminalUserLoginField.getDocument().addDocumentListener(documentListener);

        JLabel terminalUserPasswordLabel = new JLabel(getStr("Common.Password"));
        terminalUserPasswordField = new RestrictedPasswordField(PASSWORD_MAX_LENGTH);
        terminalUserPasswordField.setPreferredSize(new Dimension(90, 20));
        terminalUserPasswordField.setMinimumSize(new Dimension(90, 20));
        terminalUserPasswordField.getDocument().addDocumentListener(documentListener);

        terminalUserPanel.add(terminalUserLoginFieldLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        terminalUserPanel.add(terminalUserLoginField, new GridBagConstraints(1, 0, 2, 1, 1.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));

        terminalUserPanel.add(terminalUserPasswordLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        terminalUserPanel.add(terminalUserPasswordField, new GridBagConstraints(1, 1, 2, 1, 1.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));

        JPanel personalTerminalUserPanel = new JPanel(new GridBagLayout());
        personalTerminalUserPanel.setBorder(new TitledBorder(getStr("AdminUI.VisitRequestService.Terminal.Personal.User.DisplayName")));

        JLabel personalTerminalUserLoginLabel = new JLabel(getStr("Common.Login"));
        personalTerminalUserLoginField = new TextFieldWithContextMenu();
        personalTerminalUserLoginField.setEnabled(false);
        personalTerminalUserLoginField.setPreferredSize(new Dimension(90, 20));
        personalTerminalUserLoginField.setMinimumSize(new Dimension(90, 20));
        personalTerminalUserLoginField.getDocument().addDocumentListener(documentListener);

        JLabel personalTerminalUserPasswordLabel = new JLabel(getStr("Common.Password"));
        personalTerminalUserPasswordField = new RestrictedPasswordField(PASSWORD_MAX_LENGTH);
        personalTerminalUserPasswordField.setPreferredSize(new Dimension(90, 20));
        personalTerminalUserPasswordField.setMinimumSize(new Dimension(90, 20));
        personalTerminalUserPasswordField.getDocument().addDocumentListener(documentListener);

        anonymousAuthEnabledCheckbox = new JCheckBox(getStr("AdminUI.VisitRequestService.Terminal.User.AnonymousAuth.Enabled"));
        anonymousAuthEnabledCheckbox.addActionListener(e -> onModified());

        personalTerminalUserPanel.add(personalTerminalUserLoginLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        personalTerminalUserPanel.add(personalTerminalUserLoginField, new GridBagConstraints(1, 0, 2, 1, 1.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));

        personalTerminalUserPanel.add(personalTerminalUserPasswordLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        personalTerminalUserPanel.add(personalTerminalUserPasswordField, new GridBagConstraints(1, 1, 2, 1, 1.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));

        personalTerminalUserPanel.add(anonymousAuthEnabledCheckbox, new GridBagConstraints(0, 2, 3, 1, 1.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        JPanel notifyPanel = new JPanel();
        notifyPanel.setLayout(new BoxLayout(notifyPanel, BoxLayout.Y_AXIS));
        notifyGuestAboutVisitRequestApproval = new JCheckBox(getStr("AdminUI.VisitRequestService.NotifyGuestAboutVisitRequestApproval.Enabled"));
        notifyGuestAboutVisitRequestApproval.addActionListener(e -> onModified());
        notifyPanel.add(notifyGuestAboutVisitRequestApproval);

        JPanel personalDataProcessingPanel = new JPanel(new GridBagLayout());
        JLabel personalDataProcessingExplanationLabel = new JLabel(getStr("AdminUI.VisitRequestService.PersonalDataProcessing.Explanation.Label"));
        personalDataProcessingExplanationArea = new TextAreaWithContextMenu();
        personalDataProcessingExplanationArea.setLineWrap(true);
        // The document is swapped for a LengthLimitedDocument capped at 255 before the listener is
        // added; a listener added earlier would stay on the discarded document and edits would not
        // enable Apply.
        personalDataProcessingExplanationArea.setDocument(new LengthLimitedDocument(personalDataProcessingExplanationArea, 255));
        personalDataProcessingExplanationArea.getDocument().addDocumentListener(documentListener);
        JScrollPane personalDataProcessingExplanationPane = new JScrollPane(personalDataProcessingExplanationArea);
        personalDataProcessingExplanationPane.setPreferredSize(new Dimension(512, 60));
        personalDataProcessingExplanationPane.setMinimumSize(new Dimension(512, 60));
        personalDataProcessingPanel.add(personalDataProcessingExplanationLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        personalDataProcessingPanel.add(personalDataProcessingExplanationPane, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        JPanel buttonsPanel = new JPanel(new GridLayout(1, 2, 5, 0));
        applyButton = new JButton(getStr("Common.apply"));
        applyButton.addActionListener(e -> onApplyClick());
        applyButton.setEnabled(false);
        cancelButton = new JButton(getStr("Common.cancel"));
        // Cancel reloads from the file instead of restoring from the snapshot, so it also picks up
        // any change written to the file in the meantime.
        cancelButton.addActionListener(e -> restoreFields());
        buttonsPanel.add(applyButton);
        buttonsPanel.add(cancelButton);

        add(enabledPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        add(visitRequestServicePortPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        add(terminalUserPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        add(personalTerminalUserPanel, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        add(notifyPanel, new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        add(personalDataProcessingPanel, new GridBagConstraints(0, 5, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        // Buttons sit at LINE_END with fill NONE, so they keep their preferred size and align to
        // the right of the tab.
        add(buttonsPanel, new GridBagConstraints(0, 6, 1, 1, 1.0, 0.0,
                GridBagConstraints.LINE_END, GridBagConstraints.NONE, new Insets(5, 5, 5, 10), 0, 0));

        // Empty filler in the last row with weighty 1.0 absorbs all extra height, keeping rows 0
        // to 6 packed at the top.
        add(new JPanel(), new GridBagConstraints(0, 7, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // Runs before isInitialized is set, so filling the fields here leaves Apply and Cancel
        // disabled; the port panel visibility and personal password enabled state are set inside
        // restoreFields for the same reason.
        restoreFields();

        isInitialized = true;
    }

    /**
     * Discards any unsaved edits on the tab by reloading every control from the config file.
     */
    @Override
    public void updateTabData() {

        restoreFields();
    }

    /**
     * Invoked by every control's listener; it does not compare against the saved values, so any
     * edit, even one that restores the original text, enables both buttons.
     */
    private void onModified() {

        if (!isInitialized) return;

        visitRequestServicePortPanel.setVisible(visitRequestServiceEnabledCheckBox.isSelected());
        personalTerminalUserPasswordField.setEnabled(!anonymousAuthEnabledCheckbox.isSelected());

        // A password is outlined as an error when it is empty or PassTools.checkPassChars rejects
        // its characters; a null value removes the outline. The same rule is applied to the
        // personal password below.
        if ((terminalUserPasswordField.getPassword().length != 0) && PassTools.checkPassChars(String.valueOf(terminalUserPasswordField.getPassword()))) {
            terminalUserPasswordField.putClientProperty("JComponent.outline", null);
        } else {
            terminalUserPasswordField.putClientProperty("JComponent.outline", "error");
        }

        if ((personalTerminalUserPasswordField.getPassword().length != 0) && PassTools.checkPassChars(String.valueOf(personalTerminalUserPasswordField.getPassword()))) {
            personalTerminalUserPasswordField.putClientProperty("JComponent.outline", null);
        } else {
            personalTerminalUserPasswordField.putClientProperty("JComponent.outline", "error");
        }

        applyButton.setEnabled(true);
        cancelButton.setEnabled(true);
    }

    private void onApplyClick() {

        // All problems are collected first and shown together in one dialog, one per line; nothing
        // is saved while the list is non-empty.
        List<String> fieldsErrors = getFieldsErrors();

        if (!fieldsErrors.isEmpty()) {

            error(this, String.join("\n", fieldsErrors));

            return;
        }

        // Control values are copied into visitRequestConfig before the comparison, so the
        // comparison reflects exactly what would be written.
        saveControlsToConfig();

        // When this is false nothing is written and the service is not touched, though the fields
        // are still reloaded below.
        boolean configChanged = !visitRequestConfig.equals(lastVisitRequestConfig);

        // If service is running we need to stop it, save new config to file and start again to make changes effective.
        if (configChanged && ServiceMonitor.get().isSphinxdRunning()) {

            // Declining leaves the file and the running service unchanged and returns without
            // reloading, so the fields keep the user's edits.
            if (!askConfirm(this, getStr("AdminUI.ConfigChanged.Inform"))) {
                return;
            }

            // Stop, write, then start: the service is restarted only after the new file is on
            // disk, so it starts with the new settings.
            StopSphinxdDialog.execute(owner);

            saveConfigToFile();

            StartSphinxdDialog.execute(owner);

        } else if (configChanged && !ServiceMonitor.get().isSphinxdRunning()) {

            // With the service stopped the file is simply rewritten; it takes effect on the next
            // start.
            saveConfigToFile();
        }

        // Reloading from the file retakes the snapshot and disables both buttons, marking the tab
        // as unmodified.
        restoreFields();

        notifyDataChanged();
    }

    private void saveConfigToFile() {

        try {
            // A write failure is logged and then reported through fatalError with the config file
            // name.
            visitRequestConfig.flushToFile();

        } catch (IOException ex) {
            logException(ex);
            fatalError(this, String.format(getStr("AdminUI.FailedToWriteConfig"), visitRequestConfig.getConfigFileName()));
        }
    }

    /**
     * Returns one message per failed check, so an empty list means the input may be saved; only
     * the two passwords are checked here, not the port or the logins.
     */
    private List<String> getFieldsErrors() {

        List<String> errors = new LinkedList<>();

        if (terminalUserPasswordField.getPassword().length == 0) {
            errors.add(getStr("AdminUI.VisitRequestService.Terminal.User.Pass.ZeroLength"));
        }

        if (!PassTools.checkPassChars(String.valueOf(terminalUserPasswordField.getPassword()))) {
            // The message is formatted with the character set from PassTools.getPassChars, so the
            // user sees which characters are allowed.
            errors.add(String.format(getStr("AdminUI.VisitRequestService.Terminal.User.Pass.WrongChars"), PassTools.getPassChars()));
        }

        if (personalTerminalUserPasswordField.getPassword().length == 0) {
            errors.add(getStr("AdminUI.VisitRequestService.Terminal.Personal.User.Pass.ZeroLength"));
        }

        if (!PassTools.checkPassChars(String.valueOf(personalTerminalUserPasswordField.getPassword()))) {
            errors.add(String.format(getStr("AdminUI.VisitRequestService.Terminal.Personal.User.Pass.WrongChars"), PassTools.getPassChars()));
        }

        return errors;
    }

    /**
     * Writes each control under its config key; both passwords are stored encrypted with
     * PassTools.encryptPasswordWithAES, and restoreFields reads the same keys back with the
     * matching decrypt call.
     */
    private void saveControlsToConfig() {

        visitRequestConfig.setBoolValue("visit-request-service.enabled",
                visitRequestServiceEnabledCheckBox.isSelected());

        // The port is stored as decimal text, which restoreFields parses back with
        // Integer.parseInt.
        visitRequestConfig.setValue("visit-request-service.port",
                String.valueOf(visitRequestServicePortField.getValue()));

        visitRequestConfig.setValue("terminal.login",
                terminalUserLoginField.getText());

        visitRequestConfig.setValue("terminal.password",
                PassTools.encryptPasswordWithAES(String.valueOf(terminalUserPasswordField.getPassword())));

        visitRequestConfig.setBoolValue("anonymous.auth.enabled",
                anonymousAuthEnabledCheckbox.isSelected());

        visitRequestConfig.setValue("guest.login",
                personalTerminalUserLoginField.getText());

        visitRequestConfig.setValue("guest.password",
                PassTools.encryptPasswordWithAES(String.valueOf(personalTerminalUserPasswordField.getPassword())));

        visitRequestConfig.setBoolValue("visit-request.approval.notify-guest",
                notifyGuestAboutVisitRequestApproval.isSelected());

        visitRequestConfig.setValue("personal.data.processing.explanation",
                personalDataProcessingExplanationArea.getText());
    }

    /**
     * Reloads the file, retakes the snapshot, and fills every control from that snapshot rather
     * than from the working config.
     */
    private void restoreFields() {

        try {
            visitRequestConfig.loadConfiguration();
            // Retaking the snapshot here is what makes a later Apply with unchanged controls
            // compare equal and skip the write.
            lastVisitRequestConfig = visitRequestConfig.clone();

        } catch (IOException ex) {
            logException(ex);
            // On a read failure the controls below are filled from whatever snapshot was taken
            // before.
            fatalError(this, String.format(getStr("AdminUI.FailedToReadConfig"), visitRequestConfig.getConfigFileName()));
        }

        visitRequestServiceEnabledCheckBox.setSelected(lastVisitRequestConfig.getBoolValue(
                "visit-request-service.enabled", false));

        // Set directly because onModified, which also does this, is skipped during construction.
        visitRequestServicePortPanel.setVisible(visitRequestServiceEnabledCheckBox.isSelected());

        // The stored port must be a decimal integer; Integer.parseInt throws NumberFormatException
        // for any other text.
        visitRequestServicePortField.setValue(Integer.parseInt(lastVisitRequestConfig.getValue(
                "visit-request-service.port")));

        terminalUserLoginField.setText(lastVisitRequestConfig.getValue(
                "terminal.login"));

        // Decrypts the stored value with PassTools.decryptPasswordWithAES, the reverse of the
        // encryption applied in saveControlsToConfig.
        terminalUserPasswordField.setText(PassTools.decryptPasswordWithAES(lastVisitRequestConfig.getValue(
                "terminal.password")));

        anonymousAuthEnabledCheckbox.setSelected(lastVisitRequestConfig.getBoolValue(
                "anonymous.auth.enabled", false));

        personalTerminalUserLoginField.setText(lastVisitRequestConfig.getValue(
                "guest.login"));

        personalTerminalUserPasswordField.setText(PassTools.decryptPasswordWithAES(lastVisitRequestConfig.getValue(
                "guest.password")));
        // Must follow the checkbox update above, since the field is enabled only when anonymous
        // auth is off.
        personalTerminalUserPasswordField.setEnabled(!anonymousAuthEnabledCheckbox.isSelected());

        notifyGuestAboutVisitRequestApproval.setSelected(
                lastVisitRequestConfig.getBoolValue("visit-request.approval.notify-guest",
                        false));

        personalDataProcessingExplanationArea.setText(lastVisitRequestConfig.getValue(
                "personal.data.processing.explanation"));

        // Must come last: after construction, the setText calls above fire the document listener,
        // and onModified enables both buttons; disabling them here restores the unmodified state.
        applyButton.setEnabled(false);
        cancelButton.setEnabled(false);
    }
}
