/*
 * A Swing panel that edits the settings kept in the "P_BY" section of MifareDbParams and can start
 * a card emission task built from those settings. cfgToControl reads the stored values, swaps any
 * value that breaks a rule for a fixed default, and fills the fields. validateControl checks the
 * fields against the same rules, and controlToCfg writes them back. Edits to the checkbox or to
 * any field reach the parent through fireModification. The emission button only forwards its event
 * to the listener; performEmission creates a ByEmissionTask, gives it to the reader and shows a
 * wait dialog, which a reader callback later closes.
 */
package com.zennenia.tc.param.mifare.PlusBy;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.mifare.MifareCardReaderTaskWaitDialog;
import com.zennenia.tc.param.mifare.MifareEditorControl;
import com.zennenia.tc.reader.DesktopReadersManager;
import com.zennenia.tc.reader.mifare.BLE.LocalizedEnum;
import com.zennenia.tc.reader.mifare.MifareDbParams;
import com.zennenia.tc.reader.mifare.Plus.ByEmissionTask;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.dralevel.reader.pcsc.DescribedPcscException;
import com.dralevel.reader.pcsc.PcscCardReaderTaskListener;
import com.dralevel.reader.pcsc.PcscException;
import com.dralevel.reader.pcsc.mifare.Plus.MifarePlusType;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.security.SecureRandom;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Only one task may run at a time. performEmission sets task, each reader callback clears it, and
 * a second performEmission while task is set throws.
 */
public class MifarePlusByControl extends MifareEditorControl implements PcscCardReaderTaskListener {
	private final JCheckBox useCheckbox;
	private final FilterableComboBox typeCombo;
	private final JPanel controlsPanel;
	private final JTextField sectorField;
	private final JTextField keyField;
	private final JTextField idField;
	private final JTextField masterKeyField;
	private final JTextField configurationKeyField;
	private final JTextField sl2SwitchKeyField;
	private final JTextField sl3SwitchKeyField;
	/**
	 * Set only while cfgToControl writes the fields. The document and item listeners then treat
	 * the setText and setSelectedItem calls as loading rather than as user edits.
	 */
	private boolean loading = false;
	/**
	 * Receives the emission button's action event. While it is null, the button does nothing.
	 */
	private ActionListener listener;
	/**
	 * The wait dialog shown by performEmission. disposeDialog disposes it on the event thread and
	 * resets it to null.
	 */
	private MifareCardReaderTaskWaitDialog dialog;
	private ByEmissionTask task;

