package com.zennenia.tc.Integration.KeyGuard;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.KeyGuard.KeyAuthTab.KeyAuthOverviewData;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerConnectionStateListener;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.EntityNotifier;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.ui.ToolButton;
import com.zennenia.tc.users.ActiveUser;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

public class KeyGuardTabPanel extends JPanel implements ServerAsyncListener, ServerConnectionStateListener, EntityNotifier.Callback<String> {
    private final boolean canEdit = ActiveUser.getFlag("USER_T_KEYGUARD_EDIT");

    private class KeyAuthPanel extends JPanel {
        KrComboBoxPanel krComboBoxPanel;
        KeyAuthTablePanel keyAuthTablePanel;
        KeyAuthSettingsPanel keyAuthSettingsPanel;
        KeyAuthSettingsButtonsPanel keyAuthSettingsButtonsPanel;

        private class KeyAuthSettingsPanel extends JPanel {
            private JTextField tfName;
            private JCheckBox confirmFR = new JCheckBox(Common.getStr("KeyGuard.KeyAuthTab.FaceVerify"));
            private JCheckBox confirmOPR = new JCheckBox(Common.getStr("KeyGuard.KeyAuthTab.AssentOperator"));
            private boolean suppressChange = false;
            ToolButton bRemoveRuleElement;
            KeyAuthElementsTablePanel keyAuthElementsTablePanel;
            EmptyValidator nameValidator;

