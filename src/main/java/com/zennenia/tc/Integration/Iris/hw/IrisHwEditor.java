/*
 * Swing panel that edits one iris reader's IP, port and API key. It loads them from a
 * BiometricHwDataHolder under the keys IP, PORT and PARAM1, and builds a fresh holder from the
 * fields on save. The stored key goes through PassTools.dc on load and PassTools.ec on save, while
 * the field itself shows plain text behind an echo char. Every edit in any field notifies the base
 * class's listeners, and key edits also re-run isDataValid to toggle an error outline. The IP
 * outline is set from outside through setFieldError and cleared on reset or load.
 */
package com.zennenia.tc.Integration.Iris.hw;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.hwtab.biometric.BiometricHwDataEditor;
import com.zennenia.tc.hwtab.biometric.BiometricHwDataHolder;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.tools.PassTools;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.IpV4TextField;
import com.zennenia.tc.tools.editor.NumberTextField;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.event.DocumentListener;

/**
 * Editor for Iris biometric hardware configuration.
 * <p>
 * Provides UI fields for IP address, port, and API key with validation support.
 * </p>
 */
public class IrisHwEditor extends BiometricHwDataEditor {

    // Locale keys for UI labels
    private static final String READER_IP_LOCALE = "HwTab.ParamPanel.Biometrics.ReaderAB.IP";
    private static final String READER_PORT_LOCALE = "HwTab.ParamPanel.Biometrics.ReaderAB.Port";
    private static final String READER_API_KEY_LOCALE = "HwTab.ParamPanel.Biometrics.ReaderAB.APIKey";

    // Field dimensions
    private static final Dimension FIELD_SIZE = new Dimension(200, 22);

    // Data holder parameter keys
    private static final String IP_PARAM_HOLDER = "IP";
    private static final String PORT_PARAM_HOLDER = "PORT";
    /**
     * The API key travels in the holder's generic PARAM1 slot, in the form PassTools.ec produces.
     */
    private static final String API_KEY_PARAM_HOLDER = "PARAM1";

    // Default values
    private static final String DEFAULT_IP_VALUE_HOLDER = "0.0.0.0";
    /**
     * Defaults cover only IP and port, so a holder built from them has no PARAM1.
     */
    private static final String DEFAULT_PORT_VALUE_HOLDER = "4747";

    // API key validation
    private static final char API_KEY_ECHO_CHAR = '*';
    // Maximum UTF-8 byte length of the API key
    private static final int MAX_API_KEY_BYTE_LENGTH = 59;

    // Biometric type identifier
    private static final String BIO_TYPE = "IRIS";

    /**
     * These three fields are the editor's only state besides the inherited data; isChanged and
     * getData read them directly.
     */
    private final IpV4TextField terminalIP;
    private final NumberTextField terminalPort;
    private final JPasswordField terminalAPIKey;

