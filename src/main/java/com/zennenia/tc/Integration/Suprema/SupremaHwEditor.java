/*
 * Swing form for one reader's hardware entry: IP, port, a hidden SSL checkbox and a device mode
 * combo. Values move to and from a BiometricHwDataHolder as string params IP, PORT, PARAM1 (SSL as
 * 1 or 0) and PARAM4 (device mode license name). Typing in the IP or port field and clicking the
 * checkbox notify listeners, while the combo gets no listener here. getHolderWithDefaultValues
 * supplies the same four keys for a new entry.
 */
package com.zennenia.tc.Integration.Suprema;

import com.zennenia.tc.Common;
import com.zennenia.tc.hwtab.biometric.BiometricHwDataEditor;
import com.zennenia.tc.hwtab.biometric.BiometricHwDataHolder;
import com.zennenia.tc.hwtab.biometric.DeviceMode;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.IpV4TextField;
import com.zennenia.tc.tools.editor.NumberTextField;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Objects;
import java.util.Optional;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.event.DocumentListener;

public class SupremaHwEditor extends BiometricHwDataEditor {

    /**
     * Preferred size applies only to the IP and port fields; the grid's weightx decides how extra
     * width is shared.
     */
    private final static Dimension FIELD_SIZE = new Dimension(200, 20);

    private final IpV4TextField terminalIP;
    private final NumberTextField terminalPort;
    /**
     * Hidden and unselected at construction, yet still loaded from and saved to PARAM1, so a
     * stored SSL value survives an edit.
     */
    private final JCheckBox terminalUseSSLCheckbox;
    private final FilterableComboBox deviceModeCombo;

    public SupremaHwEditor() {
        setLayout(new GridBagLayout());

        JLabel terminalIPLabel = new JLabel(Common.getStr("HwTab.ParamPanel.Biometrics.ReaderAB.IP"));
        terminalIP = new IpV4TextField();
        terminalIP.setPreferredSize(FIELD_SIZE);

        JLabel terminalPortLabel = new JLabel(Common.getStr("HwTab.ParamPanel.Biometrics.ReaderAB.Port"));
        terminalPort = NumberTextField.getPortTextField();
        terminalPort.setPreferredSize(FIELD_SIZE);

        terminalUseSSLCheckbox = new JCheckBox(Common.getStr("HwTab.ParamPanel.Biometrics.ReaderAB.UseSSL"));
        terminalUseSSLCheckbox.setSelected(false);
        terminalUseSSLCheckbox.setVisible(false);

        // Labels sit in column 0 with no weight; fields span columns 1 and 2 with weightx 1.0 so
        // they take the extra width, and the checkbox spans all three columns.
        add(
                terminalIPLabel,
                new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0)
        );
        add(
                terminalIP,
                new GridBagConstraints(1, 1, 2, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0)
        );
        add(
                terminalPortLabel,
                new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0)
        );
        add(
                terminalPort,
                new GridBagConstraints(1, 2, 2, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0)
        );
        add(
                terminalUseSSLCheckbox,
                new GridBagConstraints(0, 3, 3, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0)
        );

        JLabel deviceModeLabel = new JLabel(Common.getStr("HwTab.ParamPanel.Biometrics.ReaderAB.DeviceMode"));
        deviceModeCombo = new FilterableComboBox();
        add(
                deviceModeLabel,
                new GridBagConstraints(0, 4, 1, 1, 0, 0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0)
        );
        add(
                deviceModeCombo,
                new GridBagConstraints(1, 4, 2, 1, 1.0, 0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0)
        );

        // FR_AND_FP is the only item added, so it is the sole choice; setEditable(false) stops
        // typed values outside the list.
        deviceModeCombo.addItem(DeviceMode.FR_AND_FP);
        deviceModeCombo.setSelectedItem(DeviceMode.FR_AND_FP);
        deviceModeCombo.setEditable(false);

        DocumentListener notifyListeners = new Common.DocumentListenerAdapter(e -> notifyNotifierListeners());
        terminalIP.getDocument().addDocumentListener(notifyListeners);
        terminalPort.getDocument().addDocumentListener(notifyListeners);
        terminalUseSSLCheckbox.addActionListener(e -> notifyNotifierListeners());
    }

    @Override
    protected void setDataImplementation(BiometricHwDataHolder data) {
        String ip = data.getValue("IP");
        terminalIP.setText(ip);

        // Integer.parseInt throws on null or text like "abc"; 0 is the default given to
        // getOrDefaultSafe.
        int port = Common.getOrDefaultSafe(() -> Integer.parseInt(data.getValue("PORT")), 0);
        terminalPort.setValue(port);

        // Only the exact value 1 selects the checkbox; "0", "2" or unparsable text leave it
        // cleared.
        boolean useSSL = Common.getOrDefaultSafe(() -> Integer.parseInt(data.getValue("PARAM1")) == 1, false);
        terminalUseSSLCheckbox.setSelected(useSSL);

        // A null from fromLicenseName, for an unknown or missing PARAM4, falls back to FR_AND_FP.
        DeviceMode deviceMode = Optional.ofNullable(DeviceMode.fromLicenseName(data.getValue("PARAM4"))).orElse(DeviceMode.FR_AND_FP);
        deviceModeCombo.setSelectedItem(deviceMode);
    }

    @Override
    public BiometricHwDataHolder getData() throws IncompleteEntityException {
        BiometricHwDataHolder dataHolder = new BiometricHwDataHolder();
        dataHolder.putParam("IP", terminalIP.getText());
        // The port is saved as the field's raw text; setDataImplementation parses it on the way
        // back.
        dataHolder.putParam("PORT", terminalPort.getText());
        dataHolder.putParam("PARAM1", String.valueOf(terminalUseSSLCheckbox.isSelected() ? 1 : 0));
        // requireNonNull throws if nothing is selected, and the cast holds because only DeviceMode
        // items are added to the combo.
        dataHolder.putParam("PARAM4", ((DeviceMode) Objects.requireNonNull(deviceModeCombo.getSelectedItem())).toLicenseName());

        return dataHolder;
    }

    @Override
    public BiometricHwDataHolder getHolderWithDefaultValues() {
        // Writes the same four keys as getData, so this holder can be passed straight to
        // setDataImplementation.
        BiometricHwDataHolder dataHolder = new BiometricHwDataHolder();
        dataHolder.putParam("IP", "0.0.0.0");
        dataHolder.putParam("PORT", String.valueOf(51211));
        dataHolder.putParam("PARAM1", String.valueOf(0));
        dataHolder.putParam("PARAM4", DeviceMode.FR_AND_FP.toLicenseName());

        return dataHolder;
    }

    @Override
    public String getBiometricType() {
        return "Readers_Suprema";
    }

    @Override
    public void setEditable(boolean isEditable) {
        // Text fields use setEditable, while the checkbox and combo use setEnabled, because the
        // combo's setEditable controls free typing and is already false.
        terminalIP.setEditable(isEditable);
        terminalPort.setEditable(isEditable);
        terminalUseSSLCheckbox.setEnabled(isEditable);
        deviceModeCombo.setEnabled(isEditable);
    }
}
