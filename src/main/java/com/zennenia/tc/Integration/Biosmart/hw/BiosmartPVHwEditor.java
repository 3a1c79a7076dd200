/*
 * Swing panel for editing the IP and port of a palm-vein biometrics reader, built the same way as
 * the fingerprint editor in the same package. Values move between the two fields and a
 * BiometricHwDataHolder under the keys "IP" and "PORT". Each document change triggers
 * notifyNotifierListeners. Activation needs both the Biosmart licence module and the global
 * BS_PV_ENABLED set to 1.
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

public class BiosmartPVHwEditor extends BiometricHwDataEditor {

	private final IpV4TextField biometricsReaderIP;
	private final NumberTextField biometricsReaderPort;

	public BiosmartPVHwEditor() {
		setLayout(new GridBagLayout());

		JLabel biometricsReaderIPLabel = new JLabel(Common.getStr("HwTab.ParamPanel.Biometrics.ReaderAB.IP"));
		biometricsReaderIP = new IpV4TextField();

		JLabel biometricsReaderPortLabel = new JLabel(Common.getStr("HwTab.ParamPanel.Biometrics.ReaderAB.Port"));
		biometricsReaderPort = NumberTextField.getPortTextField();
		// The port field starts at 20002 before any data is loaded, matching the default held in
		// getHolderWithDefaultValues. The IP field starts empty.
		biometricsReaderPort.setValue(20002);

		// Grid rows 1 and 2 hold the IP and port. Labels have zero weight and a 5-pixel right
		// inset, and the fields span two columns and take all extra width.
		add(biometricsReaderIPLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
		add(biometricsReaderIP, new GridBagConstraints(1, 1, 2, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
		add(biometricsReaderPortLabel, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
		add(biometricsReaderPort, new GridBagConstraints(1, 2, 2, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));

		DocumentListener documentListener = new Common.DocumentListenerAdapter(e -> notifyNotifierListeners());
		biometricsReaderIP.getDocument().addDocumentListener(documentListener);
		biometricsReaderPort.getDocument().addDocumentListener(documentListener);
	}

	@Override
	public void setDataImplementation(BiometricHwDataHolder data) {
		biometricsReaderIP.setText(data.getValue("IP"));
		// Integer.parseInt fails with NumberFormatException if PORT is missing or not a plain
		// integer, so callers must supply a numeric string such as "20002".
		biometricsReaderPort.setValue(Integer.parseInt(data.getValue("PORT")));
	}

	@Override
	public BiometricHwDataHolder getData() {
		BiometricHwDataHolder dataHolder = new BiometricHwDataHolder();
		dataHolder.putParam("IP", biometricsReaderIP.getText());
		// The text is stored unparsed. Whatever the port field shows is what setDataImplementation
		// will later parse.
		dataHolder.putParam("PORT", biometricsReaderPort.getText());
		return dataHolder;
	}

	@Override
	public BiometricHwDataHolder getHolderWithDefaultValues() {
		BiometricHwDataHolder dataHolder = new BiometricHwDataHolder();
		dataHolder.putParam("IP", "0.0.0.0");
		dataHolder.putParam("PORT", String.valueOf(20002));
		return dataHolder;
	}

	@Override
	public String getBiometricType() {
		return BiometricsType.BS_PV.name();
	}

	@Override
	public boolean isActivated() {
		// Both conditions must hold. If the licence flag is false, BS_PV_ENABLED is never
		// consulted.
		return ModuleManager.get().getBool(LicenceField.MODULE_BIOSMART)
				&& Globals.get().getInt("BS_PV_ENABLED") == 1;
	}

	@Override
	public void setEditable(boolean isEditable) {
		biometricsReaderIP.setEditable(isEditable);
		biometricsReaderPort.setEditable(isEditable);
	}
}
