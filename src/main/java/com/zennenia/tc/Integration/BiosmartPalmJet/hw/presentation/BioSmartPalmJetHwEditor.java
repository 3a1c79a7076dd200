/*
 * Swing editor that lets the user choose a reader serial for a device from a combo box. It creates
 * its own view model, registers itself as that model's observer, and refills the combo on the
 * Swing event thread whenever the model reports a changed set of server serials.
 * setDataImplementation takes the stored serial from PARAM2 as the linked one. getData writes the
 * selection back only after the server has reported serials. On every combo action, isChanged is
 * recomputed by comparing the selection with the linked serial.
 */
package com.zennenia.tc.Integration.BiosmartPalmJet.hw.presentation;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.BiosmartPalmJet.BiosmartPalmJetEditor;
import com.zennenia.tc.Integration.BiosmartPalmJet.hw.model.server.PalmJetServerSender;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.hwtab.biometric.BiometricHwDataEditor;
import com.zennenia.tc.hwtab.biometric.BiometricHwDataHolder;
import com.zennenia.tc.reader.biometrics.BiometricsType;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.util.Objects;
import java.util.Optional;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class BioSmartPalmJetHwEditor extends BiometricHwDataEditor implements PalmJetUIObserver {

    private JLabel serialNumberLabel;
    private JComboBox<String> serialNumberComboBox;
    private BioSmartPalmJetViewModel viewModel;
    private boolean isChanged;

    /**
     * The order matters: the label and combo must exist before initLocale and addListeners use
     * them, and the view model must exist before the editor registers with it.
     */
    public BioSmartPalmJetHwEditor() {
        initLayout();
        initLocale();
        addListeners();
        initViewModel();
        registerObserver();
    }

    private void initLayout() {
        setLayout(new BorderLayout());

        JPanel content = new JPanel();
        content.setLayout(new MigLayout("ins 0, wrap 2"));

        // Label for Serial Number
        serialNumberLabel = new JLabel();
        content.add(serialNumberLabel);

        // ComboBox for Serial Number
        serialNumberComboBox = new JComboBox<>();
        serialNumberComboBox.setEditable(false);
        content.add(serialNumberComboBox, "w 120!");

        add(content, BorderLayout.WEST);
    }

    private void initLocale() {
        serialNumberLabel.setText(Common.getStr("HwTab.ParamPanel.BS_PJ.DeviceAB.SerialNumber"));
    }

    private void initViewModel() {
        viewModel = new BioSmartPalmJetViewModel();
    }

    private void registerObserver() {
        viewModel.registerObserver(this);
    }

    private void addListeners() {
        serialNumberComboBox.addActionListener(actionListenerToSerialNumberComboBox());
    }

    private ActionListener actionListenerToSerialNumberComboBox() {
        return e -> {
            // The editor counts as changed only while the selection differs from the linked
            // serial, so choosing the original serial again clears the flag.
            isChanged = !Objects.equals(serialNumberComboBox.getSelectedItem(),  viewModel.getLinkedSerial());
            notifyNotifierListeners();
        };
    }

    @Override
    public String getBiometricType() {
        return BiometricsType.BS_PJ.name();
    }

    @Override
    protected void setDataImplementation(BiometricHwDataHolder data) {
        String sn = data.getValue("PARAM2");
        // An empty stored value counts as no linked serial, so updateSerials selects nothing.
        viewModel.setLinkedSerial(sn == null || sn.isEmpty() ? null : sn);
        updateSerials();
    }

    @Override
    public BiometricHwDataHolder getData() {
        BiometricHwDataHolder dataHolder = new BiometricHwDataHolder();

        // While the server has reported no serials, PARAM2 is not put into the returned holder at
        // all.
        if(!viewModel.getSerialsFromServer().isEmpty()) {
            String selectedSerial = Optional.ofNullable((String) serialNumberComboBox.getSelectedItem()).orElse("");
            dataHolder.putParam("PARAM2", selectedSerial);
        }
        return dataHolder;
    }

    @Override
    public boolean isActivated() {
        return BiosmartPalmJetEditor.isLicenceOk() &&
                (Globals.get().getInt("READERS_PALMJET_ENABLED") == 1);
    }

    @Override
    public void update() {
        // The refill is queued onto the Swing event thread because it modifies the combo box.
        SwingUtilities.invokeLater(this::updateSerials);
    }

    private void updateSerials() {
        String sn = viewModel.getLinkedSerial();
        serialNumberComboBox.removeAllItems();
        viewModel.getSerialsFromServer().forEach(serialNumberComboBox::addItem);
        // A linked serial that the server did not report is still listed, so it stays selectable;
        // e.g. linked 1234 with server serials {555} gives the items 555 and 1234, with 1234
        // selected.
        if (sn != null && !viewModel.getSerialsFromServer().contains(sn)) {
            serialNumberComboBox.addItem(sn);
        }
        serialNumberComboBox.setSelectedItem(sn);
    }

    @Override
    public boolean isChanged() {
        return isChanged;
    }

    @Override
    public void refresh() {
        // Only sends a new device request; the reply goes to the view model registered with the
        // sender and reaches this editor through update().
        PalmJetServerSender.getInstance().getDevicesFromServer();
    }
}
