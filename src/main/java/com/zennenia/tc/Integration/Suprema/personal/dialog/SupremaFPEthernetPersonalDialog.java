/*
 * Lets the user pick an Ethernet fingerprint device and then waits for one template from it. The
 * device is stored as an id and a direction in Session params, and it is reused on the next open.
 * run() loops until the inherited template is set or isCancelled is true. On each pass it creates
 * a SupremaFPEthernetEnroller when there is none or the last one has stopped. That enroller's
 * state callback copies its template into this dialog and refreshes the labels on the Swing
 * thread. execute() starts enrollment, shows the dialog and returns whatever template holds once
 * setVisible returns.
 */
package com.zennenia.tc.Integration.Suprema.personal.dialog;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.Suprema.personal.enroller.SupremaFPEthernetEnroller;
import com.zennenia.tc.Session;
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

public class SupremaFPEthernetPersonalDialog extends BiometricPersonalDialog<ByteBuffer> {
    private final JLabel selectedDeviceLabel;
    private final JLabel templateLabel;
    /**
     * -1 means no device is chosen. run() only starts an enroller when this is non-negative and
     * deviceDirection is non-empty.
     */
    private int deviceID;
    private String deviceDirection;
    /**
     * Replaced by run() whenever it is null or reports isStopped. onSelectDevice and
     * enrollingFinishing stop it from outside.
     */
    private SupremaFPEthernetEnroller biometricsEnroller = null;

    public SupremaFPEthernetPersonalDialog(JFrame ownerFrame) {
        super(ownerFrame, Common.getStr("BiometricsDialog.TitleFP"));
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
        // Restores the last choice saved by onSelectDevice. The label is filled only for a usable
        // pair, e.g. id 5 with direction "in" shows "5:in". An id of -1 or an empty direction
        // leaves it blank.
        deviceID = Session.getParamI("BiometricsDevice.SUPREMA_ETHERNET_FP.id");
        deviceDirection = Session.getParam("BiometricsDevice.SUPREMA_ETHERNET_FP.direction");
        if ((deviceID > -1) && (deviceDirection != null) && !deviceDirection.isEmpty()) {
            selectedDeviceLabel.setText(deviceID + ":" + deviceDirection);
        }
    }

    private void onSelectDevice() {
        HwSelectionFrame hwSelectionFrame = new HwSelectionFrame(this);
        hwSelectionFrame.setDirectionMode();
        if (hwSelectionFrame.execute()) {
            deviceID = hwSelectionFrame.getSingleResult();
            deviceDirection = hwSelectionFrame.getSelectedDeviceDirection();
            // The old enroller is stopped and its listeners are detached, so its late
            // notifications no longer reach this dialog. On its next pass run() sees isStopped and
            // builds an enroller for the new device.
            if (biometricsEnroller != null) {
                biometricsEnroller.setStopped();
                biometricsEnroller.getEntityListeners().forEach(biometricsEnroller::removeEntityListener);
            }
            Session.setParam("BiometricsDevice.SUPREMA_ETHERNET_FP.id", deviceID);
            Session.setParam("BiometricsDevice.SUPREMA_ETHERNET_FP.direction", deviceDirection);
            selectedDeviceLabel.setText(deviceID + ":" + deviceDirection);
        }
    }

    @Override
    public void run() {
        // Pulling the template here is what ends the loop below. After a success notification,
        // template is non-null and the while condition fails.
        EntityNotifier.Callback<BiometricEnroller.EnrollingState> enrollingStateListener = (state) -> {
            template = biometricsEnroller.getTemplate();
            onEnrollingStateChangedUiUpdate(state);
        };
        while ((template == null) && !isCancelled) {
            if ((deviceID > -1) && (deviceDirection != null) && !deviceDirection.isEmpty()) {
                // A stopped enroller, for example after an error reply, is replaced on the next
                // pass, so a failed attempt is retried on the same device.
                if ((biometricsEnroller == null) || biometricsEnroller.isStopped()) {
                    biometricsEnroller = new SupremaFPEthernetEnroller(deviceID, deviceDirection);
                    biometricsEnroller.addEntityListener(enrollingStateListener);
                    biometricsEnroller.enrollBiometricsTemplate();
                }
            } else {
                // An error text is still showing when the foreground is the error colour. The
                // extra pause keeps it readable before the select-device prompt overwrites it.
                if (content.getForeground().equals(ColorHandler.ForegroundColor.ERROR.getColor())) {
                    Common.sleep(1000);
                }
                BiometricEnroller.EnrollingState enrollingState = BiometricEnroller.EnrollingState.SELECT_IP_DEVICE;
                enrollingState.enrollingStateColor = ColorHandler.ForegroundColor.THEME_FONT.getColor();
                onEnrollingStateChangedUiUpdate(enrollingState);
            }
            Common.sleep(500);
        }
    }

    /**
     * Only the OK button is changed on the calling thread; all label updates are queued onto the
     * Swing event thread. templateLabel shows the raw template bytes decoded as a String.
     */
    private void onEnrollingStateChangedUiUpdate(BiometricEnroller.EnrollingState enrollingState) {
        if (enrollingState == BiometricEnroller.EnrollingState.ENROLLED_FINGER) {
            okButton.setEnabled(true);
        }
        SwingUtilities.invokeLater(() -> {
            content.setText(enrollingState.toString());
            content.setForeground(enrollingState.enrollingStateColor);
            content2.setText(enrollingState.getSecondLine());
            content2.setForeground(enrollingState.enrollingStateColor);
            templateLabel.setText((template == null) ? Common.getStr("BiometricsEditor.NoTemplate") : new String(template.array()));
            // Clearing the device sends run() into its select-device branch on the next pass, and
            // the label then reads "-1:".
            if (enrollingState == BiometricEnroller.EnrollingState.NETWORK_DEVICE_NOT_FOUND) {
                deviceID = -1;
                deviceDirection = "";
                selectedDeviceLabel.setText(deviceID + ":" + deviceDirection);
            }
        });
    }

    @Override
    protected void enrollingFinishing() {
        // The join waits for the run loop to exit before the enroller is stopped. Otherwise the
        // loop could build a fresh enroller after this stop.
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
