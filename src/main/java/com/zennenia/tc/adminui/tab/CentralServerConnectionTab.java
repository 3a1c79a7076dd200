/*
 * Edits and stores the central server connection settings (name, connection code, address, port)
 * and runs the provisioning workflow from one Swing tab. Editing any field enables Apply and
 * Discard. applyChanges validates the fields, writes them into currentConfig with the code
 * encrypted, flushes the file and notifies listeners. Each provisioning button runs applyChanges
 * first and calls ApplicationTrackerRest only if that succeeds. ServiceMonitor supplies the
 * provisioning and synchronization states, both at construction and through a listener.
 * onProvisioningRequestStateUpdate maps each state to a fixed pattern of editable fields and
 * visible buttons.
 */
package com.zennenia.tc.adminui.tab;

import com.zennenia.tc.Common;
import com.zennenia.tc.adminui.config.CentralServerConnectionConfiguration;
import com.zennenia.tc.adminui.servicecntl.ServiceMonitor;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.tools.PassTools;
import com.zennenia.tc.tools.editor.NumberTextField;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.https.ApplicationTrackerRest;
import com.zennenia.tc.tools.https.ConnectionStateS2;
import com.zennenia.tc.tools.https.SynchronizationStateS2;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentListener;

public class CentralServerConnectionTab extends AdminUITab {

    private final JTextField nameField;
    private final JPasswordField connectionCodeField;
    private final JTextField addressField;
    private final NumberTextField portField;
    /**
     * Loaded in the constructor and reloaded by every restoreFields call. saveControlsToConfig
     * writes into it and saveConfigToFile flushes it to disk.
     */
    private final CentralServerConnectionConfiguration currentConfig;
    private final JButton applyButton;
    private final JButton discardButton;
    private final JPanel statePanel;
    private final TextFieldWithContextMenu provisioningRequestStateField;
    private final HelpButton helpButton;
    /**
     * Latest provisioning state from ServiceMonitor, kept so saveControlsToConfig can store it
     * with the settings. It is replaced by each onProvisioningRequestStateUpdate call.
     */
    private ConnectionStateS2 connectionStateS2 = ServiceMonitor.get().getRequestState();
    private final JLabel synchronizationStateNameLabel;
    private final TextFieldWithContextMenu synchronizationStateField;
    /**
     * Latest synchronization state, kept for the same reason and replaced by
     * onSynchronizationStateUpdate.
     */
    private SynchronizationStateS2 synchronizationState = ServiceMonitor.get().getSynchronizationState();
    private final JButton sendProvisioningRequestButton;
    private final JButton revokeProvisioningRequestButton;
    private final JButton disconnectServerButton;

