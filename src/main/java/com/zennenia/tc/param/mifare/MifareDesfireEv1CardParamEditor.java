/*
 * Lets a user edit, check, load and store the card settings for one card type, held under a single
 * qualifier in MifareDbParams. createParamPanel builds the Swing fields and wires each edit to
 * fireModification. cfgToPanelImpl reads the stored values, replaces any invalid one with a
 * fallback, and fills the fields. validateEditorImpl checks the field text and may ask the user to
 * confirm. panelToCfgImpl parses the same text and writes it back, so it depends on validation
 * having passed first.
 */
package com.zennenia.tc.param.mifare;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.reader.mifare.DesfireEv1.MifareDesfireEv1Card;
import com.zennenia.tc.reader.mifare.DesfireEv1.MifareDesfireEv1Key;
import com.zennenia.tc.reader.mifare.DesfireEv1.MifareDesfireEv1KeyType;
import com.zennenia.tc.reader.mifare.MifareDbParams;
import com.zennenia.tc.reader.mifare.MifareIdGenMode;
import com.zennenia.tc.reader.mifare.MifareWiegandMode;
import com.zennenia.tc.tools.HelpButton;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.security.SecureRandom;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Every method below dereferences the components created in createParamPanel, so that method must
 * have run before any load, validate or save.
 */
public class MifareDesfireEv1CardParamEditor extends MifareCardParamEditor {

	/**
	 * Each setting has a label, an input and a HelpButton; inputs are text fields except the two
	 * combo boxes. The app key row also has a button that fills in a random key.
	 */
	private JLabel piccMasterKeyLabel;
	private JTextField piccMasterKeyField;
	private JComboBox<MifareDesfireEv1KeyType> piccMasterKeyCombo;
	private HelpButton piccMasterKeyHelp;
	private JLabel aidLabel;
	private JTextField aidField;
	private HelpButton aidHelp;
	private JLabel appMasterKeyLabel;
	private JTextField appMasterKeyField;
	private HelpButton appMasterKeyHelp;
	private JLabel fidLabel;
	private JTextField fidField;
	private HelpButton fidHelp;
	private JLabel offsetLabel;
	private JTextField offsetField;
	private HelpButton offsetHelp;
	private JLabel appKeyLabel;
	private JTextField appKeyField;
	private JButton appKeyGenButton;
	private HelpButton appKeyHelp;
	private JLabel appKeyNumberLabel;
	private JTextField appKeyNumberField;
	private HelpButton appKeyNumberHelp;
	private JLabel idGenModeLabel;
	private JComboBox<MifareIdGenMode> idGenModeCombo;
	private HelpButton idGenModeHelp;

	/**
	 * The app key as last loaded by cfgToPanelImpl, after any fallback to the default AES key.
	 * Validation compares the edited key against it to decide whether to ask for confirmation.
	 */
	private String oldAppKey;

	@Override
	public String getEditorName() {
		return Common.getStr("MifareEditTab.DesfireEv1Editor");
	}

	/**
	 * Every read and write in this editor passes this qualifier as its first argument, so all keys
	 * such as "AID" and "FID" are stored under it.
	 */
	@Override
	protected String getEditorDbQualifier() {
		return MifareDbParams.DESFIRE_EV1_DB_QUALIFIER;
	}

