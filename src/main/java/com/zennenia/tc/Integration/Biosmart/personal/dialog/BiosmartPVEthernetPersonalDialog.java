/*
 * Runs palm-vein enrolment against a BioSmart device reached over the network. The constructor
 * restores the last used IP and port from Session, and the "..." button lets the user pick another
 * device, which is saved back. run polls every 500 ms: with no usable address it prompts for one,
 * and otherwise it starts a BiosmartPVEthernetEnroller whenever none is running. Each state the
 * enroller reports copies its template into the dialog and updates the labels. The loop ends once
 * a template is present or the dialog is cancelled, and execute returns that template.
 */
package com.zennenia.tc.Integration.Biosmart.personal.dialog;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.Biosmart.personal.enroller.BiosmartPVEthernetEnroller;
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

public class BiosmartPVEthernetPersonalDialog extends BiometricPersonalDialog<ByteBuffer>
{
    private final JLabel                     ipSelectedDeviceLabel;
    private BiosmartPVEthernetEnroller       biometricsEnroller = null;

    private String                           ip;

    private int                              port;
    
    public BiosmartPVEthernetPersonalDialog(JFrame ownerFrame)
    {
        super(ownerFrame, Common.getStr("BiometricsDialog.TitlePV"));

        final JLabel ipDeviceLabel = new JLabel(Common.getStr("BiometricsEnrollDialog.DeviceIP"));
        ipDeviceLabel.setBounds(10, 5, 100, 20);
        add(ipDeviceLabel);

        ipSelectedDeviceLabel = new JLabel();
        ipSelectedDeviceLabel.setBounds(110, 5, 200, 20);
        add(ipSelectedDeviceLabel);
        ipSelectedDeviceLabel.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));

        final JButton iP_SelectDeviceButton = new JButton("...");
        iP_SelectDeviceButton.setBounds(310, 5, 30, 20);
        add(iP_SelectDeviceButton);
        iP_SelectDeviceButton.addActionListener(e -> onSelectIpDevice());
        ip   = Session.getParam ("BiometricsDevice.BIOSMART_ETHERNET_PV.IP");
        port = Session.getParamI("BiometricsDevice.BIOSMART_ETHERNET_PV.port");
        // Only a non-empty IP with a port from 1 to 65534 is shown; otherwise the label stays
        // blank and run prompts for a device.
        if (ip != null && !ip.isEmpty() && port > 0 && port < 65535)
        {
            ipSelectedDeviceLabel.setText(ip + ":" + port);
        }
    }

    private void onSelectIpDevice()
    {
        final HwSelectionFrame hwSelectorBioMode = new HwSelectionFrame(this);
        hwSelectorBioMode.setBsMode(true);
        if (hwSelectorBioMode.execute())
        {
            ip = hwSelectorBioMode.getSelectedBiosmartIp();
            port = hwSelectorBioMode.getSelectedBiosmartPort();
            // Stops the running enroller and detaches its listeners so it reports no more states;
            // run then sees it stopped and starts a new one on the new address.
            if (biometricsEnroller != null)
            {
                biometricsEnroller.setStopped();
                biometricsEnroller.getEntityListeners().forEach(biometricsEnroller::removeEntityListener);
            }
            Session.setParam("BiometricsDevice.BIOSMART_ETHERNET_PV.IP", ip);
            Session.setParam("BiometricsDevice.BIOSMART_ETHERNET_PV.port", port);
            ipSelectedDeviceLabel.setText(ip + ":" + port);
        }
    }

    @Override
    public void run()
    {
        final EntityNotifier.Callback<BiometricEnroller.EnrollingState> enrollingStateListener = state ->
        {
            // Reads the enroller's template on every state change; once it is non-null, the run
            // loop ends.
            template = biometricsEnroller.getTemplate();
            onEnrollingStateChangedUiUpdate(state);
        };
        while (template == null && !isCancelled)
        {
            if (ip == null || ip.isEmpty() || port == 0 || port == 65535)
            {
                // If an error is currently shown, waits a second first so it stays readable before
                // the prompt replaces it.
                if (content.getForeground().equals(ColorHandler.ForegroundColor.ERROR.getColor()))
                {
                    Common.sleep(1000);
                }
                BiometricEnroller.EnrollingState enrollingState = BiometricEnroller.EnrollingState.SELECT_IP_DEVICE;
                enrollingState.enrollingStateColor = ColorHandler.ForegroundColor.THEME_FONT.getColor();
                onEnrollingStateChangedUiUpdate(enrollingState);
            }
            else if (biometricsEnroller == null || biometricsEnroller.isStopped())
            {
                // A new enroller is created only when none exists or the previous one has stopped,
                // so one enroller runs at a time.
                biometricsEnroller = new BiosmartPVEthernetEnroller(ip, port);
                biometricsEnroller.addEntityListener(enrollingStateListener);
                biometricsEnroller.enrollBiometricsTemplate();
            }
            Common.sleep(500);
        }
    }

    private void onEnrollingStateChangedUiUpdate(BiometricEnroller.EnrollingState enrollingState)
    {
        // Clearing the address sends the run loop back to the device-selection prompt on its next
        // pass; the label then shows ":0".
        if (enrollingState == BiometricEnroller.EnrollingState.NETWORK_DEVICE_NOT_FOUND)
        {
            ip = "";
            port = 0;
        }
        // OK becomes available only after a finger or palm has been enrolled.
        if (enrollingState == BiometricEnroller.EnrollingState.ENROLLED_FINGER
         || enrollingState == BiometricEnroller.EnrollingState.ENROLLED_PALM)
        {
            okButton.setEnabled(true);
        }
        SwingUtilities.invokeLater(() ->
        {
            content.setText(enrollingState.toString());
            content.setForeground(enrollingState.enrollingStateColor);
            content2.setText(enrollingState.getSecondLine());
            content2.setForeground(enrollingState.enrollingStateColor);
            if (enrollingState == BiometricEnroller.EnrollingState.NETWORK_DEVICE_NOT_FOUND)
            {
                ipSelectedDeviceLabel.setText(ip + ":" + port);
            }
        });

    }

    @Override
    protected void enrollingFinishing()
    {
        // Stops the run loop and waits for its thread, then stops the enroller that the loop left
        // running.
        isCancelled = true;
        if (thread != null)
        {
            try
            {
                thread.join();
            }
            catch (InterruptedException e)
            {
                Common.logException(e);
            }
        }

        if (biometricsEnroller != null)
        {
            biometricsEnroller.setStopped();
        }
    }

    @Override
    public ByteBuffer execute()
    {
        enroll();
        setVisible(true);
        // The template copied by the last state change, or null if the dialog was cancelled before
        // one arrived.
        return template;
    }
}
