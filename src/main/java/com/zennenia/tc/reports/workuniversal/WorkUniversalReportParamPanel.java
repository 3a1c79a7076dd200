/*
 * Builds the parameter panel for a universal work-time report: a period picker, an employee
 * filter, and a combo of saved profiles read from the WORKUNIVERSAL_PROFILES table. The inner
 * settings dialog lays out the day and period parser checkboxes and a deduplicated list of
 * settings panels. loadProfileParamsFromDb and saveProfileParams fan one profile id out to those
 * panels, the parsers and the general, on/off and staff panels. Selecting, adding, editing or
 * deleting a profile runs through these two methods and records the selected id in the Session.
 * The settings dialog and profile buttons must exist before profilesUpdateFromDb runs, because
 * loading walks the dialog's panel list and updates the buttons.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.Session;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.reports.fw2.IdFilterParamPanel;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.workuniversal.ParamsHolder.Profile;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.ui.ToolButton;
import com.zennenia.tc.users.ActiveUser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The profiles list and the combo items are kept in the same order, so combo index 0 is the
 * profile with the lowest ID read from the table.
 */
public class WorkUniversalReportParamPanel extends ReportParamPanel {
	private FilterableComboBox profilesCombo;
	private ToolButton profileDelButton;
	private ToolButton profileEditButton;
	/**
	 * Built once in the constructor and reused for every edit; its settingsPanels list drives both
	 * loading and saving of profile parameters.
	 */
	private SettingsDialog settingsDialog;

	/**
	 * Uses absolute positioning throughout, so every child gets explicit bounds inside the fixed
	 * 1010x710 window.
	 */
	private class SettingsDialog extends TCDialog {
		/**
		 * The union of the empty-rows panel, the days-of-week panel and every parser's panels,
		 * each held once; its order sets both the vertical stacking on the data settings tab and
		 * the order of load and store calls.
		 */
		private Vector<SettingsPanel> settingsPanels = new Vector<SettingsPanel>();
		private JButton applyButton;