	@Override
	protected boolean validateEditorImpl() {
		String piccMasterKey = piccMasterKeyField.getText().trim();
		MifareDesfireEv1KeyType piccMasterKeyType = (MifareDesfireEv1KeyType) piccMasterKeyCombo.getSelectedItem();
		// The combo's selected key type decides which key text is valid, so the same PICC master
		// key text can pass for one type and fail for another.
		if (!piccMasterKeyType.validateKeyHexString(piccMasterKey)) {
			Common.info(this, Common.getStr("MifareEditTab.DesfireEv1.InvalidPiccMasterKey"));
			return false;
		}

		String aid = aidField.getText().trim();
		// The AID must be exactly six hex digits and not all zero. For example, "00A1B2" passes,
		// while "000000", "12345" and "12345G" fail.
		if (aid.length() != 6 || !aid.matches("[0-9A-Fa-f]+") || aid.equals("000000")) {
			Common.info(this, Common.getStr("MifareEditTab.DesfireEv1.InvalidAid"));
			return false;
		}

		String appMasterKey = appMasterKeyField.getText().trim();
		// The app master key and the app key are both always checked as AES keys, whatever type is
		// chosen for the PICC master key.
		if (!MifareDesfireEv1KeyType.AES.validateKeyHexString(appMasterKey)) {
			Common.info(this, Common.getStr("MifareEditTab.DesfireEv1.InvalidAppMasterKey"));
			return false;
		}

		int fid = -1;
		try {
			fid = Integer.parseInt(fidField.getText().trim(), 16);
		} catch (NumberFormatException ex) {
			Common.info(this, Common.getStr("MifareEditTab.DesfireEv1.InvalidFid"));
			return false;
		}
		// Parsing is hex, so "1F" gives 31 and passes, while "20" gives 32 and fails. A sign such
		// as "-1" parses but fails this range check.
		if (!(fid >= 0x00 && fid <= 0x1F)) {
			Common.info(this, Common.getStr("MifareEditTab.DesfireEv1.InvalidFid"));
			return false;
		}

		// The global Wiegand setting is read here only to get a byte count for the offset bound. A
		// missing or unknown name falls back to W34.
		MifareWiegandMode wiegandMode = MifareWiegandMode.fromName(Globals.get().getString("MF_WIEGAND_MODE"));
		if (wiegandMode == null) {
			wiegandMode = MifareWiegandMode.W34;
		}

		int offset = -1;
		try {
			// On a parse failure, offset keeps -1, which fails the range check below, so bad text
			// and out-of-range values show the same message.
			offset = Integer.parseInt(offsetField.getText().trim(), 16);
		} catch (NumberFormatException ex) {
			// do nothing
		}
		// The highest offset allowed is 0xFFFFFF minus the Wiegand byte count. With a byte count
		// of 4, for example, "FFFFFB" passes and "FFFFFC" fails.
		if (!(offset >= 0x000000 && offset <= (0xFFFFFF - wiegandMode.getByteCount()))) {
			Common.info(this, Common.getStr("MifareEditTab.DesfireEv1.InvalidOffset"));
			return false;
		}

		String appKey = appKeyField.getText().trim();
		if (!MifareDesfireEv1KeyType.AES.validateKeyHexString(appKey)) {
			Common.info(this, Common.getStr("MifareEditTab.DesfireEv1.InvalidAppKey"));
			return false;
		}

		int appKeyNumber = -1;
		try {
			appKeyNumber = Integer.parseInt(appKeyNumberField.getText().trim(), 16);
		} catch (NumberFormatException ex) {
			Common.info(this, Common.getStr("MifareEditTab.DesfireEv1.InvalidAppKeyNumber"));
			return false;
		}
		// Key numbers 0x0..0xD are accepted here.
		if (!(appKeyNumber >= 0x0 && appKeyNumber <= 0xD)) {
			Common.info(this, Common.getStr("MifareEditTab.DesfireEv1.InvalidAppKeyNumber"));
			return false;
		}

		// With key number 0, the trimmed app key and app master key strings must be equal. The
		// comparison is case-sensitive, so keys differing only in letter case are refused.
		if (appKeyNumber==0x0) {
			if (!appMasterKey.equals(appKey)) {
				Common.info(this, Common.getStr("MifareEditTab.DesfireEv1.AppKeyAndAppMasterKeyMustBeTheSame"));
				return false;
			}
		}

		// Warn the user when changing a non-default key
		if (!(MifareDesfireEv1Key.createDefault(MifareDesfireEv1KeyType.AES).getKeyHexString().equals(oldAppKey))
				&& !appKey.equals(oldAppKey)) {
			return Common.askConfirm(this, Common.getStr("MifareEditTab.DesfireEv1.ChangeNonDefaultKey"));
		}

		return true;
	}

