/*
 * Edits one Biosmart Quasar reader's network address, port and device mode in a grid form.
 * setDataImplementation fills the three controls from a BiometricHwDataHolder's IP, PORT and
 * PARAM3 values, and getData reads them back into a new holder under the same keys. Each text edit
 * and each new combo selection calls notifyNotifierListeners, so listeners on the base editor
 * learn of changes as they happen, including changes made by setDataImplementation itself.
 */
package com.zennenia.tc.Integration.BiosmartQuasar.hw;

import com.zennenia.tc.Common;
import com.zennenia.tc.hwtab.biometric.BiometricHwDataEditor;
import com.zennenia.tc.hwtab.biometric.BiometricHwDataHolder;
import com.zennenia.tc.hwtab.biometric.DeviceMode;
import com.zennenia.tc.reader.biometrics.BiometricsType;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.IpV4TextField;
import com.zennenia.tc.tools.editor.NumberTextField;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JLabel;
import javax.swing.event.DocumentListener;

public class BiosmartQuasarHwEditor extends BiometricHwDataEditor {
    private final IpV4TextField biometricsReaderIP;
    private final NumberTextField biometricsReaderPort;
    private final FilterableComboBox deviceModeCombo;

    public BiosmartQuasarHwEditor() {
        setLayout(new GridBagLayout());

        // Setup device IP address input
        JLabel biometricsReaderIPLabel = new JLabel(Common.getStr("HwTab.ParamPanel.Biometrics.ReaderAB.IP"));
        this.biometricsReaderIP = new IpV4TextField();

        // Setup device port number input
        JLabel biometricsReaderPortLabel = new JLabel(Common.getStr("HwTab.ParamPanel.Biometrics.ReaderAB.Port"));
        this.biometricsReaderPort = NumberTextField.getPortTextField();

        // Setup device mode selection combo box
        JLabel deviceModeLabel = new JLabel(Common.getStr("HwTab.ParamPanel.Biometrics.ReaderAB.DeviceMode"));
        this.deviceModeCombo = new FilterableComboBox();
        // The combo holds only DeviceMode values, which is what lets getData cast its selection
        // back to DeviceMode.
        deviceModeCombo.addItem(DeviceMode.FR_ONLY);
        deviceModeCombo.addItem(DeviceMode.FR_AND_TEMP);

        // Rows 1 to 3 each pair a label in column 0 with a field spanning columns 1 and 2; only
        // the fields have weightx 1.0, so widening the panel stretches the field column alone.
        add(biometricsReaderIPLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
        add(biometricsReaderIP, new GridBagConstraints(1, 1, 2, 1, 1.0, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        add(biometricsReaderPortLabel, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
        add(biometricsReaderPort, new GridBagConstraints(1, 2, 2, 1, 1.0, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));

        add(deviceModeLabel, new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
        add(deviceModeCombo, new GridBagConstraints(1, 3, 2, 1, 1.0, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));

        final DocumentListener documentListener = new Common.DocumentListenerAdapter(e -> notifyNotifierListeners());
        // A combo change fires DESELECTED for the old item and SELECTED for the new one, so
        // reacting to SELECTED alone gives one notification per change.
        final ItemListener itemListener = e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                notifyNotifierListeners();
            }
        };

        biometricsReaderIP.getDocument().addDocumentListener(documentListener);
        biometricsReaderPort.getDocument().addDocumentListener(documentListener);
        deviceModeCombo.addItemListener(itemListener);
    }

    @Override
    public void setDataImplementation(BiometricHwDataHolder data) {
        this.biometricsReaderIP.setText(data.getValue("IP"));
        // PORT must be a decimal integer string such as "20002"; anything else makes
        // Integer.parseInt throw NumberFormatException.
        this.biometricsReaderPort.setValue(Integer.parseInt(data.getValue("PORT")));

        // When DeviceMode.fromName returns null, FR_ONLY is selected so the combo still shows a
        // mode.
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
        // The port is stored as the field's text, the same string form used by
        // getHolderWithDefaultValues.
        dataHolder.putParam("PORT", biometricsReaderPort.getText());

        DeviceMode deviceMode = (DeviceMode) deviceModeCombo.getSelectedItem();
        // Stored as the enum constant name, the form that setDataImplementation passes to
        // DeviceMode.fromName.
        dataHolder.putParam("PARAM3", deviceMode.name());
        return dataHolder;
    }

    @Override
    public BiometricHwDataHolder getHolderWithDefaultValues() {
        BiometricHwDataHolder dataHolder = new BiometricHwDataHolder();
        // Defaults set only IP and PORT (20002 as text); no PARAM3 is written here.
        dataHolder.putParam("IP", "0.0.0.0");
        dataHolder.putParam("PORT", String.valueOf(20002));
        return dataHolder;
    }

    @Override
    public String getBiometricType() {
        return BiometricsType.BS_QUASAR.name();
    }

    @Override
    public void setEditable(boolean isEditable) {
        this.biometricsReaderIP.setEditable(isEditable);
        this.biometricsReaderPort.setEditable(isEditable);
        // JComboBox.setEditable governs free-text entry, not whether the selection can change, so
        // the combo is enabled or disabled instead.
        this.deviceModeCombo.setEnabled(isEditable);
    }
}
