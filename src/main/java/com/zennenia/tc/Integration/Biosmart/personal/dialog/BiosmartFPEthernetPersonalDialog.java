/*
 * Dialog that enrolls a fingerprint template from a Biosmart reader reached over Ethernet. The
 * device IP and port are loaded from session parameters, can be changed through a hardware
 * selection frame, and are saved back to the session. run() loops until a template arrives or the
 * dialog is cancelled, starting a new enroller whenever none is running and the address is usable.
 * The enroller's state callback copies its template and refreshes the status labels on the Swing
 * thread. enrollingFinishing sets the cancel flag, joins the worker and stops the enroller, and
 * execute returns whatever template was captured.
 */
package com.zennenia.tc.Integration.Biosmart.personal.dialog;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.Biosmart.personal.enroller.BiosmartFPEthernetEnroller;
import com.zennenia.tc.Session;
import com.zennenia.tc.hw.HwSelectionFrame;
import com.zennenia.tc.personaltab.BiometricPersonalDialog;
import com.zennenia.tc.tools.BiometricEnroller.EnrollingState;
import com.zennenia.tc.tools.editor.EntityNotifier.Callback;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.tools.ui.ColorHandler.ForegroundColor;

import java.nio.ByteBuffer;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

public class BiosmartFPEthernetPersonalDialog extends BiometricPersonalDialog<ByteBuffer> {

	private final JLabel ipSelectedDeviceLabel;
	private String ip;
	private int port;
	/**
	 * Stays null until run first has a usable address. It is replaced once the current enroller
	 * reports stopped.
	 */
	private BiosmartFPEthernetEnroller biometricsEnroller = null;

	public BiosmartFPEthernetPersonalDialog(JFrame owner)
	{
		super(owner, Common.getStr("BiometricsDialog.TitleFP"));
		final JLabel ipDeviceLabel = new JLabel(
				Common.getStr("BiometricsEnrollDialog.DeviceIP"));
		ipDeviceLabel.setBounds(10, 5, 100, 20);
		add(ipDeviceLabel);
		ipSelectedDeviceLabel = new JLabel();
		ipSelectedDeviceLabel.setBounds(110, 5, 200, 20);
		add(ipSelectedDeviceLabel);
		ipSelectedDeviceLabel
				.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));

		final JButton ipSelectDeviceButton = new JButton("...");
		ipSelectDeviceButton.setBounds(310, 5, 30, 20);
		add(ipSelectDeviceButton);
		ipSelectDeviceButton.addActionListener(e -> onSelectIpDevice());

		ip = com.zennenia.tc.Session.getParam("BiometricsDevice.BIOSMART_ETHERNET_FP.IP");
		port = com.zennenia.tc.Session
				.getParamI("BiometricsDevice.BIOSMART_ETHERNET_FP.port");

		// A saved address is shown only when the IP is non-empty and the port lies in 1..65534.
		// Otherwise the label stays blank.
		if (ip != null && !ip.isEmpty() && port > 0 && port < 65535) {
			ipSelectedDeviceLabel.setText(ip + ":" + port);
		}

	}

	private void onSelectIpDevice()
	{
		HwSelectionFrame hwSelectorBioMode = new HwSelectionFrame(this);
		hwSelectorBioMode.setBsMode(false);
		if (hwSelectorBioMode.execute()) {
			ip = hwSelectorBioMode.getSelectedBiosmartIp();
			port = hwSelectorBioMode.getSelectedBiosmartPort();
			// The old enroller is stopped and all its listeners are removed, so its callbacks no
			// longer update this dialog. run's loop starts a new enroller only when the current
			// one is null or stopped.
			if (biometricsEnroller != null) {
				biometricsEnroller.setStopped();
				biometricsEnroller.getEntityListeners()
						.forEach(biometricsEnroller::removeEntityListener);
			}
			com.zennenia.tc.Session.setParam("BiometricsDevice.BIOSMART_ETHERNET_FP.IP", ip);
			com.zennenia.tc.Session.setParam("BiometricsDevice.BIOSMART_ETHERNET_FP.port", port);
			ipSelectedDeviceLabel.setText(ip + ":" + port);
		}
	}

	@Override
	public void run()
	{
		// The callback reads biometricsEnroller at call time, so it picks up the template from
		// whichever enroller is current.
		Callback<EnrollingState> enrollingStateListener = state -> {
			template = biometricsEnroller.getTemplate();
			onEnrollingStateChangedUiUpdate(state);
		};

		while (template == null && !isCancelled) {

			// The address counts as usable when the IP is non-empty and the port is neither 0 nor
			// 65535. A not-found state resets it to "" and 0, which sends the loop to the else
			// branch.
			if (ip != null && !ip.isEmpty() && port != 0 && port != 65535) {

				if (biometricsEnroller == null || biometricsEnroller.isStopped()) {
					biometricsEnroller = new BiosmartFPEthernetEnroller(ip, port);
					biometricsEnroller.addEntityListener(enrollingStateListener);
					biometricsEnroller.enrollBiometricsTemplate();
				}

			} else {
				// If the status already shows an error colour, the loop waits an extra second
				// before overwriting it with the SELECT_IP_DEVICE prompt, so the error stays on
				// screen.
				if (content.getForeground().equals(ForegroundColor.ERROR.getColor())) {
					Common.sleep(1000);
				}
				EnrollingState enrollingState = EnrollingState.SELECT_IP_DEVICE;
				// This assigns the colour on the enum constant itself, so it persists for every
				// later use of SELECT_IP_DEVICE.
				enrollingState.enrollingStateColor = ForegroundColor.THEME_FONT.getColor();
				onEnrollingStateChangedUiUpdate(enrollingState);
			}
			// Each pass of the loop is spaced 500 ms apart, in both branches.
			Common.sleep(500);
		}
	}

	private void onEnrollingStateChangedUiUpdate(EnrollingState enrollingState)
	{
		// Clearing the address makes run prompt for a new device. The label then reads ":0"
		// because ip is "" and port is 0.
		if (enrollingState == EnrollingState.NETWORK_DEVICE_NOT_FOUND) {
			ip = "";
			port = 0;
		}
		if (enrollingState == EnrollingState.ENROLLED_FINGER) {
			// OK becomes available only once a finger has been enrolled.
			okButton.setEnabled(true);
		}

		// Label updates are posted to the event dispatch thread because this method runs on the
		// worker or enroller thread.
		SwingUtilities.invokeLater(() -> {
			content.setText(enrollingState.toString());
			content.setForeground(enrollingState.enrollingStateColor);
			content2.setText(enrollingState.getSecondLine());
			content2.setForeground(enrollingState.enrollingStateColor);
			if (enrollingState == EnrollingState.NETWORK_DEVICE_NOT_FOUND) {
				ipSelectedDeviceLabel.setText(ip + ":" + port);
			}
		});
	}

	@Override
	protected void enrollingFinishing()
	{
		// The flag is set first so run's loop exits, and join then waits for that exit before the
		// enroller is stopped.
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
		// template is read only after setVisible returns, so it holds whatever the state callback
		// stored during enrolment.
		return template;
	}

}