	@Override
	protected void panelToCfgImpl() {
		String piccMasterKey = piccMasterKeyField.getText().trim();
		MifareDesfireEv1KeyType piccMasterKeyType = (MifareDesfireEv1KeyType) piccMasterKeyCombo.getSelectedItem();
		String aid = aidField.getText().trim();
		String appMasterKey = appMasterKeyField.getText().trim();
		int fid = Integer.parseInt(fidField.getText().trim(), 16);
		int offset = Integer.parseInt(offsetField.getText().trim(), 16);
		String appKey = appKeyField.getText().trim();
		int appKeyNumber = Integer.parseInt(appKeyNumberField.getText().trim(), 16);
		MifareIdGenMode mode = (MifareIdGenMode) idGenModeCombo.getSelectedItem();

		String qualifier = this.getEditorDbQualifier();
		// Keys are stored as the trimmed text, exactly as typed, so their letter case is kept. The
		// key type and ID generation mode are stored by enum name, which cfgToPanelImpl maps back
		// with fromName.
		MifareDbParams.setString(qualifier, "PICC_MASTER_KEY", piccMasterKey);
		MifareDbParams.setString(qualifier, "PICC_MASTER_KEY_TYPE", piccMasterKeyType.name());
		MifareDbParams.setString(qualifier, "AID", aid);
		MifareDbParams.setString(qualifier, "APP_MASTER_KEY", appMasterKey);
		MifareDbParams.setInt(qualifier, "FID", fid);
		MifareDbParams.setInt(qualifier, "OFFSET", offset);
		MifareDbParams.setString(qualifier, "APP_KEY", appKey);
		MifareDbParams.setInt(qualifier, "APP_KEY_NUMBER", appKeyNumber);

		MifareDbParams.setString(qualifier, "ID_GEN_MODE", mode.name());
	}

	@Override
	protected void cfgToPanelImpl() {
		String qualifier = this.getEditorDbQualifier();

		String piccMasterKey = MifareDbParams.getString(qualifier, "PICC_MASTER_KEY");
		MifareDesfireEv1KeyType piccMasterKeyType = MifareDesfireEv1KeyType
				.fromName(MifareDbParams.getString(qualifier, "PICC_MASTER_KEY_TYPE"));
		if (piccMasterKeyType == null) {
			piccMasterKeyType = MifareDesfireEv1KeyType.DES;
		}
		// If the stored key does not fit its type, both are reset: the type becomes DES and the
		// key becomes the default DES key, even if the stored type name itself was valid.
		if (!piccMasterKeyType.validateKeyHexString(piccMasterKey)) {
			piccMasterKeyType = MifareDesfireEv1KeyType.DES;
			piccMasterKey = MifareDesfireEv1Key.createDefault(piccMasterKeyType).getKeyHexString();
		}
		piccMasterKeyField.setText(piccMasterKey);
		piccMasterKeyCombo.setSelectedItem(piccMasterKeyType);

		String aid = MifareDbParams.getString(qualifier, "AID");
		// The same AID rule as validation applies, and any stored AID that fails it is shown as
		// "108108".
		if (aid.length() != 6 || !aid.matches("[0-9A-Fa-f]+") || aid.equals("000000")) {
			aid = "108108";
		}
		aidField.setText(aid);

		String appMasterKey = MifareDbParams.getString(qualifier, "APP_MASTER_KEY");
		if (!MifareDesfireEv1KeyType.AES.validateKeyHexString(appMasterKey)) {
			appMasterKey = MifareDesfireEv1Key.createDefault(MifareDesfireEv1KeyType.AES).getKeyHexString();
		}
		appMasterKeyField.setText(appMasterKey);

		int fid = MifareDbParams.getInt(qualifier, "FID");
		// FID and offset are shown as zero-padded hex, for example 5 as "05" and 0x1234 as
		// "001234". Out-of-range FIDs fall back to 0, and offsets outside 0..0xFFFFFF fall back to
		// 0.
		if (fid < 0 || fid > 0x1F) {
			fid = 0;
		}
		fidField.setText(String.format("%02X", fid));

		int offset = MifareDbParams.getInt(qualifier, "OFFSET");
		if (offset < 0 || offset > 0xFFFFFF) {
			offset = 0;
		}
		offsetField.setText(String.format("%06X", offset));

		String appKey = MifareDbParams.getString(qualifier, "APP_KEY");
		if (!MifareDesfireEv1KeyType.AES.validateKeyHexString(appKey)) {
			appKey = MifareDesfireEv1Key.createDefault(MifareDesfireEv1KeyType.AES).getKeyHexString();
		}
		appKeyField.setText(appKey);
		// Recorded after the fallback, so a stored invalid key counts as the default key for the
		// confirmation check in validateEditorImpl.
		oldAppKey = appKey;

		int appKeyNumber = MifareDbParams.getInt(qualifier, "APP_KEY_NUMBER");
		if (appKeyNumber < 0x0 || appKeyNumber > 0xD) {
			appKeyNumber = 0x0;
		}
		// Written as unpadded hex, so key number 13 appears as "D", the form validation parses
		// back.
		appKeyNumberField.setText(String.format("%X", appKeyNumber));

		MifareIdGenMode mode = MifareIdGenMode.fromName(MifareDbParams.getString(qualifier, "ID_GEN_MODE"));
		if (mode == null) {
			mode = MifareIdGenMode.AUTO;
		}
		idGenModeCombo.setSelectedItem(mode);
	}

