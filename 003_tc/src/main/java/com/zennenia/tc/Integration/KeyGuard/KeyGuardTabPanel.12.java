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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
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

/**
 * Implements contents of KeyGuard tab.
 */
public class KeyGuardTabPanel extends JPanel implements ServerAsyncListener, ServerConnectionStateListener,
        EntityNotifier.Callback<String> {
    
    private KeyListsPanel keyListsPanel;
    
    private KeyAuthPanel keyAuthPanel;
    
    private class KeyListsPanel extends JPanel {
        KrComboBoxPanel krComboBoxPanel;
        KeyListsTablePanel keyListsTablePanel;
        KeyListSettingsPanel keyListSettingsPanel;
        KeyListSettingsButtonsPanel keyListSettingsButtonsPanel;
        
        private KeyListOverviewData lastSelectedKeyList;
        
        private class KeyListsTableButtonsPanel extends JPanel {
            private ToolButton bAddKeyList;
            private ToolButton bRemoveKeyList;
                        
            public KeyListsTableButtonsPanel() {
                setLayout(new BoxLayout(this,BoxLayout.X_AXIS));
                this.add(Box.createHorizontalStrut(5));
                bAddKeyList = new ToolButton("add-item");
                bAddKeyList.setFocusPainted(false);
                bAddKeyList.setMinimumSize(new Dimension(50,30));
                bAddKeyList.setPreferredSize(new Dimension(50,30));
                bAddKeyList.setMaximumSize(new Dimension(50,30));
                bAddKeyList.addActionListener((e) -> {
                    onAddNewKeyListButttonClicked();
                });
                add(bAddKeyList);
                this.add(Box.createHorizontalStrut(3));
                bRemoveKeyList = new ToolButton("del-item");
                bRemoveKeyList.setFocusPainted(false);
                bRemoveKeyList.setMinimumSize(new Dimension(50,30));
                bRemoveKeyList.setPreferredSize(new Dimension(50,30));
                bRemoveKeyList.setMaximumSize(new Dimension(50,30));                 
                bRemoveKeyList.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        
                        // Both ids must be positive before anything is deleted; a value of zero or
                        // below is treated as "nothing selected", so the handler returns without
                        // asking the user.
                        int krId = krComboBoxPanel.getSelectedKeyRackId();
                        int klId = keyListsTablePanel.getSelectedKeyListId();
                                                
                        if (krId <=0 || klId <= 0) {
                            return;
                        }                        
                        
                        if (!Common.askConfirm(MainWindow.get(),
                                Common.getStr("KeyGuard.KeyListsTableButtonsPanel.bRemoveKeyList.Confirmation"))) {
                            return;
                        }    
                        
                        // The connection is always returned to the pool in the finally block, even
                        // when a statement throws part way through the deletion.
                        SqlConnection connection = SqlPool.alloc();
                        try {
                                                   
                            // delete the key auth entries of the key list from KR_KG_KEY_AUTH
                            connection.update("DELETE FROM KR_KG_KEY_AUTH WHERE KEYS_ID=" + klId);      
                            // delete the key list's entry from KR_KG_TEXTS
                            connection.update("DELETE FROM KR_KG_TEXTS WHERE ID=" + keyListsTablePanel.getSelectedKeyList().getKeyListTextIndex());
                            
                            // map of KR_KEYS entries to modify (id -> new KG_PARENTS)
                            Map<Integer, String> entriesToUpdate = new HashMap<>();
                        
                            // keys to remove (key list + keys extending a removed key)
                            Set<Integer> idsToRemove = new HashSet<>();
                            // The key list itself seeds the deletion set, so keys whose
                            // KG_EXTENSION_PARENT_ID points at it are picked up on the first pass.
                            idsToRemove.add(klId);
                            
                            // Rows are read in descending TYPE order, then ascending ID. Cascading
                            // removal is a single pass, so an extension key is caught only if its
                            // parent was added to idsToRemove on an earlier row. A chain is fully
                            // removed only when this order visits each parent before its child.
                            ResultSet rs = connection.query("SELECT ID, KG_PARENTS, KG_EXTENSION_PARENT_ID,"
                                    + " TYPE FROM KR_KEYS WHERE KEYRACK_ID="
                                    + krId  + " ORDER BY TYPE DESC, ID ASC");
                                            
                            // For each key of the key rack:
                            // 1) KG_EXTENSION_PARENT_ID: 
                            //      remove the key if its parent is already in the deletion list
                            // 2) KG_PARENTS list: 
                            //      drop removed ids from the parents list
                            
                            StringBuilder removeQuery = new StringBuilder("DELETE FROM KR_KEYS WHERE ID IN(");
                            // The key list id is written first, so the IN list is never empty and
                            // the trailing comma removed later always exists.
                            removeQuery.append(klId).append(',');
                            while(rs.next()) {                                
                                
                                int id = rs.getInt("ID");
                                
                                int kgExtensionParentId = rs.getInt("KG_EXTENSION_PARENT_ID");
                                                                
                                // A key whose extension parent is being deleted is deleted too.
                                // Its id joins idsToRemove so that keys extending it, and parent
                                // lists naming it, are handled on later rows.
                                if (idsToRemove.contains(kgExtensionParentId)) {
                                    // remove also this key
                                    removeQuery.append(id).append(',');                                    
                                    idsToRemove.add(id);
                                    // A key being deleted needs no KG_PARENTS rewrite, so the
                                    // parent scan is skipped.
                                    continue;                                    
                                }   
                                
                                boolean toUpdate = false;
                                String stringParents = rs.getString("KG_PARENTS");
                                // A null KG_PARENTS means there are no parents to prune, so the
                                // key is left unchanged.
                                if (stringParents == null) {
                                    continue;
                                }
                                // KG_PARENTS is a comma-separated id list, for example "12,40,7".
                                // If 40 is in idsToRemove it becomes "12,7".
                                String[] parents = stringParents.split(",");                            
                                                    
                                for (int i = 0; i < parents.length; i ++) {
                                    try {
                                        // Entries that are not integers are left in place and kept
                                        // unchanged in the rebuilt string.
                                        int parentId = Integer.parseInt(parents[i]);
                                        if (idsToRemove.contains(parentId)) {
                                            toUpdate = true;
                                            // A null marks a slot to drop when the list is rebuilt
                                            // below.
                                            parents[i] = null;
                                        }
                                    } catch(NumberFormatException ex) {
                                    }
                                }
                                
                                if (toUpdate) {
                                    // construct new string for parents
                                    StringBuilder newParents = new StringBuilder();
                                    for (String p : parents) {
                                        if (p == null) {
                                            continue;
                                        }
                                        newParents.append(p).append(',');
                                    }
                                    // If every parent was removed, the builder stays empty and
                                    // KG_PARENTS is set to an empty string rather than NULL.
                                    if (newParents.length() > 0) {
                                        // remove trailing ','
                                        newParents.deleteCharAt(newParents.length()-1);
                                    }
                                    
                                    // Updates are collected and applied only after the DELETE has
                                    // run. Rows whose parents did not change are never written.
                                    entriesToUpdate.put(id, newParents.toString());
                                }                            
                            }                                                       
                            
                            // execute removal query
                            removeQuery.deleteCharAt(removeQuery.length()-1); // remove trailing ','
                            removeQuery.append(')');
                            // Cascaded keys are deleted together with the key list in a single
                            // statement.
                            connection.update(removeQuery.toString());
                            
                            // apply updates
                            for (Map.Entry<Integer, String> pair : entriesToUpdate.entrySet()) {
                                connection.update("UPDATE KR_KEYS SET KG_PARENTS='" + pair.getValue()
                                    +"' WHERE ID=" + pair.getKey());                                
                            }
                            
                            // NOW notify server db updated
                            KeyGuardTabPanel.notifyServerDbUpdated();
                                                        
                            // update UI
                            KeyGuardTabPanel.this.keyListsPanel.reloadAll();
                            
                            // The key auth settings are refreshed from the current selection,
                            // because the KR_KG_KEY_AUTH rows for this list were deleted above.
                            keyAuthPanel.keyAuthSettingsPanel.updateData(keyAuthPanel.keyAuthTablePanel.getSelectedKeyAuth());
                            
                            // After a removal no key list is assumed selected, so the settings
                            // buttons are disabled.
                            keyListSettingsButtonsPanel.enableButtons(false);
                            
                        } catch(SQLException ex){
                            Common.logException(ex);
                        } finally {
                            SqlPool.release(connection);
                            connection = null;
                        }
                    }
                });
                this.add(bRemoveKeyList);
                this.add(Box.createHorizontalStrut(20));
                add(Box.createHorizontalGlue());      
                
                bAddKeyList.setEnabled(false);
                bRemoveKeyList.setEnabled(false);
                
            }

            private void onAddNewKeyListButttonClicked() {
                
                // When the server is offline, no list is created. The panel is reloaded and the
                // user is told why.
                if (!Server.get().isConnected()) {                    
                    KeyGuardTabPanel.this.keyListsPanel.reloadAll();
                    Common.info(MainWindow.get(), Common.getStr("Common.noSphinxd"));
                    return;
                }
                
                // Pending edits to the currently selected list are applied first. The dialog opens
                // only if that succeeds.
                if (KeyGuardTabPanel.this.keyListsPanel.applyUnsavedChanges()) {
                    AddKeyListDialog akld = new AddKeyListDialog();
                    akld.setVisible(true);
                }
            }
            
            public void enableButtons(boolean value) {
                bAddKeyList.setEnabled(value);
                bRemoveKeyList.setEnabled(value);
            }
                        
            private class AddKeyListDialog extends TCDialog {

                private JLabel lName;
                private JTextField tfName;
                private EmptyValidator nameValidator;
                private DocumentListener documentListener;
                
                private JButton okButton;
                private JButton cancelButton;
                
                public AddKeyListDialog() {
                    
                    super(MainWindow.get(), Common.getStr("KeyGuard.AddKeyListDialog.Title"));

                    this.lName = new JLabel(Common.getStr("KeyGuard.KeyList.lName.Text"));
                    this.tfName = new TextFieldWithContextMenu();
                    
                    okButton = new JButton(Common.getStr("KeyGuard.OkButton.Text"));
                    okButton.setPreferredSize(new Dimension(140, 30));

                    ActionListener okButtonListener = (e) -> {
                        onOkButtonClicked();
                    };

                    okButton.addActionListener(okButtonListener);
                    // Enter confirms from anywhere in the dialog window. This goes through the
                    // same listener, so it is subject to the same validation-driven enabled state
                    // as a click.
                    okButton.registerKeyboardAction(okButtonListener, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), JComponent.WHEN_IN_FOCUSED_WINDOW);
                    // OK starts disabled and is enabled only while nameValidator accepts the
                    // current text.
                    okButton.setEnabled(false);

                    cancelButton = new JButton(Common.getStr("KeyGuard.CancelButton.Text"));
                    cancelButton.setPreferredSize(new Dimension(140, 30));
                    cancelButton.addActionListener((e) -> {
                        onCancelButtonClicked();
                    });
                        
                    // The argument 23 is passed to the validator unchanged.
                    nameValidator = new EmptyValidator(23);
                    
                    nameValidator.bindTo(tfName);    
                    
                    // Validation runs again on every edit, so the OK button tracks the current
                    // field content.
                    documentListener = new DocumentListener() {
                        @Override
                        public void insertUpdate(DocumentEvent e) {                            
                            okButton.setEnabled(nameValidator.validate());
                        }
                        @Override
                        public void removeUpdate(DocumentEvent e) {
                            okButton.setEnabled(nameValidator.validate());
                        }
                        @Override
                        public void changedUpdate(DocumentEvent e) {
                            okButton.setEnabled(nameValidator.validate());
                        }
                    };
                    tfName.getDocument().addDocumentListener(documentListener);
                    
                    setLayout(new GridBagLayout());

                    GridBagConstraints gbc = new GridBagConstraints();
                    gbc.gridx = 0;
                    gbc.gridy = 0;
                    gbc.gridwidth = 1;
                    gbc.gridheight = 1;

                    gbc.anchor = GridBagConstraints.EAST;

                    // Row 0 holds the label (right-aligned) and the text field (left-aligned,
                    // filling its cell). Row 1 holds the two buttons.
                    gbc.insets.bottom = 15;
                    gbc.insets.right = 5;
                    gbc.insets.left = 2;
                    gbc.insets.top = 5;

                    add(lName, gbc);                    
                    
                    
                    gbc.gridx = 1;

                    gbc.anchor = GridBagConstraints.WEST;
                    gbc.fill = GridBagConstraints.BOTH;
                    gbc.insets.right = 2;
                    gbc.insets.left = 0;
                    
                    
                    add(tfName, gbc);                    

                    
                    gbc.gridx = 0;
                    gbc.gridy = 1;

                    gbc.anchor = GridBagConstraints.CENTER;                    
                    gbc.insets.bottom = 1;
                    gbc.insets.right = 1;
                    gbc.insets.left = 1;
                    gbc.insets.top = 1;

                    add(okButton, gbc);                    

                    gbc.gridx = 1;
                    gbc.gridy = 1;

                    add(cancelButton, gbc);

                    pack();
                    center();                    

                }

                private void onOkButtonClicked() {                    
                    
                    int krId = krComboBoxPanel.getSelectedKeyRackId();
                    
                    // The id 0 is passed as the list to exclude, since a new list has no id yet. A
                    // name clash keeps the dialog open.
                    if (!KeyListsPanel.this.checkKeyListNameUnique(krId, 0, tfName.getText().trim())) {
                        return;
                    }                    
                    
                    SqlConnection connection = SqlPool.alloc();                    
                    try {
                        // The trimmed name is stored with single quotes doubled, so a name such as
                        // O'Brien stays inside the SQL string literal.
                        connection.update("INSERT INTO KR_KG_TEXTS (KEYRACK_ID,TEXT) VALUES ("+ krId +",'" + this.tfName.getText().trim().replace("'", "''") + "')");
                        // The text row is inserted first, because the new KR_KEYS row points at it
                        // through KG_KEYLIST_TEXT_INDEX.
                        int lastId = connection.queryLastAutoId("KR_KG_TEXTS");
                        connection.update("INSERT INTO KR_KEYS (TYPE,KEYRACK_ID,KG_KEYLIST_TEXT_INDEX)" 
                                                + " VALUES ('KG_KEY_LIST'," + krId + ","+ lastId + ")");
                        // lastId is reused for the new key list's own id, so the list can be
                        // selected after the reload.
                        lastId = connection.queryLastAutoId("KR_KEYS");                        
                        KeyGuardTabPanel.notifyServerDbUpdated();                                                
                        KeyGuardTabPanel.this.keyListsPanel.reloadAll();
                        // Selection must follow the reload, because reloadAll rebuilds the table
                        // rows.
                        KeyGuardTabPanel.this.keyListsPanel.keyListsTablePanel.selectWithId(lastId);
                        // lastSelectedKeyList is set to the new list, keeping it consistent with
                        // the table selection and the settings panel.
                        KeyGuardTabPanel.this.keyListsPanel.lastSelectedKeyList = KeyGuardTabPanel.this.keyListsPanel.keyListsTablePanel.getSelectedKeyList();
                        keyListSettingsPanel.updateData(KeyGuardTabPanel.this.keyListsPanel.keyListsTablePanel.getSelectedKeyList());
                        // The dialog closes only on success. After an SQLException the error is
                        // logged and the dialog stays open.
                        this.dispose();
                    } catch(SQLException ex){
                        Common.logException(ex);
                    } finally {
                        SqlPool.release(connection);
                        connection = null;
                    }
                    
                }

                private void onCancelButtonClicked() {                    
                    // Cancel reloads the panel, discarding any state applied while the dialog was
                    // open.
                    KeyGuardTabPanel.this.keyListsPanel.reloadAll();
                    dispose();
                }
            }  
            
        }                     
    }
   
}
