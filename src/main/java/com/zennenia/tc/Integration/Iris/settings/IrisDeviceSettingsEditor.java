/*
 * Swing panel for editing the iris service address and the W26 standard, read and written as an
 * IrisDeviceSettingsHolder. Every text edit revalidates the address and notifies listeners, while
 * combo-box changes only notify. After trimming and lowercasing, the address is invalid when it is
 * blank or one of the loopback values. An invalid address gets an error outline on the field and
 * clears ipValid, which the owning editor queries.
 */
package com.zennenia.tc.Integration.Iris.settings;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Objects;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentListener;

import lombok.Getter;

public class IrisDeviceSettingsEditor extends SwingPanelDataEditor<IrisDeviceSettingsHolder>
{
	private static final String DEVICE_SETTINGS_IP = "BiometricsEditTab.Iris.DeviceSettings.IP";
	private static final String DEVICE_SETTINGS_W26 = "BiometricsEditTab.Iris.DeviceSettings.W26";
	private static final String IP_HELP_INFO_LOCALE = "BiometricsEditTab.Iris.DeviceSettings.IP.HelpInfo";
	private static final String W26_HELP_INFO_LOCALE = "BiometricsEditTab.Iris.DeviceSettings.W26.HelpInfo";
	/**
	 * Public parameter names for the stored settings, used by IrisEditor when reading and writing
	 * the integration data.
	 */
	public static final String READERS_IRIS_SERVICE_ADDRESS = "READERS_IRIS_SERVICE_ADDRESS";
	public static final String READERS_IRIS_W26_STANDARD = "READERS_IRIS_W26_STANDARD";
	private static final Dimension FIELD_SIZE = new Dimension(200, 20);
	/**
	 * Compared after lowercasing and trimming, so " LocalHost " is rejected just like localhost.
	 */
	private static final String INVALID_ADDRESS_1 = "localhost";
	private static final String INVALID_ADDRESS_2 = "127.0.0.1";
	private static final String INVALID_ADDRESS_3 = "::1";
	private static final String[] W26_STANDARD_VALUES = {"HID", "EM-Marine"};
	private final JTextField serviceIpField;
	private final JComboBox<String> w26StandardComboBox;
	/**
	 * Set only by validateIP and false until the first text change or setData.
	 */
	@Getter
	private boolean ipValid;

	public IrisDeviceSettingsEditor()
	{
		this.setLayout(new GridBagLayout());
		JLabel ipLabel = new JLabel(Common.getStr(DEVICE_SETTINGS_IP));
		serviceIpField = new JTextField();
		serviceIpField.setPreferredSize(FIELD_SIZE);
		serviceIpField.getDocument().addDocumentListener(ipFieldDocumentListener());
		HelpButton ipHelpButton = new HelpButton(Common.getStr(IP_HELP_INFO_LOCALE));
		JLabel w26Label = new JLabel(Common.getStr(DEVICE_SETTINGS_W26));
		w26StandardComboBox = new JComboBox<>(W26_STANDARD_VALUES);
		// Combo changes need no validation, so they only notify listeners.
		w26StandardComboBox.addActionListener(e -> this.notifyNotifierListeners());
		HelpButton w26HelpInfo = new HelpButton(Common.getStr(W26_HELP_INFO_LOCALE));
		// Row 0 holds the address label, field and help button, and row 1 holds the W26 label,
		// combo and help button. Only the middle column gets horizontal weight.
		this.add(ipLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
		this.add(serviceIpField, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
		this.add(ipHelpButton, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.add(w26Label, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
		this.add(w26StandardComboBox, new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.add(w26HelpInfo, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	}

	private DocumentListener ipFieldDocumentListener()
	{
		return new Common.DocumentListenerAdapter(e -> {
			validateIP();
			this.notifyNotifierListeners();
		});
	}

	private void validateIP()
	{
		String ipText = serviceIpField.getText().toLowerCase().trim();
		if (ipText.isBlank() || ipText.equals(INVALID_ADDRESS_1) || ipText.equals(INVALID_ADDRESS_2) || ipText.equals(INVALID_ADDRESS_3))
		{
			ipValid = false;
			// Sets an error outline hint on the field; the null value in the else branch removes
			// it.
			serviceIpField.putClientProperty("JComponent.outline", "error");
		} else
		{
			ipValid = true;
			serviceIpField.putClientProperty("JComponent.outline", null);
		}
	}

	@Override
	protected void setDataImplementation(IrisDeviceSettingsHolder data)
	{
		serviceIpField.setText(data.serviceIpAddress());
		w26StandardComboBox.setSelectedItem(data.w26Standard());
		// Revalidates explicitly so ipValid reflects the loaded address, whatever document events
		// setText fired.
		validateIP();
	}

	@Override
	public IrisDeviceSettingsHolder getData() throws IncompleteEntityException
	{
		// The address is trimmed but not lowercased. requireNonNull guards the combo selection,
		// which starts at the first standard.
		return new IrisDeviceSettingsHolder(serviceIpField.getText().trim(), (String) Objects.requireNonNull(w26StandardComboBox.getSelectedItem()));
	}
}
