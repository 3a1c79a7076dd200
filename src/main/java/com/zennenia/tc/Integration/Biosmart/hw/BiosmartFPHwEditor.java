/*
 * Swing panel for editing the network address of a fingerprint biometrics reader. It has an IP
 * field and a port field laid out in a grid, and it converts to and from a BiometricHwDataHolder
 * keyed "IP" and "PORT". Every text change in either field calls notifyNotifierListeners, so
 * listeners hear about each keystroke. The editor counts as active only when the Biosmart licence
 * module is on and the global BS_FP_ENABLED equals 1.
 */
package com.zennenia.tc.Integration.Biosmart.hw;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.hwtab.biometric.BiometricHwDataEditor;
import com.zennenia.tc.hwtab.biometric.BiometricHwDataHolder;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.reader.biometrics.BiometricsType;
import com.zennenia.tc.tools.editor.IpV4TextField;
import com.zennenia.tc.tools.editor.NumberTextField;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.event.DocumentListener;

public class BiosmartFPHwEditor extends BiometricHwDataEditor {

	private final IpV4TextField biometricsReaderIP;
	private final NumberTextField biometricsReaderPort;

	public BiosmartFPHwEditor() {
		setLayout(new GridBagLayout());

		JLabel biometricsReaderIPLabel = new JLabel(Common.getStr("HwTab.ParamPanel.Biometrics.ReaderAB.IP"));
		biometricsReaderIP = new IpV4TextField();

		JLabel biometricsReaderPortLabel = new JLabel(Common.getStr("HwTab.ParamPanel.Biometrics.ReaderAB.Port"));
		biometricsReaderPort = NumberTextField.getPortTextField();

		// Labels sit in column 0 with zero weight, while the fields span columns 1–2 with weightx
		// 1, so only the fields stretch when the panel widens.
		add(biometricsReaderIPLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
		add(biometricsReaderIP, new GridBagConstraints(1, 1, 2, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
		add(biometricsReaderPortLabel, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
		add(biometricsReaderPort, new GridBagConstraints(1, 2, 2, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));

		// One shared listener covers both documents, so an edit in either field produces the same
		// notification.
		DocumentListener documentListener = new Common.DocumentListenerAdapter(e -> notifyNotifierListeners());
		biometricsReaderIP.getDocument().addDocumentListener(documentListener);
		biometricsReaderPort.getDocument().addDocumentListener(documentListener);
	}

	@Override
	public void setDataImplementation(BiometricHwDataHolder data) {
		biometricsReaderIP.setText(data.getValue("IP"));
		// PORT must hold a decimal integer string. Integer.parseInt throws NumberFormatException
		// on null, empty or non-numeric values, so the holder passed in must carry a valid port.
		biometricsReaderPort.setValue(Integer.parseInt(data.getValue("PORT")));
	}

	@Override
	public BiometricHwDataHolder getData() {
		BiometricHwDataHolder dataHolder = new BiometricHwDataHolder();
		dataHolder.putParam("IP", biometricsReaderIP.getText());
		// The port is stored as the field's raw text, not as a parsed number.
		// setDataImplementation parses it back, so the text must stay numeric for a round trip.
		dataHolder.putParam("PORT", biometricsReaderPort.getText());
		return dataHolder;
	}

	@Override
	public BiometricHwDataHolder getHolderWithDefaultValues() {
		BiometricHwDataHolder dataHolder = new BiometricHwDataHolder();
		dataHolder.putParam("IP", "0.0.0.0");
		// The default is stored as the string "20002", which setDataImplementation can parse
		// straight back into the port field.
		dataHolder.putParam("PORT", String.valueOf(20002));
		return dataHolder;
	}

	@Override
	public String getBiometricType() {
		return BiometricsType.BS_FP.name();
	}

	@Override
	public boolean isActivated() {
		// The && short-circuits, so the BS_FP_ENABLED global is read only when the licence flag is
		// true.
		return ModuleManager.get().getBool(LicenceField.MODULE_BIOSMART)
				&& Globals.get().getInt("BS_FP_ENABLED") == 1;
	}

	@Override
	public void setEditable(boolean isEditable) {
		biometricsReaderIP.setEditable(isEditable);
		biometricsReaderPort.setEditable(isEditable);
	}
}
