package com.zennenia.tc.Integration.KeyGuard;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.CCTVServersManager;
import com.zennenia.tc.Integration.Dssl.TrassirChannelsManager;
import com.zennenia.tc.Integration.External.ExternalChannelsManager;
import com.zennenia.tc.Integration.Intellect.IntellectChannelsManager;
import com.zennenia.tc.Integration.KeyGuard.KeyRacksTab.KgKeyRackOverviewData;
import com.zennenia.tc.Integration.Macroscop.MacroscopVideoChannelsManager;
import com.zennenia.tc.Integration.Ntech.NtechVideoChannelsManager;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.VideoChannelCombo;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerConnectionStateListener;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.EntityNotifier;
import com.zennenia.tc.tools.editor.IpV4TextField;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class KeyGuardTabPanel extends JPanel implements ServerAsyncListener, ServerConnectionStateListener, EntityNotifier.Callback<String> {
	private KeyRacksPanel keyRacksPanel;


	private class KeyRacksPanel extends JPanel {
		KeyRacksTablePanel keyRacksTablePanel;
		KeyRackSettingsButtonsPanel keyRackSettingsButtonsPanel;


		private class KeyRackSettingsPanel extends JPanel {


			private class KeyRackMainSettingsPanel extends JPanel {
				public KeyRackMainSettingsPanel() {
					super(new GridBagLayout());

					JLabel lName = new JLabel(Common.getStr("KeyGuard.KeyRackMainSettingsPanel.lName.Text"));
					tfName = new RestrictedField(19);

					JLabel lSerialNumber = new JLabel(Common.getStr("KeyGuard.KeyRackMainSettingsPanel.lSerialNumber.Text"));
					tfSerialNumber = new TextFieldWithContextMenu();
					tfSerialNumber.setEditable(false);
					tfSerialNumber.setFont(tfSerialNumber.getFont().deriveFont(Font.BOLD));

					JLabel lIp = new JLabel(Common.getStr("KeyGuard.KeyRackMainSettingsPanel.lIp.Text"));
					tfIp = new IpV4TextField();

					JLabel lReaderType = new JLabel(Common.getStr("KeyGuard.KeyRackMainSettingsPanel.lReaderType.Text"));
					cbReaderType = new FilterableComboBox(KgUtils.READER_TYPE.values());
					// Opening the reader type list counts as an edit even if the selection is not
					// changed.
					cbReaderType.addMouseListener(new MouseAdapter() {
						@Override
						public void mousePressed(MouseEvent e) {
							super.mousePressed(e);
							keyRackSettingsButtonsPanel.enableButtons(true);
						}
					});
					cbReaderType.addItemListener(e -> {
						if (!suppressCbReaderType) {
							keyRackSettingsButtonsPanel.enableButtons(true);
						}
					});

					JLabel lRoom = new JLabel(Common.getStr("KeyGuard.KeyRackMainSettingsPanel.lRoom.Text"));
					tfRoom = new TextFieldWithContextMenu();

					JLabel lConnectionStatus = new JLabel(Common.getStr("KeyGuard.KeyRackMainSettingsPanel.lConnectionStatus.Text"));
					tfConnectionStatus = new TextFieldWithContextMenu();
					tfConnectionStatus.setEditable(false);
					tfConnectionStatus.setFont(tfConnectionStatus.getFont().deriveFont(Font.BOLD));

					// Name validator is bound to the field limited to 19 characters by
					// RestrictedField; the validator gets its own argument of 23.
					nameValidator = new EmptyValidator(23);
					nameValidator.bindTo(tfName);

					roomValidator = new RoomValidator();
					roomValidator.bindTo(tfRoom);

					keyGuardFRPanel = new KeyGuardFRPanel();

					KeyAdapter keyAdapter = new KeyAdapter() {
						@Override
						public void keyPressed(KeyEvent e) {
							// Action keys such as arrows and function keys do not change the text,
							// so they do not enable the buttons.
							if (!e.isActionKey()) {
								keyRackSettingsButtonsPanel.enableButtons(true);
							}
						}
					};
					tfName.addKeyListener(keyAdapter);
					tfIp.addKeyListener(keyAdapter);
					tfRoom.addKeyListener(keyAdapter);

					add(lName,                  new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(20, 20, 5, 5), 0, 0));
					add(tfName,                 new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(20, 0, 5, 20), 0, 0));

					add(lSerialNumber,          new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 20, 5, 5), 0, 0));
					add(tfSerialNumber,         new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 20), 0, 0));

					add(lIp,                    new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 20, 5, 5), 0, 0));
					add(tfIp,                   new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 20), 0, 0));

					add(lReaderType,            new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 20, 5, 5), 0, 0));
					add(cbReaderType,           new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 20), 0, 0));

					add(lRoom,                  new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 20, 5, 5), 0, 0));
					add(tfRoom,                 new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 20), 0, 0));

					add(lConnectionStatus,      new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 20, 5, 5), 0, 0));
					add(tfConnectionStatus,     new GridBagConstraints(1, 5, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 20), 0, 0));

					add(keyGuardFRPanel,        new GridBagConstraints(0, 6, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 20, 5, 10), 0, 0));

					// Empty filler takes all spare vertical space so the fields stay at the top.
					add(new JPanel(),           new GridBagConstraints(0, 7, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 10), 0, 0));
				}

				private EmptyValidator nameValidator;
				private RoomValidator roomValidator;
				private JTextField tfName;
				private JTextField tfSerialNumber;
				private IpV4TextField tfIp;
				private FilterableComboBox cbReaderType;
				private JTextField tfRoom;
				private JTextField tfConnectionStatus;
				private KeyGuardFRPanel keyGuardFRPanel;
				private boolean suppressCbReaderType = false;

				public KgUtils.READER_TYPE getReaderType() {
					return (KgUtils.READER_TYPE) cbReaderType.getSelectedItem();
				}

				public boolean validateName() {
					return nameValidator.validate();
				}

				public boolean validateIp() {
					// Always accepts; tfIp is an IpV4TextField.
					return true;
				}

				public boolean validateRoom() {
					return roomValidator.validate();
				}

				public String getKrName() {
					return tfName.getText().trim();
				}

				public String getKrIp() {
					return tfIp.getText().trim();
				}

				public String getKrRoom() {
					return tfRoom.getText().trim();
				}

				public void updateConnectionStatus(KgUtils.CONNECTION_STATUS status) {
					// A null status is shown as OFFLINE.
					tfConnectionStatus.setText(status == null ? KgUtils.CONNECTION_STATUS.OFFLINE.toString() : status.toString());
				}

				public void updateData(KgKeyRackOverviewData krod) {
					// Without a selected rack with a positive id and a live server connection the
					// fields are emptied instead of queried.
					if (krod == null || krod.getId() < 1 || !Server.get().isConnected()) {
						clearData();
						return;
					}

					SqlConnection sqlConnection = SqlPool.alloc();
					try {
						ResultSet resultSet = sqlConnection.query("SELECT * FROM KR_DEVICES WHERE ID=" + krod.getId());
						if (resultSet.next()) {
							tfName.setText(resultSet.getString("NAME"));
							// serial number is shown as upper-case hex, padded to at least four digits
							StringBuilder sb = new StringBuilder(Integer.toHexString(resultSet.getInt("KG_SERIAL_NUMBER")));
							while (sb.length() < 4) {
								sb.insert(0, '0');
							}
							tfSerialNumber.setText(sb.toString().toUpperCase());
							tfIp.setText(resultSet.getString("KG_IP"));
							String readerType = resultSet.getString("KG_READER_TYPE");
							if (readerType != null) {
								// KG_READER_TYPE values are stored without the leading underscore
								// that the enum constant names carry, so "_" is prepended; a
								// stored value with no matching constant throws
								// IllegalArgumentException, which the SQLException catch does not
								// handle.
								setCbReaderType(KgUtils.READER_TYPE.valueOf("_" + readerType));
							} else {
								setCbReaderType(KgUtils.READER_TYPE.NOT_SET);
							}
							tfRoom.setText(resultSet.getString("KG_ROOM_NUMBER"));
							updateConnectionStatus(krod.getStatus());
							// The face-recognition block appears only when the FACE_TVA_ON global
							// is positive.
							keyGuardFRPanel.setVisible(Globals.get().getInt("FACE_TVA_ON") > 0);
							// suppressChange must be set before setServer/setChannel so the
							// cbServer listener reloads channels but does not enable the apply
							// buttons for data loaded from the database; it is reset right after.
							keyGuardFRPanel.suppressChange = true;
							{
								int id = resultSet.getInt("CAM_SERVER_ID");
								keyGuardFRPanel.setServer(id);
								String param1 = resultSet.getString("CAM_PARAM1");
								if (param1 != null) {
									keyGuardFRPanel.setChannel(param1);
								}
							}
							keyGuardFRPanel.suppressChange = false;
						}
					} catch (SQLException ex) {
						Common.logException(ex);
					} finally {
						SqlPool.release(sqlConnection);
					}
				}

				/**
				 * Reader type, face-recognition server and channel selections are not reset here.
				 */
				public void clearData() {
					tfName.setText(null);
					tfSerialNumber.setText(null);
					tfIp.setText(null);
					tfRoom.setText(null);
					tfConnectionStatus.setText(null);
				}

				private void setCbReaderType(KgUtils.READER_TYPE type) {
					// Programmatic selection fires the item listener; the flag keeps a load from
					// looking like a user edit that enables the apply buttons.
					suppressCbReaderType = true;
					cbReaderType.setSelectedItem(type);
					suppressCbReaderType = false;
				}
			}

			class KeyGuardFRPanel extends JPanel implements Notifier.Callback {
				private ActionListener cbServerListener;
				private FilterableComboBox cbServer;
				private VideoChannelCombo cbCam;
				private JLabel lCam;

				KeyGuardFRPanel() {
					super(new GridBagLayout());

					TitledBorder border = BorderFactory.createTitledBorder(Common.getStr("KeyGuard.KeyRackMainSettingsPanel.lFR"));

					this.setBorder(border);

					JLabel lServer = new JLabel(Common.getStr("KeyGuard.KeyRackMainSettingsPanel.lServer"));
					add(lServer, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 70, 0, 0), 0, 0));
					{
						Vector<CCTVServer.CCTVServerType> videoSystemTypes = new Vector<>();
						videoSystemTypes.add(CCTVServer.CCTVServerType.NOT_SELECTED);
						videoSystemTypes.addAll(CCTVServersManager.get().getAllFRTypes());
						cbServer = new FilterableComboBox(CCTVServersManager.get().getServers(videoSystemTypes));
						add(cbServer, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
					}

					lCam = new JLabel(Common.getStr("KeyGuard.KeyRackMainSettingsPanel.lCam"));
					add(lCam, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 70, 0, 0), 0, 0));
					{
						// The listener always reloads the channel list; only user-driven changes,
						// not suppressed loads, mark the rack as modified.
						cbServerListener = e -> {
							onServerSelectorChanged();
							if (!suppressChange) {
								KeyGuardTabPanel.this.keyRacksPanel.keyRackSettingsButtonsPanel.enableButtons(true);
							}
						};
						cbServer.addActionListener(cbServerListener);

						cbCam = new VideoChannelCombo();
						add(cbCam, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
					}
					// Registers for server list changes; call() then rebuilds the server combo.
					CCTVServersManager.get().addNotifierListener(this);
				}

				private boolean suppressChange = false;

				void setServer(int id) {
					int count = cbServer.getItemCount();
					for (int i = 0; i < count; i++) {
						CCTVServer server = (CCTVServer) cbServer.getItemAt(i);
						if (server.getId() == id) {
							cbServer.setSelectedIndex(i);
							return;
						}
					}
					// An id that matches no server, including 0 for none stored, falls back to the
					// first entry, which is NOT_SELECTED when the list was built with it first.
					cbServer.setSelectedIndex(0);
				}

				void setChannel(String channel) {
					int count = cbCam.getItemCount();
					for (int i = 0; i < count; i++) {
						VideoChannel vc = (VideoChannel) cbCam.getItemAt(i);
						// The stored channel string is compared against each item's getParam1, the
						// same value getChannel returns when saving.
						if (channel.equals(vc.getParam1())) {
							cbCam.setSelectedIndex(i);
							return;
						}
					}
					// No matching channel clears the selection, so getChannel then returns an
					// empty string.
					cbCam.setSelectedIndex(-1);
				}

				int getServer() {
					CCTVServer server = (CCTVServer) cbServer.getSelectedItem();
					if (server != null) {
						return server.getId();
					}
					// 0 means no server is selected.
					return 0;
				}

				String getChannel() {
					VideoChannel channel = (VideoChannel) cbCam.getSelectedItem();
					if (channel != null) {
						return channel.getParam1();
					}
					return "";
				}

				void onServerSelectorChanged() {
					CCTVServer server = (CCTVServer) cbServer.getSelectedItem();
					if (server == null) {
						return;
					}
					// IP cameras and the NOT_SELECTED entry have no channel list, so the camera
					// label and combo are hidden and the channels manager is left unchanged.
					boolean hideChannel = server.getServerType() == CCTVServer.CCTVServerType.IPCAMERA || server.getServerType() == CCTVServer.CCTVServerType.NOT_SELECTED;
					lCam.setVisible(!hideChannel);
					cbCam.setVisible(!hideChannel);
					if (hideChannel) {
						return;
					}

					if (server.getServerType() == CCTVServer.CCTVServerType.MACROSCOP) {
						cbCam.setVideoChannelsManager(MacroscopVideoChannelsManager.get(server));
					} else if (server.getServerType() == CCTVServer.CCTVServerType.NTECH) {
						cbCam.setVideoChannelsManager(NtechVideoChannelsManager.get(server));
					} else if (server.getServerType() == CCTVServer.CCTVServerType.TRASSIR) {
						cbCam.setVideoChannelsManager(TrassirChannelsManager.get(server));
					} else if (server.getServerType() == CCTVServer.CCTVServerType.EXTERNAL) {
						cbCam.setVideoChannelsManager(ExternalChannelsManager.get(server));
					} else if (server.getServerType() == CCTVServer.CCTVServerType.INTELLECT) {
						cbCam.setVideoChannelsManager(IntellectChannelsManager.get(server));
					}
					// Server types not listed above leave whatever manager the combo already had;
					// a refresh is requested only when one is set.
					if (cbCam.getCurrentChannelsManager() != null) {
						cbCam.getCurrentChannelsManager().requestUpdate();
					}

				}

				@Override
				public void call() {
					// Rebuilding the server list keeps the previous selection object and detaches
					// the action listener so that removeAllItems and addItem do not trigger
					// channel reloads or enable the apply buttons; the channel combo is refreshed
					// once at the end.
					CCTVServer selectedItem = (CCTVServer) cbServer.getSelectedItem();
					cbServer.removeActionListener(cbServerListener);
					cbServer.removeAllItems();
					Vector<CCTVServer.CCTVServerType> videoSystemTypes = new Vector<>();
					videoSystemTypes.add(CCTVServer.CCTVServerType.NOT_SELECTED);
					videoSystemTypes.addAll(CCTVServersManager.get().getAllFRTypes());
					CCTVServersManager.get().getServers(videoSystemTypes).forEach(item -> cbServer.addItem(item));
					// If the previously selected server is no longer in the rebuilt list,
					// setSelectedItem leaves the selection as the combo chooses, and
					// onServerSelectorChanged works from whatever is selected.
					cbServer.setSelectedItem(selectedItem);
					cbServer.addActionListener(cbServerListener);
					onServerSelectorChanged();
				}
			}

			private class KeyRackKeysPanel extends JPanel {
				public KeyRackKeysPanel() {
					setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

					keysTableButtonsPanel = new KeysTableButtonsPanel();
					keysTablePanel = new KeysTablePanel(keyRacksTablePanel::getSelectedKeyRackId);
					keysTablePanel.setSelectionChangedAction(() -> {
						// The settings panel is only reloaded when pending changes were resolved;
						// its visibility is updated either way.
						if (applyUnsavedChanges()) {
							int selectedRow = keysTablePanel.getSelectedRow();
							if (selectedRow != -1) {
								lastSelectedKey = keysTablePanel.getSelectedKey();
								keysSettingsPanel.updateData(lastSelectedKey);
							}
						}

						keysSettingsPanel.setVisible(keysTablePanel.getSelectedKey() != null);
					});

					JPanel westPanel = new JPanel() {
						@Override
						public Dimension getPreferredSize() {
							Container parent = getParent();
							if (parent == null) {
								return new Dimension(0, 0);
							}
							// The key list takes 30% of the parent's width; with no parent yet it
							// reports zero size, and the maximum equals the preferred size so
							// BoxLayout does not stretch it.
							return new Dimension((int)(0.3 * parent.getWidth()), parent.getHeight());
						}

						@Override
						public Dimension getMaximumSize() {
							return getPreferredSize();
						}
					};
					westPanel.setLayout(new BoxLayout(westPanel, BoxLayout.Y_AXIS));
					westPanel.add(keysTableButtonsPanel);
					westPanel.add(keysTablePanel);
					westPanel.add(Box.createVerticalGlue());
					add(westPanel);

					keysSettingsPanel = new KeysSettingsPanel();
					keysSettingsPanel.setVisible(false);
					JPanel eastPanel = new JPanel();
					eastPanel.setLayout(new BoxLayout(eastPanel, BoxLayout.Y_AXIS));
					eastPanel.add(Box.createVerticalStrut(50));
					eastPanel.add(keysSettingsPanel);
					eastPanel.add(Box.createHorizontalGlue());

					add(Box.createHorizontalStrut(15));
					add(eastPanel);
				}

				KeysTableButtonsPanel keysTableButtonsPanel;
				KeysTablePanel keysTablePanel;
				KeysSettingsPanel keysSettingsPanel;
				KeyOverviewData lastSelectedKey;

				/**
				 * Returns false when the user chose to save but the save left the apply button
				 * enabled, which is taken as a failure; the previous key and rack are then
				 * reselected so the selection change is undone. Declining discards the edits by
				 * disabling the buttons.
				 */
				public boolean applyUnsavedChanges() {
					if (keyRackSettingsButtonsPanel.bApplyChanges.isEnabled()) {
						if (Common.askConfirm(MainWindow.get(), Common.getStr("Common.askToSaveModifications.Text"), Common.getStr("Common.askToSaveModifications.Title"))) {
							keyRackSettingsButtonsPanel.bApplyChanges.doClick();
							if (keyRackSettingsButtonsPanel.bApplyChanges.isEnabled()) {
								// Relies on lastSelectedKey and lastSelectedKeyRack being set,
								// since the apply button is enabled only after something was
								// selected and edited.
								keysTablePanel.selectWithId(lastSelectedKey.getId());
								keyRacksTablePanel.selectKeyRackWithId(keyRacksTablePanel.lastSelectedKeyRack.getId());
								return false;
							}
						} else {
							keyRackSettingsButtonsPanel.enableButtons(false);
						}
					}

					return true;
				}

				/**
				 * Returns false for a null name, for a name already used by another KG_KEY on the
				 * same rack, or on a database error; the duplicate case also shows an error
				 * dialog. The key's own id is excluded so renaming a key to its current name
				 * passes.
				 */
				public boolean checkKeyNameUnique(int krId, int keyId, String name) {
					if (name == null) {
						return false;
					}
					boolean errorShown = false;
					SqlConnection connection = SqlPool.alloc();
					try {
						ResultSet resultSet = connection.query("SELECT NAME FROM KR_KEYS WHERE KEYRACK_ID=" + krId
									+ " AND TYPE='KG_KEY' AND ID != " + keyId);
						while (resultSet.next()) {
							// The comparison is exact and case-sensitive; a NULL NAME in the table
							// would throw here.
							if (resultSet.getString("NAME").equals(name)) {
								Common.error(MainWindow.get(), Common.getStr("KeyGuard.KeyNameIsNotUnique"));
								errorShown = true;
								break;
							}
						}
					} catch (SQLException e) {
						errorShown = true;
						Common.logException(e);
					} finally {
						SqlPool.release(connection);
						connection = null;
					}
					if (errorShown) {
						return false;
					}

					return true;
				}
			}
		}
	}
}
