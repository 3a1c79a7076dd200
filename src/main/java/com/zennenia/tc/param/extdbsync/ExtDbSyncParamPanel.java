/*
 * Builds the Swing form for the external database synchronisation settings and moves those
 * settings between the form and the Globals key store. cfgToPanel reads the EXTDBSYNC_* keys into
 * the controls, panelToCfg writes them back, and validateContent checks them and posts hints
 * through the HintManager given to setHintManager. The lower part of the form shows one
 * ExtDbSyncTypePanel per ExtDbType; all of them are created once in init and swapped in by the
 * type combo. Any edit in the controls or in the active sub-panel is passed on to this panel's
 * change listeners.
 */
package com.zennenia.tc.param.extdbsync;

import com.zennenia.tc.Common;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.validation.AbstractTextFieldValidator;
import com.zennenia.tc.tools.validation.IntValueTextFieldValidator;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ExtDbSyncParamPanel extends JPanel {
	private JCheckBox dbSyncCheckBox;
	private SyncTimeEditor syncTimeEditor;
	private JLabel delPolicyLabel;
	private JComboBox<DelPolicy> delPolicyCombo;
	private JTextField delPolicyField;
	private AbstractTextFieldValidator delPolicyFieldValidator;
	private JComboBox<String> dbTypeCombo;
	private ExtDbSyncTypePanel dbTypePanel;

	private HintManager hintManager;
	private Hint syncTimeHint;

	/**
	 * Each constant builds its own settings sub-panel. getSimpleName is the text shown in the type
	 * combo, so the combo index of a type equals its ordinal.
	 */
	public static enum ExtDbType {
		SQL() {
			@Override
			public ExtDbSyncTypePanel createPanel() {
				return new SqlPanel();
			}
		},
		AD() {
			@Override
			public ExtDbSyncTypePanel createPanel() {
				return new AdPanel();
			}

			@Override
			public String getSimpleName() {
				return "Active Directory";
			}
		},
		ONEC() {
			@Override
			public ExtDbSyncTypePanel createPanel() {
				return new OnecPanel();
			}

			@Override
			public String getSimpleName() {
				return "1С:Предприятие 8.x";
			}
		};

		public abstract ExtDbSyncTypePanel createPanel();

		public String getSimpleName() {
			return this.name();
		}

		/**
		 * Accepts either the constant name, as stored in the config, or the display name, as held
		 * by the combo; any other text, or null, gives null.
		 */
		public static ExtDbType parse(String StringValue) {
			if (StringValue == null) {
				return null;
			}
			if (SQL.name().equals(StringValue) || SQL.getSimpleName().equals(StringValue)) {
				return SQL;
			}
			if (AD.name().equals(StringValue) || AD.getSimpleName().equals(StringValue)) {
				return AD;
			}
			if (ONEC.name().equals(StringValue) || ONEC.getSimpleName().equals(StringValue)) {
				return ONEC;
			}
			return null;
		}
			
	};

	/**
	 * The combo shows the localized text from toString, while the config stores name(), so
	 * getDelPolicy accepts both forms and gives null for anything else.
	 */
	private static enum DelPolicy {
		DELETE,
		MOVE;

		public String toString() {
			return Common.getStr("DBSyncParamEditTab.DelPolicy." + this.name());
		}

		public static DelPolicy getDelPolicy(String line) {
			for (DelPolicy p : DelPolicy.values()) {
				if (p.name().equals(line) || p.toString().equals(line)) {
					return p;
				}
			}
			return null;
		}
	};

	/**
	 * Edits a period as a whole number plus a unit (seconds, minutes or hours) and converts it to
	 * seconds.
	 */
	private class SyncTimeEditor extends JPanel {
		private JTextField field;
		private IntValueTextFieldValidator validator;
		private JComboBox<String> combo;
		private List<ChangeListener> listeners = new ArrayList<ChangeListener>();

		public void addChangeListener(ChangeListener listener) {
			listeners.add(listener);
		}

		/**
		 * Listeners are called with a null event, so they must not read the event.
		 */
		private void notifyChangeListeners() {
			for (ChangeListener l : listeners) {
				l.stateChanged(null);
			}
		}

		public SyncTimeEditor() {
			this.setLayout(new GridBagLayout());

			field = new RestrictedField(50);
			field.getDocument().addDocumentListener(new DocumentListener() {
				public void removeUpdate(DocumentEvent e) {
					notifyChangeListeners();
				}

				public void insertUpdate(DocumentEvent e) {
					notifyChangeListeners();
				}

				// Attribute changes do not alter the text, so they are ignored.
				public void changedUpdate(DocumentEvent e) {}
			});
			this.add(field, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));	

			// A minimum of 1 makes a valid field a positive count, which is why getSeconds can use
			// 0 to mean invalid.
			validator = new IntValueTextFieldValidator();
			validator.setMin(1);
			validator.bindTo(field);

			// With no parent the preferred size is 0x0; otherwise the combo keeps its natural
			// width at a fixed height of 20.
			combo = new JComboBox<String>() {
				@Override
				public Dimension getPreferredSize() {
					Container parent = getParent();
					if (parent == null) {
						return new Dimension(0, 0);
					}
					return new Dimension(super.getPreferredSize().width, 20);
				}
			};
			combo.addItem(Common.getStr("Common.time.sec"));
			combo.addItem(Common.getStr("Common.time.min"));
			combo.addItem(Common.getStr("Common.time.hour"));
			combo.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Limits keep the value in seconds within the int range
					switch (combo.getSelectedIndex()) {
						case 0:
							validator.setMax(Integer.MAX_VALUE);
							break;
						case 1:
							// Integer.MAX_VALUE / 60 rounds down to 35791394, and 35791394 * 60 =
							// 2147483640 still fits; the hour limit works the same way, with
							// 596523 * 3600 = 2147482800.
							validator.setMax(35791394);
							break;
						case 2:
							validator.setMax(596523);
							break;
						default:
							break;
					}

					// The field is checked again against the new maximum, since text that was
					// valid in seconds may be too large in hours.
					validator.forceUpdate();
					notifyChangeListeners();
				}
			});
			this.add(combo, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		}

		/**
		 * Returns 0 when the field fails validation; otherwise the number times the unit factor,
		 * so "5" with minutes gives 300.
		 */
		public int getSeconds() {
			if (!validator.validate()) {
				return 0;
			}
			int time = 0;
			try {
				time = Integer.parseInt(field.getText().trim());
			} catch (NumberFormatException e) {
			}

			switch (combo.getSelectedIndex()) {
				case 1:
					time = time * 60;
					break;
				case 2:
					time = time * 3600;
					break;
				default:
					break;
			}
			return time;
		}

		/**
		 * Picks the largest unit that divides evenly: 7200 gives "2" hours, 120 gives "2" minutes,
		 * 90 gives "90" seconds. 0 also lands in the hour branch as "0".
		 */
		public void setSeconds(int seconds) {
			if (seconds % 3600 == 0) {
				field.setText(String.valueOf(seconds / 3600));
				combo.setSelectedIndex(2);
			} else if (seconds % 60 == 0) {
				field.setText(String.valueOf(seconds / 60));
				combo.setSelectedIndex(1);
			} else {
				field.setText(String.valueOf(seconds));
				combo.setSelectedIndex(0);
			}
		}

		public boolean isValidate() {
			return validator.validate();
		}
	};

	public void addChangeListener(ChangeListener l) {
		listeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		listeners.remove(l);
	}

	/**
	 * Called on every edit in the form, and also from the active sub-panel through changeListener.
	 */
	private void notifyChangeListener() {
		for (ChangeListener l : listeners) {
			l.stateChanged(null);
		}
	}

	/**
	 * Builds the controls on a GridBagLayout in the NORTH area; the chosen sub-panel goes in
	 * CENTER.
	 */
	private void init() {
		this.setLayout(new BorderLayout());

		JPanel topPanel = new JPanel();
		topPanel.setLayout(new GridLayout(1, 1));
		this.add(topPanel, BorderLayout.NORTH);

		JPanel syncSettingsPanel = new JPanel();
		syncSettingsPanel.setLayout(new GridBagLayout());
		// The button runs requestSingleSync when clicked.
		JButton requestSingleSyncButton = new JButton(Common.getStr("DBSyncParamEditTab.SingleSync"));
		requestSingleSyncButton.setBounds(360, 5, 350, 20);
		requestSingleSyncButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				requestSingleSync();
			}
		});

		dbSyncCheckBox = new JCheckBox(Common.getStr("DBSyncParamEditTab.Enable"));
		dbSyncCheckBox.setSelected(false);
		dbSyncCheckBox.setFocusPainted(false);
		// Turning sync on or off reruns validation, because validateContent skips every check
		// while the box is cleared.
		dbSyncCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				validateContent();
				notifyChangeListener();
			}
		});
		syncSettingsPanel.add(dbSyncCheckBox, new GridBagConstraints(0, 1, 3, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

		JLabel syncTimeLabel = new JLabel(Common.getStr("DBSyncParamEditTab.SyncTime"));
		syncSettingsPanel.add(syncTimeLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

		syncTimeEditor = new SyncTimeEditor();
		syncTimeEditor.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				validateContent();
				notifyChangeListener();
			}
		});
		syncSettingsPanel.add(syncTimeEditor, new GridBagConstraints(1, 2, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));

		delPolicyLabel = new JLabel(Common.getStr("DBSyncParamEditTab.DelPolicy.Label"));
		syncSettingsPanel.add(delPolicyLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

		delPolicyCombo = new JComboBox<DelPolicy>() {
			@Override
			public Dimension getPreferredSize() {
				Container parent = getParent();
				if (parent == null) {
					return new Dimension(0, 0);
				}
				return new Dimension(super.getPreferredSize().width, 20);
			}
		};
		for (DelPolicy p : DelPolicy.values()) {
			delPolicyCombo.addItem(p);
		}
		delPolicyCombo.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// JComboBox sends a DESELECTED event for the old item and a SELECTED event for the
				// new one, so only the selection is handled to avoid doing the work twice.
				if (!e.getSource().equals(delPolicyCombo)) {
					return;
				}
				if (e.getStateChange() == ItemEvent.DESELECTED) {
					return;
				}
				DelPolicy policy = (DelPolicy) e.getItem();
				if (policy == null) {
					return;
				}
				
				// Only MOVE needs the destination text field; updateUI refreshes the layout after
				// the field is shown or hidden.
				delPolicyField.setVisible(policy == DelPolicy.MOVE);
				notifyChangeListener();
				updateUI();
			}
		});
		syncSettingsPanel.add(delPolicyCombo, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));

		delPolicyField = new JTextField();
		delPolicyField.setVisible(false);
		delPolicyField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void removeUpdate(DocumentEvent e) {
				notifyChangeListener();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				notifyChangeListener();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {}
		});
		// Blank text is rejected, and so is a leading "$", because cfgToPanel reads such a stored
		// value as a resource key rather than as literal text.
		delPolicyFieldValidator = new AbstractTextFieldValidator() {
			@Override
			public boolean validate(String value) {
				String s = value.trim();
				if (s.isEmpty()) {
					return false;
				}
				if (s.startsWith("$")) {
					return false;
				}
				return true;
			}
		};
		delPolicyFieldValidator.bindTo(delPolicyField);
		syncSettingsPanel.add(delPolicyField, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));

		JLabel dbTypeLabel = new JLabel(Common.getStr("DBSyncParamEditTab.DBType"));
		syncSettingsPanel.add(dbTypeLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

		dbTypeCombo = new JComboBox<String>() {
			@Override
			public Dimension getPreferredSize() {
				Container parent = getParent();
				if (parent == null) {
					return new Dimension(0, 0);
				}
				return new Dimension(super.getPreferredSize().width, 20);
			}
		};
		// Fills the combo and the cached panel list in the same order, so the first type is
		// selected by default and each type has exactly one reusable panel.
		for (ExtDbType type : ExtDbType.values()) {
			dbTypeCombo.addItem(type.getSimpleName());
			// panels is declared near the end of the class, but field initializers run before the
			// constructor body, so the list already exists here.
			panels.add(type.createPanel());
		}
		dbTypeCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// During construction dbTypePanel is still null, so nothing is switched until the
				// first panel is installed at the end of init.
				if (dbTypePanel == null) {
					return;
				}
				// Switches only when the selected type differs from the one shown, and then loads
				// the stored config into the newly shown panel.
				if (dbTypePanel.getType() != ExtDbType.parse((String) dbTypeCombo.getSelectedItem())) {
					initDbTypePanel();
					dbTypePanel.cfgToPanel();
				}
			}
		});
		syncSettingsPanel.add(dbTypeCombo, new GridBagConstraints(1, 4, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

		topPanel.add(syncSettingsPanel);

		if (dbTypePanel == null) {
			initDbTypePanel();
		}
	}

	/**
	 * The info message is shown first; the async request is then sent with no payload beyond its
	 * header, and a failure is only logged.
	 */
	private void requestSingleSync() {
		Common.info((JDialog) SwingUtilities.getAncestorOfClass(JDialog.class, this), Common.getStr("DBSyncParamEditTab.SingleSync.Info"));
		try {
			Message m = new Message();
			m.putAsyncHeader(ServerProtocol.GATE_ASYNC_REQUESTSINGLESYNC);
			Server.get().sendAsync(m);
		} catch (Exception ex) {
			Common.logException("ExtDbSyncParamPanel.requestSingleSync()", ex);
		}
	}

	public ExtDbSyncParamPanel() {
		init();
	}

	/**
	 * With sync disabled the form is always accepted. The &= operator does not short-circuit, so
	 * every check still runs and posts its own hint even after one has failed.
	 */
	public boolean validateContent() {
		if (!dbSyncCheckBox.isSelected()) {
			return true;
		}
		boolean result = true;
		result &= validateSyncTimeField();
		if (delPolicyCombo.getSelectedItem() == DelPolicy.MOVE) {
			result &= delPolicyFieldValidator.validate();
		}
		if (dbTypePanel != null) {
			result &= dbTypePanel.validateContent();
		}
		return result;
	}

	public void cfgToPanel() {
		// The enable flag is true only when the stored value is exactly 1.
		dbSyncCheckBox.setSelected(Globals.get().getInt("EXTDBSYNC_ENABLED") == 1);
		syncTimeEditor.setSeconds(Globals.get().getInt("EXTDBSYNC_PERIOD"));
		DelPolicy delPolicy = DelPolicy.getDelPolicy(Globals.get().getString("EXTDBSYNC_DEL_POLICY"));
		delPolicyCombo.setSelectedItem(delPolicy);
		String s = Globals.get().getString("EXTDBSYNC_DEL_DEP");
		// A leading "$" marks a resource key: "$key" is shown as the localized text for "key".
		if (s.startsWith("$")) {
			s = s.substring(1);
			s = Common.getStr(s);
		}
		delPolicyField.setText(s);
		String dbType = Globals.get().getString("EXTDBSYNC_DBTYPE");
		// With no stored type, the combo keeps its current type and the sub-panel is not loaded
		// from the config.
		if ("".equals(dbType)) {
			return;
		}
		// The indices follow the order of ExtDbType.values() used to fill the combo; an unknown
		// value leaves the selection as it is.
		if (dbType.equals("SQL")) {
			dbTypeCombo.setSelectedIndex(0);
		} else if (dbType.equals("AD")) {
			dbTypeCombo.setSelectedIndex(1);
		} else if (dbType.equals("ONEC")) {
			dbTypeCombo.setSelectedIndex(2);
		}
		if (dbTypePanel == null) {
			initDbTypePanel();
		}
		// Selecting a new index may already have loaded the new panel through the combo listener;
		// this call makes sure the panel is loaded even when the type did not change.
		dbTypePanel.cfgToPanel();
	}

	public void panelToCfg() {
		Globals.get().setInt("EXTDBSYNC_ENABLED", dbSyncCheckBox.isSelected() ? 1 : 0);
		// Stores the constant name, not the display name shown in the combo.
		Globals.get().setString("EXTDBSYNC_DBTYPE", ExtDbType.parse((String) dbTypeCombo.getSelectedItem()).name());
		Globals.get().setInt("EXTDBSYNC_PERIOD", syncTimeEditor.getSeconds());
		DelPolicy delPolicy = (DelPolicy) delPolicyCombo.getSelectedItem();
		Globals.get().setString("EXTDBSYNC_DEL_POLICY", delPolicy.name());
		// The destination is written only for MOVE, so with DELETE the previously stored
		// destination stays in the config.
		if (delPolicy == DelPolicy.MOVE) {
			Globals.get().setString("EXTDBSYNC_DEL_DEP", delPolicyField.getText());
		}
		dbTypePanel.panelToCfg();
	}

	/**
	 * One Hint object is created lazily and reused. A period of 0 (empty or invalid) is an error,
	 * 1 to 59 seconds gives a warning but is still accepted, and 60 or more removes the hint; for
	 * example, 30 seconds returns true with a warning.
	 */
	private boolean validateSyncTimeField() {
		int seconds = syncTimeEditor.getSeconds();
		if (seconds == 0) {
			if (syncTimeHint == null) {
				syncTimeHint = new Hint();
			}
			syncTimeHint.setHintLevel(Hint.HintLevel.ERROR);
			hintManager.addHint(syncTimeHint);
			syncTimeHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.SyncTimeField.Empty"));
			return false;
		}

		if (seconds == 0) {
			if (syncTimeHint == null) {
				syncTimeHint = new Hint();
			}
			syncTimeHint.setHintLevel(Hint.HintLevel.ERROR);
			hintManager.addHint(syncTimeHint);
			syncTimeHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.SyncTimeField.WrongFormat"));
			return false;
		}

		if (seconds < 60) {
			if (syncTimeHint == null) {
				syncTimeHint = new Hint();
			}
			syncTimeHint.setHintLevel(Hint.HintLevel.WARNING);
			hintManager.addHint(syncTimeHint);
			syncTimeHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.SyncTimeField.Time.LessThenSixtySeconds"));
			return true;
		}
		
		if (syncTimeHint != null) {
			hintManager.removeHint(syncTimeHint);
		}
		return true;
	}

	/**
	 * Also forwards the manager to the current sub-panel; sub-panels shown later get it in
	 * initDbTypePanel.
	 */
	public void setHintManager(HintManager hintManager) {
		this.hintManager = hintManager;
		if (dbTypePanel != null) {
			dbTypePanel.setHintManager(hintManager);
		}
	}

	private final List<ExtDbSyncTypePanel> panels = new ArrayList<>();
	private final List<ChangeListener> listeners = new ArrayList<>();
	/**
	 * Forwards any change in the active sub-panel to this panel's listeners.
	 */
	private ChangeListener changeListener = new ChangeListener() {
		@Override
		public void stateChanged(ChangeEvent e) {
			notifyChangeListener();
		}
	};

	/**
	 * The old panel's hints are removed before it leaves the layout, so they do not outlive it.
	 * The new panel comes from the cached list, so switching back to a type shows the same
	 * instance with its earlier state.
	 */
	private void initDbTypePanel() {
		if (dbTypePanel != null) {
			dbTypePanel.removeHints();
			remove(dbTypePanel);
		}
		dbTypePanel = getPanelByType(ExtDbType.parse((String) dbTypeCombo.getSelectedItem()));
		dbTypePanel.addChangeListener(changeListener);
		dbTypePanel.setHintManager(hintManager);
		add(dbTypePanel, BorderLayout.CENTER);
		updateUI();
		notifyChangeListener();
	}

	/**
	 * Linear search of the cached panels; gives null for a null type or when no panel reports that
	 * type.
	 */
	private ExtDbSyncTypePanel getPanelByType(ExtDbType type) {
		if (type == null) {
			return null;
		}
		for (ExtDbSyncTypePanel panel : panels) {
			if (panel.getType() == type) {
				return panel;
			}
		}
		return null;
	}
}