    /**
     * Creates the Iris hardware editor with configuration fields.
     */
    public IrisHwEditor() {
        setLayout(new GridBagLayout());

        // IP Address field
        JLabel terminalIPLabel = new JLabel(Common.getStr(READER_IP_LOCALE));
        terminalIP = new IpV4TextField();
        terminalIP.setPreferredSize(FIELD_SIZE);

        // Port field
        JLabel terminalPortLabel = new JLabel(Common.getStr(READER_PORT_LOCALE));
        // setDataImplementation fills the port through setValue, while isChanged and getData read
        // it back as text.
        terminalPort = NumberTextField.getPortTextField();
        terminalPort.setPreferredSize(FIELD_SIZE);

        // API Key field
        JLabel terminalAPIKeyLabel = new JLabel(Common.getStr(READER_API_KEY_LOCALE));
        terminalAPIKey = new JPasswordField();
        terminalAPIKey.setPreferredSize(FIELD_SIZE);
        terminalAPIKey.setEchoChar(API_KEY_ECHO_CHAR);
        // Any insert or removal in the key re-checks isDataValid, so the outline follows the key
        // as it is typed.
        terminalAPIKey.getDocument().addDocumentListener(new Common.DocumentListenerAdapter(e -> validateApiKeyField()));

        // Layout components
        add(terminalIPLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
        // Fields span two grid columns and take all horizontal weight, so they stretch while
        // labels in column 0 keep their preferred width.
        add(terminalIP, new GridBagConstraints(1, 1, 2, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        add(terminalPortLabel, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
        add(terminalPort, new GridBagConstraints(1, 2, 2, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        add(terminalAPIKeyLabel, new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
        add(terminalAPIKey, new GridBagConstraints(1, 3, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 0, 0, 0), 0, 0));

        // Add listeners to all fields
        DocumentListener notifyListeners = new Common.DocumentListenerAdapter(e -> notifyNotifierListeners());
        // One shared adapter forwards every edit to notifyNotifierListeners, including the setText
        // calls made while loading data.
        terminalIP.getDocument().addDocumentListener(notifyListeners);
        terminalPort.getDocument().addDocumentListener(notifyListeners);
        terminalAPIKey.getDocument().addDocumentListener(notifyListeners);
    }

    /**
     * Validates API key field and shows error outline if invalid.
     */
    private void validateApiKeyField() {
        // isDataValid looks only at the API key, so this outline reflects the key field alone.
        if (isDataValid()) {
            terminalAPIKey.putClientProperty("JComponent.outline", null);
        } else {
            terminalAPIKey.putClientProperty("JComponent.outline", "error");
        }
    }

    @Override
    public boolean isChanged() {
        // Without loaded data there is nothing to compare against, so no change is reported.
        if (data == null) return false;

        String savedIp = data.getValue(IP_PARAM_HOLDER);
        String savedPort = data.getValue(PORT_PARAM_HOLDER);
        String encryptedKey = data.getValue(API_KEY_PARAM_HOLDER);

        // A missing, empty or undecodable stored key counts as an empty string, matching what
        // setDataImplementation puts in the field, so an unedited empty key is not a change.
        String savedPlainKey = "";
        if (encryptedKey != null && !encryptedKey.isEmpty()) {
            savedPlainKey = PassTools.dc(encryptedKey);
            if (savedPlainKey == null) savedPlainKey = "";
        }

        String currentPlainKey = new String(terminalAPIKey.getPassword());

        // The key is compared as plain text, so detecting an edit needs no call to PassTools.ec.
        return !Objects.equals(savedIp, terminalIP.getText()) ||
                !Objects.equals(savedPort, terminalPort.getText()) ||
                !Objects.equals(savedPlainKey, currentPlainKey);
    }

    @Override
    protected void setDataImplementation(BiometricHwDataHolder data) {
        // Clear any previous IP error outline before loading new data
        setIpFieldError(false);
        String ip = data.getValue(IP_PARAM_HOLDER);
        terminalIP.setText(ip);

        // A PORT value that Integer.parseInt rejects, such as null or "abc", yields 0, while
        // "4747" yields 4747.
        int port = Common.getOrDefaultSafe(() -> Integer.parseInt(data.getValue(PORT_PARAM_HOLDER)), 0);
        terminalPort.setValue(port);

        // Decrypt API key
        String encryptedKey = data.getValue(API_KEY_PARAM_HOLDER);
        String plainKey = "";
        if (encryptedKey != null && !encryptedKey.isEmpty()) {
            plainKey = PassTools.dc(encryptedKey);
            if (plainKey == null) plainKey = "";
        }
        terminalAPIKey.setText(plainKey);
        // Resetting the echo char keeps the key masked after every load.
        terminalAPIKey.setEchoChar(API_KEY_ECHO_CHAR);
        // The listener may not fire during setText, for example when an empty key is loaded into
        // an already empty field, so the outline is refreshed explicitly.
        validateApiKeyField();
    }

    @Override
    public BiometricHwDataHolder getData() throws IncompleteEntityException {
        // Builds a new holder from the current field text instead of updating the loaded one.
        BiometricHwDataHolder dataHolder = new BiometricHwDataHolder();
        dataHolder.putParam(IP_PARAM_HOLDER, terminalIP.getText());
        dataHolder.putParam(PORT_PARAM_HOLDER, terminalPort.getText());

        // Encrypt API key before saving
        String plainKey = new String(terminalAPIKey.getPassword());
        // An empty key is stored as an empty string without calling PassTools.ec, which load and
        // isChanged then read back as an empty key.
        String encryptedKey = "";
        if (!plainKey.isEmpty()) {
            encryptedKey = PassTools.ec(plainKey);
        }
        dataHolder.putParam(API_KEY_PARAM_HOLDER, encryptedKey);

        return dataHolder;
    }

    @Override
    public BiometricHwDataHolder getHolderWithDefaultValues() {
        // No PARAM1 is added, so loading these defaults leaves the key field empty and isDataValid
        // false.
        BiometricHwDataHolder dataHolder = new BiometricHwDataHolder();
        dataHolder.putParam(IP_PARAM_HOLDER, DEFAULT_IP_VALUE_HOLDER);
        dataHolder.putParam(PORT_PARAM_HOLDER, DEFAULT_PORT_VALUE_HOLDER);
        return dataHolder;
    }

    @Override
    public String getBiometricType() {
        return BIO_TYPE;
    }

    @Override
    public void setEditable(boolean isEditable) {
        // All three fields toggle together; labels and outlines stay as they are.
        terminalIP.setEditable(isEditable);
        terminalPort.setEditable(isEditable);
        terminalAPIKey.setEditable(isEditable);
    }

    @Override
    public boolean isActivated() {
        // Both a positive licensed iris count and the READERS_IRIS_ENABLED global equal to 1 are
        // required.
        return ModuleManager.get().getInt(LicenceField.INTEGRATION_IRIS_ID_COUNT,
                LicenceField.INTEGRATION_IRIS_ID_EXPTIME) > 0 &&
                Globals.get().getInt("READERS_IRIS_ENABLED") == 1;
    }

    /**
     * Validates API key field.
     * Returns false if blank or exceeds maximum UTF-8 byte length.
     */
    @Override
    public boolean isDataValid() {
        String apiKey = new String(terminalAPIKey.getPassword());
        // Length is counted in UTF-8 bytes: 59 ASCII characters pass, while 30 two-byte characters
        // (60 bytes) fail, and a key of only spaces fails isBlank.
        return !apiKey.isBlank() && apiKey.getBytes(StandardCharsets.UTF_8).length <= MAX_API_KEY_BYTE_LENGTH;
    }

    @Override
    public void setFieldError(String fieldName, boolean hasError) {
        // Only the IP field accepts outside errors; any other field name is ignored.
        if (IP_PARAM_HOLDER.equals(fieldName)) {
            setIpFieldError(hasError);
        }
    }

    @Override
    public void resetValidationState() {
        // This clears only the IP outline, because the key outline is driven by
        // validateApiKeyField.
        setIpFieldError(false);
    }

    /**
     * Sets error outline on IP field based on whether there's an error.
     */
    private void setIpFieldError(boolean hasError) {
        if (hasError) {
            terminalIP.putClientProperty("JComponent.outline", "error");
        } else {
            // Putting null removes the client property, which drops the error outline.
            terminalIP.putClientProperty("JComponent.outline", null);
        }
    }
}