		private SettingsDialog(JFrame xOwner, String sTitle) {
			super(xOwner, sTitle);
			setLayout(null);

			setSize(1010, 710);
			center();

			GeneralParamsSettingsPanel.get(this).setLocation(5, 5);
			add(GeneralParamsSettingsPanel.get(this));
			JTabbedPane xTabbedPane = new JTabbedPane();
			xTabbedPane.setBounds(5, 105, 991, 525);
			add(xTabbedPane);
			JPanel xDataSettingsPanel = new JPanel();
			xDataSettingsPanel.setLayout(new BorderLayout());
			xTabbedPane.add(Common.getStr("report.universalWorkTime.DataSettings"), xDataSettingsPanel);

			JPanel xDayPanel = new JPanel();
			xDayPanel.setLayout(new BorderLayout());
			xTabbedPane.add(Common.getStr("report.universalWorkTime.Day.TitleBorder"), xDayPanel);
			xDayPanel.add(DayDataOnOffSettingsPanel.get(), BorderLayout.NORTH);

			JPanel xDayParamsListPanel = new JPanel();
			xDayParamsListPanel.setLayout(null);
			JScrollPane xDayParamsScrollPane = new JScrollPane(xDayParamsListPanel);
			xDayParamsScrollPane.getVerticalScrollBar().setUnitIncrement(16);
			xDayPanel.add(xDayParamsScrollPane, BorderLayout.CENTER);

			// Starting at -20 means the first increment of 25 places the first checkbox at y=5,
			// then 30, 55 and so on, one 20-pixel row every 25 pixels.
			int y = -20;
			settingsPanels.add(EmptyRowsSettingsPanel.get());
			settingsPanels.add(DaysOfWeekSettingsPanel.get());
			for (DayParser xDP : WorkUniversalFactory.get().getDayParsers()) {
				JCheckBox xCheck = xDP.getCheck();
				// The checkbox is indented by the parser's shift and narrowed by the same amount,
				// so its right edge stays at 505; a shift of 20 gives x=25 and width 480.
				int i = 5 + xDP.getShift();
				xCheck.setBounds(i, (y = y + 25), 500 - xDP.getShift(), 20);
				xDayParamsListPanel.add(xCheck);
				if (xDP.getSettingsPanels() != null)
					for (SettingsPanel xSP : xDP.getSettingsPanels())
						if (xSP != null && (!settingsPanels.contains(xSP))) // ne doibavliaem odinakovih panelей
							settingsPanels.add(xSP);
			}
			// A null layout computes no preferred size, so one is set by hand to give the scroll
			// pane its extent; with three parsers y ends at 55, giving a height of 80.
			xDayParamsListPanel.setPreferredSize(new Dimension(310, y + 25));


			JPanel xPeriodPanel = new JPanel();
			xPeriodPanel.setLayout(new BorderLayout());
			xTabbedPane.add(Common.getStr("report.universalWorkTime.Period.TitleBorder"), xPeriodPanel);
			xPeriodPanel.add(PeriodDataOnOffSettingsPanel.get(), BorderLayout.NORTH);

			JPanel xPeriodParamsListPanel = new JPanel();
			xPeriodParamsListPanel.setLayout(null);

			JScrollPane xPeriodParamsScrollPane = new JScrollPane(xPeriodParamsListPanel);
			xPeriodParamsScrollPane.getVerticalScrollBar().setUnitIncrement(16);
			xPeriodPanel.add(xPeriodParamsScrollPane, BorderLayout.CENTER);

			// Period parsers' panels go into the same settingsPanels list after the day ones, and
			// any panel already added by a day parser is skipped.
			y = -20;
			for (PeriodParser xPP : WorkUniversalFactory.get().getPeriodParsers()) {
				JCheckBox xCheck = xPP.getCheck();
				int i = 5 + xPP.getShift();
				xCheck.setBounds(i, (y = y + 25), 500 - xPP.getShift(), 20);
				xPeriodParamsListPanel.add(xCheck);
				if (xPP.getSettingsPanels() != null)
					for (SettingsPanel xSP : xPP.getSettingsPanels())
						if (xSP != null && (!settingsPanels.contains(xSP))) // ne doibavliaem odinakovih panelей
							settingsPanels.add(xSP);
			}
			xPeriodParamsListPanel.setPreferredSize(new Dimension(310, y + 25));

			xTabbedPane.add(Common.getStr("report.universalWorkTime.PersonalData.Title"), StaffDataSettingsPanel.get());

			JPanel xCommonSettingsPanel = new JPanel();
			xCommonSettingsPanel.setLayout(null);

			// Each panel is stacked at full width below the previous one using its preferred
			// height; heights 100 and 60 give offsets 0 and 100 and a total of 160, which becomes
			// the scroll extent.
			y = 0;
			for (JPanel xSettingsPanel : settingsPanels) {
				xSettingsPanel.setBounds(0, y, 960, xSettingsPanel.getPreferredSize().height);
				xCommonSettingsPanel.add(xSettingsPanel);
				y += xSettingsPanel.getPreferredSize().height;
			}

			xCommonSettingsPanel.setPreferredSize(new Dimension(960, y));
			JScrollPane xCommonSettingsScrollPane = new JScrollPane(xCommonSettingsPanel);
			xCommonSettingsScrollPane.getVerticalScrollBar().setUnitIncrement(16);
			xDataSettingsPanel.add(xCommonSettingsScrollPane, BorderLayout.CENTER);


			applyButton = new JButton(Common.getStr("Common.ok"));
			applyButton.setBounds(650, 635, 165, 30);
			add(applyButton);
			// OK only calls storeSettings, which decides by itself whether the dialog closes or
			// stays open after a failed validation.
			applyButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					storeSettings();
				}
			});

			JButton xDiscardButton = new JButton(Common.getStr("Common.cancel"));
			xDiscardButton.setBounds(825, 635, 165, 30);
			add(xDiscardButton);
			xDiscardButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					discardSettings();
				}
			});

			// Closing the window through its frame behaves like Cancel, reloading the stored
			// parameters so unsaved edits in the shared panels are dropped.
			addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					discardSettings();
				}
			});
		}


		/**
		 * Chooses a branch by combo index. The first profile is never saved over here; its edited
		 * settings are validated and stored as a new, named profile. Any other profile has its
		 * name checked and then its parameters saved in place.
		 */
		private void storeSettings() {
			if (profilesCombo.getSelectedIndex() == 0) { // Creating new profile
				if (!validateParams())
					return;
				// We have to create new profile
				String sEnteredString = Common.askForString(this, Common.getStr("report.universalWorkTime.Profiles.ProfileName"));
				// A null answer from the name prompt is handled like Cancel: stored parameters are
				// reloaded and the dialog closes.
				if (sEnteredString == null) {
					discardSettings();
					dispose(); // Odmena
					return;
				}

				// An empty name, a name containing an apostrophe, and an existing name each show
				// an error and reload the selected profile's stored parameters, so the edits are
				// lost.
				if (sEnteredString.equals("")) {
					Common.error(this, Common.getStr("report.universalWorkTime.Profiles.EmptyName"));
					discardSettings();
				} else if (sEnteredString.contains("'")) {
					Common.error(this, Common.getStr("report.universalWorkTime.Profiles.IllegalSymbol"));
					discardSettings();
				} else if (isThereProfileWithThisName(sEnteredString)) {
					Common.error(this, Common.getStr("report.universalWorkTime.Profiles.ExistingProfileName"));
					discardSettings();
				} else {
					// addProfile saves the current panel state under the new id and makes the new
					// profile the combo selection.
					addProfile(sEnteredString);
				}
				// Every outcome of this branch closes the dialog except a failed validation, which
				// returned earlier and leaves the dialog open for correction.
				dispose();
				return;
			} else {
				// Проверки на дублирование имен толлько если имя поменялось
				// Узнаем - поменяли ли
				if (GeneralParamsSettingsPanel.get(this).getEditableProfile() != null) {

					// An apostrophe in the edited name closes the dialog without reloading or
					// saving anything.
					if (GeneralParamsSettingsPanel.get(this).getEditableProfileName().contains("'")) {
						Common.error(this, Common.getStr("report.universalWorkTime.Profiles.IllegalSymbol"));
						dispose();
						return;
					}
					// The duplicate-name lookup only runs when the name changed, so keeping a
					// profile's own name does not match its own row.
					if (!GeneralParamsSettingsPanel.get(this).getEditableProfile().name.equals(GeneralParamsSettingsPanel.get(this).getEditableProfileName())) {
						if (isThereProfileWithThisName(GeneralParamsSettingsPanel.get(this).getEditableProfileName())) {
							Common.error(this, Common.getStr("report.universalWorkTime.Profiles.ExistingProfileName"));
							dispose();
							return;
						}
					}

					// Validation follows the name checks; if it fails, the dialog stays open and
					// nothing is written.
					if (!validateParams())
						return;

					// The new name is written into the Profile object first and is then persisted
					// together with every panel's parameters.
					GeneralParamsSettingsPanel.get(this).getEditableProfile().name = GeneralParamsSettingsPanel.get(this).getEditableProfileName();
					saveProfileParams(GeneralParamsSettingsPanel.get(this).getEditableProfile().id, GeneralParamsSettingsPanel.get(this).getEditableProfile().name);
				}
			}
			dispose();
			// Repaints the combo so that a renamed profile shows its new name.
			profilesCombo.updateUI();
		}

		/**
		 * Reloads the selected profile from the database into all panels, overwriting unsaved
		 * edits, then closes; with no selection it only closes.
		 */
		private void discardSettings() {
			if (getSelectedProfile() != null) {
				loadProfileParamsFromDb(getSelectedProfile().id);
			}

			dispose(); // Odmena
		}

		private Vector<SettingsPanel> getSettingsPanels() {
			return settingsPanels;
		}

		/**
		 * Recentres the dialog each time it is shown, not just at construction.
		 */
		public void setVisible(boolean b) {
			if (b)
				center();
			super.setVisible(b);
		}

		/**
		 * Enforces two rules. For the five TABEL_EXCEL_* types, at most one day parser may be
		 * selected, and with TABEL_EXCEL_1C it may not be a PassCountDayParser. At least one
		 * parser must also be chosen: a selected day parser when day data is shown, otherwise a
		 * selected and enabled period parser when period data is shown. For example, with day data
		 * hidden and only a disabled period parser ticked, validation fails.
		 */
		private boolean validateParams() {
			// Проверить табеля
			ParamsHolder.RepresentType eRepresentationType = GeneralParamsSettingsPanel.get(this).getRepresentType();
			if (eRepresentationType != null) {

				if (eRepresentationType.equals(ParamsHolder.RepresentType.TABEL_EXCEL_FULL) || eRepresentationType.equals(ParamsHolder.RepresentType.TABEL_EXCEL_OKUD) || eRepresentationType.equals(ParamsHolder.RepresentType.TABEL_EXCEL_TINY) || eRepresentationType.equals(ParamsHolder.RepresentType.TABEL_EXCEL_EXTRA_TINY) || eRepresentationType.equals(ParamsHolder.RepresentType.TABEL_EXCEL_1C)) { // Tabel
					int iSelectedDPs = 0;
					for (DayParser xDP : WorkUniversalFactory.get().getDayParsers()) {
						// The error fires as soon as the second selected parser is counted, before
						// that parser's own PassCountDayParser check is reached.
						iSelectedDPs += xDP.isSelected() ? 1 : 0;
						if (iSelectedDPs > 1) {
							Common.error(this, Common.getStr("report.universalWorkTime.Profiles.IllegalParams.TabelOnlyOneParser"));
							return false;
						}
						if (xDP.isSelected() && eRepresentationType.equals(ParamsHolder.RepresentType.TABEL_EXCEL_1C) && (xDP instanceof PassCountDayParser)) {
							Common.error(this, Common.getStr("report.universalWorkTime.Profiles.IllegalParams.Tabel1CNotPassCount"));
							return false;
						}
					}
				}
			}
			boolean isAnyParserChoosed = false;
			if (DayDataOnOffSettingsPanel.get().isDaysDataShow())
				for (DayParser xDP : WorkUniversalFactory.get().getDayParsers())
					if (xDP.isSelected()) {
						isAnyParserChoosed = true;
						break;
					}

			if (!isAnyParserChoosed && PeriodDataOnOffSettingsPanel.get().isPeriodDataShow()) {
				for (PeriodParser xPP : WorkUniversalFactory.get().getPeriodParsers())
					if (xPP.isSelected() && xPP.isEnabled()) {
						isAnyParserChoosed = true;
						break;
					}
			}

			if (!isAnyParserChoosed) {
				Common.info(this, Common.getStr("report.universalWorkTime.Profiles.IllegalParams.NotAnyParserChosen"));
				return false;
			}
			return true;
		}

	}

	/**
	 * A fresh instance is created on every Add click. Apply and Enter run the same checks and
	 * steps, and every check failure clears the field and closes the dialog.
	 */
	private class NewProfileRequestDialog extends TCDialog {
		private JTextField profileNameField;
		private JButton okButton;

		private NewProfileRequestDialog(JFrame xOwner, String title) {
			super(xOwner, title);

			setLayout(null);
			setSize(600, 105);
			center();

			JLabel xProfileNameLabel = new JLabel(Common.getStr("report.universalWorkTime.Profiles.ProfileName") + ":");
			xProfileNameLabel.setBounds(5, 5, 90, 20);
			add(xProfileNameLabel);

			profileNameField = new TextFieldWithContextMenu();
			profileNameField.setBounds(95, 5, 490, 20);
			add(profileNameField);
			// Apply is enabled only while the trimmed text is non-empty; changedUpdate reports
			// attribute changes, which do not alter the text, so it needs no action.
			profileNameField.getDocument().addDocumentListener(new DocumentListener() {
				public void changedUpdate(DocumentEvent e) {

				}

				public void insertUpdate(DocumentEvent e) {
					okButton.setEnabled(!profileNameField.getText().trim().equals(""));
				}

				public void removeUpdate(DocumentEvent e) {
					okButton.setEnabled(!profileNameField.getText().trim().equals(""));
				}
			});
			profileNameField.addKeyListener(new KeyListener() {
				public void keyPressed(KeyEvent e) {
					// Enter runs the same checks as the Apply button but also
					// needs a non-blank name, because Enter is not disabled the way the button is.
					if ((e.getKeyCode()) == KeyEvent.VK_ENTER && !profileNameField.getText().trim().equals("")) {
						// Rejected names close the dialog, so the user must press Add again to
						// retry.
						if (profileNameField.getText().contains("'")) {
							Common.error(NewProfileRequestDialog.this, Common.getStr("report.universalWorkTime.Profiles.IllegalSymbol"));
							profileNameField.setText("");
							dispose();
							return;
						}
						if (isThereProfileWithThisName(profileNameField.getText())) {
							Common.error(NewProfileRequestDialog.this, Common.getStr("report.universalWorkTime.Profiles.ExistingProfileName"));
							profileNameField.setText("");
							dispose();
							return;
						}

						// addProfile selects the newly added profile, so the block below opens the
						// settings dialog on that profile.
						addProfile(profileNameField.getText());
						dispose();
						profileNameField.setText("");
						if (profilesCombo.getSelectedItem() != null) {
							GeneralParamsSettingsPanel.get(settingsDialog).setProfile((Profile) profilesCombo.getSelectedItem());
							GeneralParamsSettingsPanel.get(settingsDialog).setProfiles(profiles);
							GeneralParamsSettingsPanel.get(settingsDialog).onOrderComboChanged();
							settingsDialog.setVisible(true);
						}
					}
				}

				public void keyReleased(KeyEvent e) {}

				public void keyTyped(KeyEvent e) {}
			});

			okButton = new JButton(Common.getStr("Common.apply"));
			// Starts disabled because the field starts empty; the document listener enables it.
			okButton.setEnabled(false);
			okButton.setBounds(243, 35, 165, 30);
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (profileNameField.getText().contains("'")) {
						Common.error(NewProfileRequestDialog.this, Common.getStr("report.universalWorkTime.Profiles.IllegalSymbol"));
						profileNameField.setText("");
						dispose();
						return;
					}

					if (isThereProfileWithThisName(profileNameField.getText())) {
						Common.error(NewProfileRequestDialog.this, Common.getStr("report.universalWorkTime.Profiles.ExistingProfileName"));
						profileNameField.setText("");
						dispose();
						return;
					}

					addProfile(profileNameField.getText());
					dispose();
					profileNameField.setText("");
					if (profilesCombo.getSelectedItem() != null) {
						GeneralParamsSettingsPanel.get(settingsDialog).setProfile((Profile) profilesCombo.getSelectedItem());
						GeneralParamsSettingsPanel.get(settingsDialog).setProfiles(profiles);
						GeneralParamsSettingsPanel.get(settingsDialog).onOrderComboChanged();
						settingsDialog.setVisible(true);
					}
				}
			});
			add(okButton);

			JButton xDiscardButton = new JButton(Common.getStr("Common.discard"));
			xDiscardButton.setBounds(418, 35, 165, 30);
			xDiscardButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					profileNameField.setText("");
					NewProfileRequestDialog.this.dispose();
				}
			});
			add(xDiscardButton);
			addWindowListener(new WindowAdapter() {
				// Focus is moved to the name field on activation so typing goes straight into it.
				public void windowActivated(WindowEvent e) {
					profileNameField.requestFocus();
				}

				public void windowClosing(WindowEvent e) {
					profileNameField.setText("");
				}
			});
		}
	}


	/**
	 * Filled only by profilesUpdateFromDb and addProfile and shrunk by deleteProfile; the combo is
	 * rebuilt from it.
	 */
	private Vector<Profile> profiles = new Vector<Profile>();
	/**
	 * Runs on user selection: refreshes the button states, stores the id in the Session and loads
	 * that profile's parameters. profilesComboUpdate detaches it while the items are rebuilt.
	 */
	private ActionListener profileComboActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			verifyProfileComboSelection();
			storeSelectedProfileToSession();
		}
	};

	/**
	 * Set to the id most recently passed to loadProfileParamsFromDb.
	 */
	public int profileId;

	/**
	 * The settings dialog and both profile buttons are created before profilesUpdateFromDb, which
	 * loads through the dialog's panel list and enables or disables those buttons.
	 */
	public WorkUniversalReportParamPanel() {
		setLayout(null);
		int y = 0;
		createPeriodPanel(y, false);
		y += periodPanel.getHeight() + 5;
		// The employee filter starts with an empty id set.
		empFilter = new IdFilter();
		empFilter.setIdSet(new HashSet<Integer>());

		IdFilterParamPanel xEmpFilterPanel = IdFilterParamPanel.createEmpFilterPanel(false, null);
		xEmpFilterPanel.setIdFilter(empFilter);
		add(xEmpFilterPanel);
		xEmpFilterPanel.setLocation(0, y);
		y += xEmpFilterPanel.getHeight();
		settingsDialog = new SettingsDialog(MainWindow.get(), Common.getStr("report.universalWorkTime.SettingsDialogTitle"));


		JPanel xProfilePanel = new JPanel();
		xProfilePanel.setLayout(null);
		xProfilePanel.setBounds(0, y, 450, 70);
		xProfilePanel.setBorder(new TitledBorder(new EtchedBorder(), Common.getStr("report.universalWorkTime.Profiles.Panel")));
		add(xProfilePanel);

		profilesCombo = new FilterableComboBox();
		profilesCombo.setBounds(10, 28, 280, 20);
		xProfilePanel.add(profilesCombo);

		ToolButton xProfileAddButton = new ToolButton("add-item");
		xProfileAddButton.setBounds(300, 18, 40, 40);
		xProfileAddButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				NewProfileRequestDialog d = new NewProfileRequestDialog(MainWindow.get(), Common.getStr("report.universalWorkTime.Profiles.AddProfileTitle"));
				d.setVisible(true);
			}
		});
		xProfilePanel.add(xProfileAddButton);
		// Adding profiles needs the USER_T_REPORTS_EDIT flag.
		xProfileAddButton.setEnabled(ActiveUser.getFlag("USER_T_REPORTS_EDIT"));

		profileDelButton = new ToolButton("del-item");
		profileDelButton.setBounds(350, 18, 40, 40);
		profileDelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (Common.askConfirm(MainWindow.get(), Common.getStr("report.universalWorkTime.Profiles.DeleteConfirmation"))) {
					// The profile with id 1 is never deleted, even after confirmation. After a
					// deletion the combo is rebuilt, the first item is selected, and the selection
					// steps are run explicitly.
					if (getSelectedProfile() != null && getSelectedProfile().id != 1) {
						deleteProfile(getSelectedProfile());
						profilesComboUpdate();
						profilesCombo.setSelectedIndex(0);
						verifyProfileComboSelection();
						storeSelectedProfileToSession();
					}
				}
			}
		});
		xProfilePanel.add(profileDelButton);

		profileEditButton = new ToolButton("edit-item");
		profileEditButton.setBounds(400, 18, 40, 40);
		profileEditButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Узнаем - какой профиль редактируем
				if (profilesCombo.getSelectedItem() != null) {
					// The general panel is pointed at the selected profile and given the full list
					// before the dialog shows, so that storeSettings can compare names against it.
					GeneralParamsSettingsPanel.get(settingsDialog).setProfile((Profile) profilesCombo.getSelectedItem());
					GeneralParamsSettingsPanel.get(settingsDialog).setProfiles(profiles);
					GeneralParamsSettingsPanel.get(settingsDialog).onOrderComboChanged();
					settingsDialog.setVisible(true);
				}
			}
		});
		xProfilePanel.add(profileEditButton);
		profilesUpdateFromDb();
		y += xProfilePanel.getHeight() + 10;

		setSize(450, y);

		// Lets the general panel request a reload of all panels for a given profile id.
		GeneralParamsSettingsPanel.get(settingsDialog).addObtainParamsListener(new ObtainParamsListener() {
			public void loadProfileParams(int iProfileId) {
				loadProfileParamsFromDb(iProfileId);
			}
		});
	}

	/**
	 * Callback type for that reload request; it is a non-static inner class, so instances belong
	 * to a panel instance.
	 */
	public abstract class ObtainParamsListener {
		public abstract void loadProfileParams(int iProfileId);
	}


	/**
	 * Delegates to the general panel, so the value reflects whatever was last loaded or edited
	 * there; the two getters below work the same way.
	 */
	public com.zennenia.tc.reports.workuniversal.ParamsHolder.RepresentType getRepresentType() {
		return GeneralParamsSettingsPanel.get(settingsDialog).getRepresentType();
	}

	public com.zennenia.tc.reports.workuniversal.ParamsHolder.DepOrder getDepOrder() {
		return GeneralParamsSettingsPanel.get(settingsDialog).getDepOrder();
	}

	public int get1CServerID() {
		return GeneralParamsSettingsPanel.get(settingsDialog).get1CServerID();
	}


	private Profile getSelectedProfile() {
		return (Profile) profilesCombo.getSelectedItem();
	}

	/**
	 * The action listener is removed while the items are replaced so that clearing and refilling
	 * the combo does not trigger a Session write or a reload for each intermediate selection.
	 */
	private void profilesComboUpdate() {
		profilesCombo.removeActionListener(profileComboActionListener);
		profilesCombo.removeAllItems();
		for (Profile profile : profiles)
			profilesCombo.addItem(profile);
		profilesCombo.addActionListener(profileComboActionListener);
	}

	/**
	 * Rebuilds the profile list from the table in ascending ID order. The row with id 1 always
	 * shows the localized default name, whatever name is stored for it. On any exception the error
	 * is logged and reported, the list may be partly filled, and the pooled connection is still
	 * released.
	 */
	public void profilesUpdateFromDb() {
		profiles.clear();
		SqlConnection xSqlConnection = SqlPool.alloc();
		try {
			ResultSet xSqlRes = xSqlConnection.query("SELECT * FROM WORKUNIVERSAL_PROFILES ORDER BY ID");
			while (xSqlRes.next()) {
				ParamsHolder.Profile xProfileTemp = ParamsHolder.get().createProfile(xSqlRes);
				if (xProfileTemp.id == 1)
					xProfileTemp.name = Common.getStr("report.universalWorkTime.Profiles.WORKUNIVERSAL_PROFILE_DEFAULT_NAME");
				profiles.add(xProfileTemp);
			}
			profilesComboUpdate();
			// Restoring the Session selection needs the combo already filled, so it follows the
			// rebuild.
			loadSelectedProfileFromSession();
			xSqlRes.close();
		} catch (Exception xE) {
			Common.logException(xE);
			xE.printStackTrace();
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
	}


	/**
	 * Stores the selected id in the Session, reloads ParamsHolder with id 1, and then loads every
	 * panel with the selected profile's parameters.
	 */
	private void storeSelectedProfileToSession() {
		if (profilesCombo.getSelectedItem() != null) {
			Session.setParam("WorkUniversal.ProfileSelected", ((Profile) profilesCombo.getSelectedItem()).id);
			ParamsHolder.get().loadParamsFromDb(1); // Obnovleniem
			loadProfileParamsFromDb(((Profile) profilesCombo.getSelectedItem()).id);
		}
	}

	/**
	 * Falls back to id 1 when the Session has no value. A non-numeric stored value makes
	 * Integer.parseInt throw, which is caught by profilesUpdateFromDb.
	 */
	private void loadSelectedProfileFromSession() {
		int iProfileIdFromSession = 1;
		boolean isLoaded = false;
		if (Session.getParam("WorkUniversal.ProfileSelected") != null)
			iProfileIdFromSession = Integer.parseInt(Session.getParam("WorkUniversal.ProfileSelected"));

		for (ParamsHolder.Profile profile : profiles) {
			if (profile.id != iProfileIdFromSession)
				continue;
			profilesCombo.setSelectedItem(profile);
			ParamsHolder.get().loadParamsFromDb(iProfileIdFromSession);
			loadProfileParamsFromDb(iProfileIdFromSession);
			isLoaded = true;
			break;
		}

		// Used when the stored id is no longer listed; for example, if Session holds 7 and profile
		// 7 was deleted, the first item is selected and id 1's parameters are loaded.
		if (!isLoaded) {
			profilesCombo.setSelectedIndex(0);
			ParamsHolder.get().loadParamsFromDb(1);
			loadProfileParamsFromDb(1);
		}

		verifyProfileComboSelection();
	}

	/**
	 * Loads in a fixed order: the on/off panels first, then the day panel's verifyParams once both
	 * are loaded, then the staff, general and listed settings panels, and finally the parser
	 * checkboxes through the factory. ParamsHolder is notified of deviation settings only when the
	 * deviation panel is among the listed panels.
	 */
	private void loadProfileParamsFromDb(int iProfileId) {
		profileId = iProfileId;
		DayDataOnOffSettingsPanel.get().loadParamsFromDb(iProfileId);
		PeriodDataOnOffSettingsPanel.get().loadParamsFromDb(iProfileId);
		DayDataOnOffSettingsPanel.get().verifyParams();
		StaffDataSettingsPanel.get().loadParamsFromDb(iProfileId);
		GeneralParamsSettingsPanel.get(settingsDialog).loadParamsFromDb(iProfileId);

		for (SettingsPanel xSP : settingsDialog.getSettingsPanels()) {
			xSP.loadParamsFromDb(iProfileId);
		}

		WorkUniversalFactory.get().loadProfileParsersParamsFromDb(iProfileId);
		if (settingsDialog.getSettingsPanels().contains(DeviationSettingsPanel.get()))
			ParamsHolder.get().deviationsSettingsChanged();
	}

	/**
	 * Renames the row, stores each parser's selection as 1 or 0, and then lets each panel store
	 * its own settings. Everything runs in one try block, so an exception skips the remaining
	 * stores while earlier writes stay in place.
	 */
	private void saveProfileParams(int iProfileId, String sProfileName) {
		SqlConnection xSqlConnection = SqlPool.alloc();
		try {
			xSqlConnection.update("UPDATE WORKUNIVERSAL_PROFILES SET NAME=? WHERE ID=" + iProfileId, sProfileName);
			for (DayParser xDP : WorkUniversalFactory.get().getDayParsers())
				ParamsHolder.get().setProfileParamI(iProfileId, xDP.getClass().getName(), xDP.isSelected() ? 1 : 0);
			for (PeriodParser xPP : WorkUniversalFactory.get().getPeriodParsers())
				ParamsHolder.get().setProfileParamI(iProfileId, xPP.getClass().getName(), xPP.isSelected() ? 1 : 0);
			for (SettingsPanel xSP : settingsDialog.getSettingsPanels()) {
				xSP.storeSettingsToDb(iProfileId);
			}

			DayDataOnOffSettingsPanel.get().storeSettingsToDb(iProfileId);
			PeriodDataOnOffSettingsPanel.get().storeSettingsToDb(iProfileId);
			StaffDataSettingsPanel.get().storeSettingsToDb(iProfileId);
			GeneralParamsSettingsPanel.get(settingsDialog).storeSettingsToDb(iProfileId);
		} catch (Exception xE) {
			Common.logException(xE);
			xE.printStackTrace();
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
	}

	/**
	 * Removes the profile through ParamsHolder and then from the local list; the caller rebuilds
	 * the combo.
	 */
	private void deleteProfile(Profile xProfile) {
		ParamsHolder.get().deleteProfile(xProfile);
		profiles.remove(xProfile);
	}

	/**
	 * Delete needs the edit flag and any item except index 0. Edit needs only the flag, and
	 * editing index 0 leads storeSettings into its save-as-new branch.
	 */
	private void verifyProfileComboSelection() {
		if (profilesCombo.getSelectedItem() != null) {
			profileDelButton.setEnabled(ActiveUser.getFlag("USER_T_REPORTS_EDIT") && profilesCombo.getSelectedIndex() != 0);
			profileEditButton.setEnabled(ActiveUser.getFlag("USER_T_REPORTS_EDIT"));
		} else {
			profileDelButton.setEnabled(false);
			profileEditButton.setEnabled(false);
		}
	}

	/**
	 * Blank or whitespace-only names are ignored without a message. The name is trimmed before
	 * insert, the new row is re-read by its auto id, and the current panel state is saved under
	 * that id. The profile is then appended and selected as the last item, so with three profiles
	 * it lands at index 3.
	 */
	private void addProfile(String sProfileName) {
		if (!sProfileName.trim().equals("")) {
			// Add
			SqlConnection xSqlConnection = SqlPool.alloc();
			try {
				sProfileName = sProfileName.trim();
				xSqlConnection.update("INSERT INTO WORKUNIVERSAL_PROFILES (NAME) VALUES (?)", sProfileName);
				int iLastId = xSqlConnection.queryLastAutoId("WORKUNIVERSAL_PROFILES");
				ResultSet xSqlRes = xSqlConnection.query("SELECT * FROM WORKUNIVERSAL_PROFILES WHERE ID=" + iLastId);
				if (xSqlRes.next()) {
					// saveProfileParams takes its own pooled connection while this one is still
					// held.
					saveProfileParams(iLastId, sProfileName);
					profiles.add(ParamsHolder.get().createProfile(xSqlRes));
					profilesComboUpdate();
					profilesCombo.setSelectedIndex(profilesCombo.getItemCount() - 1);
					verifyProfileComboSelection();
				}
				xSqlRes.close();
			} catch (Exception xE) {
				Common.logException(xE);
				xE.printStackTrace();
				Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
			} finally {
				SqlPool.release(xSqlConnection);
				xSqlConnection = null;
			}
		}
	}

	/**
	 * Matches the stored NAME exactly through a bound parameter. On an SQL error it reports the
	 * error and returns false, so callers carry on as if the name were free.
	 */
	private boolean isThereProfileWithThisName(String profileName) {
		SqlConnection xSqlConnection = SqlPool.alloc();
		try {
			ResultSet xSqlRes = xSqlConnection.query("SELECT * FROM WORKUNIVERSAL_PROFILES WHERE NAME=?", profileName);
			if (xSqlRes.next()) {
				return true;
			}
			return false;
		} catch (SQLException xE) {
			Common.logException(xE);
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
			return false;
		} finally {
			SqlPool.release(xSqlConnection);
		}
	}
}
