package com.zennenia.tc.Integration.KeyGuard;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerConnectionStateListener;
import com.zennenia.tc.tools.editor.EntityNotifier;
import com.zennenia.tc.ui.ToolButton;
import com.zennenia.tc.users.ActiveUser;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class KeyGuardTabPanel extends JPanel implements
        ServerAsyncListener, ServerConnectionStateListener, EntityNotifier.Callback<String> {

    private KeyRacksPanel keyRacksPanel;
    /**
     * The permission is read once, when the panel is created. A later change to the user's flags
     * does not reach this panel.
     */
    private final boolean canEdit = ActiveUser.getFlag("USER_T_KEYGUARD_EDIT");

    private class KeyListsPanel extends JPanel {
        KrComboBoxPanel krComboBoxPanel;
        KeyListsTablePanel keyListsTablePanel;
        KeyListsTableButtonsPanel keyListsTableButtonsPanel;
        KeyListSettingsPanel keyListSettingsPanel;
        KeysTablePanel klSettingsKeysTablePanel;
        KeyListsTablePanel klSettingsKeyListsTablePanel;
        KeyListSettingsButtonsPanel keyListSettingsButtonsPanel;
        ToolButton bAddKeyToList;
        ToolButton bAddKeyListToList;

        private KeyListOverviewData lastSelectedKeyList;


        public KeyListsPanel() {
            krComboBoxPanel = new KrComboBoxPanel();
            krComboBoxPanel.addKeyRackChangeActionListener(() -> {
                keyListsTablePanel.updateDataFromDB();
                // Editing buttons need both the edit permission and a rack selected with an id
                // above zero.
                keyListsTableButtonsPanel.enableButtons(canEdit && krComboBoxPanel.getSelectedKeyRackId() > 0);

                // This keeps the key rack tab's selection in step with this combo box. It selects
                // only when the ids differ, which avoids needless selection events going back and
                // forth between the two panels.
                if (krComboBoxPanel.getSelectedKeyRackId() > 0 &&
                        keyRacksPanel.keyRacksTablePanel.getSelectedKeyRackId() != krComboBoxPanel.getSelectedKeyRackId()) {
                    keyRacksPanel.keyRacksTablePanel.selectKeyRackWithId(krComboBoxPanel.getSelectedKeyRackId());
                }
            });

            keyListsTablePanel = new KeyListsTablePanel(krComboBoxPanel::getSelectedKeyRackId);
            keyListsTablePanel.setClickAction(() -> {
                // The clicked list is loaded into the settings panel only after any unsaved edits
                // have been applied or thrown away. If applying fails, the selection goes back to
                // the previous list.
                if (applyUnsavedChanges()) {
                    int selectedRow = keyListsTablePanel.getSelectedRow();
                    if (selectedRow != -1) {
                        lastSelectedKeyList = keyListsTablePanel.getSelectedKeyList();
                        keyListSettingsPanel.updateData(lastSelectedKeyList);
                    }
                }
            });
            // All the editing widgets are shown only while a key list is selected. They are hidden
            // again when the selection is cleared.
            keyListsTablePanel.setSelectionChangedAction(() -> {
                KeyListOverviewData klod = keyListsTablePanel.getSelectedKeyList();
                keyListSettingsPanel.setVisible(klod != null);
                klSettingsKeysTablePanel.setVisible(klod != null);
                klSettingsKeyListsTablePanel.setVisible(klod != null);
                keyListSettingsButtonsPanel.setVisible(klod != null);
                bAddKeyToList.setVisible(klod != null);
                bAddKeyListToList.setVisible(klod != null);
                keyListSettingsPanel.bRemoveListElement.setVisible(klod != null);
            });

            keyListsTableButtonsPanel = new KeyListsTableButtonsPanel();

            keyListSettingsPanel = new KeyListSettingsPanel() {
                @Override
                public Dimension getPreferredSize() {
                    // This takes half of the parent's width and all of its height. It returns zero
                    // when the panel has no parent yet. The maximum size returns the same value,
                    // so BoxLayout does not stretch the panel past it.
                    Container parent = getParent();
                    if (parent == null) return new Dimension(0, 0);
                    else return new Dimension((int) (0.5 * parent.getWidth()), parent.getHeight());
                }

                @Override
                public Dimension getMaximumSize() {
                    return getPreferredSize();
                }
            };
            keyListSettingsPanel.setVisible(false);

            // This reads keyRacksPanel.keyRackSettingsPanel while the constructor runs, so
            // keyRacksPanel must be assigned before a KeyListsPanel is built.
            klSettingsKeysTablePanel = new KeysTablePanel(krComboBoxPanel::getSelectedKeyRackId) {
                @Override
                public KeyOverviewData getSelectedKey() {
                    // The row is looked up in the key rack panel's key list, not in this table's
                    // own data, because both tables show the same model.
                    return klSettingsKeysTablePanel.getSelectedRow() > -1
                            ? keyRacksPanel.keyRackSettingsPanel.keyRackKeysPanel.keysTablePanel.getKeys().get(klSettingsKeysTablePanel.getSelectedRow())
                            : null;
                }

                @Override
                public List<KeyOverviewData> getSelectedKeys() {
                    List<KeyOverviewData> result = new ArrayList<>();
                    for (int row : klSettingsKeysTablePanel.getSelectedRows()) {
                        result.add(keyRacksPanel.keyRackSettingsPanel.keyRackKeysPanel.keysTablePanel.getKeys().get(row));
                    }
                    return result;
                }
            };
            klSettingsKeysTablePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(),
                    Common.getStr("KeyGuard.KeyListsTab.klSettingsKeysTablePanel.Title")));
            klSettingsKeysTablePanel.setDoubleClickAction(() -> {
                if (canEdit) {
                    KeyElementOverviewData kleod = new KeyElementOverviewData();
                    kleod.setKeyList(false);
                    kleod.setId(klSettingsKeysTablePanel.getSelectedKeyId());
                    kleod.setName(klSettingsKeysTablePanel.getSelectedKey().getName());

                    // The id is taken off the pending removal set before it is added, so an
                    // element removed and then added again in the same edit is not deleted when
                    // the changes are applied.
                    keyListSettingsPanel.keyListElementsTablePanel.excludeFromRemoveList(kleod.getId());
                    keyListSettingsPanel.keyListElementsTablePanel.addKeyListElement(kleod);
                    keyListSettingsButtonsPanel.enableButtons(true);
                }
            });
            klSettingsKeysTablePanel.setVisible(false);
            // This table shares its model with the key table in the key rack settings, so its row
            // indices point into that panel's key list. The getSelectedKey and getSelectedKeys
            // overrides above depend on this and must stay in step with it.
            klSettingsKeysTablePanel.useCustomModel(keyRacksPanel.keyRackSettingsPanel.keyRackKeysPanel.keysTablePanel.getModel());

            klSettingsKeyListsTablePanel = new KeyListsTablePanel(krComboBoxPanel::getSelectedKeyRackId) {
                @Override
                public KeyListOverviewData getSelectedKeyList() {
                    // The row is looked up in keyListsTablePanel's lists because both tables share
                    // one model.
                    return klSettingsKeyListsTablePanel.getSelectedRow() > -1
                            ? keyListsTablePanel.getKeyLists().get(klSettingsKeyListsTablePanel.getSelectedRow())
                            : null;
                }

                @Override
                public List<KeyListOverviewData> getSelectedKeyLists() {
                    List<KeyListOverviewData> result = new ArrayList<>();
                    for (int row : klSettingsKeyListsTablePanel.getSelectedRows()) {
                        result.add(keyListsTablePanel.getKeyLists().get(row));
                    }
                    return result;
                }
            };
            klSettingsKeyListsTablePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(),
                    Common.getStr("KeyGuard.KeyListsTab.klSettingsKeyListsTablePanel.Title")));
            klSettingsKeyListsTablePanel.setDoubleClickAction(() -> {
                // A key list is never added as an element of itself. A double click on the list
                // that is being edited does nothing.
                if (canEdit && klSettingsKeyListsTablePanel.getSelectedKeyListId() != keyListsTablePanel.getSelectedKeyListId()) {
                    KeyElementOverviewData kleod = new KeyElementOverviewData();
                    kleod.setKeyList(true);
                    kleod.setId(klSettingsKeyListsTablePanel.getSelectedKeyListId());
                    kleod.setName(klSettingsKeyListsTablePanel.getSelectedKeyList().getName());

                    keyListSettingsPanel.keyListElementsTablePanel.excludeFromRemoveList(kleod.getId());
                    keyListSettingsPanel.keyListElementsTablePanel.addKeyListElement(kleod);
                    keyListSettingsButtonsPanel.enableButtons(true);
                }
            });
            klSettingsKeyListsTablePanel.setVisible(false);
            // This table shares its model with keyListsTablePanel, so its row indices point into
            // keyListsTablePanel.getKeyLists(). The overrides above read from that list for this
            // reason.
            klSettingsKeyListsTablePanel.useCustomModel(keyListsTablePanel.getModel());

            keyListSettingsButtonsPanel = new KeyListSettingsButtonsPanel();
            keyListSettingsButtonsPanel.setVisible(false);

            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

            JPanel westPanel = new JPanel() {
                @Override
                public Dimension getPreferredSize() {
                    // This takes 20% of the parent's width for the rack chooser and the list
                    // table. For example, a parent 1000 pixels wide gives 200.
                    Container parent = getParent();
                    if (parent == null) return new Dimension(0, 0);
                    else return new Dimension((int) (0.2 * parent.getWidth()), parent.getHeight());
                }

                @Override
                public Dimension getMaximumSize() {
                    return getPreferredSize();
                }
            };
            westPanel.setLayout(new BoxLayout(westPanel, BoxLayout.Y_AXIS));
            westPanel.add(Box.createVerticalStrut(5));
            westPanel.add(krComboBoxPanel);
            westPanel.add(Box.createVerticalStrut(10));
            westPanel.add(keyListsTableButtonsPanel);
            westPanel.add(keyListsTablePanel);
            westPanel.add(Box.createVerticalGlue());
            add(westPanel);

            JPanel eastPanel = new JPanel();

            bAddKeyToList = new ToolButton("move-left");
            bAddKeyToList.setText("<");
            bAddKeyToList.setFocusPainted(false);
            bAddKeyToList.setVisible(false);
            bAddKeyToList.setPreferredSize(new Dimension(40, 40));
            bAddKeyToList.addActionListener(e -> {
                List<KeyOverviewData> kods = klSettingsKeysTablePanel.getSelectedKeys();
                // Nothing happens when no keys are selected. The apply buttons stay as they were.
                if (!kods.isEmpty()) {
                    for (KeyOverviewData kod : kods) {
                        KeyElementOverviewData kleod = new KeyElementOverviewData();
                        kleod.setKeyList(false);
                        kleod.setId(kod.getId());
                        kleod.setName(kod.getName());

                        keyListSettingsPanel.keyListElementsTablePanel.excludeFromRemoveList(kleod.getId());
                        keyListSettingsPanel.keyListElementsTablePanel.addKeyListElement(kleod);
                    }
                    keyListSettingsButtonsPanel.enableButtons(true);
                }
            });

            bAddKeyListToList = new ToolButton("move-left");
            bAddKeyListToList.setText("<");
            bAddKeyListToList.setFocusPainted(false);
            bAddKeyListToList.setVisible(false);
            bAddKeyListToList.setPreferredSize(new Dimension(40, 40));
            bAddKeyListToList.addActionListener(e -> {
                List<KeyListOverviewData> klods = klSettingsKeyListsTablePanel.getSelectedKeyLists();
                if (!klods.isEmpty()) {
                    for (KeyListOverviewData klod : klods) {
                        // Skips the list that is being edited, so a list cannot contain itself.
                        // Other selected lists are still added.
                        if (klod.getId() != keyListsTablePanel.getSelectedKeyListId()) {
                            KeyElementOverviewData kleod = new KeyElementOverviewData();
                            kleod.setKeyList(true);
                            kleod.setId(klod.getId());
                            kleod.setName(klod.getName());

                            keyListSettingsPanel.keyListElementsTablePanel.excludeFromRemoveList(kleod.getId());
                            keyListSettingsPanel.keyListElementsTablePanel.addKeyListElement(kleod);
                            keyListSettingsButtonsPanel.enableButtons(true);
                        }
                    }
                }
            });

            JPanel klKeysTablePanel = new JPanel() {
                @Override
                public Dimension getPreferredSize() {
                    // This takes the full width and half the height of its parent. The key table
                    // and the key list table share the column height.
                    Container parent = getParent();
                    if (parent == null) return new Dimension(0, 0);
                    else return new Dimension(parent.getWidth(), (int) (0.5 * parent.getHeight()));
                }

                @Override
                public Dimension getMaximumSize() {
                    return getPreferredSize();
                }
            };
            klKeysTablePanel.setLayout(new BoxLayout(klKeysTablePanel, BoxLayout.X_AXIS));
            JPanel addKeyToListPanel = new JPanel();
            addKeyToListPanel.setMaximumSize(new Dimension(50, 50));
            addKeyToListPanel.setLayout(new FlowLayout());
            addKeyToListPanel.add(bAddKeyToList);
            klKeysTablePanel.add(addKeyToListPanel);
            klKeysTablePanel.add(klSettingsKeysTablePanel);

            JPanel klKeyListsTablePanel = new JPanel();
            klKeyListsTablePanel.setLayout(new BoxLayout(klKeyListsTablePanel, BoxLayout.X_AXIS));
            JPanel addKlToListPanel = new JPanel();
            addKlToListPanel.setMaximumSize(new Dimension(50, 50));
            addKlToListPanel.setLayout(new FlowLayout());
            addKlToListPanel.add(bAddKeyListToList);
            klKeyListsTablePanel.add(addKlToListPanel);
            klKeyListsTablePanel.add(klSettingsKeyListsTablePanel);

            eastPanel.setLayout(new BoxLayout(eastPanel, BoxLayout.Y_AXIS));
            JPanel wTopPanel = new JPanel();
            wTopPanel.setLayout(new BoxLayout(wTopPanel, BoxLayout.X_AXIS));

            JPanel wtEastPanel = new JPanel();
            wtEastPanel.setLayout(new BoxLayout(wtEastPanel, BoxLayout.Y_AXIS));
            wtEastPanel.add(Box.createVerticalGlue());
            wtEastPanel.add(klKeysTablePanel);
            wtEastPanel.add(Box.createVerticalGlue());
            wtEastPanel.add(klKeyListsTablePanel);
            wtEastPanel.add(Box.createVerticalGlue());

            wTopPanel.add(keyListSettingsPanel);
            wTopPanel.add(wtEastPanel);
            wTopPanel.add(Box.createHorizontalGlue());
            eastPanel.add(Box.createVerticalStrut(20));
            eastPanel.add(wTopPanel);
            eastPanel.add(keyListSettingsButtonsPanel);
            add(Box.createHorizontalGlue());
            add(Box.createHorizontalStrut(15));
            add(eastPanel);

            // Without the edit permission, the whole editing side is disabled. The list table and
            // the rack chooser stay usable for browsing.
            if (!canEdit) {
                Common.enableComponents(eastPanel, false);
            }

            invalidate();

            keyListSettingsPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(),
                    Common.getStr("KeyGuard.KeyListsTab.keyListSettingsPanel.Title")));
        }

        /**
         * Returns true when the caller may move on. Accepting the prompt runs apply. If the apply
         * button is still enabled afterwards, the apply did not succeed. In that case the
         * previously edited list is selected again and false is returned, so the selection stays
         * on the unsaved list.
         */
        public boolean applyUnsavedChanges() {
            // An enabled apply button is the only sign used here that there are unsaved changes.
            if (keyListSettingsButtonsPanel.bApplyChanges.isEnabled()) {
                if (Common.askConfirm(MainWindow.get(),
                        Common.getStr("Common.askToSaveModifications.Text"),
                        Common.getStr("Common.askToSaveModifications.Title")))
                {
                    keyListSettingsButtonsPanel.bApplyChanges.doClick();
                    if (keyListSettingsButtonsPanel.bApplyChanges.isEnabled()) {
                        keyListsTablePanel.selectWithId(lastSelectedKeyList.getId());
                        return false;
                    }
                } else {
                    // Declining the prompt throws the pending edits away by disabling the buttons.
                    // Moving on then loads fresh data over them.
                    keyListSettingsButtonsPanel.enableButtons(false);
                }
            }

            return true;
        }

        /**
         * Returns false for a null name, for a clash with another list in the same rack, or for a
         * database error. The list with id klId is excluded so it does not clash with itself.
         */
        public boolean checkKeyListNameUnique(int krId, int klId, String name) {
            if (name == null) {
                return false;
            }
            SqlConnection connection = SqlPool.alloc();
            try {
                ResultSet resultSet = connection.query("SELECT KG_KEYLIST_TEXT_INDEX FROM KR_KEYS " +
                        "WHERE KEYRACK_ID=" + krId + " AND TYPE='KG_KEY_LIST' AND ID != " + klId);
                // This builds an IN clause from the text ids of the other lists. For example, ids
                // 3, 7 and 9 give "(3,7,9,", and the trailing comma is then replaced by ')'.
                StringBuilder textsIdClause = new StringBuilder("(");
                while (resultSet.next()) {
                    textsIdClause.append(resultSet.getInt("KG_KEYLIST_TEXT_INDEX")).append(',');
                }
                // A length of 1 means only "(" is present, so the rack has no other lists. The
                // second query is skipped and the name counts as unique.
                if (textsIdClause.length() > 1) {
                    textsIdClause.setCharAt(textsIdClause.length() - 1, ')');

                    resultSet = connection.query("SELECT TEXT FROM KR_KG_TEXTS WHERE ID IN " + textsIdClause.toString());
                    while (resultSet.next()) {
                        if (resultSet.getString("TEXT").equals(name)) {
                            Common.error(MainWindow.get(), Common.getStr("KeyGuard.KeyListNameIsNotUnique"));
                            return false;
                        }
                    }
                }
            } catch (SQLException e) {
                Common.logException(e);
                return false;
            } finally {
                // The pooled connection is returned on every path, including the early returns and
                // the exception path.
                SqlPool.release(connection);
                connection = null;
            }

            return true;
        }

        /**
         * The table is refreshed first, so that the settings panel shows the list that is selected
         * after the reload.
         */
        public void reloadAll() {
            keyListsTablePanel.updateDataFromDB();
            keyListSettingsPanel.updateData(keyListsTablePanel.getSelectedKeyList());
        }

        public void loadSession() {
            // The reload is queued on the Swing event thread, because it touches table models and
            // components.
            SwingUtilities.invokeLater(() -> {
                reloadAll();
            });
        }
    }

}
