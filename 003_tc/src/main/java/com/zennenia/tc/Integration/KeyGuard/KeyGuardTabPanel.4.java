package com.zennenia.tc.Integration.KeyGuard;

import com.zennenia.tc.Common;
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
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.sql.SQLException;
import java.util.List;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

@SuppressWarnings("serial")
public class KeyGuardTabPanel extends JPanel implements ServerAsyncListener, ServerConnectionStateListener,
		EntityNotifier.Callback<String> {
	
	private KeyRacksPanel keyRacksPanel;
	private KeyAuthPanel keyAuthPanel;
	
	private class KeyRacksPanel extends JPanel {
		
		KeyRacksTablePanel keyRacksTablePanel;
		KeyRackSettingsPanel keyRackSettingsPanel;
		KeyRackSettingsButtonsPanel keyRackSettingsButtonsPanel;
		
		private class KeyRackSettingsPanel extends JPanel {
			
			KeyRackKeysPanel keyRackKeysPanel = new KeyRackKeysPanel();
			
			private class KeyRackKeysPanel extends JPanel {
				
				KeysTablePanel keysTablePanel;
				KeysSettingsPanel keysSettingsPanel;
				
				private class KeysTableButtonsPanel extends JPanel
				{
					private ToolButton bAddKey;
					private ToolButton bRemoveKey;
					
					public KeysTableButtonsPanel()
					{
						setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
						
						add(Box.createHorizontalStrut(5));
						
						bAddKey = new ToolButton("add-item");
						bAddKey.setFocusPainted(false);
						bAddKey.setMinimumSize(new Dimension(50, 30));
						bAddKey.setPreferredSize(new Dimension(50, 30));
						bAddKey.setMaximumSize(new Dimension(50, 30));
						bAddKey.addActionListener((e) -> {
							onAddNewKeyButttonClicked();
						});
						add(bAddKey);
						
						add(Box.createHorizontalStrut(3));
						
						bRemoveKey = new ToolButton("del-item");
						bRemoveKey.setFocusPainted(false);
						bRemoveKey.setMinimumSize(new Dimension(50, 30));
						bRemoveKey.setPreferredSize(new Dimension(50, 30));
						bRemoveKey.setMaximumSize(new Dimension(50, 30));
						bRemoveKey.addActionListener(new ActionListener() {

							@Override
							public void actionPerformed(ActionEvent e)
							{
								int krId = keyRacksPanel.keyRacksTablePanel.getSelectedKeyRackId();
								if(krId < 1)
									return;
								
								List<KeyOverviewData> kods = keyRackKeysPanel.keysTablePanel.getSelectedKeys();
								if(kods.isEmpty())
									return;
								
								if(!Common.askConfirm(MainWindow.get(),
										Common.getStr("KeyGuard.KeyRacksTableButtonsPanel.bRemoveKey.Confirmation")))
								{
									return;
								}
								
								SqlConnection connection = SqlPool.alloc();
								StringBuilder idsClause = new StringBuilder("(");
								for(KeyOverviewData kod : kods)
								{
									idsClause.append(kod.getId());
									idsClause.append(',');
								}
								idsClause.setCharAt(idsClause.length() - 1, ')');
								
								try
								{
									connection.update("DELETE FROM KR_KEYS WHERE ID IN " + idsClause.toString());
									connection.update("DELETE FROM KR_KG_KEY_AUTH WHERE TYPE='KEY_AUTH_RULE_ELEMENT' AND KEYS_ID IN " +
																						idsClause);
								
									KeyGuardTabPanel.this.refreshKeyAuthRules();
									KeyGuardTabPanel.notifyServerDbUpdated();
									
									keyRackSettingsPanel.keyRackKeysPanel.
										keysTablePanel.updateDataFromDB();
								
									keyAuthPanel.keyAuthSettingsPanel.
										updateData(keyAuthPanel.keyAuthTablePanel.getSelectedKeyAuth());
								
									keyRackSettingsButtonsPanel.
										enableButtons(false);
								} catch (SQLException ex) {
									Common.logException(ex);
									return;
								} finally {
									SqlPool.release(connection); connection = null;
								}
							}
						});
						add(bRemoveKey);
						
						add(Box.createHorizontalStrut(5));
						
						add(Box.createHorizontalGlue());
					}
					
					private void onAddNewKeyButttonClicked()
					{
						if(!Server.get().isConnected())
						{
							KeyRacksPanel.this.reloadAll();
							Common.info(MainWindow.get(), Common.getStr("Common.noSphinxd"));
							return;
						}
						
						if(!keyRackKeysPanel.applyUnsavedChanges())
							return;
						
						AddKeyDialog akd = new AddKeyDialog();
						akd.setVisible(true);
					}
					
					public class AddKeyDialog extends TCDialog
					{
						private JLabel lName;
						private JTextField tfName;
						private JLabel lRoom;
						private JTextField tfRoom;
						
						private JButton okButton;
						private JButton cancelButton;
						
						private DocumentListener documentListener;
						private EmptyValidator nameValidator;
						private RoomValidator roomValidator;
						
						public AddKeyDialog()
						{
							super(MainWindow.get(), Common.getStr("KeyGuard.AddKeyDialog.Title"));

							lName = new JLabel(Common.getStr("KeyGuard.KeysSettingsPanel.lName.Text"));
							tfName = new TextFieldWithContextMenu();
							lRoom = new JLabel(Common.getStr("KeyGuard.KeysSettingsPanel.lRoom.Text"));
							tfRoom = new TextFieldWithContextMenu();
							
							okButton = new JButton(Common.getStr("KeyGuard.OkButton.Text"));
							okButton.setPreferredSize(new Dimension(140, 30));
							
							ActionListener okButtonListener = (e) -> {
								onOkButtonClicked();
							};
							okButton.addActionListener(okButtonListener);
							
							okButton.registerKeyboardAction(okButtonListener,
									KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false),
									JComponent.WHEN_IN_FOCUSED_WINDOW);
							
							okButton.setEnabled(false);
							
							cancelButton = new JButton(Common.getStr("KeyGuard.CancelButton.Text"));
							cancelButton.setPreferredSize(new Dimension(140, 30));
							cancelButton.addActionListener((e) -> {
								onCancelButtonClicked();
							});
							
							nameValidator = new EmptyValidator(23);
							nameValidator.bindTo(tfName);
							roomValidator = new RoomValidator();
							roomValidator.bindTo(tfRoom);
							
							this.documentListener = new DocumentListener() {

								@Override
								public void insertUpdate(DocumentEvent e)
								{
									okButton.setEnabled(nameValidator.validate() && roomValidator.validate());
								}

								@Override
								public void removeUpdate(DocumentEvent e)
								{
									okButton.setEnabled(nameValidator.validate() && roomValidator.validate());
								}

								@Override
								public void changedUpdate(DocumentEvent e)
								{
									okButton.setEnabled(nameValidator.validate() && roomValidator.validate());
								}
							};
							
							tfName.getDocument().addDocumentListener(documentListener);
							tfRoom.getDocument().addDocumentListener(documentListener);
							
							setLayout(new GridBagLayout());
							GridBagConstraints gbc = new GridBagConstraints();
							
							gbc.gridx = 0; gbc.gridy = 0;
							gbc.gridwidth = 1; gbc.gridheight = 1;
							gbc.anchor = GridBagConstraints.EAST;
							gbc.insets.bottom = 5; gbc.insets.right = 5; gbc.insets.left = 2; gbc.insets.top = 5;
							add(lName, gbc);
							
							gbc.gridx = 1;
							gbc.anchor = GridBagConstraints.WEST; gbc.fill = GridBagConstraints.BOTH;
							gbc.insets.right = 2; gbc.insets.left = 0;
							add(tfName, gbc);
							
							gbc.gridx = 0; gbc.gridy = 1;
							gbc.anchor = GridBagConstraints.EAST; gbc.fill = GridBagConstraints.NONE;
							gbc.insets.bottom = 15; gbc.insets.right = 5; gbc.insets.left = 2; gbc.insets.top = 0;
							add(lRoom, gbc);
							
							gbc.gridx = 1;
							gbc.anchor = GridBagConstraints.WEST; gbc.fill = GridBagConstraints.BOTH;
							gbc.insets.right = 2; gbc.insets.left = 0;
							add(tfRoom, gbc);
							
							gbc.gridx = 0; gbc.gridy = 2;
							gbc.anchor = GridBagConstraints.CENTER;
							gbc.insets.bottom = 1; gbc.insets.right = 1; gbc.insets.left = 1; gbc.insets.top = 1;
							add(okButton, gbc);
							
							gbc.gridx = 1; gbc.gridy = 2;
							add(cancelButton, gbc);
							
							pack();
							center();
						}
						
						private void onOkButtonClicked()
						{
							int krId = keyRacksPanel.keyRacksTablePanel.lastSelectedKeyRack.getId();
							
							if(!KeyRackKeysPanel.this.checkKeyNameUnique(krId, 0, tfName.getText().trim()))
								return;
							
							SqlConnection connection = SqlPool.alloc();
							try
							{
								// single quotes are doubled so the values stay inside their SQL string literals
								connection.update("INSERT INTO KR_KEYS (NAME,KG_ROOM_NUMBER,KEYRACK_ID,TYPE) VALUES ('" +
															tfName.getText().trim().replace("'", "''") + "','" +
															tfRoom.getText().trim().replace("'", "''") +
															"'," + krId + ",'KG_KEY'" + ")");
								int lastId = connection.queryLastAutoId("KR_KEYS");
								
								KeyGuardTabPanel.notifyServerDbUpdated();
								
								keyRackKeysPanel.
									keysTablePanel.updateDataFromDB();
								
								keyRackKeysPanel.
									keysTablePanel.selectWithId(lastId);
								
								keyRackKeysPanel.
									keysSettingsPanel.updateData(keyRackKeysPanel.
																	keysTablePanel.getSelectedKey());
								
								dispose();
							} catch (SQLException ex) {
								Common.logException(ex);
								return;
							} finally {
								SqlPool.release(connection); connection = null;
							}
						}
						
						private void onCancelButtonClicked()
						{
							keyRacksPanel.reloadAll();
							dispose();
						}
					}
				}
				
			}	// KeyRackKeysPanel
		}	// KeyRackSettingsPanel
		
	}	// KeyRacksPanel
	
}
