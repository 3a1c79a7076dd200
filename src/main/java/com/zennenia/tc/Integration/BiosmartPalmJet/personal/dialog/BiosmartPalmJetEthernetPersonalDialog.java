/*
 * Dialog that enrolls a palm template through a network device, chosen by id and direction. The
 * choice is saved in session parameters and restored when the dialog opens again. run() loops
 * every 500 ms. While no device is chosen, it shows a prompt. Otherwise it starts a
 * BiosmartPalmJetEthernetEnroller whenever none is running, and that enroller's state callback
 * decides to accept the template, retry or cancel. enrollingFinishing ends the loop, waits for the
 * thread and stops the enroller. execute returns the accepted template, or null.
 */
package com.zennenia.tc.Integration.BiosmartPalmJet.personal.dialog;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.BiosmartPalmJet.personal.enroller.BiosmartPalmJetEthernetEnroller;
import com.zennenia.tc.Session;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.hw.HwSelectionFrame;
import com.zennenia.tc.personaltab.BiometricPersonalDialog;
import com.zennenia.tc.tools.BiometricEnroller;
import com.zennenia.tc.tools.editor.EntityNotifier;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.nio.ByteBuffer;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

public class BiosmartPalmJetEthernetPersonalDialog extends BiometricPersonalDialog<ByteBuffer> {

    private final JLabel selectedDeviceLabel;
    private final JLabel templateLabel;
    private int deviceID;
    private String deviceDirection;
    private BiosmartPalmJetEthernetEnroller biometricsEnroller = null;
    /**
     * These flags are written by the enroller callback and read across threads, hence volatile;
     * while either one is set, the callback ignores further states.
     */
    private volatile boolean isTemplatesReceived = false;
    private volatile boolean isErrorReceived = false;

    public BiosmartPalmJetEthernetPersonalDialog(JFrame ownerFrame) {
        super(ownerFrame, Common.getStr("BiometricsDialog.TitlePV"));

        JLabel deviceInfoLabel = new JLabel(Common.getStr("BiometricsEnrollDialog.DeviceIP"));
        deviceInfoLabel.setBounds(10, 5, 100, 20);
        add(deviceInfoLabel);

        selectedDeviceLabel = new JLabel();
        selectedDeviceLabel.setBounds(110, 5, 200, 20);
        selectedDeviceLabel.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
        add(selectedDeviceLabel);

        templateLabel = new JLabel();
        templateLabel.setBounds(10, 30, 200, 20);
        add(templateLabel);

        JButton selectDeviceButton = new JButton("...");
        selectDeviceButton.setBounds(310, 5, 30, 20);
        selectDeviceButton.addActionListener(e -> onSelectDevice());
        add(selectDeviceButton);

        // An id above -1 together with a non-empty direction means a device was already chosen in
        // this session, and only then is the label filled.
        deviceID = Session.getParamI("BiometricsDevice.BIOSMART_ETHERNET_PALMJET.id");
        deviceDirection = Session.getParam("BiometricsDevice.BIOSMART_ETHERNET_PALMJET.direction");

        if(deviceID > -1 && !(deviceDirection == null || deviceDirection.isEmpty())) {
            String deviceName = Database.getHwDataHolder().getById(deviceID).getName();
            String directionString = Common.getStr("HwSelectorFrame.Direction." + deviceDirection);

            selectedDeviceLabel.setText(deviceName + " : " + directionString);
        }
    }

    private void onSelectDevice() {
        HwSelectionFrame hwSelectionFrame = new HwSelectionFrame(this);
        hwSelectionFrame.setPalmJetMode();
        if(hwSelectionFrame.execute()) {
            deviceID = hwSelectionFrame.getSingleResult();
            deviceDirection = hwSelectionFrame.getSelectedDeviceDirection();
            // The old enroller is stopped and its listeners are removed, so its late states no
            // longer reach this dialog; because it now reports stopped, the run loop builds a new
            // one for the new device.
            if (biometricsEnroller != null) {
                biometricsEnroller.setStopped();
                biometricsEnroller.getEntityListeners().forEach(biometricsEnroller::removeEntityListener);
            }

            Session.setParam("BiometricsDevice.BIOSMART_ETHERNET_PALMJET.id", deviceID);
            Session.setParam("BiometricsDevice.BIOSMART_ETHERNET_PALMJET.direction", deviceDirection);

            String deviceName = Database.getHwDataHolder().getById(deviceID).getName();
            String directionString = Common.getStr("HwSelectorFrame.Direction." + deviceDirection);

            selectedDeviceLabel.setText(deviceName + " : " + directionString);
        }
    }

