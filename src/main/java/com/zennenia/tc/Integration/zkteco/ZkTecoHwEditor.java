/*
 * Hardware parameter panel for a ZkTeco biometric device, with a serial number field and a device
 * mode choice. setDataImplementation loads them from PARAM1 (mode name) and PARAM2 (serial) of a
 * BiometricHwDataHolder. getData writes the same two keys into a new holder, so the two methods
 * must keep the same key mapping. Edits to either control notify the base class's listeners.
 * setEditable switches both controls between read-only and editable together.
 */
package com.zennenia.tc.Integration.zkteco;

import com.zennenia.tc.Common;
import com.zennenia.tc.hwtab.biometric.BiometricHwDataEditor;
import com.zennenia.tc.hwtab.biometric.BiometricHwDataHolder;
import com.zennenia.tc.hwtab.biometric.DeviceMode;
import com.zennenia.tc.reader.biometrics.BiometricsType;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.validation.AbstractTextFieldValidator;
import com.zennenia.tc.tools.validation.RegexTextFieldValidator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JLabel;
import javax.swing.JTextField;

public class ZkTecoHwEditor extends BiometricHwDataEditor {

    private final JTextField zkTecoSerialNumber;
    private final AbstractTextFieldValidator zkTecoSerialNumberValidator;
    private final FilterableComboBox deviceModeCombo;

    public ZkTecoHwEditor() {
        super();

        this.setLayout(new GridBagLayout());

        JLabel zkTecoSerialNumberLabel = new JLabel(Common.getStr("HwTab.ParamPanel.ZkTeco.DeviceAB.SerialNumber"));
        zkTecoSerialNumber = new TextFieldWithContextMenu();
        // Accepts exactly 13 characters, each an uppercase letter or digit, such as 0A1B2C3D4E5F6.
        // Lowercase letters or 12 characters fail.
        zkTecoSerialNumberValidator = new RegexTextFieldValidator("[A-Z0-9]{13}");
        zkTecoSerialNumberValidator.bindTo(zkTecoSerialNumber);

        JLabel deviceModeLabel = new JLabel(Common.getStr("HwTab.ParamPanel.Biometrics.ReaderAB.DeviceMode"));
        deviceModeCombo = new FilterableComboBox();
        deviceModeCombo.addItem(DeviceMode.FR_ONLY);
        deviceModeCombo.addItem(DeviceMode.FR_AND_TEMP);

        // Labels sit in column 0 with no weight, while fields span columns 1 and 2 with weight 1.0
        // and so take all extra width. Row 0 holds the serial number and row 1 the mode.
        this.add(zkTecoSerialNumberLabel,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        this.add(zkTecoSerialNumber,
                new GridBagConstraints(1, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        this.add(deviceModeLabel,
                new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        this.add(deviceModeCombo,
                new GridBagConstraints(1, 1, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        // Only SELECTED events count, so switching modes, which fires a deselect and a select,
        // notifies once.
        ItemListener itemListener = e -> {
            if (e.getStateChange() == ItemEvent.SELECTED)
                notifyNotifierListeners();
        };

        // Routes changes to the serial text into the same notification as the mode combo.
        zkTecoSerialNumber.getDocument().addDocumentListener(new Common.DocumentListenerAdapter(e -> notifyNotifierListeners()));
        deviceModeCombo.addItemListener(itemListener);
    }


    @Override
    public void setDataImplementation(BiometricHwDataHolder data) {
        DeviceMode deviceMode = DeviceMode.fromName(data.getValue("PARAM1"));
        // When fromName gives null, FR_ONLY is shown instead of leaving the combo on its previous
        // choice.
        if (deviceMode == null) {
            deviceMode = DeviceMode.FR_ONLY;
        }
        // These setters can fire the listeners added in the constructor, so loading data may
        // notify just as an edit does.
        deviceModeCombo.setSelectedItem(deviceMode);
        zkTecoSerialNumber.setText(data.getValue("PARAM2"));
    }

    @Override
    public BiometricHwDataHolder getData() throws IncompleteEntityException {
        BiometricHwDataHolder dataHolder = new BiometricHwDataHolder();
        // The serial is validated only when the inherited data field is set, and is otherwise
        // saved unchecked. A failed check throws IncompleteEntityException with a localised
        // message.
        if (data != null) {
            if (!zkTecoSerialNumberValidator.validate()) {
                throw new IncompleteEntityException(Common.getStr("Biometrics.ZKTECO.serialError"));
            }
        }
        // The cast holds because the constructor adds only DeviceMode items to the combo.
        dataHolder.putParam("PARAM1", ((DeviceMode) deviceModeCombo.getSelectedItem()).name());
        dataHolder.putParam("PARAM2", zkTecoSerialNumber.getText());
        return dataHolder;
    }

    @Override
    public String getBiometricType() {
        return BiometricsType.ZKTECO.name();
    }

    @Override
    public void setEditable(boolean isEditable) {
        zkTecoSerialNumber.setEditable(isEditable);
        deviceModeCombo.setEnabled(isEditable);
    }
}
