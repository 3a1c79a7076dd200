/*
 * Builds a Swing editor for one biometric reader direction, whose column names come from the
 * direction letter, and turns its fields into SQL SET fragments. loadFromSql fills the controls
 * from a result row, updateControlsState shows or hides controls for the chosen type and selection
 * kind, and saveToSql appends column assignments to a caller's query. Edits reach outside
 * listeners through modify notifications, while programmatic refills detach the internal listeners
 * so they do not count as edits. On Windows, an EyeLock host combo is filled by an asynchronous
 * device lookup whose result is applied on the event thread.
 */
package com.zennenia.tc.hwtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.EyeLock.hw.EyeLockDevices;
import com.zennenia.tc.OsType;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.reader.biometrics.BiometricsType;
import com.zennenia.tc.tools.validation.IPValueTextFieldValidator;
import com.zennenia.tc.tools.validation.PortValueTextFieldValidator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class BiometricsHwPanel extends JPanel
{
	/**
	 * Port written by saveToSql when the port text is non-empty but fails validation.
	 */
	private static final int BIOSMART_PORT_DEFAULT = 20002;

	/* Objects handling modifications */
		private Vector<ActionListener> m_xModifyListeners = new Vector<ActionListener>();
		public void addModifyListener(ActionListener l)
		{
			m_xModifyListeners.add(l);
		}
		public void removeModifyListener(ActionListener l)
		{
			m_xModifyListeners.remove(l);
		}
		private void notifyModifyListeners()
		{ for(ActionListener l : m_xModifyListeners) l.actionPerformed(null); }

		/**
		 * Listeners told, after an asynchronous EyeLock host refill in loadFromSql, that the
		 * resulting change is not a user edit.
		 */
		private Vector<ActionListener> m_xRevokeModifyListeners = new Vector<ActionListener>();
		public void addRevokeModifyListener(ActionListener l)
		{
			m_xRevokeModifyListeners.add(l);
		}

        /**
         * Despite its name, this removes a listener from the revoke-modify list, not from the
         * modify list.
         */
        public void removeActionListener(ActionListener l)
        {
            m_xRevokeModifyListeners.remove(l);
        }

		private void notifyRevokeModifyListeners()
		{
			for (ActionListener l : m_xRevokeModifyListeners) {
				l.actionPerformed(null);
			}
		}

		/**
		 * Shared by every combo so that any selection change becomes a modify notification;
		 * identity matters because loadFromSql and updateControlsState detach and reattach this
		 * exact instance.
		 */
		private ActionListener m_xActionListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				notifyModifyListeners();
			}
		};

		/**
		 * Text insertions and removals in the IP and port fields count as modifications.
		 */
		private DocumentListener m_xDocumentListener = new DocumentListener()
		{
			public void insertUpdate(DocumentEvent e)
			{
				notifyModifyListeners();
			}

			public void removeUpdate(DocumentEvent e)
			{
				notifyModifyListeners();
			}

			public void changedUpdate(DocumentEvent e) { } // Document attributes changes, not our case.
		};

	private JLabel m_xBiometricsATypeLabel;
	private JComboBox<BiometricsType> m_xBiometricsTypeCombo;
	/* BioSmart */
	private JLabel m_xBiometricsReaderIPLabel;
	private JTextField m_xBiometricsReaderIP;
	private JLabel m_xBiometricsReaderPortLabel;
	private JTextField m_xBiometricsReaderPort;
	private IPValueTextFieldValidator m_xBiometricsReaderAIPValidator;
	private PortValueTextFieldValidator m_xBiometricsReaderAPortValidator;
	/* EyeLock */
	private JLabel m_xELDeviceHostLabel;
	private JComboBox<String> m_xELDeviceHostCombo;
	private JButton m_xELDeviceLightButton;


	/**
	 * Uses absolute positioning with rows 25 pixels apart, at y 10 for the type, 35 for the IP and
	 * 60 for the port.
	 */
	public BiometricsHwPanel()
	{
		setLayout(null);

		// Biometrics direction A
		int yInPanel = 10;

		m_xBiometricsATypeLabel = new JLabel(Common.getStr("HwTab.ParamPanel.Biometrics.ReaderAB.Type"));
		m_xBiometricsATypeLabel.setBounds(25, yInPanel, 50, 20);
		add(m_xBiometricsATypeLabel);

		m_xBiometricsTypeCombo = new JComboBox<BiometricsType>();
		m_xBiometricsTypeCombo.setBounds(75, yInPanel, 200, 20);
		add(m_xBiometricsTypeCombo);
		m_xBiometricsTypeCombo.addActionListener(m_xActionListener);

		yInPanel += 25;

		/* IP */
		m_xBiometricsReaderIPLabel = new JLabel(Common.getStr("HwTab.ParamPanel.Biometrics.ReaderAB.IP"));
		m_xBiometricsReaderIPLabel.setBounds(25, yInPanel, 50, 20);
		add(m_xBiometricsReaderIPLabel);
		m_xBiometricsReaderIP = new JTextField();
		m_xBiometricsReaderIP.setBounds(75, yInPanel, 200, 20);
		add(m_xBiometricsReaderIP);
		m_xBiometricsReaderIP.getDocument().addDocumentListener(m_xDocumentListener);

		yInPanel += 25;

		/* Port */
		m_xBiometricsReaderPortLabel = new JLabel(Common.getStr("HwTab.ParamPanel.Biometrics.ReaderAB.Port"));
		m_xBiometricsReaderPortLabel.setBounds(25, yInPanel, 50, 20);
		add(m_xBiometricsReaderPortLabel);
		m_xBiometricsReaderPort = new JTextField();
		m_xBiometricsReaderPort.setBounds(75, yInPanel, 200, 20);
		add(m_xBiometricsReaderPort);
		m_xBiometricsReaderPort.getDocument().addDocumentListener(m_xDocumentListener);

		m_xBiometricsReaderAIPValidator = new IPValueTextFieldValidator();
		m_xBiometricsReaderAIPValidator.bindTo(m_xBiometricsReaderIP);

		m_xBiometricsReaderAPortValidator = new PortValueTextFieldValidator();
		m_xBiometricsReaderAPortValidator.bindTo(m_xBiometricsReaderPort);

		m_xELDeviceHostLabel = new JLabel(Common.getStr("HwTab.ParamPanel.EyeLock.DeviceAB.Host"));
		m_xELDeviceHostCombo = new JComboBox<String>();

		m_xELDeviceLightButton = new JButton(Common.createImageIcon("icon-tab-hwtab-bulb-small.gif"));
		// The EyeLock host row reuses y 35, the same row as the IP field; updateControlsState
		// keeps only one of the two visible for a given type.
		if (Common.getOsType() == OsType.WINDOWS) {
			yInPanel = 35;
			m_xELDeviceHostLabel.setBounds(25, yInPanel, 50, 20);
			this.add(m_xELDeviceHostLabel);
			m_xELDeviceHostCombo.setBounds(75, yInPanel, 200, 20);
			this.add(m_xELDeviceHostCombo);
			m_xELDeviceHostCombo.addActionListener(m_xActionListener);
			// The button starts at x 275, right where the 200-wide combo at x 75 ends, and is one
			// pixel higher and 22 pixels tall to center it on the 20-pixel row.
			m_xELDeviceLightButton.setBounds(275, yInPanel - 1, 22, 22);
			m_xELDeviceLightButton.setToolTipText(Common.getStr("HwTab.ParamPanel.EyeLock.DeviceAB.Locate"));
			this.add(m_xELDeviceLightButton);
			m_xELDeviceLightButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(final ActionEvent e)
				{
					final EyeLockDevices xEyeLockDevices = new EyeLockDevices();
					// updateControlsState enables this button only for a single device with a
					// non-empty host selected, which keeps the selection non-null here.
					xEyeLockDevices.requestNanoDeviceLocate(m_xELDeviceHostCombo.getSelectedItem().toString());
				}
			});
		}
		// Fills the type list last, after the type combo's listener is attached.
		listAcceptedBiometrics();
	}

	/**
	 * Reads the columns BIO<letter>_TYPE, _IP and _PORT, so the letter "A" reads BIOA_TYPE,
	 * BIOA_IP and BIOA_PORT.
	 */
	public void loadFromSql(final ResultSet xSqlRes, final String sDirectionLetter) throws SQLException
	{  // throws SqlException
		// Listeners are detached so that filling the fields from the database does not report a
		// user modification.
		m_xBiometricsTypeCombo.removeActionListener(m_xActionListener);

		m_xBiometricsReaderIP.getDocument().removeDocumentListener(m_xDocumentListener);
		m_xBiometricsReaderPort.getDocument().removeDocumentListener(m_xDocumentListener);

		BiometricsType eBioType = null;
		try {
			// A stored name that is not a BiometricsType constant leaves the type null, which
			// clears the combo selection.
			eBioType = BiometricsType.valueOf(xSqlRes.getString("BIO" + sDirectionLetter + "_TYPE"));
		} catch(IllegalArgumentException ex) {
		}
		m_xBiometricsTypeCombo.setSelectedItem(eBioType);
		m_xBiometricsReaderIP.setText(xSqlRes.getString("BIO" + sDirectionLetter + "_IP"));
		// JDBC getInt returns 0 for SQL NULL, so a missing port shows as "0".
		m_xBiometricsReaderPort.setText(Integer.toString(xSqlRes.getInt("BIO" + sDirectionLetter + "_PORT")));

		m_xBiometricsTypeCombo.addActionListener(m_xActionListener);

		m_xBiometricsReaderIP.getDocument().addDocumentListener(m_xDocumentListener);
		m_xBiometricsReaderPort.getDocument().addDocumentListener(m_xDocumentListener);

		if (Common.getOsType() == OsType.WINDOWS) {
			// Seeds the host combo with the stored IP so a value is shown before the asynchronous
			// device list arrives.
			m_xELDeviceHostCombo.removeAllItems();
			m_xELDeviceHostCombo.addItem(xSqlRes.getString("BIO" + sDirectionLetter + "_IP"));
			m_xELDeviceHostCombo.setSelectedItem(xSqlRes.getString("BIO" + sDirectionLetter + "_IP"));
			if ((Globals.get().getInt("EYELOCK_ENABLED") == 1) && (eBioType == BiometricsType.EL)) {
				final EyeLockDevices xEyeLockDevices = new EyeLockDevices();
				xEyeLockDevices.addDevicesListListener(new EyeLockDevices.EyeLockDevicesListener() {
					@Override
					public void onDevicesListObtained(final ArrayList<String> devicesList)
					{
						// The device list callback may arrive off the event thread, so the combo
						// is rebuilt through invokeLater.
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run()
							{
								String sSelectedEyelockNanoA = (String) m_xELDeviceHostCombo.getSelectedItem();
								sSelectedEyelockNanoA = (sSelectedEyelockNanoA == null) ? "" : sSelectedEyelockNanoA;
								m_xELDeviceHostCombo.removeAllItems();
								for (final String sName : devicesList) {
									m_xELDeviceHostCombo.addItem(sName);
								}
								// Keeps the stored host selectable even if discovery did not
								// report it, or the saved value would be lost on the next save.
								if (!devicesList.contains(sSelectedEyelockNanoA)) {
									m_xELDeviceHostCombo.addItem(sSelectedEyelockNanoA);
								}
								m_xELDeviceHostCombo.setSelectedItem(sSelectedEyelockNanoA);
								// The host combo keeps its modify listener during this rebuild, so
								// listeners are then told to treat the refill as no edit.
								notifyRevokeModifyListeners();
							}
						});
					}
				});
				xEyeLockDevices.requestNanoDevicesList();
			}
		}
	}

	public void saveToSql(final StringBuilder sQueryBuilder, boolean bSomethingSet, final boolean bMult, String sDirectionLetter)
	{
		final BiometricsType eBioType = (BiometricsType) m_xBiometricsTypeCombo.getSelectedItem();

		// A null selection leaves the stored type as it is; NOT_CHANGE skips the type column so
		// multi-device edits keep each device's type.
		if ((eBioType != null) && !BiometricsType.NOT_CHANGE.equals(eBioType)) {
			if (bSomethingSet) sQueryBuilder.append(",");
			sQueryBuilder.append(" BIO").append(sDirectionLetter).append("_TYPE='")
					.append(eBioType.name()).append("'");
			bSomethingSet = true;
		}

		// Only these network readers store an IP and port; NOT_USED writes just the type.
		if ((eBioType == BiometricsType.BS_FP) || (eBioType == BiometricsType.BS_PV) || (eBioType == BiometricsType.ANVIZ)) {
			if (!bMult) {
				if (bSomethingSet) sQueryBuilder.append(",");
				sQueryBuilder.append(" BIO").append(sDirectionLetter).append("_IP='")
						.append(m_xBiometricsReaderAIPValidator.validate() ? m_xBiometricsReaderIP.getText() : "")
						.append("'");
				bSomethingSet = true;
			}
			// An empty port field leaves the stored port untouched; a non-empty invalid one, such
			// as "abc", writes 20002.
			if (!m_xBiometricsReaderPort.getText().equals("")) {
				if (bSomethingSet) sQueryBuilder.append(",");
				sQueryBuilder.append(" BIO").append(sDirectionLetter).append("_PORT=")
						.append(m_xBiometricsReaderAPortValidator.validate() ?
								this.m_xBiometricsReaderPort.getText() : BIOSMART_PORT_DEFAULT);
				bSomethingSet = true;
			}
		}

		if ((eBioType == BiometricsType.EL) && (Common.getOsType() == OsType.WINDOWS)) {
			if (!bMult) {
				if (bSomethingSet) sQueryBuilder.append(",");
				sQueryBuilder.append(" BIO").append(sDirectionLetter).append("_IP='")
						.append(m_xELDeviceHostCombo.getSelectedItem() != null ? escapeSqlText(m_xELDeviceHostCombo.getSelectedItem().toString()) : "")
						.append("'");
				bSomethingSet = true;
			}
		}
	}

	/**
	 * Doubles each single quote so the value stays inside a quoted SQL literal, for example a'b
	 * becomes a''b.
	 */
	private static String escapeSqlText(final String sValue)
	{
		return sValue.replace("'", "''");
	}

	/**
	 * Clears and refills the type list in a fixed order; NOT_CHANGE is left out and added only by
	 * updateControlsState.
	 */
	private void listAcceptedBiometrics()
	{
		m_xBiometricsTypeCombo.removeAllItems();
		m_xBiometricsTypeCombo.addItem(BiometricsType.NOT_USED);
		m_xBiometricsTypeCombo.addItem(BiometricsType.BS_FP);
		m_xBiometricsTypeCombo.addItem(BiometricsType.BS_PV);
		m_xBiometricsTypeCombo.addItem(BiometricsType.EL);
		m_xBiometricsTypeCombo.addItem(BiometricsType.ANVIZ);
	}

	/**
	 * Reads the current type before rebuilding the list, then restores it, so the rebuild keeps
	 * the user's choice and fires no modify events while the listener is detached.
	 */
	public void updateControlsState(final HwTabV2.SelectionKind eSelectionKind)
	{
		m_xBiometricsTypeCombo.setToolTipText(null);
		m_xBiometricsTypeCombo.removeActionListener(m_xActionListener);
		final BiometricsType eBioType = (BiometricsType) m_xBiometricsTypeCombo.getSelectedItem();

		// Hide IP control if 'not used'
		if (eSelectionKind != HwTabV2.SelectionKind.SINGLE_DEV) {
			m_xBiometricsReaderIPLabel.setVisible(false);
			m_xBiometricsReaderIP.setVisible(false);
			m_xELDeviceHostLabel.setVisible(false);
			m_xELDeviceHostCombo.setVisible(false);
			m_xELDeviceLightButton.setVisible(false);
		} else {
			if ((eBioType == BiometricsType.BS_FP) || (eBioType == BiometricsType.BS_PV) || (eBioType == BiometricsType.ANVIZ)) {
				m_xBiometricsReaderIPLabel.setVisible(true);
				m_xBiometricsReaderIP.setVisible(true);
			} else {
				m_xBiometricsReaderIPLabel.setVisible(false);
				m_xBiometricsReaderIP.setVisible(false);
			}
			m_xELDeviceHostLabel.setVisible(eBioType == BiometricsType.EL);
			m_xELDeviceHostCombo.setVisible(eBioType == BiometricsType.EL);
			m_xELDeviceLightButton.setVisible(eBioType == BiometricsType.EL);
		}

		// Hide port control if 'not used'
		if ((eBioType == BiometricsType.BS_FP) || (eBioType == BiometricsType.BS_PV) || (eBioType == BiometricsType.ANVIZ)) {
			m_xBiometricsReaderPortLabel.setVisible(true);
			m_xBiometricsReaderPort.setVisible(true);
		} else {
			m_xBiometricsReaderPortLabel.setVisible(false);
			m_xBiometricsReaderPort.setVisible(false);
		}
		listAcceptedBiometrics();
		// Multi-device edits offer NOT_CHANGE so the type can be left as it is per device; a
		// single device cannot pick it.
		if (eSelectionKind != HwTabV2.SelectionKind.SINGLE_DEV) {
			boolean isNotChangedAdded = false;
			for (int i = 0; i < m_xBiometricsTypeCombo.getItemCount(); i++) {
				if (m_xBiometricsTypeCombo.getItemAt(i).equals(BiometricsType.NOT_CHANGE)) {
					isNotChangedAdded = true;
					break;
				}
			}
			if (!isNotChangedAdded) {
				m_xBiometricsTypeCombo.addItem(BiometricsType.NOT_CHANGE);
				m_xBiometricsTypeCombo.setSelectedItem(BiometricsType.NOT_CHANGE);
			}
		} else {
			m_xBiometricsTypeCombo.removeItem(BiometricsType.NOT_CHANGE);
		}
		// Restores the type read before the rebuild; when that was NOT_CHANGE and a single device
		// is now selected, the item was just removed and the combo keeps whatever it already
		// holds.
		m_xBiometricsTypeCombo.setSelectedItem(eBioType);

		if ((eBioType != null) && (eBioType != BiometricsType.NOT_USED) && (eBioType != BiometricsType.NOT_CHANGE)) {
			m_xBiometricsTypeCombo.setToolTipText(eBioType.getToolTip());
		}
		m_xBiometricsTypeCombo.addActionListener(m_xActionListener);
		// When EyeLock is enabled on Windows, this overrides the earlier host visibility, showing
		// the host row for EL even with several devices but disabling it so it cannot be edited.
		if ((Common.getOsType() == OsType.WINDOWS) && (Globals.get().getInt("EYELOCK_ENABLED") == 1)) {
			m_xELDeviceHostLabel.setVisible(eBioType == BiometricsType.EL);
			m_xELDeviceHostCombo.setVisible(eBioType == BiometricsType.EL);
			m_xELDeviceHostCombo.setEnabled(eSelectionKind == HwTabV2.SelectionKind.SINGLE_DEV);
			m_xELDeviceLightButton.setVisible(eBioType == BiometricsType.EL);
			String sSelectedEyeLockNanoDevice = (String) m_xELDeviceHostCombo.getSelectedItem();
			sSelectedEyeLockNanoDevice = (sSelectedEyeLockNanoDevice != null) ? sSelectedEyeLockNanoDevice : "";
			m_xELDeviceLightButton.setEnabled(
					(eSelectionKind == HwTabV2.SelectionKind.SINGLE_DEV) && !sSelectedEyeLockNanoDevice.isEmpty());
			if (eBioType == BiometricsType.EL) {
				final EyeLockDevices xEyeLockDevices = new EyeLockDevices();
				xEyeLockDevices.addDevicesListListener(new EyeLockDevices.EyeLockDevicesListener() {
					@Override
					public void onDevicesListObtained(final ArrayList<String> devicesList)
					{
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run()
							{
								// Unlike the refill in loadFromSql, the listener is detached here
								// so rebuilding the host list never reports a modification.
								m_xELDeviceHostCombo.removeActionListener(m_xActionListener);
								String sSelectedEyelockNanoA = (String) m_xELDeviceHostCombo.getSelectedItem();
								sSelectedEyelockNanoA = (sSelectedEyelockNanoA == null) ? "" : sSelectedEyelockNanoA;
								m_xELDeviceHostCombo.removeAllItems();
								for (final String sName : devicesList) {
									m_xELDeviceHostCombo.addItem(sName);
								}
								// A current host missing from the discovered list is appended so
								// the selection survives the refill.
								if (!devicesList.contains(sSelectedEyelockNanoA)) {
									m_xELDeviceHostCombo.addItem(sSelectedEyelockNanoA);
								}
								m_xELDeviceHostCombo.setSelectedItem(sSelectedEyelockNanoA);
								m_xELDeviceHostCombo.addActionListener(m_xActionListener);
							}
						});
					}
				});
				xEyeLockDevices.requestNanoDevicesList();
			}
		}
	}
}