	@Override
	protected JPanel createParamPanel() {
		// One listener is shared by all seven text fields, so any typed change or setText call
		// reports a modification. changedUpdate is left empty because it reports attribute changes
		// rather than text changes.
		DocumentListener documentListener = new DocumentListener() {
			@Override
			public void removeUpdate(DocumentEvent e) {
				fireModification();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				fireModification();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				// no-op
			}
		};

		// A combo selection change raises a DESELECTED event for the old item and a SELECTED event
		// for the new one. Ignoring DESELECTED makes each change of PICC key type report a single
		// modification.
		ItemListener itemListener = new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.DESELECTED) {
					return;
				}

				fireModification();
			}
		};

		piccMasterKeyLabel = new JLabel(Common.getStr("MifareEditTab.DesfireEv1.PiccMasterKey"));
		piccMasterKeyField = new JTextField();
		piccMasterKeyField.getDocument().addDocumentListener(documentListener);
		// The height is fixed at 20 to match the 20-pixel help buttons and key button, while the
		// width stays at the combo's own preference.
		piccMasterKeyCombo = new JComboBox<MifareDesfireEv1KeyType>() {
			@Override
			public Dimension getPreferredSize() {
				return new Dimension(super.getPreferredSize().width, 20);
			}
		};
		for (MifareDesfireEv1KeyType type : MifareDesfireEv1KeyType.values()) {
			piccMasterKeyCombo.addItem(type);
		}
		// Both combos start with no selection, so the first value set by cfgToPanelImpl counts as
		// a real selection change.
		piccMasterKeyCombo.setSelectedItem(null);
		piccMasterKeyCombo.addItemListener(itemListener);
		piccMasterKeyHelp = new HelpButton(Common.getStr("MifareEditTab.DesfireEv1.PiccMasterKeyHelp"));
		piccMasterKeyHelp.setPreferredSize(new Dimension(20, 20));
		aidLabel = new JLabel(Common.getStr("MifareEditTab.DesfireEv1.Aid"));
		aidField = new JTextField();
		aidField.getDocument().addDocumentListener(documentListener);
		aidHelp = new HelpButton(Common.getStr("MifareEditTab.DesfireEv1.AidHelp"));
		aidHelp.setPreferredSize(new Dimension(20, 20));
		appMasterKeyLabel = new JLabel(Common.getStr("MifareEditTab.DesfireEv1.AppMasterKey"));
		appMasterKeyField = new JTextField();
		appMasterKeyField.getDocument().addDocumentListener(documentListener);
		appMasterKeyHelp = new HelpButton(Common.getStr("MifareEditTab.DesfireEv1.AppMasterKeyHelp"));
		appMasterKeyHelp.setPreferredSize(new Dimension(20, 20));
		fidLabel = new JLabel(Common.getStr("MifareEditTab.DesfireEv1.Fid"));
		fidField = new JTextField();
		fidField.getDocument().addDocumentListener(documentListener);
		fidHelp = new HelpButton(Common.getStr("MifareEditTab.DesfireEv1.FidHelp"));
		fidHelp.setPreferredSize(new Dimension(20, 20));
		offsetLabel = new JLabel(Common.getStr("MifareEditTab.DesfireEv1.Offset"));
		offsetField = new JTextField();
		offsetField.getDocument().addDocumentListener(documentListener);
		offsetHelp = new HelpButton(Common.getStr("MifareEditTab.DesfireEv1.OffsetHelp"));
		offsetHelp.setPreferredSize(new Dimension(20, 20));
		appKeyLabel = new JLabel(Common.getStr("MifareEditTab.DesfireEv1.AppKey"));
		appKeyField = new JTextField();
		appKeyField.getDocument().addDocumentListener(documentListener);
		appKeyGenButton = new JButton(Common.getStr("MifareEditTab.DesfireEv1.AppKeyGen"));
		appKeyGenButton.setPreferredSize(new Dimension(200, 20));
		appKeyGenButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				generateKey();
			}
		});
		appKeyHelp = new HelpButton(Common.getStr("MifareEditTab.DesfireEv1.AppKeyHelp"));
		appKeyHelp.setPreferredSize(new Dimension(20, 20));
		appKeyNumberLabel = new JLabel(Common.getStr("MifareEditTab.DesfireEv1.AppKeyNumber"));
		appKeyNumberField = new JTextField();
		appKeyNumberField.getDocument().addDocumentListener(documentListener);
		appKeyNumberHelp = new HelpButton(Common.getStr("MifareEditTab.DesfireEv1.AppKeyNumberHelp"));
		appKeyNumberHelp.setPreferredSize(new Dimension(20, 20));
		idGenModeLabel = new JLabel(Common.getStr("MifareEditTab.DesfireEv1.IdGenMode"));
		idGenModeCombo = new JComboBox<MifareIdGenMode>() {
			@Override
			public Dimension getPreferredSize() {
				return new Dimension(super.getPreferredSize().width, 20);
			}
		};
		idGenModeCombo.addItem(MifareIdGenMode.AUTO);
		idGenModeCombo.addItem(MifareIdGenMode.UID);
		idGenModeCombo.setSelectedItem(null);
		// Unlike the shared item listener, this one does not filter DESELECTED, so switching
		// between AUTO and UID reports two modifications.
		idGenModeCombo.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				fireModification();
			}
		});
		idGenModeHelp = new HelpButton(Common.getStr("MifareEditTab.DesfireEv1.IdGenModeHelp"));
		idGenModeHelp.setPreferredSize(new Dimension(20, 20));

		// The outer grid has three columns: label, input and help button. The input column alone
		// has weight 1.0, so it takes the extra width. Rows 1 to 7 have a 5-pixel top inset to
		// space them apart.
		JPanel paramPanel = new JPanel(new GridBagLayout());
		JPanel panel = null;
		panel = new JPanel(new GridBagLayout());
		// The PICC master key row nests the text field, which stretches, and the type combo in an
		// inner panel, so both share the outer input column.
		panel.add(piccMasterKeyField, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		panel.add(piccMasterKeyCombo, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
		paramPanel.add(piccMasterKeyLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		paramPanel.add(panel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
		paramPanel.add(piccMasterKeyHelp, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		paramPanel.add(aidLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
		paramPanel.add(aidField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		paramPanel.add(aidHelp, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		paramPanel.add(appMasterKeyLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
		paramPanel.add(appMasterKeyField, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		paramPanel.add(appMasterKeyHelp, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		paramPanel.add(fidLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
		paramPanel.add(fidField, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		paramPanel.add(fidHelp, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		paramPanel.add(offsetLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
		paramPanel.add(offsetField, new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		paramPanel.add(offsetHelp, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		// The key number is placed in row 5, above the app key in row 6, even though the app key
		// components are created first.
		paramPanel.add(appKeyNumberLabel, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
		paramPanel.add(appKeyNumberField, new GridBagConstraints(1, 5, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		paramPanel.add(appKeyNumberHelp, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		// The panel variable is reused for a second inner panel, which holds the app key field and
		// its key button for row 6.
		panel = new JPanel(new GridBagLayout());
		panel.add(appKeyField, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		panel.add(appKeyGenButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		paramPanel.add(appKeyLabel, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
		paramPanel.add(panel, new GridBagConstraints(1, 6, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		paramPanel.add(appKeyHelp, new GridBagConstraints(2, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		paramPanel.add(idGenModeLabel, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
		paramPanel.add(idGenModeCombo, new GridBagConstraints(1, 7, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		paramPanel.add(idGenModeHelp, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));

		return paramPanel;
	}

	/**
	 * Builds a 32-character uppercase hex AES key from 16 SecureRandom bytes. Writing it into the
	 * field triggers the document listener, so the change counts as a modification.
	 */
	private void generateKey() {
		String currentKey;
		String defaultKey;
		String key;
		do {
			currentKey = appKeyField.getText().trim();
			defaultKey = MifareDesfireEv1Key.createDefault(MifareDesfireEv1KeyType.AES).getKeyHexString();
			byte[] bytes = new byte[16];
			new SecureRandom().nextBytes(bytes);
			StringBuffer sb = new StringBuffer();
			for (byte b : bytes) {
				// Masking with 0xff turns each signed byte into 0..255, so a byte of -1 becomes
				// "FF", and every byte always gives exactly two digits.
				sb.append(String.format("%02X", b & 0xff));
			}
			key = sb.toString().toUpperCase();
		} while (key.equals(currentKey) || key.equals(defaultKey));
		appKeyField.setText(key);
	}

}