            public KeyAuthSettingsPanel() {
                JLabel lName = new JLabel(Common.getStr("KeyGuard.KeyAuthSettingsPanel.lName.Text"));
                tfName = new TextFieldWithContextMenu();
                keyAuthElementsTablePanel = new KeyAuthElementsTablePanel();
                //create a validator for the name field
                nameValidator = new EmptyValidator(100);
                nameValidator.bindTo(tfName);
                tfName.addKeyListener(new KeyAdapter() {
                    @Override
                    public void keyPressed(KeyEvent e) {
                        // Typing a printable key in the name field enables the save buttons. Arrow
                        // and function keys do not.
                        if (!e.isActionKey()) {
                            keyAuthSettingsButtonsPanel.enableButtons(true);
                        }
                    }
                });
                bRemoveRuleElement = new ToolButton("del-item");
                bRemoveRuleElement.setText(Common.getStr("KeyGuard.Buttons.Remove.Text"));
                bRemoveRuleElement.setFocusPainted(false);
                bRemoveRuleElement.setPreferredSize(new Dimension(40, 40));
                bRemoveRuleElement.setVisible(false);
                bRemoveRuleElement.addActionListener((e) -> {
                    List<KeyElementOverviewData> keods = keyAuthElementsTablePanel.getSelectedKeyAuthElements();
                    List<Integer> tzIds = keyAuthElementsTablePanel.getSelectedKeyAuthElementsTzIds();
                    // Elements are removed one by one together with the time zone each had. This
                    // runs only when every selected row yielded a zone id, so the two lists pair
                    // up by index.
                    if (!keods.isEmpty() && keods.size() == tzIds.size()) {
                        int i = 0;
                        for (KeyElementOverviewData keod : keods) {
                            keyAuthElementsTablePanel.removeKeyAuthElement(keod, tzIds.get(i));
                            i++;
                        }
                    }
                    keyAuthSettingsButtonsPanel.enableButtons(true);
                });

                JPanel buttonPanel = new JPanel();
                buttonPanel.setMaximumSize(new Dimension(50, 50));
                buttonPanel.setLayout(new FlowLayout());
                buttonPanel.add(bRemoveRuleElement);
                JPanel topButtonsPanel = new JPanel();
                topButtonsPanel.setLayout(new BoxLayout(topButtonsPanel, BoxLayout.X_AXIS));
                topButtonsPanel.add(Box.createHorizontalStrut(5));
                topButtonsPanel.add(buttonPanel);
                topButtonsPanel.add(Box.createHorizontalGlue());

                JPanel topPanel = new JPanel(new GridBagLayout());
                confirmFR.addItemListener((e) -> {
                    if (!suppressChange) {
                        keyAuthSettingsButtonsPanel.enableButtons(true);
                    }
                });
                confirmOPR.addItemListener((e) -> {
                    if (!suppressChange) {
                        keyAuthSettingsButtonsPanel.enableButtons(true);
                    }
                });
                setLayout(new GridBagLayout());
                topPanel.add(lName, new GridBagConstraints(0, 0, 1, 1, 0, 0,
                        GridBagConstraints.LINE_END, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
                topPanel.add(tfName, new GridBagConstraints(1, 0, 1, 1, 1, 0,
                        GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
                topPanel.add(confirmFR, new GridBagConstraints(0, 1, 2, 1, 0, 0,
                        GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                topPanel.add(confirmOPR, new GridBagConstraints(0, 2, 2, 1, 0, 0,
                        GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                topPanel.add(topButtonsPanel, new GridBagConstraints(0, 3, 1, 1, 0, 0,
                        GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                add(topPanel, new GridBagConstraints(0, 0, 1, 1, 0, 0,
                        GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                add(keyAuthElementsTablePanel, new GridBagConstraints(0, 1, 1, 1, 1, 1,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            }

            public void updateData(KeyAuthOverviewData kaod) {
                // A null rule clears the name, but the elements are still reloaded, and that
                // reload clears them when no rule is selected.
                tfName.setText(kaod == null ? null : kaod.getName());
                keyAuthElementsTablePanel.updateDataFromDB();
            }

            public void clearData() {
                tfName.setText(null);
                keyAuthElementsTablePanel.clearData();
            }

            public boolean validateName() {
                return nameValidator.validate();
            }

            public String getKeyAuthName() {
                // Surrounding spaces are removed before the name is used.
                return tfName.getText().trim();
            }

            /**
             * A rule needs at least one key element before it counts as valid.
             */
            public boolean validateEntries() {
                return !keyAuthElementsTablePanel.keyAuthElementsOverviewList.isEmpty();
            }

            private class KeyAuthElementsTablePanel extends TablePanel {
                private ArrayList<KeyElementOverviewData> keyAuthElementsOverviewList;
                private ArrayList<TzOverviewData> tods = new ArrayList<>();
                private ArrayList<FilterableComboBox> keyAuthTzList;
                private KeyAuthElementsTableModel keyAuthElementsTableModel;

                public KeyAuthElementsTablePanel() {
                    // The table panel asks the rack combo box for the selected rack id whenever it
                    // needs it.
                    super(krComboBoxPanel::getSelectedKeyRackId);
                    keyAuthElementsOverviewList = new ArrayList<>();
                    keyAuthTzList = new ArrayList<>();
                    keyAuthElementsTableModel = new KeyAuthElementsTableModel(keyAuthElementsOverviewList, keyAuthTzList);
                    table.setModel(keyAuthElementsTableModel);
                    setDoubleClickAction(() -> {
                        // A double click removes the row only for users with the KeyGuard edit
                        // flag.
                        if (canEdit) {
                            removeKeyAuthElement(getSelectedKeyAuthElement(), getSelectedKeyAuthElementTzId());
                            keyAuthSettingsButtonsPanel.enableButtons(true);
                        }
                    });
                    // Column 2 is edited with the row's own combo box from keyAuthTzList. Edits go
                    // straight into that box, which is why getCellEditorValue returns nothing.
                    table.getColumnModel().getColumn(2).setCellEditor(new TzColumnCellEditor());
                }

                public void addKeyAuthElement(KeyElementOverviewData keod) {
                    if (keod == null) {
                        return;
                    }
                    keyAuthElementsOverviewList.add(keod);
                    FilterableComboBox cb = new FilterableComboBox();
                    keyAuthTzList.add(cb);
                    // Rebuilds every combo box from tods, the new one included, so it gets the
                    // current time zone list. Each box keeps its selection by id.
                    updateTzComboBoxes();
                    // Any later time zone choice in this row enables the save buttons.
                    cb.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            keyAuthSettingsButtonsPanel.enableButtons(true);
                        }
                    });
                    keyAuthElementsTableModel.fireTableDataChanged();
                }

                /**
                 * remove the key element from this rule
                 */
                public void removeKeyAuthElement(KeyElementOverviewData kleod, int tzId) {
                    if (kleod == null) {
                        return;
                    }
                    // The element list and keyAuthTzList are parallel: index i in one belongs to
                    // index i in the other. Every add and remove must touch both so the time zone
                    // column stays aligned.
                    for (int i = 0; i < keyAuthElementsOverviewList.size(); i++) {
                        // Read before the equality test. keyAuthTzList must therefore be at least
                        // as long as the element list.
                        TzOverviewData selectedTz = (TzOverviewData) keyAuthTzList.get(i).getSelectedItem();
                        if (keyAuthElementsOverviewList.get(i).equals(kleod)) {
                            //only the entry with the matching time zone is removed
                            if (selectedTz == null || selectedTz.getId() == tzId) {
                                keyAuthElementsOverviewList.remove(i);
                                keyAuthTzList.remove(i);
                                keyAuthElementsTableModel.fireTableDataChanged();
                                return;
                            }
                        }
                    }
                }

                public KeyElementOverviewData getSelectedKeyAuthElement() {
                    int selectedRow = table.getSelectedRow();
                    // Returns null when no row is selected.
                    return selectedRow > -1 ? keyAuthElementsOverviewList.get(selectedRow) : null;
                }

                public List<KeyElementOverviewData> getSelectedKeyAuthElements() {
                    List<KeyElementOverviewData> result = new ArrayList<>();
                    for (int row : table.getSelectedRows()) {
                        result.add(keyAuthElementsOverviewList.get(row));
                    }
                    return result;
                }

                /**
                 * Expects a selected row. With none, getSelectedRow() is -1 and the get call
                 * throws.
                 */
                public int getSelectedKeyAuthElementTzId() {
                    TzOverviewData selectedItem = ((TzOverviewData) keyAuthTzList.get(table.getSelectedRow()).getSelectedItem());
                    return selectedItem != null ? selectedItem.getId() : 0;
                }

                public List<Integer> getSelectedKeyAuthElementsTzIds() {
                    List<Integer> result = new ArrayList<>();
                    for (int row : table.getSelectedRows()) {
                        // Every selected row is expected to have a time zone selected. A row
                        // without one makes getId fail here.
                        result.add(((TzOverviewData) keyAuthTzList.get(row).getSelectedItem()).getId());
                    }
                    return result;
                }

                public int getSelectedKeyAuthElementId() {
                    KeyElementOverviewData klod = getSelectedKeyAuthElement();
                    // -1 means no element is selected.
                    return (klod == null) ? -1 : klod.getId();
                }

                /**
                 * @return a copy of the keyAuthElementsOverviewList
                 */
                public List<KeyElementOverviewData> getKeyAuthElements() {
                    return new ArrayList<>(keyAuthElementsOverviewList);
                }

                @Override
                public void clearData() {
                    keyAuthElementsOverviewList.clear();
                    keyAuthTzList.clear();
                    keyAuthElementsTableModel.fireTableDataChanged();
                    // suppressChange stops the checkbox listeners from enabling the buttons while
                    // the flags are reset in code.
                    keyAuthSettingsPanel.suppressChange = true;
                    // The face check box is shown only while the global FACE_TVA_ON value is above
                    // 0.
                    confirmFR.setVisible(Globals.get().getInt("FACE_TVA_ON") > 0);
                    confirmOPR.setSelected(false);
                    confirmFR.setSelected(false);
                    keyAuthSettingsPanel.suppressChange = false;
                }

                @Override
                public void updateDataFromDB() {
                    int keyAuthRuleId = keyAuthTablePanel.getSelectedKeyAuthId();
                    // The selected element id is read before the lists are cleared, so the same
                    // key can be reselected after the reload.
                    int selectedElementId = keyAuthSettingsPanel.keyAuthElementsTablePanel.getSelectedKeyAuthElementId();
                    // With no rule selected (id below 1) or no server connection, the panel is
                    // emptied instead of queried.
                    if (keyAuthRuleId < 1 || !Server.get().isConnected()) {
                        clearData();
                        return;
                    }
                    keyAuthElementsOverviewList.clear();
                    keyAuthTzList.clear();
                    SqlConnection connection = SqlPool.alloc();
                    // A second connection is used because the key lookup runs while the element
                    // result set on the first connection is still being read.
                    SqlConnection connection2 = SqlPool.alloc();
                    ResultSet resultSet, resultSet2;
                    //rule extension id entries
                    ArrayList<Integer> ruleExtensions = new ArrayList<>();
                    try {
                        //check if there are rule extensions
                        resultSet = connection.query("SELECT ID FROM KR_KG_KEY_AUTH WHERE RULE_ID=" + keyAuthRuleId + " AND TYPE='KEY_AUTH_RULE'");
                        // Walks a chain of extension rules. Each pass replaces resultSet with the
                        // query for the extension just found, so only the first ID returned at
                        // each level is followed, and the list keeps chain order.
                        while (resultSet.next()) {
                            int extensionId = resultSet.getInt("ID");
                            ruleExtensions.add(extensionId);
                            resultSet = connection.query("SELECT ID FROM KR_KG_KEY_AUTH WHERE RULE_ID=" + extensionId + " AND TYPE='KEY_AUTH_RULE'");
                        }
                        //load key authorization flags from db
                        resultSet = connection.query("SELECT CONFIRM_OPR, CONFIRM_FR FROM KR_KG_KEY_AUTH WHERE ID=" + keyAuthRuleId + " AND TYPE='KEY_AUTH_RULE'");
                        if (resultSet.next()) {
                            // Same guard as in clearData: loading stored flags must not count as a
                            // user edit.
                            keyAuthSettingsPanel.suppressChange = true;
                            confirmFR.setVisible(Globals.get().getInt("FACE_TVA_ON") > 0);
                            // Only the stored value 1 checks a box; any other value leaves it
                            // cleared.
                            confirmOPR.setSelected(resultSet.getInt("CONFIRM_OPR") == 1 ? true : false);
                            confirmFR.setSelected(resultSet.getInt("CONFIRM_FR") == 1 ? true : false);
                            keyAuthSettingsPanel.suppressChange = false;
                        }
                        //load key rule elements from this compound rule
                        resultSet = connection.query("SELECT KEYS_ID, TZ_ID FROM KR_KG_KEY_AUTH WHERE TYPE='KEY_AUTH_RULE_ELEMENT' AND RULE_ID=" + keyAuthRuleId + " ORDER BY KEYS_ID ASC");
                        int i = 0;
                        // The loop ends when the current result set is exhausted with no extension
                        // left, or when i reaches 15 while extensions are still pending; in that
                        // second case it breaks out entirely instead of switching sets. Without
                        // extensions, every row of the rule is read.
                        while (true) {
                            boolean hasNext = resultSet.next();
                            boolean isLastElement = i + 1 == 16;
                            if (!(hasNext && (ruleExtensions.isEmpty() || !isLastElement))) {
                                //continue with the next rule extension, if there is one
                                if (!hasNext && !ruleExtensions.isEmpty()) {
                                    resultSet = connection.query("SELECT KEYS_ID, TZ_ID FROM KR_KG_KEY_AUTH WHERE TYPE='KEY_AUTH_RULE_ELEMENT' AND RULE_ID=" + String.valueOf(ruleExtensions.get(0)) + " ORDER BY KEYS_ID ASC");
                                    ruleExtensions.remove(0);
                                    i = 0;
                                    continue;
                                } else {
                                    break;
                                }
                            }
                            int tzId = resultSet.getInt("TZ_ID");
                            int keysId = resultSet.getInt("KEYS_ID");
                            //load key data
                            resultSet2 = connection2.query("SELECT ID, NAME, TYPE, KG_KEYLIST_TEXT_INDEX FROM KR_KEYS WHERE ID=" + keysId);
                            if (resultSet2.next()) {
                                KeyElementOverviewData kleod = new KeyElementOverviewData(resultSet2);
                                if (kleod.isKeyList()) {
                                    kleod.loadKeyListNameFromDb();
                                }
                                addKeyAuthElement(kleod);
                                // addKeyAuthElement appends to both lists together, so the last
                                // combo box belongs to the element just added.
                                FilterableComboBox cb = keyAuthTzList.get(keyAuthElementsOverviewList.size() - 1);
                                // The listeners are saved and removed so that choosing the stored
                                // time zone does not call enableButtons(true), which would mark
                                // freshly loaded data as changed. They are put back afterwards.
                                ActionListener[] actionListeners = cb.getActionListeners();
                                Arrays.stream(cb.getActionListeners()).forEach(cb::removeActionListener);
                                //selects this tz
                                for (int q = 0; q < cb.getItemCount(); q++) {
                                    // If no entry matches tzId, the combo box keeps whatever
                                    // selection the rebuilt model gave it.
                                    if (((TzOverviewData) cb.getItemAt(q)).getId() == tzId) {
                                        cb.setSelectedIndex(q);
                                        break;
                                    }
                                }
                                for (ActionListener listener : actionListeners) {
                                    cb.addActionListener(listener);
                                }
                                // Only rows whose KEYS_ID was found in KR_KEYS are counted toward
                                // the per-set limit.
                                i++;
                            }
                        }
                    } catch (SQLException e) {
                        Common.logException(e);
                    } finally {
                        SqlPool.release(connection);
                        SqlPool.release(connection2);
                        // Both connections go back to the pool even when a query fails. The table
                        // then shows whatever was loaded before the error.
                        connection = connection2 = null;
                    }
                    keyAuthElementsTableModel.fireTableDataChanged();
                    // Reselects the first row whose key id matches the earlier selection. If there
                    // was no selection, the id is -1 and no row is chosen.
                    for (int i = 0; i < keyAuthElementsOverviewList.size(); i++) {
                        KeyElementOverviewData kleod = keyAuthElementsOverviewList.get(i);
                        if (kleod.getId() == selectedElementId) {
                            table.changeSelection(i, 0, false, false);
                            break;
                        }
                    }
                }

                /**
                 * reloads tzs from this keyrack
                 */
                public void updateTzData() {
                    // Only tods is refreshed here. The combo boxes keep their old models until
                    // updateTzComboBoxes runs.
                    tods.clear();
                    SqlConnection connection = SqlPool.alloc();
                    try {
                        ResultSet resultSet = connection.query("SELECT ID, NAME FROM KR_KG_TZ WHERE TYPE='TIMEZONE' AND KEYRACK_ID=" + krComboBoxPanel.getSelectedKeyRackId() + " ORDER BY ID ASC");
                        while (resultSet.next()) {
                            TzOverviewData tod = new TzOverviewData();
                            tod.setId(resultSet.getInt("ID"));
                            tod.setName(resultSet.getString("NAME"));
                            tods.add(tod);
                        }
                    } catch (SQLException e) {
                        Common.logException(e);
                    } finally {
                        SqlPool.release(connection);
                        connection = null;
                    }
                }

                /**
                 * updates the tz comboboxes
                 */
                public void updateTzComboBoxes() {
                    for (FilterableComboBox cb : keyAuthTzList) {
                        TzOverviewData selectedTz = (TzOverviewData) cb.getSelectedItem();
                        DefaultComboBoxModel<TzOverviewData> newModel = new DefaultComboBoxModel<>();
                        for (TzOverviewData tod : tods) {
                            newModel.addElement(tod);
                            // Selection is matched by id, not by object, because tods holds new
                            // objects after each reload.
                            if (selectedTz != null && selectedTz.getId() == tod.getId()) {
                                newModel.setSelectedItem(tod);
                            }
                        }
                        // Replacing the model does not remove the listeners added in
                        // addKeyAuthElement.
                        cb.setModel(newModel);
                    }
                }

                public List<TzOverviewData> getKeyAuthElementsTz() {
                    List<TzOverviewData> result = new ArrayList<>();
                    for (int i = 0; i < keyAuthTzList.size(); i++) {
                        // The result is in row order and may contain null where a row has no time
                        // zone selected.
                        result.add((TzOverviewData) keyAuthTzList.get(i).getSelectedItem());
                    }
                    return result;
                }

                public class TzColumnCellEditor extends AbstractCellEditor implements TableCellEditor {
                    @Override
                    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
                        return keyAuthTzList.get(row);
                    }

                    @Override
                    public Object getCellEditorValue() {
                        return null;
                    }
                }
            }
        }

    }

}