	MifarePlusByControl() {
		setLayout(new GridBagLayout());

		controlsPanel = new JPanel(new GridBagLayout());

		useCheckbox = new JCheckBox(Common.getStr("MifareEditTab.PlusBy.Use"));
		// The key panel is shown only while the box is checked. cfgToControl calls setSelected,
		// which fires no action event, so loading does not reach this listener.
		useCheckbox.addActionListener(e -> {
			controlsPanel.setVisible(useCheckbox.isSelected());
			fireModification();
		});

		typeCombo = new FilterableComboBox(LocalizedEnum.of(MifarePlusType.class, "Mifare.Plus.Type."));
		sectorField = new TextFieldWithContextMenu();
		keyField = new TextFieldWithContextMenu();
		idField = new TextFieldWithContextMenu();
		masterKeyField = new TextFieldWithContextMenu();
		configurationKeyField = new TextFieldWithContextMenu();
		sl2SwitchKeyField = new TextFieldWithContextMenu();
		sl3SwitchKeyField = new TextFieldWithContextMenu();

		// All seven text fields share this listener. changedUpdate reports only attribute changes,
		// so it is left empty and text edits arrive through insert and remove.
		DocumentListener l = new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				if (!loading) {
					fireModification();
				}
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				if (!loading) {
					fireModification();
				}
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
			}
		};

		// A user's choice produces a DESELECTED event and a SELECTED event. Reacting only to
		// SELECTED reports one modification per choice instead of two.
		typeCombo.addItemListener(e -> {
			if ((e.getStateChange() == ItemEvent.SELECTED) && !loading) {
				fireModification();
			}
		});

		sectorField.getDocument().addDocumentListener(l);
		keyField.getDocument().addDocumentListener(l);
		idField.getDocument().addDocumentListener(l);
		masterKeyField.getDocument().addDocumentListener(l);
		configurationKeyField.getDocument().addDocumentListener(l);
		sl2SwitchKeyField.getDocument().addDocumentListener(l);
		sl3SwitchKeyField.getDocument().addDocumentListener(l);

		JLabel typeLabel = new JLabel(Common.getStr("MifareEditTab.PlusBy.Type"));
		JLabel sectorLabel = new JLabel(Common.getStr("MifareEditTab.PlusBy.Sector"));
		JLabel keyLabel = new JLabel(Common.getStr("MifareEditTab.PlusBy.Key"));
		JLabel idLabel = new JLabel(Common.getStr("MifareEditTab.PlusBy.Id"));
		JLabel masterKeyLabel = new JLabel(Common.getStr("MifareEditTab.PlusBy.MasterKey"));
		JLabel configurationKeyLabel = new JLabel(Common.getStr("MifareEditTab.PlusBy.ConfigurationKey"));
		JLabel sl2SwitchKeyLabel = new JLabel(Common.getStr("MifareEditTab.PlusBy.Sl2SwitchKey"));
		JLabel sl3SwitchKeyLabel = new JLabel(Common.getStr("MifareEditTab.PlusBy.Sl3SwitchKey"));

		HelpButton sectorHelp = new HelpButton(Common.getStr("MifareEditTab.PlusBy.SectorHelp"));
		HelpButton keyHelp = new HelpButton(Common.getStr("MifareEditTab.PlusBy.KeyHelp"));
		HelpButton idHelp = new HelpButton(Common.getStr("MifareEditTab.PlusBy.IdHelp"));
		HelpButton masterKeyHelp = new HelpButton(Common.getStr("MifareEditTab.PlusBy.MasterKeyHelp"));
		HelpButton configurationKeyHelp = new HelpButton(Common.getStr("MifareEditTab.PlusBy.ConfigurationKeyHelp"));
		HelpButton sl2SwitchKeyHelp = new HelpButton(Common.getStr("MifareEditTab.PlusBy.Sl2SwitchKeyHelp"));
		HelpButton sl3SwitchKeyHelp = new HelpButton(Common.getStr("MifareEditTab.PlusBy.Sl3SwitchKeyHelp"));

		JButton keygenButton = new JButton(Common.getStr("MifareEditTab.PlusBy.Keygen"));
		JButton emmisionButton = new JButton(Common.getStr("MifareEditTab.PlusBy.Emission"));

		// Every help button is fixed at 20 by 20 pixels, so column 2 stays narrow.
		sectorHelp.setPreferredSize(new Dimension(20, 20));
		keyHelp.setPreferredSize(new Dimension(20, 20));
		idHelp.setPreferredSize(new Dimension(20, 20));
		masterKeyHelp.setPreferredSize(new Dimension(20, 20));
		configurationKeyHelp.setPreferredSize(new Dimension(20, 20));
		sl2SwitchKeyHelp.setPreferredSize(new Dimension(20, 20));
		sl3SwitchKeyHelp.setPreferredSize(new Dimension(20, 20));
		
		keygenButton.setFocusPainted(false);
		keygenButton.addActionListener(e -> generateKey());
		
		emmisionButton.setFocusPainted(false);
		// The button does not start the emission itself. The event is passed to the listener set
		// by setEmissionListener, and whoever handles it decides whether to call performEmission.
		emmisionButton.addActionListener(e -> {
			if (listener != null) {
				listener.actionPerformed(e);
			}
		});
		
		// The grid has three columns: the label in column 0, the field in column 1 (weightx 1, so
		// it takes all extra width) and the help button in column 2. The type combo has no help
		// button, so it spans columns 1 and 2. The two buttons span all three columns in rows 8
		// and 9.
		controlsPanel.add(typeLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		controlsPanel.add(typeCombo, new GridBagConstraints(1, 0, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		controlsPanel.add(sectorLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		controlsPanel.add(sectorField, new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		controlsPanel.add(sectorHelp, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		controlsPanel.add(keyLabel, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		controlsPanel.add(keyField, new GridBagConstraints(1, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		controlsPanel.add(keyHelp, new GridBagConstraints(2, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		controlsPanel.add(idLabel, new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		controlsPanel.add(idField, new GridBagConstraints(1, 3, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		controlsPanel.add(idHelp, new GridBagConstraints(2, 3, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		controlsPanel.add(masterKeyLabel, new GridBagConstraints(0, 4, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		controlsPanel.add(masterKeyField, new GridBagConstraints(1, 4, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		controlsPanel.add(masterKeyHelp, new GridBagConstraints(2, 4, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		controlsPanel.add(configurationKeyLabel, new GridBagConstraints(0, 5, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		controlsPanel.add(configurationKeyField, new GridBagConstraints(1, 5, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		controlsPanel.add(configurationKeyHelp, new GridBagConstraints(2, 5, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		controlsPanel.add(sl2SwitchKeyLabel, new GridBagConstraints(0, 6, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		controlsPanel.add(sl2SwitchKeyField, new GridBagConstraints(1, 6, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		controlsPanel.add(sl2SwitchKeyHelp, new GridBagConstraints(2, 6, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		controlsPanel.add(sl3SwitchKeyLabel, new GridBagConstraints(0, 7, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		controlsPanel.add(sl3SwitchKeyField, new GridBagConstraints(1, 7, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		controlsPanel.add(sl3SwitchKeyHelp, new GridBagConstraints(2, 7, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		controlsPanel.add(keygenButton, new GridBagConstraints(0, 8, 3, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		controlsPanel.add(emmisionButton, new GridBagConstraints(0, 9, 3, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

		add(useCheckbox, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		// The panel gets both weights and BOTH fill, so it takes all the space below the checkbox.
		add(controlsPanel, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.LINE_START, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
	}
	
	void setEmissionListener(ActionListener listener) {
		this.listener = listener;
	}

	/**
	 * The field texts are parsed without checks, so validateControl must pass first. Otherwise
	 * parseLong or parseInt throws NumberFormatException, and requireNonNull throws if no type is
	 * selected.
	 */
	void performEmission() {
		// A new task is refused while the previous one has not yet reported back through a
		// callback.
		if (task != null) {
			throw new IllegalStateException();
		}

		task = new ByEmissionTask(
			Long.parseLong(idField.getText().trim()),
			Integer.parseInt(sectorField.getText().trim()),
			Common.hexStringToBytes(keyField.getText().trim()),
			Common.hexStringToBytes(masterKeyField.getText().trim()),
			Common.hexStringToBytes(configurationKeyField.getText().trim()),
			Common.hexStringToBytes(sl2SwitchKeyField.getText().trim()),
			Common.hexStringToBytes(sl3SwitchKeyField.getText().trim()),
			((LocalizedEnum<MifarePlusType>) Objects.requireNonNull(typeCombo.getSelectedItem())).getValue()
		);
		// The listener is attached before the reader receives the task, so a callback fired as
		// soon as the reader starts still reaches this control.
		task.addListener(this);
		try {
			DesktopReadersManager.get().getMifareCardReader().setMifareCardReaderTask(task);
		} catch (PcscException ex) {
			// If the reader rejects the task, the error's identifier is looked up as a message key
			// and shown, and no wait dialog opens.
			Common.logException(ex);
			Common.error(SwingUtilities.getAncestorOfClass(JDialog.class, this), Common.getStr(((DescribedPcscException) (Object) ex).getErrorIdentifier()));
			return;
		}

		// The wait dialog is owned by the nearest enclosing JDialog and is given the task. It
		// stays open until a callback runs disposeDialog.
		dialog = new MifareCardReaderTaskWaitDialog((JDialog) SwingUtilities.getAncestorOfClass(JDialog.class, this), task);
		dialog.setVisible(true);
	}

	/**
	 * The fields are checked in display order, and checking stops at the first bad one with its
	 * own message. When the box is unchecked nothing is checked, which matches controlToCfg: it
	 * then stores only the enabled flag.
	 */
	@Override
	public boolean validateControl() {
		if (!useCheckbox.isSelected()) {
			return true;
		}

		int sector;
		try {
			sector = Integer.parseInt(sectorField.getText().trim());
		} catch (NumberFormatException ex) {
			Common.info(this, Common.getStr("MifareEditTab.PlusBy.WrongSector"));
			return false;
		}
		// Sectors 2 to 39 are accepted except 32, 33 and 34. For example, 31 passes, while 1, 33
		// and 40 fail.
		if ((sector < 0) || (sector > 39) || (sector == 0) || (sector == 1) || (sector == 32) || (sector == 33) || (sector == 34)) {
			Common.info(this, Common.getStr("MifareEditTab.PlusBy.WrongSector"));
			return false;
		}

		String key = keyField.getText().trim();
		// The key must be exactly 32 hex digits, in either case. The text is trimmed first, so
		// surrounding spaces are allowed. A 31-digit key or one that contains G fails.
		if ((key.length() != 32) || !key.matches("[0-9A-Fa-f]+")) {
			Common.info(this, Common.getStr("MifareEditTab.PlusBy.WrongKey"));
			return false;
		}

		long id;
		try {
			id = Long.parseLong(idField.getText().trim());
		} catch (NumberFormatException ex) {
			Common.info(this, Common.getStr("MifareEditTab.PlusBy.WrongId"));
			return false;
		}
		// The ID must be a 16-digit decimal number. A leading zero fails: 0123456789012345 parses
		// to a 15-digit value below the lower bound.
		if ((id < 1000000000000000L) || (id > 9999999999999999L)) {
			Common.info(this, Common.getStr("MifareEditTab.PlusBy.WrongId"));
			return false;
		}

		// The four remaining keys follow the same 32-hex-digit rule as the key above, each with
		// its own message.
		String masterKey = masterKeyField.getText().trim();
		if ((masterKey.length() != 32) || !masterKey.matches("[0-9A-Fa-f]+")) {
			Common.info(this, Common.getStr("MifareEditTab.PlusBy.WrongMasterKey"));
			return false;
		}

		String configurationKey = configurationKeyField.getText().trim();
		if ((configurationKey.length() != 32) || !configurationKey.matches("[0-9A-Fa-f]+")) {
			Common.info(this, Common.getStr("MifareEditTab.PlusBy.WrongConfigurationKey"));
			return false;
		}

		String sl2SwitchKey = sl2SwitchKeyField.getText().trim();
		if ((sl2SwitchKey.length() != 32) || !sl2SwitchKey.matches("[0-9A-Fa-f]+")) {
			Common.info(this, Common.getStr("MifareEditTab.PlusBy.WrongSl2SwitchKey"));
			return false;
		}

		String sl3SwitchKey = sl3SwitchKeyField.getText().trim();
		if ((sl3SwitchKey.length() != 32) || !sl3SwitchKey.matches("[0-9A-Fa-f]+")) {
			Common.info(this, Common.getStr("MifareEditTab.PlusBy.WrongSl3SwitchKey"));
			return false;
		}

		return true;
	}

	/**
	 * Stored values that break the rules in validateControl are replaced with defaults instead of
	 * being reported. An unknown type becomes PLUS_S, a bad sector becomes 31, and a bad ID
	 * becomes the lowest 16-digit value.
	 */
	@Override
	public void cfgToControl() {
		// Any positive ENABLED value counts as on, and zero or a negative value counts as off.
		boolean isUsed = MifareDbParams.getInt("P_BY", "ENABLED") > 0;

		useCheckbox.setSelected(isUsed);
		controlsPanel.setVisible(isUsed);

		MifarePlusType type = MifarePlusType.fromName(MifareDbParams.getString("P_BY", "TYPE"));
		if (type == null) {
			type = MifarePlusType.PLUS_S;
		}

		int sector = MifareDbParams.getInt("P_BY", "SECTOR");
		if ((sector < 0) || (sector > 39) || (sector == 0) || (sector == 1) || (sector == 32) || (sector == 33) || (sector == 34)) {
			sector = 31;
		}

		// A stored KEY that fails the 32-hex-digit check is replaced by a fixed default key.
		String key = MifareDbParams.getString("P_BY", "KEY");
		if ((key.length() != 32) || !key.matches("[0-9A-Fa-f]+")) {
			key = "4C005EB6652F4D5B9D3AB8187BDB28D1";
		}

		// -1 stands for an ID that could not be parsed, so the range check below replaces it. For
		// example, a stored "abc" ends up as 1000000000000000.
		long id = -1L;
		try {
			id = Long.parseLong(MifareDbParams.getString("P_BY", "ID"));
		} catch (NumberFormatException e) {
		}
		if ((id < 1000000000000000L) || (id > 9999999999999999L)) {
			id = 1000000000000000L;
		}

		String masterKey = MifareDbParams.getString("P_BY", "MASTER_KEY");
		if ((masterKey.length() != 32) || !masterKey.matches("[0-9A-Fa-f]+")) {
			masterKey = "00000000000000000000000000000000";
		}

		String configurationKey = MifareDbParams.getString("P_BY", "CONFIGURATION_KEY");
		if ((configurationKey.length() != 32) || !configurationKey.matches("[0-9A-Fa-f]+")) {
			configurationKey = "00000000000000000000000000000000";
		}

		String sl2SwitchKey = MifareDbParams.getString("P_BY", "SL2_KEY");
		if ((sl2SwitchKey.length() != 32) || !sl2SwitchKey.matches("[0-9A-Fa-f]+")) {
			sl2SwitchKey = "00000000000000000000000000000000";
		}

		String sl3SwitchKey = MifareDbParams.getString("P_BY", "SL3_KEY");
		if ((sl3SwitchKey.length() != 32) || !sl3SwitchKey.matches("[0-9A-Fa-f]+")) {
			sl3SwitchKey = "00000000000000000000000000000000";
		}

		// Every field write happens while loading is true, so applying a stored configuration is
		// not reported as an edit.
		loading = true;
		// The selection is made with a new LocalizedEnum that uses the same prefix as the combo's
		// items, so it depends on the new object being equal to the matching item.
		typeCombo.setSelectedItem(new LocalizedEnum<>("Mifare.Plus.Type.", type));
		sectorField.setText(Integer.toString(sector));
		keyField.setText(key);
		idField.setText(Long.toString(id));
		masterKeyField.setText(masterKey);
		configurationKeyField.setText(configurationKey);
		sl2SwitchKeyField.setText(sl2SwitchKey);
		sl3SwitchKeyField.setText(sl3SwitchKey);
		loading = false;
	}

	/**
	 * The enabled flag is always written. The other values are written only when the feature is
	 * enabled, so turning it off keeps the earlier stored values. The parsing here assumes that
	 * validateControl passed.
	 */
	@Override
	public void controlToCfg() {
		MifareDbParams.setInt("P_BY", "ENABLED", useCheckbox.isSelected() ? 1 : 0);

		if (!useCheckbox.isSelected()) {
			return;
		}

		// The type is stored by its enum name, which fromName reads back in cfgToControl.
		MifareDbParams.setString("P_BY", "TYPE", ((LocalizedEnum<MifarePlusType>) Objects.requireNonNull(typeCombo.getSelectedItem())).getValue().name());
		MifareDbParams.setInt("P_BY", "SECTOR", Integer.parseInt(sectorField.getText().trim()));
		MifareDbParams.setString("P_BY", "KEY", keyField.getText().trim());
		MifareDbParams.setString("P_BY", "ID", idField.getText().trim());
		MifareDbParams.setString("P_BY", "MASTER_KEY", masterKeyField.getText().trim());
		MifareDbParams.setString("P_BY", "CONFIGURATION_KEY", configurationKeyField.getText().trim());
		MifareDbParams.setString("P_BY", "SL2_KEY", sl2SwitchKeyField.getText().trim());
		MifareDbParams.setString("P_BY", "SL3_KEY", sl3SwitchKeyField.getText().trim());
	}
	
	/**
	 * The reader callbacks below may run off the event thread. Each one clears task, which allows
	 * the next performEmission; closing the dialog and the message box are deferred to the event
	 * thread.
	 */
	@Override
	public void onMifareCardReaderTaskTimeout() {
		SwingUtilities.invokeLater(this::disposeDialog);
		task = null;
		
		// The message is owned by the enclosing editor dialog, not by the wait dialog, which is
		// being disposed.
		SwingUtilities.invokeLater(() -> {
			Common.error(SwingUtilities.getAncestorOfClass(JDialog.class, this), Common.getStr("MifareEditTab.TaskTimeout"));
		});
	}

	@Override
	public void onMifareCardReaderTaskException(PcscException ex) {
		SwingUtilities.invokeLater(this::disposeDialog);
		task = null;
		
		SwingUtilities.invokeLater(() -> {
			// The exception's error identifier is used as a message key, as in performEmission.
			Common.error(SwingUtilities.getAncestorOfClass(JDialog.class, this), Common.getStr(((DescribedPcscException) (Object) ex).getErrorIdentifier()));
		});
	}

	@Override
	public void onMifareCardReaderTaskCanceled() {
		SwingUtilities.invokeLater(this::disposeDialog);
		task = null;
	}

	@Override
	public void onMifareCardReaderTaskSucceed() {
		SwingUtilities.invokeLater(this::disposeDialog);
		task = null;
		
		SwingUtilities.invokeLater(() -> {
			Common.info(SwingUtilities.getAncestorOfClass(JDialog.class, this), Common.getStr("MifareEditTab.TaskSuccess"));
		});
	}

	/**
	 * The null check covers a callback that arrives when no dialog is open. Resetting to null
	 * makes a repeated call do nothing.
	 */
	private void disposeDialog() {
		if (dialog != null) {
			dialog.dispose();
			dialog = null;
		}
	}
	
	/**
	 * One random 16-byte value, written as 32 uppercase hex digits, goes into all five key fields.
	 * Each setText fires a modification, because loading is false. The new key is compared with
	 * the stored KEY, not with the text currently in the field.
	 */
	private void generateKey() {
		String dbKey = MifareDbParams.getString("P_BY", "KEY");
		String key;
		// repeat until the key differs from the stored one and from the all-zero key
		do {
			byte[] bytes = new byte[16];
			new SecureRandom().nextBytes(bytes);
			StringBuilder sb = new StringBuilder();
			for (byte b: bytes) {
				// b & 0xFF maps a negative byte to 0 to 255, so each byte gives exactly two
				// digits. For example, byte -1 becomes FF.
				sb.append(String.format("%02X", b & 0xFF));
			}
			key = sb.toString().toUpperCase();
		} while (key.equals(dbKey) || key.equals("00000000000000000000000000000000"));
		keyField.setText(key);
		masterKeyField.setText(key);
		configurationKeyField.setText(key);
		sl2SwitchKeyField.setText(key);
		sl3SwitchKeyField.setText(key);
	}
}
