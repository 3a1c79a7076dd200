/*
 * Provides the per-device hardware form for a HikVision terminal: IP, port, login, password and a
 * device mode choice. setDataImplementation fills the fields from a BiometricHwDataHolder's IP,
 * PORT and PARAM1 to PARAM3 values, and getData writes the fields back under the same keys into a
 * new holder. getData also sets PARAM4 to "1" when the inherited data field is non-null and not
 * equal to the new holder, flagging the device as changed. Every text edit and every newly
 * selected mode notifies listeners.
 */
package com.zennenia.tc.Integration.HikVisionTerminal;

import com.zennenia.tc.Common;
import com.zennenia.tc.hwtab.biometric.BiometricHwDataEditor;
import com.zennenia.tc.hwtab.biometric.BiometricHwDataHolder;
import com.zennenia.tc.hwtab.biometric.DeviceMode;
import com.zennenia.tc.reader.biometrics.BiometricsType;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.IpV4TextField;
import com.zennenia.tc.tools.editor.LimitedPasswordTextField;
import com.zennenia.tc.tools.editor.LimitedTextField;
import com.zennenia.tc.tools.editor.NumberTextField;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JLabel;
import javax.swing.event.DocumentListener;

public class HikVisionTerminalHwEditor extends BiometricHwDataEditor {

    private final IpV4TextField biometricsReaderIP;
    private final NumberTextField biometricsReaderPort;
    private final FilterableComboBox deviceModeCombo;
    private final LimitedTextField biometricsReaderLogin;
    private final LimitedPasswordTextField biometricsReaderPass;

    public HikVisionTerminalHwEditor() {
        setLayout(new GridBagLayout());
        JLabel biometricsReaderIPLabel = new JLabel(Common.getStr("HwTab.ParamPanel.Biometrics.ReaderAB.IP"));
        biometricsReaderIP = new IpV4TextField();
        JLabel biometricsReaderPortLabel = new JLabel(Common.getStr("HwTab.ParamPanel.Biometrics.ReaderAB.Port"));
        biometricsReaderPort = NumberTextField.getPortTextField();
        JLabel biometricsReaderLoginLabel = new JLabel(Common.getStr("HwTab.ParamPanel.Biometrics.ReaderAB.Login"));
        // Login and password are each limited to 30 characters.
        biometricsReaderLogin = new LimitedTextField(30);
        JLabel biometricsReaderPassLabel = new JLabel(Common.getStr("HwTab.ParamPanel.Biometrics.ReaderAB.Pass"));
        biometricsReaderPass = new LimitedPasswordTextField(30);
        JLabel deviceModeLabel = new JLabel(Common.getStr("HwTab.ParamPanel.Biometrics.ReaderAB.DeviceMode"));
        deviceModeCombo = new FilterableComboBox();
        deviceModeCombo.addItem(DeviceMode.FR_ONLY);
        deviceModeCombo.addItem(DeviceMode.FR_AND_TEMP);

        // Labels sit in column 0 with no horizontal weight, while each field spans columns 1 and 2
        // with weight 1.0, so the fields take all extra width; rows run from 1 to 5.
        this.add(biometricsReaderIPLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
        this.add(biometricsReaderIP, new GridBagConstraints(1, 1, 2, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        this.add(biometricsReaderPortLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
        this.add(biometricsReaderPort, new GridBagConstraints(1, 2, 2, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        this.add(biometricsReaderLoginLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
        this.add(biometricsReaderLogin, new GridBagConstraints(1, 3, 2, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        this.add(biometricsReaderPassLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
        this.add(biometricsReaderPass, new GridBagConstraints(1, 4, 2, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        this.add(deviceModeLabel, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
        this.add(deviceModeCombo, new GridBagConstraints(1, 5, 2, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));

        DocumentListener documentListener = new Common.DocumentListenerAdapter(e -> notifyNotifierListeners());
        // Only SELECTED events notify, so switching modes fires once rather than also for the
        // deselected item.
        ItemListener itemListener = e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                notifyNotifierListeners();
            }
        };

        biometricsReaderIP.getDocument().addDocumentListener(documentListener);
        biometricsReaderPort.getDocument().addDocumentListener(documentListener);
        biometricsReaderLogin.getDocument().addDocumentListener(documentListener);
        biometricsReaderPass.getDocument().addDocumentListener(documentListener);
        deviceModeCombo.addItemListener(itemListener);
    }

    @Override
    public void setDataImplementation(BiometricHwDataHolder data) {
        biometricsReaderIP.setText(data.getValue("IP"));
        // PORT must hold a decimal integer; parseInt throws NumberFormatException on null or
        // non-numeric text.
        biometricsReaderPort.setValue(Integer.parseInt(data.getValue("PORT")));
        biometricsReaderLogin.setText(data.getValue("PARAM1"));
        biometricsReaderPass.setText(data.getValue("PARAM2"));
        // When fromName returns null, the combo falls back to FR_ONLY instead of being left on its
        // previous selection.
        DeviceMode deviceMode = DeviceMode.fromName(data.getValue("PARAM3"));
        if (deviceMode == null) {
            deviceMode = DeviceMode.FR_ONLY;
        }
        deviceModeCombo.setSelectedItem(deviceMode);
    }

    @Override
    public BiometricHwDataHolder getData() {
        BiometricHwDataHolder dataHolder = new BiometricHwDataHolder();

        dataHolder.putParam("IP", biometricsReaderIP.getText());
        dataHolder.putParam("PORT", biometricsReaderPort.getText());
        dataHolder.putParam("PARAM1", biometricsReaderLogin.getText());
        // The password field returns a char array, which is turned into a String for storage.
        dataHolder.putParam("PARAM2", String.valueOf(biometricsReaderPass.getPassword()));
        // The mode is stored by enum name, the same form setDataImplementation passes back to
        // DeviceMode.fromName.
        dataHolder.putParam("PARAM3", ((DeviceMode) deviceModeCombo.getSelectedItem()).name());

        // The comparison runs before PARAM4 is added; with data null PARAM4 is "0", and with data
        // non-null and equals() reporting a difference it is "1".
        boolean isDataUpdated = data != null && !data.equals(dataHolder);
        dataHolder.putParam("PARAM4", isDataUpdated ? "1" : "0");

        return dataHolder;
    }

    @Override
    public String getBiometricType() {
        return BiometricsType.HIKVISION_TERMINAL.name();
    }

    @Override
    public void setEditable(boolean isEditable) {
        biometricsReaderIP.setEditable(isEditable);
        biometricsReaderPort.setEditable(isEditable);
        // The combo has no editable state of its own here, so it is disabled instead, which also
        // blocks mode changes while the form is read-only.
        deviceModeCombo.setEnabled(isEditable);
        biometricsReaderLogin.setEditable(isEditable);
        biometricsReaderPass.setEditable(isEditable);
    }

}
