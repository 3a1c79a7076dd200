/*
 * Shows a dialog that lets the user choose how to upgrade firmware on a set of devices and returns
 * the choice as an FwUpgradeCommand. execute first narrows the devices with filterDevices, keeping
 * only those the device link data reports as master for their first net id read from the
 * configuration scan. If none remain it returns a cancel command without opening the dialog.
 * Otherwise it builds the dialog, and each button handler replaces the command and disposes the
 * dialog. The data panel's loading notification enables the apply button only when at least one
 * version can be applied.
 */
package com.zennenia.tc.hwtab.upgrade.ui;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.unit1.fw.DevVar;
import com.zennenia.tc.unit1.ui.ConfScannerDialog;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class FwUpgradeDialog extends TCDialog {

    private final Window owner;
    private final Set<Integer> devices;
    private final FwUpgradeDataPanel dataPanel;
    private final JButton okButton;

    /**
     * Starts as a cancel command, so if the dialog closes without any button handler running,
     * execute returns cancel.
     */
    private FwUpgradeCommand command;

    private FwUpgradeDialog(Window owner, Set<Integer> devices) {
        super(owner, Common.getStr("UpgradeService.FwUpgradeDialog.Title"));
        this.command = new FwUpgradeCommandCancel();
        this.owner = owner;
        this.devices = devices;
        MigLayout layout = new MigLayout("fill");
        setLayout(layout);
        setMinimumSize(new Dimension(400, 400));
        setResizable(true);
        center();

        dataPanel = new FwUpgradeDataPanel(devices);
        // The listener is attached right after the data panel is created, before its asynchronous
        // result callback can report that loading finished.
        dataPanel.addLoadingStateListener(this::onLoadingStateChange);
        add(dataPanel, "center, grow");

        MigLayout buttonsLayout = new MigLayout("fill, insets 0 n n n", "[grow][][]");
        JPanel buttonsPanel = new JPanel(buttonsLayout);

        JButton selectFileButton = new JButton(Common.getStr("UpgradeService.FwUpgradeDialog.UploadButton"));
        selectFileButton.addActionListener(this::onSelectFileClicked);
        buttonsPanel.add(selectFileButton, "width pref + 5");

        okButton = new JButton(Common.getStr("Common.apply"));
        okButton.addActionListener(this::onSelectVersionClicked);
        // Disabled until the data panel reports loading done with a non-empty result; being the
        // default button, Enter also applies once it is enabled.
        okButton.setEnabled(false);
        getRootPane().setDefaultButton(okButton);
        // The shared size group gives the apply and discard buttons the same width.
        buttonsPanel.add(okButton, "width pref + 5, sg ok_apply");

        JButton cancelButton = new JButton(Common.getStr("Common.discard"));
        cancelButton.addActionListener(this::onCancelClicked);
        buttonsPanel.add(cancelButton, "width pref + 5, sg ok_apply");
        add(buttonsPanel, "south");
        pack();
        setVisible(true);
    }

    private void onSelectFileClicked(ActionEvent event) {
        command = new FwUpgradeCommandFile(owner, devices);
        dispose();
    }

    /**
     * Takes the versions currently selected on each result card at the moment of the click.
     */
    private void onSelectVersionClicked(ActionEvent event) {
        List<DevicesFwVersionGroup> data = dataPanel.getResult();
        command = new FwUpgradeCommandVersion(owner, data);
        dispose();
    }

    private void onCancelClicked(ActionEvent event) {
        command = new FwUpgradeCommandCancel();
        dispose();
    }

    private void onLoadingStateChange(boolean isLoaded) {
        // After an error getResult is empty, so the apply button stays disabled and only file
        // upload or discard remain.
        okButton.setEnabled(isLoaded && !dataPanel.getResult().isEmpty());
    }

    private static Set<Integer> filterDevices(Set<Integer> devices,
            Map<Integer, ConfScannerDialog.ResultRecord> confScanResult) {
        // The link data is refreshed from the database first so the master checks below use
        // current data.
        Database.getDeviceLinkDataHolder().updateFromDb();

        Predicate<Integer> filter = id -> {
            int firstNetId = ConfScannerDialog.extractVarValueFromResult(confScanResult, id, DevVar.FE_VAR_FIRSTNETID);
            return Database.getDeviceLinkDataHolder().isMaster(id, firstNetId);
        };

        return devices.stream()
                .filter(filter)
                .collect(Collectors.toSet());
    }

    public static FwUpgradeCommand execute(Window window, Set<Integer> devices,
            Map<Integer, ConfScannerDialog.ResultRecord> confScanResult) {
        Objects.requireNonNull(window);
        Objects.requireNonNull(devices);
        Objects.requireNonNull(confScanResult);
        Set<Integer> filteredDevices = filterDevices(devices, confScanResult);
        if (filteredDevices.isEmpty()) {
            return new FwUpgradeCommandCancel();
        }
        FwUpgradeDialog dialog = new FwUpgradeDialog(window, filteredDevices);
        // The command is read right after the constructor, which has already shown the dialog.
        return dialog.command;
    }

}
