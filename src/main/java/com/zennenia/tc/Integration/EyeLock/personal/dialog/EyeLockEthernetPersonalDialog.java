/*
 * Runs a Swing dialog that enrolls an EyeLock iris template over the network from a host the user
 * picks. Its run loop polls every 500 ms and starts an EyeLockEthernetEnroller whenever a host is
 * set and no live enroller exists. That enroller's listener copies its template into the shared
 * template field and refreshes the two status labels. Picking a new host stops the current
 * enroller, and a device-not-found state clears the host. The host is kept as a session parameter
 * for the next dialog.
 */
package com.zennenia.tc.Integration.EyeLock.personal.dialog;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.EyeLock.EyeLockEnroll;
import com.zennenia.tc.Integration.EyeLock.personal.enroller.EyeLockEthernetEnroller;
import com.zennenia.tc.Session;
import com.zennenia.tc.hw.HwSelectionFrame;
import com.zennenia.tc.personaltab.BiometricPersonalDialog;
import com.zennenia.tc.tools.BiometricEnroller;
import com.zennenia.tc.tools.editor.EntityNotifier;
import com.zennenia.tc.tools.ui.ColorHandler;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

public class EyeLockEthernetPersonalDialog extends BiometricPersonalDialog<EyeLockEnroll.EyeLockTemplate> {
    private final JLabel ipSelectedDeviceLabel;
    /**
     * Null or empty means no device is chosen, and run() then shows SELECT_IP_DEVICE instead of
     * enrolling.
     */
    private String eyeLockHost;
    /**
     * Replaced by run() whenever it is null or stopped, and stopped by enrollingFinishing().
     */
    private EyeLockEthernetEnroller biometricsEnroller = null;

    public EyeLockEthernetPersonalDialog(JFrame ownerFrame) {
        super(ownerFrame, Common.getStr("BiometricsDialog.TitleEye"));

        final JLabel ipDeviceLabel = new JLabel(Common.getStr("BiometricsEnrollDialog.DeviceIP"));
        ipDeviceLabel.setBounds(10, 5, 100, 20);
        add(ipDeviceLabel);

        ipSelectedDeviceLabel = new JLabel();
        ipSelectedDeviceLabel.setBounds(110, 5, 200, 20);
        add(ipSelectedDeviceLabel);
        ipSelectedDeviceLabel.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));

        final JButton ipSelectDeviceButton = new JButton("...");
        ipSelectDeviceButton.setBounds(310, 5, 30, 20);
        ipSelectDeviceButton.addActionListener(e -> onSelectIpDevice());
        add(ipSelectDeviceButton);

        // Restores the host stored by onSelectIpDevice() in an earlier dialog.
        eyeLockHost = Session.getParam("BiometricsDevice.EYELOCK.EyeLockHost");
        if (eyeLockHost != null && !eyeLockHost.isEmpty()) {
            ipSelectedDeviceLabel.setText(eyeLockHost);
        }
    }

    private void onSelectIpDevice() {
        HwSelectionFrame hwSelectorBioMode = new HwSelectionFrame(this);
        hwSelectorBioMode.setElMode();
        if (!hwSelectorBioMode.execute()) {
            return;
        }

        // An empty selection leaves the current host and enroller untouched.
        if (hwSelectorBioMode.getSelectedEyelockHost() == null || hwSelectorBioMode.getSelectedEyelockHost().isEmpty()) {
            return;
        }

        eyeLockHost = hwSelectorBioMode.getSelectedEyelockHost();
        // Stopping the old enroller and detaching its listeners keeps its later notifications from
        // overwriting template or the labels, and the run loop then starts an enroller for the new
        // host.
        if (biometricsEnroller != null) {
            biometricsEnroller.setStopped();
            biometricsEnroller.getEntityListeners().forEach(biometricsEnroller::removeEntityListener);
		}

		Session.setParam("BiometricsDevice.EYELOCK.EyeLockHost", eyeLockHost);
		ipSelectedDeviceLabel.setText(eyeLockHost);
    }

    @Override
    public void run() {
        final EntityNotifier.Callback<BiometricEnroller.EnrollingState> enrollingStateListener = enrollingState -> {

            // Reads the enroller's template on every state change, and once it is non-null the
            // while loop below ends.
            template = biometricsEnroller.getTemplate();
            onEnrollingStateChangedUiUpdate(enrollingState);
        };
        // Repeats every 500 ms until a template arrives or enrollingFinishing() sets isCancelled.
        while (template == null && !isCancelled) {
            if (eyeLockHost != null && !eyeLockHost.isEmpty()) {
                if (biometricsEnroller == null || biometricsEnroller.isStopped()) {
                    biometricsEnroller = new EyeLockEthernetEnroller(eyeLockHost);
                    biometricsEnroller.addEntityListener(enrollingStateListener);
                    biometricsEnroller.enrollBiometricsTemplate();
                }
            } else {
                BiometricEnroller.EnrollingState enrollingState = BiometricEnroller.EnrollingState.SELECT_IP_DEVICE;
                enrollingState.enrollingStateColor = ColorHandler.ForegroundColor.THEME_FONT.getColor();
                onEnrollingStateChangedUiUpdate(enrollingState);
            }
            Common.sleep(500);
        }
    }

    private void onEnrollingStateChangedUiUpdate(BiometricEnroller.EnrollingState enrollingState) {
        // Clearing the host makes the run loop stop starting enrollers and show SELECT_IP_DEVICE
        // until the user picks another device.
        if (enrollingState == BiometricEnroller.EnrollingState.EL_DEVICE_NOT_FOUND) {
            eyeLockHost = "";
        }
        if (enrollingState == BiometricEnroller.EnrollingState.EL_EYES_ENROLLED) {
            okButton.setEnabled(true);
        }
        // Label updates are queued on the Swing event thread, as this method is reached from run()
        // and from enroller callbacks.
        SwingUtilities.invokeLater(() -> {
            content.setText(enrollingState.toString());
            content.setForeground(enrollingState.enrollingStateColor);
            content2.setText(enrollingState.getSecondLine());
            content2.setForeground(enrollingState.enrollingStateColor);
        });
    }

    @Override
    protected void enrollingFinishing() {
        // Ending the loop and joining its thread first means no new enroller can be created after
        // the current one is stopped below.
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
    public EyeLockEnroll.EyeLockTemplate execute() {
        // Returns template once setVisible returns, and the editor treats null as nothing
        // enrolled.
        enroll();
        setVisible(true);
        return template;
    }
}