    public CentralServerConnectionTab(JFrame owner) {
        super(owner, new GridBagLayout());
        currentConfig = new CentralServerConnectionConfiguration();

        // A read failure is logged and reported as fatal. If construction continues after that,
        // restoreFields reads the file again at the end of the constructor.
        try {
            currentConfig.loadConfiguration();
        } catch (IOException e) {
            Common.logException(e);
            Common.fatalError(this, String.format(Common.getStr("AdminUI.FailedToReadConfig"), currentConfig.getConfigFileName()));
        }

        // One listener is shared by all four inputs, so any change to any of them enables Apply
        // and Discard through onModified.
        DocumentListener documentListener = new Common.DocumentListenerAdapter(event -> onModified());

        JPanel serverSettingsPanel = new JPanel(new GridBagLayout());
        serverSettingsPanel.setBorder(new TitledBorder(Common.getStr("AdminUI.CentralServerConnection.CentralServer.Settings")));
        nameField = new JTextField();
        nameField.setPreferredSize(new Dimension(200, 20));
        nameField.getDocument().addDocumentListener(documentListener);

        connectionCodeField = new JPasswordField();
        connectionCodeField.setPreferredSize(new Dimension(200, 20));
        connectionCodeField.getDocument().addDocumentListener(documentListener);

        addressField = new JTextField();
        addressField.setPreferredSize(new Dimension(200, 20));
        addressField.getDocument().addDocumentListener(documentListener);

        portField = NumberTextField.getPortTextField();
        portField.setPreferredSize(new Dimension(70, 20));
        portField.getDocument().addDocumentListener(documentListener);

        //Apply / discard buttons
        JPanel serverSettingButtonsPanel = new JPanel(new GridLayout(1, 2, 5, 0));
        applyButton = new JButton(Common.getStr("Common.apply"));
        applyButton.addActionListener(event -> applyChanges());
        // Apply starts disabled; Discard is disabled later, by the restoreFields call at the end
        // of the constructor.
        applyButton.setEnabled(false);
        discardButton = new JButton(Common.getStr("Common.discard"));
        discardButton.addActionListener(event -> onDiscardClick());
        serverSettingButtonsPanel.add(applyButton);
        serverSettingButtonsPanel.add(discardButton);

        serverSettingsPanel.add(new JLabel(Common.getStr("AdminUI.CentralServerConnection.CentralServer.Name")),
                new GridBagConstraints(0, 0,
                        1, 1, 0, 0,
                        GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                        new Insets(5, 5, 5, 20), 0, 0));
        serverSettingsPanel.add(nameField,
                new GridBagConstraints(1, 0,
                        1, 1, 1, 0,
                        GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        serverSettingsPanel.add(new JLabel(Common.getStr("AdminUI.CentralServerConnection.CentralServer.ConnectionCode")),
                new GridBagConstraints(0, 1,
                        1, 1, 0, 0,
                        GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                        new Insets(5, 5, 5, 20), 0, 0));
        serverSettingsPanel.add(connectionCodeField,
                new GridBagConstraints(1, 1,
                        1, 1, 1, 0,
                        GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        serverSettingsPanel.add(new JLabel(Common.getStr("AdminUI.CentralServerConnection.CentralServer.Address")),
                new GridBagConstraints(0, 2,
                        1, 1, 0, 0,
                        GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                        new Insets(5, 5, 5, 20), 0, 0));
        serverSettingsPanel.add(addressField,
                new GridBagConstraints(1, 2,
                        1, 1, 1, 0,
                        GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));

        serverSettingsPanel.add(new JLabel(Common.getStr("AdminUI.CentralServerConnection.CentralServer.Port")),
                new GridBagConstraints(0, 3,
                        1, 1, 0, 0,
                        GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                        new Insets(5, 5, 5, 20), 0, 0));
        serverSettingsPanel.add(portField,
                new GridBagConstraints(1, 3,
                        1, 1, 1, 0,
                        GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0,0));
        serverSettingsPanel.add(serverSettingButtonsPanel,
                new GridBagConstraints(1,4,
                        1,1,-1,1,
                        GridBagConstraints.LINE_END, GridBagConstraints.NONE,
                        new Insets(0,0,0,0),0,0));

        statePanel = new JPanel(new GridBagLayout());
        provisioningRequestStateField = new TextFieldWithContextMenu();
        provisioningRequestStateField.setEditable(false);
        provisioningRequestStateField.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
        provisioningRequestStateField.setPreferredSize(new Dimension(200, 20));
        // Created with an empty message and hidden. onProvisioningRequestStateUpdate shows it only
        // when the current state provides a help string.
        helpButton = new HelpButton("");
        helpButton.setVisible(false);
        helpButton.setPreferredSize(new Dimension(20, 20));
        statePanel.add(new JLabel(Common.getStr("AdminUI.CentralServerConnection.CentralServer.ProvisioningRequest.State")),
                new GridBagConstraints(0, 0,
                        1, 1,
                        0, 0,
                        GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                        new Insets(5, 5, 5, 20), 0, 0));
        statePanel.add(provisioningRequestStateField,
                new GridBagConstraints(1, 0,
                        1, 1,
                        0, 0,
                        GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0,0));
        statePanel.add(helpButton,
                new GridBagConstraints(2, 0,
                        1, 1,
                        0, 0,
                        GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                        new Insets(5, 5, 5, 5), 0,0));
        statePanel.add(new JPanel(),
                new GridBagConstraints(2, 0,
                        1, 1,
                        1, 0,
                        GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0,0));


        // The synchronization row is display-only; its text comes from
        // onSynchronizationStateUpdate.
        synchronizationStateNameLabel = new JLabel(Common.getStr("AdminUI.CentralServerConnection.CentralServer.Synchronization.State"));
        synchronizationStateField = new TextFieldWithContextMenu();
        synchronizationStateField.setEditable(false);
        synchronizationStateField.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
        synchronizationStateField.setPreferredSize(new Dimension(200, 20));
        statePanel.add(synchronizationStateNameLabel,
                new GridBagConstraints(0, 1,
                        1, 1,
                        0, 0,
                        GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                        new Insets(5, 5, 5, 20), 0, 0));
        statePanel.add(synchronizationStateField,
                new GridBagConstraints(1, 1,
                        1, 1,
                        1, 0,
                        GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0,0));

        // The three actions sit in one row; onProvisioningRequestStateUpdate decides which of them
        // are visible and enabled.
        JPanel provisioningRequestButtonsPanel = new JPanel(new GridBagLayout());
        sendProvisioningRequestButton = new JButton(Common.getStr("AdminUI.CentralServerConnection.CentralServer.Connection.SendProvisioningRequest"));
        sendProvisioningRequestButton.addActionListener(event -> sendProvisioningRequest());

        revokeProvisioningRequestButton = new JButton(Common.getStr("AdminUI.CentralServerConnection.CentralServer.Connection.RevokeProvisioningRequest"));
        revokeProvisioningRequestButton.addActionListener(event -> revokeProvisioningRequest());

        disconnectServerButton = new JButton(Common.getStr("AdminUI.CentralServerConnection.CentralServer.Connection.DisconnectServer"));
        disconnectServerButton.addActionListener(event -> disconnectServer());


        provisioningRequestButtonsPanel.add(sendProvisioningRequestButton,
                new GridBagConstraints(0, 0,
                        1, 1,
                        0, 0,
                        GridBagConstraints.LINE_END, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 5), 0, 0));
        provisioningRequestButtonsPanel.add(revokeProvisioningRequestButton,
                new GridBagConstraints(1, 0,
                        1, 1,
                        0, 0,
                        GridBagConstraints.LINE_END, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 5), 0, 0));
        provisioningRequestButtonsPanel.add(disconnectServerButton,
                new GridBagConstraints(2, 0,
                        1, 1,
                        0, 0,
                        GridBagConstraints.LINE_END, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));

        add(serverSettingsPanel,
                new GridBagConstraints(0,0,
                        1,1,1.0,0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(5,5,15,5),0,0));

        add(statePanel,
                new GridBagConstraints(0,1,
                        1,1,1.0,0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(5,5,5,5),0,0));
        // This empty filler has weighty 1.0, so it takes the spare vertical space. That keeps the
        // settings and state panels at the top and the action buttons at the bottom.
        add(new JPanel(),
                new GridBagConstraints(0,2,
                        1,1,1.0,1.0,
                        GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                        new Insets(0,0,0,0),0,0));
        add(provisioningRequestButtonsPanel,
                new GridBagConstraints(0,3,
                        1,1,1.0,-1.0,
                        GridBagConstraints.LINE_END, GridBagConstraints.NONE,
                        new Insets(5,5,5,10),0,0));

        // The form is filled from disk and the current states are shown before subscribing, so the
        // tab is consistent even if no notification ever arrives.
        restoreFields();
        onProvisioningRequestStateUpdate(ServiceMonitor.get().getRequestState());
        onSynchronizationStateUpdate(ServiceMonitor.get().getSynchronizationState());
        // The refresh is posted with invokeLater so the Swing components change on the event
        // dispatch thread, whatever thread sends the notification.
        ServiceMonitor.get().addNotifierListener(() -> SwingUtilities.invokeLater(() -> {
            onProvisioningRequestStateUpdate(ServiceMonitor.get().getRequestState());
            onSynchronizationStateUpdate(ServiceMonitor.get().getSynchronizationState());
        }));
    }

    /**
     * Called on every document change. Only restoreFields and a successful applyChanges disable
     * the two buttons again.
     */
    private void onModified(){
        applyButton.setEnabled(true);
        discardButton.setEnabled(true);
    }

    /**
     * The form is saved first; if validation fails, applyChanges has already shown the errors and
     * no request is sent. The request uses the values just saved. An IllegalArgumentException's
     * message is appended to the resource key prefix, so each such message needs a matching entry
     * under that prefix.
     */
    private void sendProvisioningRequest(){
        try {
            if (applyChanges()) {
                ApplicationTrackerRest.setProvisionRequest(nameField.getText(), connectionCodeField.getPassword(), addressField.getText(), portField.getValue());
            }
        } catch (IllegalArgumentException e){
            Common.error(this,Common.getStr("AdminUI.CentralServerConnection.CentralServer.ProvisioningRequest.Exception."+e.getMessage()));
        }
    }

    /**
     * As with sending, the settings must validate and be saved before the revoke call is made.
     */
    private void revokeProvisioningRequest(){
        if (applyChanges()) {
            ApplicationTrackerRest.revokeProvisionRequest();
        }
    }

    /**
     * The disconnect call is also gated on a successful save of the form.
     */
    private void disconnectServer(){
        if (applyChanges()) {
            ApplicationTrackerRest.deprovisionServerRequest();
        }
    }

    /**
     * Reloading from disk drops any unsaved edits in the form.
     */
    @Override
    public void updateTabData() {
        restoreFields();
    }

    /**
     * Returns true only after the form passed validation and was written to the config and the
     * file. On any validation error it shows all messages, one per line, and changes nothing. For
     * example, an empty name and an empty connection code give a two-line error and false.
     * Registered entity listeners are notified only on success.
     */
    private boolean applyChanges(){
        List<String> fieldsErrors = getFieldsErrors();
        if (!fieldsErrors.isEmpty()){
            Common.error(this, String.join("\n", fieldsErrors));
            return false;
        } else {
            saveControlsToConfig();
            saveConfigToFile();
            applyButton.setEnabled(false);
            discardButton.setEnabled(false);
            notifyDataChanged();
            return true;
        }
    }

    private void onDiscardClick(){
        restoreFields();
    }

    /**
     * A write failure is logged and reported as fatal, with the config file name in the message.
     */
    private void saveConfigToFile(){
        try {
            currentConfig.flushToFile();
        } catch (IOException ex){
            Common.logException(ex);
            Common.fatalError(this, String.format(Common.getStr("AdminUI.FailedToWriteConfig"), currentConfig.getConfigFileName()));
        }
    }

    /**
     * Checks every field instead of stopping at the first problem; an empty list means the form
     * may be saved. Name, code and address are checked only for emptiness.
     */
    private List<String> getFieldsErrors(){
        List<String> errors = new LinkedList<>();

        if (nameField.getText().isEmpty()){
            errors.add(Common.getStr("AdminUI.CentralServerConnection.CentralServer.Name.Warning.Empty"));
        }

        // getPassword returns a char array, so emptiness is tested by its length.
        if (connectionCodeField.getPassword().length == 0){
            errors.add(Common.getStr("AdminUI.CentralServerConnection.CentralServer.ConnectionCode.Warning.Empty"));
        }

        if (addressField.getText().isEmpty()){
            errors.add(Common.getStr("AdminUI.CentralServerConnection.CentralServer.Address.Warning.Empty"));
        }

        // The port must pass the field's own isValid check, not just be non-empty.
        if (!portField.isValid()){
            errors.add(Common.getStr("AdminUI.CentralServerConnection.CentralServer.Port.Warning.Incorrect"));
        }

        return errors;
    }

    private void saveControlsToConfig(){
        currentConfig.setValue("central-server.name", nameField.getText());
        // The connection code is stored AES-encrypted through PassTools; restoreFields decrypts it
        // when filling the form.
        currentConfig.setValue("central-server.connection-code", PassTools.encryptPasswordWithAES(String.valueOf(connectionCodeField.getPassword())));
        currentConfig.setValue("central-server.address", addressField.getText());
        currentConfig.setValue("central-server.port", portField.getText());
        // Both states are stored as lower-cased enum names, so PROVISION_REQUEST_SENT is saved as
        // provision_request_sent.
        currentConfig.setValue("central-server.provisioning-request.state", connectionStateS2.name().toLowerCase());
        currentConfig.setValue("central-server.synchronization.state", synchronizationState.name().toLowerCase());
    }

    /**
     * Reloads the file into currentConfig and fills the fields from a clone of it. If loading
     * fails, the error is reported and the return leaves the fields as they were; the compiler
     * also needs it, since lastSavedConfig is unassigned on that path.
     */
    private void restoreFields(){
        CentralServerConnectionConfiguration lastSavedConfig;
        try {
            currentConfig.loadConfiguration();
            lastSavedConfig = currentConfig.clone();
        } catch (IOException ex){
            Common.logException(ex);
            Common.fatalError(this, String.format(Common.getStr("AdminUI.FailedToReadConfig"), currentConfig.getConfigFileName()));
            return;
        }

        nameField.setText(lastSavedConfig.getValue("central-server.name"));
        connectionCodeField.setText(PassTools.decryptPasswordWithAES(lastSavedConfig.getValue("central-server.connection-code")));
        addressField.setText(lastSavedConfig.getValue("central-server.address"));
        portField.setText(lastSavedConfig.getValue("central-server.port"));
        // setText fires the document listener, which enables Apply and Discard. That is why both
        // buttons are disabled only after every field has been filled.
        applyButton.setEnabled(false);
        discardButton.setEnabled(false);
    }

    /**
     * Stores the state for saving, shows its text and any help, then sets which fields are
     * editable and which buttons appear. NOT_CONNECTED returns early; four other states are
     * matched in turn. Any other state leaves fields and buttons as they were.
     */
    private void onProvisioningRequestStateUpdate(ConnectionStateS2 provisioningRequestState){
        connectionStateS2 = provisioningRequestState;
        provisioningRequestStateField.setText(provisioningRequestState.toInterfaceString());
        Optional<String> helpString = provisioningRequestState.getHelpString();
        if (helpString.isPresent()){
            helpButton.setVisible(true);
            helpButton.setHelpMessage(helpString.get());
        } else {
            helpButton.setVisible(false);
        }

        //Not provisioned
        if (provisioningRequestState == ConnectionStateS2.NOT_CONNECTED){
            nameField.setEnabled(true);
            connectionCodeField.setEnabled(true);
            addressField.setEnabled(true);
            portField.setEnabled(true);
            sendProvisioningRequestButton.setVisible(true);
            sendProvisioningRequestButton.setEnabled(true);
            revokeProvisioningRequestButton.setVisible(true);
            revokeProvisioningRequestButton.setEnabled(false);
            disconnectServerButton.setVisible(false);
            disconnectServerButton.setEnabled(false);
            return;
        }

        //Provision request sent
        if (provisioningRequestState == ConnectionStateS2.PROVISION_REQUEST_SENT){
            nameField.setEnabled(false);
            connectionCodeField.setEnabled(false);
            addressField.setEnabled(false);
            portField.setEnabled(false);
            sendProvisioningRequestButton.setVisible(true);
            sendProvisioningRequestButton.setEnabled(false);
            revokeProvisioningRequestButton.setVisible(true);
            revokeProvisioningRequestButton.setEnabled(true);
            disconnectServerButton.setVisible(false);
            disconnectServerButton.setEnabled(false);
        } else if (provisioningRequestState == ConnectionStateS2.PROVISION_REQUEST_DENIED){
            nameField.setEnabled(true);
            connectionCodeField.setEnabled(true);
            addressField.setEnabled(true);
            portField.setEnabled(true);
            sendProvisioningRequestButton.setVisible(true);
            sendProvisioningRequestButton.setEnabled(true);
            revokeProvisioningRequestButton.setVisible(true);
            revokeProvisioningRequestButton.setEnabled(false);
            disconnectServerButton.setVisible(false);
            disconnectServerButton.setEnabled(false);
        } else if (provisioningRequestState == ConnectionStateS2.CONNECTED) {
            nameField.setEnabled(false);
            connectionCodeField.setEnabled(false);
            addressField.setEnabled(true);
            portField.setEnabled(true);
            sendProvisioningRequestButton.setVisible(true);
            sendProvisioningRequestButton.setEnabled(false);
            revokeProvisioningRequestButton.setVisible(false);
            revokeProvisioningRequestButton.setEnabled(false);
            disconnectServerButton.setVisible(true);
            disconnectServerButton.setEnabled(true);
        } else if (provisioningRequestState == ConnectionStateS2.CONNECT_ERROR) {
            nameField.setEnabled(false);
            connectionCodeField.setEnabled(false);
            addressField.setEnabled(false);
            portField.setEnabled(false);
            sendProvisioningRequestButton.setVisible(false);
            sendProvisioningRequestButton.setEnabled(false);
            revokeProvisioningRequestButton.setVisible(false);
            revokeProvisioningRequestButton.setEnabled(false);
            disconnectServerButton.setVisible(false);
            disconnectServerButton.setEnabled(false);
        }
    }

    /**
     * Updates only the displayed text and the value stored on the next apply; no control's state
     * depends on it.
     */
    private void onSynchronizationStateUpdate(SynchronizationStateS2 synchronizationState){
        this.synchronizationState = synchronizationState;
        synchronizationStateField.setText(synchronizationState.toInterfaceString());
    }
}