    @Override
    public void run() {
        EntityNotifier.Callback<BiometricEnroller.EnrollingState> enrollingStateListener = enrollingState -> {
            if (isTemplatesReceived || isErrorReceived) {
                return;
            }

            // Any state other than ENROLLED_PALM or BRING_PALM counts as an error. Confirming
            // clears the template and shows BRING_PALM again, while declining clears the template
            // and cancels the dialog.
            if (enrollingState != BiometricEnroller.EnrollingState.ENROLLED_PALM && enrollingState != BiometricEnroller.EnrollingState.BRING_PALM) {
                isErrorReceived = true;
                if (Common.askConfirm(this, Common.getStr("BiosmartPalmJetEthernetPersonalDialog.EnrollingError"))) {
                    template = null;
                    isErrorReceived = false;
                    // This reassigns only the local parameter, which changes the state shown by
                    // the UI update below and nothing in the enroller.
                    enrollingState = BiometricEnroller.EnrollingState.BRING_PALM;
                } else {
                    template = null;
                    cancelButton.doClick();
                }
            }

            if (enrollingState == BiometricEnroller.EnrollingState.ENROLLED_PALM) {
                isTemplatesReceived = true;
                if (Common.askConfirm(this, Common.getStr("BiosmartPalmJetEthernetPersonalDialog.Applying"))) {
                    // The template is stored before OK is clicked, so the run loop's condition
                    // fails and execute returns it.
                    template = biometricsEnroller.getTemplate();
                    okButton.setEnabled(true);
                    okButton.doClick();
                } else {
                    template = null;
                    cancelButton.doClick();
                }
            }

            onEnrollingStateChangedUiUpdate(enrollingState);
        };

        // The loop ends once a template is set or the dialog is cancelled, and the 500 ms sleep at
        // the bottom keeps it from spinning.
        while (template == null && !isCancelled) {
            if (deviceID > -1 && !(deviceDirection == null || deviceDirection.isEmpty())) {
                if (biometricsEnroller == null || biometricsEnroller.isStopped()) {
                    biometricsEnroller = new BiosmartPalmJetEthernetEnroller(deviceID, deviceDirection);
                    biometricsEnroller.addEntityListener(enrollingStateListener);
                    biometricsEnroller.enrollBiometricsTemplate();
                }
            } else {
                // When an error colour is on screen, the loop waits an extra second before the
                // prompt below replaces the message.
                if (content.getForeground().equals(ColorHandler.ForegroundColor.ERROR.getColor())) {
                    Common.sleep(1000);
                }

                BiometricEnroller.EnrollingState enrollingState = BiometricEnroller.EnrollingState.SELECT_IP_DEVICE;
                // This writes into the field of a shared enum constant, so the colour stays set
                // wherever SELECT_IP_DEVICE is shown later.
                enrollingState.enrollingStateColor = ColorHandler.ForegroundColor.THEME_FONT.getColor();
                onEnrollingStateChangedUiUpdate(enrollingState);
            }
            Common.sleep(500);
        }
    }

    private void onEnrollingStateChangedUiUpdate(BiometricEnroller.EnrollingState enrollingState) {
        if(enrollingState == BiometricEnroller.EnrollingState.ENROLLED_PALM) {
            okButton.setEnabled(true);
        }
        // Label updates are queued onto the Swing event thread because both the run loop and the
        // enroller callback call this method.
        SwingUtilities.invokeLater(() -> {
            content.setText(enrollingState.toString());
            content.setForeground(enrollingState.enrollingStateColor);
            content2.setText(enrollingState.getSecondLine());
            content2.setForeground(enrollingState.enrollingStateColor);
            templateLabel.setText(template == null ?
                    Common.getStr("BiometricsEditor.NoTemplate") :
                    new String(template.array()));

            // A lost device resets the selection to -1 and an empty direction, which sends the run
            // loop back to the prompt branch; the label then reads "-1:".
            if (enrollingState == BiometricEnroller.EnrollingState.NETWORK_DEVICE_NOT_FOUND) {
                deviceID = -1;
                deviceDirection = "";
                selectedDeviceLabel.setText(deviceID + ":" + deviceDirection);
            }
        });
    }

    @Override
    protected void enrollingFinishing() {
        // isCancelled is set before join so that the run loop can see it and exit, letting the
        // join return.
        isCancelled = true;
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Common.logException(e);
            }
        }

        if (biometricsEnroller != null) {
            biometricsEnroller.setStopped();
        }
    }

    @Override
    public ByteBuffer execute() {
        enroll();
        setVisible(true);
        return template;
    }
}
