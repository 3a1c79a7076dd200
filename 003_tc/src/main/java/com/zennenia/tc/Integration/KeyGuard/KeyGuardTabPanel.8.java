package com.zennenia.tc.Integration.KeyGuard;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.KeyGuard.KeyRacksTab.KgKeyRackOverviewData;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerConnectionStateListener;
import com.zennenia.tc.tools.editor.EntityNotifier;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.ui.ToolButton;
import com.zennenia.tc.users.ActiveUser;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class KeyGuardTabPanel extends JPanel implements ServerAsyncListener, ServerConnectionStateListener, EntityNotifier.Callback<String> {
	private KeyRacksPanel    keyRacksPanel;
	private TimeZonesPanel   timeZonesPanel;
	private HolidaysPanel    holidaysPanel;
	private KeyAuthPanel     keyAuthPanel;

	private final boolean canEdit = ActiveUser.getFlag("USER_T_KEYGUARD_EDIT");

	/*
	 * Panel containing list of holidays and its settings
	 */
	private class HolidaysPanel extends JPanel {
		HolidaysTablePanel     holidaysTablePanel;
		HolidaysSettingsPanel  holidaysSettingsPanel;
		HolidayOverviewData    lastSelectedHoliday;

		/*
		 * Panel containing buttons Apply and Cancel
		 */
		private class HolidaysSettingsButtonsPanel extends JPanel {
			private JButton bApplyChanges;
			private JButton bCancelChanges;

			public HolidaysSettingsButtonsPanel() {
				super();

				setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

                                add(Box.createHorizontalStrut(5));
                                add(Box.createHorizontalGlue());

                                bApplyChanges = new JButton(Common.getStr("KeyGuard.TimeZonesSettingsButtonsPanel.bApplyChanges.Text"));
                                bApplyChanges.setPreferredSize(new Dimension(120,40));
                                bApplyChanges.setMaximumSize(new Dimension(120,40));
                                bApplyChanges.addActionListener(new ActionListener() {
                                        @Override
                                        public void actionPerformed(ActionEvent e) {
                                                // Name and day are validated before the uniqueness
                                                // query, so a bad name or day never reaches the
                                                // database.
                                                if (!holidaysSettingsPanel.validateName()) {
                                                        Common.info(MainWindow.get(), Common.getStr("KeyGuard.FixHolidayNameBeforeApply"));
                                                        return;
                                                }

                                                if(!holidaysSettingsPanel.validateDay()) {
                                                        Common.info(MainWindow.get(), Common.getStr("KeyGuard.FixHolidayDayBeforeApply"));
                                                        return;
                                                }

                                                // The row to update comes from lastSelectedHoliday,
                                                // not from the table's current selection.
                                                int holidayId = holidaysPanel.lastSelectedHoliday.getId();

                                                if (!holidaysPanel.checkHolidayNameUnique(holidayId, holidaysSettingsPanel.getHolidayName())) {
                                                        return;
                                                }

                                                SqlConnection cn = SqlPool.alloc();
                                                try {
                                                        // Updating by ID or PARENT_ID changes the holiday
                                                        // row and every row whose PARENT_ID is this
                                                        // holiday's id in one statement. Single quotes in
                                                        // the name are doubled so the name stays one SQL
                                                        // string literal.
                                                        cn.update(String.format("UPDATE KR_KG_HOLIDAYS SET NAME='%s', MONTH=%d, DAY=%d WHERE ID=%d OR PARENT_ID=%d",
                                                                                holidaysSettingsPanel.getHolidayName().replace("'", "''"), holidaysSettingsPanel.getMonth(), holidaysSettingsPanel.getDay(), holidayId, holidayId));

                                                        // The server is told about the change before the
                                                        // table reloads. The settings panel is then refilled
                                                        // from the reloaded table's selection rather than
                                                        // from the values just typed.
                                                        KeyGuardTabPanel.notifyServerDbUpdated();
                                                        holidaysTablePanel.updateDataFromDB();
                                                        holidaysSettingsPanel.updateData(holidaysTablePanel.getSelectedHoliday());

                                                        // Disabled Apply/Cancel buttons mean "no pending
                                                        // edits"; other code reads the Apply button's
                                                        // enabled state to decide whether to ask about
                                                        // unsaved changes.
                                                        enableButtons(false);
                                                } catch (SQLException ex) {
                                                        ex.printStackTrace();
                                                        Common.logException(ex);
                                                } finally {
                                                        SqlPool.release(cn);
                                                        cn = null;
                                                }
                                        }
                                });
                                add(bApplyChanges);

                                add(Box.createHorizontalStrut(3));

                                bCancelChanges = new JButton(Common.getStr("KeyGuard.TimeZonesSettingsButtonsPanel.bCancelChanges.Text"));
                                bCancelChanges.setMaximumSize(new Dimension(120,40));
                                bCancelChanges.setMaximumSize(new Dimension(120,40));
                                bCancelChanges.addActionListener(new ActionListener() {
                                        @Override
                                        public void actionPerformed(ActionEvent e) {
                                                holidaysSettingsPanel.updateData(holidaysTablePanel.getSelectedHoliday());

                                                enableButtons(false);
                                        }
                                });
                                add(bCancelChanges);

                                add(Box.createHorizontalStrut(20));

                                // Apply and Cancel start disabled until an edit enables them.
                                enableButtons(false);
                        }

                        public void enableButtons(boolean enable) {
                                bApplyChanges.setEnabled(enable);
                                bCancelChanges.setEnabled(enable);
                        }
                }

		public void reloadAll() {
			holidaysTablePanel.updateDataFromDB();
			holidaysSettingsPanel.updateData(holidaysTablePanel.getSelectedHoliday());
		}

		/** This function should be called upon UI session load */
		public void loadSession() {
			// The reload is queued on the Swing event thread because it touches Swing components.
			SwingUtilities.invokeLater(() -> reloadAll());
		}
	}

	/*
	 * Panel containing a list of timezones and its settings
	 */
	private class TimeZonesPanel extends JPanel {
		TimeZonesTablePanel          tzTablePanel;
		TimeZonesTableButtonsPanel   tzTableButtonsPanel;
		TimeZonesSettingsPanel       tzSettingsPanel;
		TimeZonesSettingsButtonsPanel  tzSettingsButtonsPanel;
		TzOverviewData               lastSelectedTimeZone; // we have to remember selected row to be able restore after "failed" apply button

		public TimeZonesPanel() {
			super();
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

			tzTableButtonsPanel   = new TimeZonesTableButtonsPanel();
			tzTablePanel          = new TimeZonesTablePanel();
			// A row click first settles pending edits; if they can't be applied, the settings
			// panel keeps the previous timezone.
			tzTablePanel.setClickAction(() -> {
				if (applyUnsavedChanges()) {
					int selectedRow = tzTablePanel.getSelectedRow();
					if (selectedRow != -1) {
						lastSelectedTimeZone = tzTablePanel.getSelectedTimeZone();
						tzSettingsPanel.updateData(lastSelectedTimeZone);
					}
				}
			});
			tzTablePanel.setSelectionChangedAction(() -> {
				TzOverviewData tod = tzTablePanel.getSelectedTimeZone();
				// The settings and their buttons are shown only while a timezone is selected.
				tzSettingsPanel.setVisible(tod != null);
				tzSettingsButtonsPanel.setVisible(tod != null);
			});

			JPanel westPanel      = new JPanel() {
				@Override public Dimension getPreferredSize() {
					Container parent = getParent();
					if (parent == null) {
						return new Dimension(0,0);
					}
					// The west column takes 20% of the parent's width and its full height, e.g.
					// parent 1000x600 gives 200x600. Before the panel has a parent it asks for
					// 0x0.
					return new Dimension((int)(0.20 * parent.getWidth()), parent.getHeight());
				}

				@Override public Dimension getMaximumSize() {
					// Keeping the maximum equal to the preferred size stops BoxLayout from
					// stretching the column past 20%.
					return getPreferredSize();
				}
			};
			westPanel.setLayout(new BoxLayout(westPanel, BoxLayout.Y_AXIS));
			westPanel.add(Box.createVerticalStrut(5));
			westPanel.add(tzTableButtonsPanel);
			westPanel.add(tzTablePanel);
			westPanel.add(Box.createVerticalGlue());
			add(westPanel);

			tzSettingsPanel       = new TimeZonesSettingsPanel();
			tzSettingsPanel.setVisible(false);
			tzSettingsPanel.setBorder(BorderFactory.createTitledBorder(
					BorderFactory.createEmptyBorder(),
					Common.getStr("KeyGuard.KeyRackSettingsPanel.Border.Title")));

			tzSettingsButtonsPanel = new TimeZonesSettingsButtonsPanel();
			tzSettingsButtonsPanel.setVisible(false);

			JPanel eastPanel = new JPanel();
			eastPanel.setLayout(new BoxLayout(eastPanel, BoxLayout.Y_AXIS));
			eastPanel.add(Box.createVerticalStrut(50));
			eastPanel.add(tzSettingsPanel);
			eastPanel.add(Box.createVerticalStrut(5));
			JPanel ePanel         = new JPanel();
			ePanel.setLayout(new BorderLayout());
			ePanel.add(eastPanel, BorderLayout.CENTER);
			ePanel.add(tzSettingsButtonsPanel, BorderLayout.SOUTH);
			add(Box.createHorizontalGlue());
			add(Box.createHorizontalStrut(15));
			add(ePanel);
			add(Box.createHorizontalStrut(15));

			// Add/remove stay disabled unless the user has the edit flag, which is read once when
			// this panel is created.
			tzTableButtonsPanel.enableButtons(canEdit);
		}

		public boolean isEmptyTzData() {
			return tzTablePanel.isEmptyTzData();
		}

		public boolean checkTzNameUnique(int tzId, final String name) {
			// A null name is never treated as unique.
			if (name == null)
				return false;

			SqlConnection cn = SqlPool.alloc();
			try {
				// Only rows with KEYRACK_ID=0 are compared, so per-rack copies that share a name
				// don't count as duplicates. The row's own id is excluded; passing 0 compares
				// against all of them.
				ResultSet rs = cn.query(String.format("SELECT NAME FROM KR_KG_TZ WHERE TYPE='TIMEZONE' AND ID != %d AND KEYRACK_ID=0", tzId));
				while (rs.next()) {
					if (name.equals(rs.getString("NAME"))) {
						// found duplicated name, show message
						Common.error(MainWindow.get(), Common.getStr("KeyGuard.TzNameIsNotUnique"));
						return false;
					}
				}
			} catch (SQLException se) {
				Common.logException(se);
				// A query failure counts as "not unique", so nothing gets saved.
				return false;
			} finally {
				SqlPool.release(cn);
				cn = null;
			}

			return true;
		}

		/**
		 * Returns true when there is nothing pending, when the user declines to save (edits are
		 * dropped by disabling the buttons), or when the apply succeeds. Returns false only when a
		 * confirmed apply left Apply enabled, i.e. the apply was refused or failed.
		 */
		public boolean applyUnsavedChanges() {
			if (tzSettingsButtonsPanel.bApplyChanges.isEnabled()) {
				if (Common.askConfirm(MainWindow.get(), Common.getStr("Common.askToSaveModifications.Text"), Common.getStr("Common.askToSaveModifications.Title"))) {
					// doClick runs the Apply listener synchronously, so the enabled check right
					// after it sees the result of that apply.
					tzSettingsButtonsPanel.bApplyChanges.doClick();
					if (tzSettingsButtonsPanel.bApplyChanges.isEnabled()) {
						// Apply button is still enabled that means apply was canceled because it was failed
						// Now, we need to restore settings for the last row before apply
						// We can not trust our row ID because in did not survive while reloading the table, so select row using tz ID
						tzTablePanel.selectWithId(lastSelectedTimeZone.getId());
						return false;
					}
				} else {
					tzSettingsButtonsPanel.enableButtons(false);
				}
			}

			return true;
		}

		/*
		 * Panel containing button Add New and Delete Selected
		 */
		private class TimeZonesTableButtonsPanel extends JPanel {
			private ToolButton             bAddTz;
			private ToolButton             bRemoveTz;

			public TimeZonesTableButtonsPanel() {
				super();

				setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

				add(Box.createHorizontalStrut(5));

				bAddTz = new ToolButton("add-item");
				bAddTz.setFocusPainted(false);
				bAddTz.setMinimumSize(new Dimension(50, 30));
				bAddTz.setPreferredSize(new Dimension(50, 30));
				bAddTz.setMaximumSize(new Dimension(50, 30));
				bAddTz.addActionListener(e -> onAddNewTzButttonClicked());
				add(bAddTz);

				add(Box.createHorizontalStrut(3));

				bRemoveTz = new ToolButton("del-item");
				bRemoveTz.setFocusPainted(false);
				bRemoveTz.setMinimumSize(new Dimension(50, 30));
				bRemoveTz.setPreferredSize(new Dimension(50, 30));
				bRemoveTz.setMaximumSize(new Dimension(50, 30));
				bRemoveTz.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent ae) {
						int tzId = tzTablePanel.getSelectedTimeZoneId();
						// An id below 1 means no timezone is selected.
						if (tzId < 1 || !Common.askConfirm(MainWindow.get(), Common.getStr("KeyGuard.TimeZonesTableButtonsPanel.bRemoveTimeZone.Confirmation"))) {
							return;
						}

						SqlConnection cn = SqlPool.alloc();
						try {
							// Deletion order: first, rule elements pointing at the per-rack copies
							// of this timezone (rows with PARENT_ID = tzId). Then rules left with
							// no elements, together with their key accounts. Then the intervals of
							// the copies. Finally the timezone itself and every row whose
							// PARENT_ID is tzId.
							cn.update("DELETE FROM KR_KG_KEY_AUTH WHERE TYPE='KEY_AUTH_RULE_ELEMENT' AND TZ_ID IN (SELECT ID FROM KR_KG_TZ WHERE TYPE='TIMEZONE' AND PARENT_ID=" + tzId + ")");

							// Remove rules which doesnt have elements
							ResultSet rs = cn.query("SELECT ID FROM KR_KG_KEY_AUTH WHERE TYPE = 'KEY_AUTH_RULE' AND ID NOT IN (SELECT RULE_ID FROM KR_KG_KEY_AUTH WHERE RULE_ID IS NOT NULL GROUP BY RULE_ID)");
							StringBuilder rulesIdToDelete = new StringBuilder("");
							while (rs.next()) {
								// Builds a comma-separated id list, e.g. "4, 7", for the IN
								// clauses below. An empty list skips both deletes.
								if (rulesIdToDelete.length() != 0) {
									rulesIdToDelete.append(", ");
								}
								rulesIdToDelete.append(rs.getString("ID"));
							}
							if (rulesIdToDelete.length() != 0) {
								// Key accounts are removed before the rules they reference.
								cn.update("DELETE FROM KR_KG_KEY_ACCOUNTS WHERE KEY_AUTH_ID IN("+rulesIdToDelete.toString() + ")");
								cn.update("DELETE FROM KR_KG_KEY_AUTH WHERE ID IN("+rulesIdToDelete.toString() + ")");
							}

							rs = cn.query("SELECT ID FROM KR_KG_TZ WHERE TYPE='INTERVAL' AND PARENT_ID IN (SELECT ID FROM KR_KG_TZ WHERE TYPE='TIMEZONE' AND PARENT_ID=" + tzId + ")");
							StringBuilder intervalsIdsToRemove = new StringBuilder("");
							while (rs.next()) {
								intervalsIdsToRemove.append(rs.getInt("ID")).append(',');
							}
							if (intervalsIdsToRemove.length() > 0) {
								// Drops the trailing comma, e.g. "3,5," becomes "3,5".
								intervalsIdsToRemove.deleteCharAt(intervalsIdsToRemove.length() - 1);
								cn.update("DELETE FROM KR_KG_TZ WHERE ID IN (" + intervalsIdsToRemove.toString() + ")");
							}
							// PARENT_ID=tzId matches both the per-rack copies and the intervals
							// hanging directly off this timezone.
							cn.update("DELETE FROM KR_KG_TZ WHERE ID=" + tzId + " OR PARENT_ID=" + tzId);

							// Key-auth rules are refreshed and the server is notified before the
							// timezone list and the key-auth settings are redrawn.
							refreshKeyAuthRules();

							KeyGuardTabPanel.notifyServerDbUpdated();

							timeZonesPanel.reloadAll();
							keyAuthPanel.keyAuthSettingsPanel.updateData(keyAuthPanel.keyAuthTablePanel.getSelectedKeyAuth());
							tzSettingsButtonsPanel.enableButtons(false);
						} catch (SQLException e) {
							Common.logException(e);
						} finally {
							SqlPool.release(cn);
							cn = null;
						}
					}
				});
				add(bRemoveTz);

				add(Box.createHorizontalStrut(20));

				add(Box.createHorizontalGlue());

				bAddTz.setEnabled(false);
				bRemoveTz.setEnabled(false);
			}

			public void enableButtons(boolean enable) {
				bAddTz.setEnabled(enable);
				bRemoveTz.setEnabled(enable);
			}

			private void onAddNewTzButttonClicked() {
				// Without a server connection no timezone can be added. The key racks are reloaded
				// and the user is told why.
				if (!Server.get().isConnected()) {
					keyRacksPanel.reloadAll();
					Common.info(MainWindow.get(), Common.getStr("Common.noSphinxd"));
					return;
				}

				// The dialog opens only after pending timezone edits are saved or dropped.
				if (timeZonesPanel.applyUnsavedChanges()) {
					AddTzDialog atd = new AddTzDialog();
					atd.setVisible(true);
				}
			}

			private class AddTzDialog extends TCDialog {
				private JLabel lName = new JLabel(Common.getStr("KeyGuard.TimeZonesSettingsPanel.lName.Text"));

				private JTextField tfName = new TextFieldWithContextMenu();
				private EmptyValidator nameValidator;
				private DocumentListener documentListener;

				private JButton okButton = new JButton(Common.getStr("KeyGuard.OkButton.Text"));
				private JButton cancelButton;

				public AddTzDialog() {
					super(MainWindow.get(), Common.getStr("KeyGuard.AddTimeZoneDialog.Title"));


					okButton.setPreferredSize(new Dimension(140, 30));
					ActionListener okButtonListener = (e) -> onOkButtonClicked();
					okButton.addActionListener(okButtonListener);
					okButton.registerKeyboardAction(okButtonListener, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), JComponent.WHEN_IN_FOCUSED_WINDOW);
					okButton.setEnabled(false);
					cancelButton = new JButton(Common.getStr("KeyGuard.CancelButton.Text")); 
					cancelButton.setPreferredSize(new Dimension(140, 30));
					cancelButton.addActionListener((e) -> onCancelButtonClicked());

					// OK stays disabled until the validator accepts the name; it is re-checked on
					// every document change.
					nameValidator = new EmptyValidator(23);
					nameValidator.bindTo(tfName);
					documentListener = new DocumentListener() {
						@Override
						public void insertUpdate(DocumentEvent aE) {
							okButton.setEnabled(nameValidator.validate());
						}

						@Override
						public void removeUpdate(DocumentEvent aE) {
							okButton.setEnabled(nameValidator.validate());
						}

						@Override
						public void changedUpdate(DocumentEvent aE) {
							okButton.setEnabled(nameValidator.validate());
						}
					};
					tfName.getDocument().addDocumentListener(documentListener);

					setLayout(new GridBagLayout());
					GridBagConstraints gbc = new GridBagConstraints();

					gbc.gridx       = 0;
					gbc.gridy       = 0;
					gbc.gridwidth   = 1;
					gbc.gridheight  = 1;
					gbc.anchor      = GridBagConstraints.EAST;
					gbc.insets.bottom = 15;
					gbc.insets.right  = 5;
					gbc.insets.left   = 2;
					gbc.insets.top    = 5;
					add(lName, gbc);
					gbc.gridx       = 1;
					gbc.anchor      = GridBagConstraints.WEST;
					gbc.fill        = GridBagConstraints.BOTH;
					gbc.insets.right  = 2;
					gbc.insets.left   = 0;
					add(tfName, gbc);

					gbc.gridx       = 0;
					gbc.gridy       = 1;
					gbc.anchor      = GridBagConstraints.CENTER;
					gbc.insets.bottom = 1;
					gbc.insets.right  = 1;
					gbc.insets.left   = 1;
					gbc.insets.top    = 1;
					add(okButton, gbc);

					gbc.gridx = 1;
					gbc.gridy = 1;
					add(cancelButton, gbc);

					pack();
					center();
				}

				private void onOkButtonClicked() {
					// Id 0 checks the name against every timezone with KEYRACK_ID=0.
					if(!timeZonesPanel.checkTzNameUnique(0, tfName.getText()))
						return;

					SqlConnection cn = SqlPool.alloc();
					try {
						String escapedName = tfName.getText().replace("'", "''");
						// The row with KEYRACK_ID 0 is inserted first, with a default MONDAY
						// 0:00-0:00 interval. Each key rack then gets a copy whose PARENT_ID is
						// that row's id, plus its own default interval.
						cn.update("INSERT INTO KR_KG_TZ (NAME,KEYRACK_ID,TYPE) VALUES ('" + escapedName + "',0,'TIMEZONE')");
						// The auto id is read immediately after its insert, before any other
						// insert on this connection.
						int lastId = cn.queryLastAutoId("KR_KG_TZ");
						cn.update("INSERT INTO KR_KG_TZ (TYPE,INTERVAL_TYPE,INTERVAL_START_HOUR,INTERVAL_START_MIN,INTERVAL_END_HOUR,INTERVAL_END_MIN,PARENT_ID,KEYRACK_ID) VALUES ('INTERVAL', 'MONDAY', 0,0,0,0," + lastId + ",0)");
						for (KgKeyRackOverviewData krod : keyRacksPanel.keyRacksTablePanel.getKeyRacks()) {
							cn.update("INSERT INTO KR_KG_TZ (NAME,KEYRACK_ID,PARENT_ID,TYPE) VALUES ('" + escapedName + "'," + krod.getId() + "," + lastId + ",'TIMEZONE')");
							int lastTimezoneId = cn.queryLastAutoId("KR_KG_TZ");
							cn.update("INSERT INTO KR_KG_TZ (TYPE,INTERVAL_TYPE,INTERVAL_START_HOUR,INTERVAL_START_MIN,INTERVAL_END_HOUR,INTERVAL_END_MIN,PARENT_ID,KEYRACK_ID) VALUES ('INTERVAL', 'MONDAY', 0,0,0,0," + lastTimezoneId + "," + krod.getId() + ")");
						}
						KeyGuardTabPanel.notifyServerDbUpdated();

						timeZonesPanel.reloadAll();
						// The new row is selected by id after the reload. It also becomes
						// lastSelectedTimeZone, so a later failed apply restores this row.
						timeZonesPanel.tzTablePanel.selectWithId(lastId);
						timeZonesPanel.lastSelectedTimeZone = timeZonesPanel.tzTablePanel.getSelectedTimeZone();
						timeZonesPanel.tzSettingsPanel.updateData(timeZonesPanel.tzTablePanel.getSelectedTimeZone());

						// The dialog closes only on success; after an SQLException it stays open
						// with the typed name.
						dispose();
					} catch (SQLException exception) {
						Common.logException(exception);
					} finally {
						SqlPool.release(cn);
						cn = null;
					}
				}

				private void onCancelButtonClicked() {
					// Cancel reloads the list so the table and settings match the database again.
					timeZonesPanel.reloadAll();

					dispose();
				}
			}
		}
	}
}
