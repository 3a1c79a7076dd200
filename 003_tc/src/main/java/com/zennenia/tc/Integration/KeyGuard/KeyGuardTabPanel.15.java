package com.zennenia.tc.Integration.KeyGuard;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.KeyGuard.KeyAuthTab.KeyAuthOverviewData;
import com.zennenia.tc.Integration.KeyGuard.KeyAuthTab.KeyAuthTableModel;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerConnectionStateListener;
import com.zennenia.tc.tools.editor.EntityNotifier;
import com.zennenia.tc.ui.ToolButton;
import com.zennenia.tc.users.ActiveUser;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class KeyGuardTabPanel extends JPanel implements ServerAsyncListener, ServerConnectionStateListener, EntityNotifier.Callback<String> {

    private KeyRacksPanel keyRacksPanel;
    private KeyListsPanel keyListsPanel;
    private KeyAuthPanel keyAuthPanel;

    private final boolean canEdit = ActiveUser.getFlag("USER_T_KEYGUARD_EDIT");

    private class KeyAuthPanel extends JPanel {

        KrComboBoxPanel krComboBoxPanel;
        KeyAuthTablePanel keyAuthTablePanel;
        KeyAuthTableButtonsPanel keyAuthTableButtonsPanel;
        KeyAuthSettingsPanel keyAuthSettingsPanel;
        KeyAuthSettingsButtonsPanel keyAuthSettingsButtonsPanel;

        KeysTablePanel kaSettingsKeysTablePanel;
        KeyListsTablePanel kaSettingsKeyListsTablePanel;

        ToolButton bAddKeyToRule;
        ToolButton bAddKeyListToRule;

        public KeyAuthPanel() {

            krComboBoxPanel = new KrComboBoxPanel();
            // A rack change reloads every tab, turns the rule buttons on only for a user with edit
            // rights and a chosen rack, and syncs the rack table to the same rack.
            krComboBoxPanel.addKeyRackChangeActionListener(() -> {
                reloadAll();

                keyAuthTableButtonsPanel.enableButtons(canEdit && krComboBoxPanel.getSelectedKeyRackId() > 0);

                // The rack table is moved only when it shows a different rack, which keeps the two
                // rack selections from triggering each other again and again.
                if ((krComboBoxPanel.getSelectedKeyRackId() > 0) && (keyRacksPanel.keyRacksTablePanel.getSelectedKeyRackId() != krComboBoxPanel.getSelectedKeyRackId()))
                    keyRacksPanel.keyRacksTablePanel.selectKeyRackWithId(krComboBoxPanel.getSelectedKeyRackId());
            });

            keyAuthTablePanel = new KeyAuthTablePanel();
            keyAuthTableButtonsPanel = new KeyAuthTableButtonsPanel();
            keyAuthTableButtonsPanel.enableButtons(canEdit);

            // The settings panel asks for half of its parent's width and full height; before it
            // has a parent it asks for 0 by 0. Its maximum size equals this, so BoxLayout cannot
            // stretch it.
            keyAuthSettingsPanel = new KeyAuthSettingsPanel() {

                @Override
                public Dimension getPreferredSize() {
                    Container parent = getParent();
                    if (parent == null) {
                        return new Dimension(0, 0);
                    } else {
                        return new Dimension((int) (0.5 * parent.getWidth()), parent.getHeight());
                    }
                }

                @Override
                public Dimension getMaximumSize() {
                    return getPreferredSize();
                }
            };
            // The settings side stays hidden until a rule is selected in the table.
            keyAuthSettingsPanel.setVisible(false);

            keyAuthSettingsButtonsPanel = new KeyAuthSettingsButtonsPanel();
            keyAuthSettingsButtonsPanel.setVisible(false);

            // These tables share the models of the key rack and key list tabs, so the selected
            // rows are looked up in those tabs' own lists.
            kaSettingsKeysTablePanel = new KeysTablePanel(krComboBoxPanel::getSelectedKeyRackId) {

                @Override
                public KeyOverviewData getSelectedKey() {
                    return kaSettingsKeysTablePanel.getSelectedRow() > -1 ? keyRacksPanel.keyRackSettingsPanel.keyRackKeysPanel.keysTablePanel.getKeys().get(kaSettingsKeysTablePanel.getSelectedRow()) : null;
                }

                @Override
                public List<KeyOverviewData> getSelectedKeys() {
                    List<KeyOverviewData> result = new ArrayList<>();
                    for (int row : kaSettingsKeysTablePanel.getSelectedRows())
                        result.add(keyRacksPanel.keyRackSettingsPanel.keyRackKeysPanel.keysTablePanel.getKeys().get(row));
                    return result;
                }
            };
            // A double click adds the selected key to the rule's elements as a single key, not a
            // key list, and enables the settings buttons so the change can be applied or reverted;
            // users without edit rights get nothing.
            kaSettingsKeysTablePanel.setDoubleClickAction(() -> {
                if (canEdit) {
                    KeyOverviewData kod = kaSettingsKeysTablePanel.getSelectedKey();

                    KeyElementOverviewData keod = new KeyElementOverviewData();
                    keod.setId(kod.getId());
                    keod.setKeyList(false);
                    keod.setName(kod.getName());


                    keyAuthSettingsPanel.keyAuthElementsTablePanel.addKeyAuthElement(keod);
                    keyAuthSettingsButtonsPanel.enableButtons(true);
                }
            });
            kaSettingsKeysTablePanel.setVisible(false);
            kaSettingsKeysTablePanel.useCustomModel(keyRacksPanel.keyRackSettingsPanel.keyRackKeysPanel.keysTablePanel.getModel());

            kaSettingsKeyListsTablePanel = new KeyListsTablePanel(krComboBoxPanel::getSelectedKeyRackId) {

                @Override
                public KeyListOverviewData getSelectedKeyList() {
                    return kaSettingsKeyListsTablePanel.getSelectedRow() > -1 ? keyListsPanel.keyListsTablePanel.getKeyLists().get(kaSettingsKeyListsTablePanel.getSelectedRow()) : null;
                }

                @Override
                public List<KeyListOverviewData> getSelectedKeyLists() {
                    List<KeyListOverviewData> result = new ArrayList<>();
                    for (int row : kaSettingsKeyListsTablePanel.getSelectedRows())
                        result.add(keyListsPanel.keyListsTablePanel.getKeyLists().get(row));
                    return result;
                }
            };
            // A double click adds the selected key list as a key list element, the same way as a
            // key.
            kaSettingsKeyListsTablePanel.setDoubleClickAction(() -> {
                if (canEdit) {
                    KeyListOverviewData klod = kaSettingsKeyListsTablePanel.getSelectedKeyList();

                    KeyElementOverviewData keod = new KeyElementOverviewData();
                    keod.setId(klod.getId());
                    keod.setKeyList(true);
                    keod.setName(klod.getName());

                    keyAuthSettingsPanel.keyAuthElementsTablePanel.addKeyAuthElement(keod);
                    keyAuthSettingsButtonsPanel.enableButtons(true);
                }
            });
            kaSettingsKeyListsTablePanel.setVisible(false);
            kaSettingsKeyListsTablePanel.useCustomModel(keyListsPanel.keyListsTablePanel.getModel());

            // BEGIN LAYOUT

            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

            // The rule selection column takes a fifth of the parent's width, for example 200
            // pixels of a 1000 pixel wide parent.
            JPanel keyAuthSelectionRack = new JPanel() {

                @Override
                public Dimension getPreferredSize() {
                    Container parent = getParent();
                    if (parent == null) {
                        return new Dimension(0, 0);
                    } else {
                        return new Dimension((int) (0.2 * parent.getWidth()), parent.getHeight());
                    }
                }

                @Override
                public Dimension getMaximumSize() {
                    return getPreferredSize();
                }
            };
            keyAuthSelectionRack.setLayout(new BoxLayout(keyAuthSelectionRack, BoxLayout.Y_AXIS));

            keyAuthSelectionRack.add(Box.createVerticalStrut(5));
            keyAuthSelectionRack.add(krComboBoxPanel);
            keyAuthSelectionRack.add(Box.createVerticalStrut(10));
            keyAuthSelectionRack.add(keyAuthTableButtonsPanel);
            keyAuthSelectionRack.add(keyAuthTablePanel);
            keyAuthSelectionRack.add(Box.createVerticalGlue());

            add(keyAuthSelectionRack);

            bAddKeyToRule = new ToolButton("move-left");
            bAddKeyToRule.setText("<");
            bAddKeyToRule.setFocusPainted(false);
            bAddKeyToRule.setVisible(false);
            bAddKeyToRule.setPreferredSize(new Dimension(40, 40));
            // Each selected key becomes its own element; with nothing selected the loop adds
            // nothing and leaves the buttons as they were.
            bAddKeyToRule.addActionListener((e) -> {
                List<KeyOverviewData> kods = kaSettingsKeysTablePanel.getSelectedKeys();
                
                for (KeyOverviewData kod : kods) {                
                    KeyElementOverviewData keod = new KeyElementOverviewData();
                    keod.setId(kod.getId());
                    keod.setKeyList(false);
                    keod.setName(kod.getName());

                    keyAuthSettingsPanel.keyAuthElementsTablePanel.addKeyAuthElement(keod);
                    keyAuthSettingsButtonsPanel.enableButtons(true);
                }
            });

            bAddKeyListToRule = new ToolButton("move-left");
            bAddKeyListToRule.setText("<");
            bAddKeyListToRule.setFocusPainted(false);
            bAddKeyListToRule.setVisible(false);
            bAddKeyListToRule.setPreferredSize(new Dimension(40, 40));
            // Same as for keys, with each element marked as a key list.
            bAddKeyListToRule.addActionListener((e) -> {
                List<KeyListOverviewData> klods = kaSettingsKeyListsTablePanel.getSelectedKeyLists();
                
                for (KeyListOverviewData klod : klods) {                
                    KeyElementOverviewData keod = new KeyElementOverviewData();
                    keod.setId(klod.getId());
                    keod.setKeyList(true);
                    keod.setName(klod.getName());

                    keyAuthSettingsPanel.keyAuthElementsTablePanel.addKeyAuthElement(keod);
                    keyAuthSettingsButtonsPanel.enableButtons(true);
                }
            });

            // The keys table area takes the parent's full width and half its height, leaving the
            // rest for the key lists table.
            JPanel kaKeysTablePanel = new JPanel() {

                @Override
                public Dimension getPreferredSize() {
                    Container parent = getParent();
                    if (parent == null) {
                        return new Dimension(0, 0);
                    } else {
                        return new Dimension(parent.getWidth(), (int) (0.5 * parent.getHeight()));
                    }
                }

                @Override
                public Dimension getMaximumSize() {
                    return getPreferredSize();
                }
            };
            kaKeysTablePanel.setLayout(new BoxLayout(kaKeysTablePanel, BoxLayout.X_AXIS));

            JPanel addKeyToRulePanel = new JPanel();
            addKeyToRulePanel.setLayout(new FlowLayout());
            addKeyToRulePanel.setMaximumSize(new Dimension(50, 50));
            addKeyToRulePanel.add(bAddKeyToRule);

            kaKeysTablePanel.add(addKeyToRulePanel);
            kaKeysTablePanel.add(kaSettingsKeysTablePanel);

            JPanel kaKeyListsTablePanel = new JPanel();
            kaKeyListsTablePanel.setLayout(new BoxLayout(kaKeyListsTablePanel, BoxLayout.X_AXIS));

            JPanel addKeyListToRulePanel = new JPanel();
            addKeyListToRulePanel.setLayout(new FlowLayout());
            addKeyListToRulePanel.setMaximumSize(new Dimension(50, 50));
            addKeyListToRulePanel.add(bAddKeyListToRule);

            kaKeyListsTablePanel.add(addKeyListToRulePanel);
            kaKeyListsTablePanel.add(kaSettingsKeyListsTablePanel);

            JPanel eastPanel = new JPanel();
            eastPanel.setLayout(new BoxLayout(eastPanel, BoxLayout.Y_AXIS));

            JPanel eTopPanel = new JPanel();
            eTopPanel.setLayout(new BoxLayout(eTopPanel, BoxLayout.X_AXIS));
            eTopPanel.add(keyAuthSettingsPanel);

            JPanel etEastPanel = new JPanel();
            etEastPanel.setLayout(new BoxLayout(etEastPanel, BoxLayout.Y_AXIS));
            etEastPanel.add(kaKeysTablePanel);
            etEastPanel.add(kaKeyListsTablePanel);
            etEastPanel.add(Box.createVerticalGlue());

            eTopPanel.add(etEastPanel);

            eastPanel.add(Box.createVerticalStrut(20));
            eastPanel.add(eTopPanel);
            eastPanel.add(keyAuthSettingsButtonsPanel);

            add(Box.createHorizontalGlue());
            add(Box.createHorizontalStrut(15));
            add(eastPanel);

            keyAuthSettingsPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), Common.getStr("KeyGuard.KeyAuthTab.keyAuthSettingsPanel.Title")));
            kaSettingsKeysTablePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), Common.getStr("KeyGuard.KeyAuthTab.kaSettingsKeysTablePanel.Title")));
            kaSettingsKeyListsTablePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), Common.getStr("KeyGuard.KeyAuthTab.kaSettingsKeyListsTablePanel.Title")));

            // Users without edit rights see the settings side with every control disabled.
            if (!canEdit)
                Common.enableComponents(eastPanel, false);
        }

        /**
         * Returns false for a null name, for a database error, or when another rule of the same
         * key rack already has the name; the rule with id kaId is left out so a rule can keep its
         * own name. Only the duplicate case shows an error dialog.
         */
        public boolean checkKeyAuthNameUnique(int krId, int kaId, String name) {
            if (name == null) return false;

            SqlConnection connection = SqlPool.alloc();

            try {
                ResultSet resultSet = connection.query("SELECT NAME FROM KR_KG_KEY_AUTH WHERE KEYRACK_ID=" + krId + " AND ID != " + kaId);

                while (resultSet.next()) {
                    if (name.equals(resultSet.getString("NAME"))) {
                        Common.error(
                            MainWindow.get(),
                            Common.getStr("KeyGuard.KeyAuthRuleNameIsNotUnique")
                        );
                        return false;
                    }
                }
            } catch (SQLException e) {
                Common.logException(e);
                return false;
            } finally {
                // The pooled connection is returned on every path, including the early return on a
                // duplicate.
                SqlPool.release(connection);
                connection = null;
            }

            return true;
        }

        private class KeyAuthTablePanel extends JPanel {

            private JScrollPane keyAuthScrollPane;
            private JTable keyAuthTable;
            private ArrayList<KeyAuthOverviewData> keyAuthOverviewList;
            private KeyAuthTableModel keyAuthTableModel;
            private KeyAuthOverviewData lastSelectedKeyAuth; 
            private KeyAuthOverviewData holder;
            
            public KeyAuthTablePanel() {
                setLayout(new BorderLayout());
                
                keyAuthOverviewList = new ArrayList<>();
                keyAuthTableModel = new KeyAuthTableModel(keyAuthOverviewList);
                
                keyAuthTable = new JTable(keyAuthTableModel);
                // Single selection, since the settings panel edits one rule at a time.
                keyAuthTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                keyAuthTable.setRowSelectionAllowed(true);
                keyAuthTable.setAutoCreateRowSorter(true);
                
                // The placeholder for an unsaved rule is created once and reused; a null name
                // means it is not in the list.
                holder = new KeyAuthOverviewData();
                
                keyAuthTable.addMouseListener(new MouseAdapter() {

                    @Override
                    public void mouseReleased(MouseEvent e) {
                        // The row under the pointer is loaded into the settings panel only after
                        // pending edits were saved or discarded, so an open edit is never
                        // overwritten without the user's answer.
                        if (applyUnsavedChanges()) {
                            int selectedRow = keyAuthTable.rowAtPoint(e.getPoint());

                            if (selectedRow != -1) {
                                lastSelectedKeyAuth = getSelectedKeyAuth();
                                keyAuthSettingsPanel.updateData(lastSelectedKeyAuth);
                            }
                        }
                    }
                    
                });

                keyAuthTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                    @Override
                    public void valueChanged(ListSelectionEvent e) {                        
                        // The settings panel, both source tables and the move buttons are shown
                        // only while a rule is selected, and all are hidden once the selection is
                        // empty.
                        KeyAuthOverviewData kaod = getSelectedKeyAuth();
                        keyAuthSettingsPanel.setVisible(kaod != null);
                        kaSettingsKeysTablePanel.setVisible(kaod != null);
                        kaSettingsKeyListsTablePanel.setVisible(kaod != null);
                        keyAuthSettingsButtonsPanel.setVisible(kaod != null);

                        bAddKeyListToRule.setVisible(kaod != null);
                        bAddKeyToRule.setVisible(kaod != null);
                        keyAuthSettingsPanel.bRemoveRuleElement.setVisible(kaod != null);
                    }
                });

                keyAuthScrollPane = new JScrollPane(keyAuthTable);

                add(keyAuthScrollPane, BorderLayout.CENTER);
            }
            
            public boolean applyUnsavedChanges() {
                // An enabled apply button is the only sign of unsaved edits this panel checks.
                if (keyAuthSettingsButtonsPanel.bApplyChanges.isEnabled()) {
                    if (Common.askConfirm(MainWindow.get(),
                        Common.getStr("Common.askToSaveModifications.Text"),
                        Common.getStr("Common.askToSaveModifications.Title")
                    )) {
                        keyAuthSettingsButtonsPanel.bApplyChanges.doClick();
                        
                        if (keyAuthSettingsButtonsPanel.bApplyChanges.isEnabled()) {
                            // A failed apply leaves the apply button enabled, so the selection is
                            // moved back to the rule being edited and the caller is told not to
                            // switch; if that rule is not in the list, indexOf gives -1.
                            keyAuthTable.changeSelection(keyAuthOverviewList.indexOf(lastSelectedKeyAuth), 0, false, false);
                            return false;
                        }
                    } else {
                        // Discarding the edits also drops the unsaved placeholder rule and
                        // disables the settings buttons, which marks the panel as clean for the
                        // next check.
                        deleteHolder();
                        keyAuthSettingsButtonsPanel.enableButtons(false);
                    }
                }                
                return true;
            }
            
            /**
             * The placeholder counts as present only while it has a name; clearing the name and
             * setting the id to -1 marks it absent for the check in updateDataFromDB.
             */
            public void deleteHolder() {
                if (keyAuthPanel.keyAuthTablePanel.holder.getName() != null) {
                    keyAuthTablePanel.holder.setName(null);
                    keyAuthTablePanel.holder.setId(-1);
                    // The element list is cleared so the discarded rule's keys and key lists do
                    // not stay in the settings table.
                    keyAuthTablePanel.keyAuthOverviewList.remove(keyAuthTablePanel.holder);
                    keyAuthPanel.keyAuthTablePanel.keyAuthTableModel.fireTableDataChanged();
                    keyAuthSettingsPanel.keyAuthElementsTablePanel.keyAuthElementsOverviewList.clear();
                }
            }
            
            public KeyAuthOverviewData getSelectedKeyAuth() {
                int selectedRow = keyAuthTable.getSelectedRow();
                
                if (selectedRow < 0)
                    return null;
                
                // With the row sorter on, view and model rows can differ, so the model row is
                // needed to index the list.
                int modelRow = keyAuthTable.convertRowIndexToModel(selectedRow);
                
                return keyAuthOverviewList.get(modelRow);
            }
            
            public int getSelectedKeyAuthId() {
                KeyAuthOverviewData kaod = getSelectedKeyAuth();
                
                return kaod == null ? -1 : kaod.getId();
            }

            public void selectWithId(int id) {
                int i = 0;

                for (KeyAuthOverviewData kaod : keyAuthOverviewList) {
                    if (kaod.getId() == id) {
                        // The index counts model rows, so it is turned into a view row before
                        // selecting; an id that is not in the list changes nothing.
                        keyAuthTable.changeSelection(keyAuthTable.convertRowIndexToView(i), 0, false, false);
                        return;
                    }

                    ++i;
                }
            }
            
            public void clearData() {
                keyAuthOverviewList.clear();
                keyAuthTableModel.fireTableDataChanged();
            }

            public void updateDataFromDB() {
                int krId = krComboBoxPanel.getSelectedKeyRackId();

                // Without a selected key rack, or without a server connection, the table is only
                // emptied and the database is not queried.
                if ((krId < 1) || !Server.get().isConnected()) {
                    keyAuthOverviewList.clear();
                    keyAuthTableModel.fireTableDataChanged();
                    return;
                }

                // The selected id is read before the list is cleared, because clearing it loses
                // the selection.
                int selectedId = getSelectedKeyAuthId();

                keyAuthOverviewList.clear();

                SqlConnection connection = SqlPool.alloc();

                try {
                    // Only top-level rules of the selected key rack are listed, those with no or a
                    // zero RULE_ID, sorted by id.
                    ResultSet resultSet = connection.query("SELECT ID, NAME FROM KR_KG_KEY_AUTH WHERE TYPE='KEY_AUTH_RULE' AND (RULE_ID IS NULL OR RULE_ID=0) AND KEYRACK_ID=" + krId + " ORDER BY ID ASC");
                    KeyAuthOverviewData kaod;

                    while (resultSet.next()) {
                        kaod = new KeyAuthOverviewData(resultSet);
                        keyAuthOverviewList.add(kaod);
                    }

                    // The unsaved placeholder rule is appended after the database rows so it stays
                    // in the list across reloads until it is saved or discarded.
                    if (holder.getName() != null) {
                        keyAuthOverviewList.add(holder);
                    }
                } catch (SQLException e) {
                    Common.logException(e);
                } finally {
                    SqlPool.release(connection);
                    connection = null;
                }

                keyAuthTableModel.fireTableDataChanged();

                // Reselection is by id, so the same rule stays selected after a reload even if its
                // row moved; ids of 0 or below, including the -1 for no selection, skip this and
                // the settings are cleared.
                if (selectedId > 0) {
                    for (int i = 0; i < keyAuthOverviewList.size(); ++i) {
                        KeyAuthOverviewData kaod = keyAuthOverviewList.get(i);
                        if (kaod.getId() == selectedId) {
                            // The loop index is a model row and is turned into a view row because
                            // the table may be sorted.
                            keyAuthTable.changeSelection(keyAuthTable.convertRowIndexToView(i), 0, false, false);
                            keyAuthSettingsPanel.updateData(kaod);

                            return;
                        }
                    }
                }
                
                keyAuthSettingsPanel.clearData();
            }
        }

    }
}
