/*
 * Swing panel for editing the EyeLock hardware setting: one row with a label, a filterable host
 * combo and a locate button. setDataImplementation shows the stored "IP" value at once, then
 * requests the device list and refills the combo on the event thread while keeping the current
 * selection. getData writes the selection back under "IP". Both a new selection and a list refresh
 * call notifyNotifierListeners, and the editor is accepted only on Windows.
 */
package com.zennenia.tc.Integration.EyeLock.hw;

import com.zennenia.tc.Common;
import com.zennenia.tc.OsType;
import com.zennenia.tc.hwtab.biometric.BiometricHwDataEditor;
import com.zennenia.tc.hwtab.biometric.BiometricHwDataHolder;
import com.zennenia.tc.reader.biometrics.BiometricsType;
import com.zennenia.tc.tools.FilterableComboBox;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class EyeLockHwEditor extends BiometricHwDataEditor
{
    private final FilterableComboBox eLDeviceHostCombo;

    public EyeLockHwEditor()
    {
        super();
        setLayout(new GridBagLayout());

        JLabel eLDeviceHostLabel = new JLabel(Common.getStr("HwTab.ParamPanel.EyeLock.DeviceAB.Host"));
        eLDeviceHostCombo = new FilterableComboBox();
        JButton eLDeviceLightButton = new JButton(Common.createImageIcon("icon-tab-hwtab-bulb-small.gif"));

        eLDeviceLightButton.setToolTipText(Common.getStr("HwTab.ParamPanel.EyeLock.DeviceAB.Locate"));

        // Column 0 holds the label, column 1 the combo, whose weight of 1.0 takes all extra width,
        // and column 2 the unstretched button.
        add(eLDeviceHostLabel,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new Insets(5, 5, 0, 0), 0, 0));

        add(eLDeviceHostCombo,
                new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new Insets(5, 5, 0, 0), 0, 0));

        add(eLDeviceLightButton,
                new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(5, 5, 0, 0), 0, 0));

        // eldevicehost listener
        ItemListener itemListener = e -> {
            // A selection change fires DESELECTED and SELECTED events, so filtering on SELECTED
            // gives one notification per change.
            if (e.getStateChange() == ItemEvent.SELECTED)
                notifyNotifierListeners();
        };
        eLDeviceHostCombo.addItemListener(itemListener);

        // locate eldevice
        eLDeviceLightButton.addActionListener(e -> {
            // Each click creates a new EyeLockDevices; a null or empty selection makes
            // requestNanoDeviceLocate send nothing.
            EyeLockDevices eyeLockDevices = new EyeLockDevices();
            eyeLockDevices.requestNanoDeviceLocate((String) eLDeviceHostCombo.getSelectedItem());
        });
    }

    @Override
    public void setDataImplementation(BiometricHwDataHolder data)
    {
        // The stored value is shown before the device list arrives, so the combo is not empty
        // while waiting.
        eLDeviceHostCombo.removeAllItems();
        eLDeviceHostCombo.addItem(data.getValue("IP"));
        eLDeviceHostCombo.setSelectedItem(data.getValue("IP"));

        // Each call creates its own EyeLockDevices with this listener attached, so every request's
        // reply refills the combo.
        EyeLockDevices eyeLockDevices = new EyeLockDevices();
        eyeLockDevices.addDevicesListListener(devicesList -> {
            // invokeLater moves the combo changes onto the Swing event thread, whichever thread
            // delivers the reply.
            SwingUtilities.invokeLater(()->{
                String selectedEyelockNanoA = (String)eLDeviceHostCombo.getSelectedItem();
                // Null becomes "" so the contains and addItem calls below work. For example, with
                // selection "hostX" and list [A, B], the combo becomes A, B, hostX with hostX
                // still selected.
                selectedEyelockNanoA = selectedEyelockNanoA == null ? "" : selectedEyelockNanoA;

                eLDeviceHostCombo.removeAllItems();
                for(String s : devicesList)
                    eLDeviceHostCombo.addItem(s);
                if(!devicesList.contains(selectedEyelockNanoA)) eLDeviceHostCombo.addItem(selectedEyelockNanoA);
                eLDeviceHostCombo.setSelectedItem(selectedEyelockNanoA);

                notifyNotifierListeners();
            });
        });

        eyeLockDevices.requestNanoDevicesList();
    }

    @Override
    public BiometricHwDataHolder getData()
    {
        BiometricHwDataHolder data = new BiometricHwDataHolder();
        // A null selection is saved as "", never null.
        data.putParam("IP", (eLDeviceHostCombo.getSelectedItem() != null) ? (String)eLDeviceHostCombo.getSelectedItem() : "");
        return data;
    }

    @Override
    public String getBiometricType()
    {
        return BiometricsType.EL.name();
    }

    @Override
    public boolean isAccepted()
    {
        // Returns false on every other OS type.
        return
                Common.getOsType() == OsType.WINDOWS;
    }

    @Override
    public void setEditable(boolean isEditable)
    {
        // Only the combo is disabled; the locate button stays active.
        eLDeviceHostCombo.setEnabled(isEditable);
    }
}
