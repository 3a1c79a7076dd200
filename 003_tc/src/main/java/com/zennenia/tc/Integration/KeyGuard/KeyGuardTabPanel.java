package com.zennenia.tc.Integration.KeyGuard;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.KeyGuard.KeyRacksTab.KgKeyRackOverviewData;
import com.zennenia.tc.Integration.KeyGuard.KeyRacksTab.KgKeyRacksTableModel;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerConnectionStateListener;
import com.zennenia.tc.server.ServerReplyListener;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.EntityNotifier;
import com.zennenia.tc.users.ActiveUser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultSingleSelectionModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Top-level KeyGuard tab with five sub-tabs (key racks, key lists, holidays, time zones, key
 * authorisation). Each sub-tab reloads its data whenever it becomes the selected tab.
 */
public class KeyGuardTabPanel extends JPanel implements ServerAsyncListener, ServerConnectionStateListener, EntityNotifier.Callback<String> {
    public static final boolean DEBUG = false;

    private KeyRacksPanel keyRacksPanel;
    private TimeZonesPanel timeZonesPanel;
    private HolidaysPanel holidaysPanel;
    private KeyListsPanel keyListsPanel;
    private KeyAuthPanel keyAuthPanel;

    private JTabbedPane tabbedPane;
    private ArrayList<KrComboBoxPanel> krComboBoxes;

    private static final Font titleFont = Common.getDefaultFont().deriveFont(13f);

    /**
     * Read once when the panel is built; later changes to the user's flags are not picked up here.
     */
    private final boolean canEdit = ActiveUser.getFlag("USER_T_KEYGUARD_EDIT");

    public KeyGuardTabPanel() {
        super();
        krComboBoxes = new ArrayList<>();

        keyRacksPanel = new KeyRacksPanel();
        timeZonesPanel = new TimeZonesPanel();
        holidaysPanel = new HolidaysPanel();
        keyListsPanel = new KeyListsPanel();
        keyAuthPanel = new KeyAuthPanel();

        setLayout(new BorderLayout());

        tabbedPane = new JTabbedPane(JTabbedPane.TOP);
        tabbedPane.setFont(titleFont);
        tabbedPane.putClientProperty("JTabbedPane.tabHeight", 48);

        // Leaving a tab is refused while its unsaved changes are neither saved nor discarded
        tabbedPane.setModel(new DefaultSingleSelectionModel() {
            @Override
            public void setSelectedIndex(int index) {
                int i = tabbedPane.getSelectedIndex();
                // i is the tab being left, not the one requested. These indices must follow the
                // addTab order below, so reordering the tabs means reordering these checks too.
                // Returning without calling super vetoes the switch, so no ChangeEvent fires and
                // no reload happens.
                if ((i == 0 && !keyRacksPanel.applyUnsavedChanges()) ||
                        (i == 1 && !keyListsPanel.applyUnsavedChanges()) ||
                        (i == 2 && !holidaysPanel.applyUnsavedChanges()) ||
                        (i == 3 && !timeZonesPanel.applyUnsavedChanges()) ||
                        (i == 4 && !keyAuthPanel.keyAuthTablePanel.applyUnsavedChanges())) {
                    return;
                }

                super.setSelectedIndex(index);
            }
        });

        tabbedPane.addTab(Common.getStr("KeyGuard.KeyRacksTab.Name"), keyRacksPanel);
        tabbedPane.addTab(Common.getStr("KeyGuard.KeyListsTab.Name"), keyListsPanel);
        tabbedPane.addTab(Common.getStr("KeyGuard.HolidaysTab.Name"), holidaysPanel);
        tabbedPane.addTab(Common.getStr("KeyGuard.TimeZonesTab.Name"), timeZonesPanel);
        tabbedPane.addTab(Common.getStr("KeyGuard.KeyAuthTab.Name"), keyAuthPanel);

        tabbedPane.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if (tabbedPane.getSelectedComponent() == keyRacksPanel) {
                    // The reload is queued so it runs after the tab switch has finished.
                    SwingUtilities.invokeLater(keyRacksPanel::reloadAll);
                } else if (tabbedPane.getSelectedComponent() == keyListsPanel){
                    SwingUtilities.invokeLater(keyListsPanel::reloadAll);
                } else if (tabbedPane.getSelectedComponent() == timeZonesPanel){
                    SwingUtilities.invokeLater(timeZonesPanel::reloadAll);
                } else if (tabbedPane.getSelectedComponent() == holidaysPanel){
                    SwingUtilities.invokeLater(holidaysPanel::reloadAll);
                }else if (tabbedPane.getSelectedComponent() == keyAuthPanel){
                    SwingUtilities.invokeLater(keyAuthPanel::reloadAll);
                }
            }
        });

        // The first addTab already selected index 0 before the change listener existed, so this
        // call fires no event and triggers no reload.
        tabbedPane.setSelectedComponent(keyRacksPanel);

        add(tabbedPane, BorderLayout.CENTER);
    }

    public int getSelectedTabIndex() {
        return tabbedPane.getSelectedIndex();
    }

    private class KrComboBoxPanel extends JPanel {

        private JLabel lKeyRack;
        private FilterableComboBox cbKeyRacks;

        public KrComboBoxPanel() {
            lKeyRack = new JLabel(Common.getStr("KeyGuard.lKeyRacks.Text"));
            cbKeyRacks = new FilterableComboBox();

            KgKeyRackOverviewData prototype = new KgKeyRackOverviewData();
            // A fifteen-character placeholder fixes the combo width, so it does not resize with
            // the names of the loaded racks.
            prototype.setName("***************");

            cbKeyRacks.setPrototypeDisplayValue(prototype);
            cbKeyRacks.setRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    if (value != null) {
                        value = ((KgKeyRackOverviewData) value).getName();
                    }
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    return this;
                }
            });

            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

            add(Box.createHorizontalStrut(5));
            add(lKeyRack);
            add(Box.createHorizontalStrut(5));
            add(cbKeyRacks);

            // Id 0 stands for "no rack". The combo always holds this entry first, and
            // selectKeyRackWithId(0) picks it.
            KgKeyRackOverviewData emptyKrod = new KgKeyRackOverviewData();
            emptyKrod.setId(0);
            emptyKrod.setName(Common.getStr("common.noInBrackets"));

            cbKeyRacks.addItem(emptyKrod);

            krComboBoxes.add(this);
        }

        public void addKeyRackChangeActionListener(Runnable r) {
            // Every item listener is removed first, so calling this again replaces the previous
            // callback instead of adding another.
            for (ItemListener il : cbKeyRacks.getItemListeners()) {
                cbKeyRacks.removeItemListener(il);
            }

            cbKeyRacks.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    // Only the newly selected item triggers the callback, not the deselected one.
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        r.run();
                    }
                }
            });
        }

        public void selectKeyRackWithId(int id) {
            int count = cbKeyRacks.getItemCount();
            KgKeyRackOverviewData krod;
            for (int i = 0; i < count; i++) {
                // If no entry has this id, the selection stays as it was and the keys table is not
                // reloaded.
                if ((krod = (KgKeyRackOverviewData) cbKeyRacks.getItemAt(i)).getId() == id) {
                    cbKeyRacks.setSelectedIndex(i);
                    keyRacksPanel.keyRackSettingsPanel.keyRackKeysPanel.keysTablePanel.updateDataFromDB();
                    return;
                }
            }
        }

        public int getSelectedKeyRackId() {
            KgKeyRackOverviewData krod = (KgKeyRackOverviewData) cbKeyRacks.getSelectedItem();
            // -1 means nothing is selected, which is different from 0, the "no rack" entry.
            return krod == null ? -1 : krod.getId();
        }

        public void reloadKeyRacksList() {
            List<KgKeyRackOverviewData> keyRacks = keyRacksPanel.keyRacksTablePanel.getKeyRacks();
            new HashSet<>();
            KgKeyRackOverviewData emptyKrod = new KgKeyRackOverviewData();

            emptyKrod.setId(0);
            emptyKrod.setName(Common.getStr("common.noInBrackets"));

            // Rebuilding the items can change the selection and fire the callback. Callers that
            // need the old choice must reselect it afterwards, as updateKrComboBoxes does.
            cbKeyRacks.removeAllItems();
            cbKeyRacks.addItem(emptyKrod);

            for (KgKeyRackOverviewData krod : keyRacks) {
                cbKeyRacks.addItem(krod);
            }
        }
    }

    private class KeyRacksPanel extends JPanel {

        KeyRacksTablePanel keyRacksTablePanel;
        KeyRacksTableButtonsPanel keyRacksTableButtonsPanel;

        KeyRackSettingsPanel keyRackSettingsPanel;
        KeyRackSettingsButtonsPanel keyRackSettingsButtonsPanel;

        public KeyRacksPanel() {
            super();

            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

            keyRacksTablePanel = new KeyRacksTablePanel();
            keyRacksTableButtonsPanel = new KeyRacksTableButtonsPanel();

            // The key rack list takes a fifth of the tab's width
            JPanel westPanel = new JPanel() {
                @Override
                public Dimension getPreferredSize() {
                    Container parent = getParent();
                    if (parent == null) {
                        return new Dimension(0, 0);
                    }

                    // Example: in a parent 1000 pixels wide the list is 200 pixels wide. With no
                    // parent yet, the size is zero.
                    return new Dimension((int) (0.2 * parent.getWidth()), parent.getHeight());
                }

                @Override
                public Dimension getMaximumSize() {
                    // Capping the maximum at the preferred size stops BoxLayout from stretching
                    // the list beyond its fifth.
                    return getPreferredSize();
                }
            };
            westPanel.setLayout(new BoxLayout(westPanel, BoxLayout.Y_AXIS));

            westPanel.add(keyRacksTableButtonsPanel);
            westPanel.add(keyRacksTablePanel);
            westPanel.add(Box.createVerticalGlue());

            add(westPanel);

            keyRackSettingsPanel = new KeyRackSettingsPanel();
            keyRackSettingsPanel.setVisible(false);
            keyRackSettingsPanel.setBorder(BorderFactory.createTitledBorder(
                    BorderFactory.createEmptyBorder(),
                    Common.getStr("KeyGuard.KeyRackSettingsPanel.Border.Title")
            ));

            keyRackSettingsButtonsPanel = new KeyRackSettingsButtonsPanel();
            keyRackSettingsButtonsPanel.setVisible(false);

            JPanel eastPanel = new JPanel();
            eastPanel.setLayout(new BoxLayout(eastPanel, BoxLayout.Y_AXIS));

            eastPanel.add(Box.createVerticalStrut(50));
            eastPanel.add(keyRackSettingsPanel);
            eastPanel.add(keyRackSettingsButtonsPanel);
            eastPanel.add(Box.createHorizontalGlue());

            add(Box.createHorizontalGlue());
            add(Box.createHorizontalStrut(15));
            add(eastPanel);
            add(Box.createHorizontalStrut(15));
        }

        public boolean applyUnsavedChanges() {

            // Settings sub-tab 0 is the main settings and 1 is the keys. Any other index returns
            // false, which also blocks leaving the key racks tab.
            if (keyRackSettingsPanel.getSelectedTabIndex() == 0) { // main settings
                boolean r = keyRacksTablePanel.applyUnsavedChanges();
                return r;
            } else if (keyRackSettingsPanel.getSelectedTabIndex() == 1) { // keys
                boolean r = keyRackSettingsPanel.keyRackKeysPanel.applyUnsavedChanges();
                return r;
            }

            return false;
        }

        public void loadSession() {
            // The reload and the status requests are queued, but the combo selection below runs
            // immediately using the table's current selection.
            SwingUtilities.invokeLater(() -> {
                reloadAll();
                keyRacksTablePanel.requestConnectionStatuses();
            });

            updateKrComboBoxesSelection();
        }

        private boolean checkKrUnique(int krId, String name, String ip) {

            SqlConnection sqlConnection = SqlPool.alloc();

            try {

                // Single quotes are doubled inside the literals. The rack's own row is excluded by
                // its id, so saving it unchanged is not reported as a clash.
                ResultSet resultSet = sqlConnection.query("SELECT NAME FROM KR_DEVICES WHERE " +
                        "(NAME='" + String.valueOf(name).replace("'", "''") + "' OR KG_IP='" + String.valueOf(ip).replace("'", "''") + "') " +
                        "AND ID != " + krId
                );

                if (resultSet.next()) {
                    // Only the first conflicting row is checked. If its name matches exactly, the
                    // name is reported; otherwise the clash is taken to be the IP.
                    if (resultSet.getString("NAME").equals(name)) {
                        Common.error(
                                MainWindow.get(),
                                Common.getStr("KeyGuard.KeyRackNameIsNotUnique")
                        );
                    } else {
                        Common.error(
                                MainWindow.get(),
                                Common.getStr("KeyGuard.KeyRackIpIsNotUnique")
                        );
                    }

                    return false;
                }

                return true;
            } catch (SQLException e) {
                Common.logException(e);
            } finally {
                SqlPool.release(sqlConnection);
                sqlConnection = null;
            }

            // Also reached after an SQLException, which counts as not unique without showing any
            // message.
            return false;
        }

        private void updateKrComboBoxes() {
            for (KrComboBoxPanel cbkrp : krComboBoxes) {
                // Each combo keeps its current choice across the reload. If that rack is gone, the
                // combo is left on whatever the rebuild selected.
                int selectedId = cbkrp.getSelectedKeyRackId();
                cbkrp.reloadKeyRacksList();
                cbkrp.selectKeyRackWithId(selectedId);
            }
        }

        private void updateKrComboBoxesSelection() {
            int krId = keyRacksTablePanel.getSelectedKeyRackId();

            // With no table row selected (-1), the combos show the "none" entry.
            if (krId < 0) {
                krId = 0;
            }

            for (KrComboBoxPanel krcbp : krComboBoxes) {
                krcbp.selectKeyRackWithId(krId);
            }
        }

        private class KeyRacksTablePanel extends JPanel {

            private JScrollPane keyRacksScrollPane;
            private JTable keyRacksTable;
            private ArrayList<KgKeyRackOverviewData> keyRacksOverviewList;
            private KgKeyRacksTableModel kgKeyRacksTableModel;
            KgKeyRackOverviewData lastSelectedKeyRack;

            public KeyRacksTablePanel() {
                super();
                setLayout(new BorderLayout());

                keyRacksOverviewList = new ArrayList<>();

                kgKeyRacksTableModel = new KgKeyRacksTableModel(keyRacksOverviewList);
                keyRacksTable = new JTable(kgKeyRacksTableModel);
                keyRacksTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                keyRacksTable.setRowSelectionAllowed(true);
                keyRacksTable.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseReleased(MouseEvent e) {
                        // Handled on mouse release so the confirm prompt runs first. If the user
                        // refuses or saving fails, the previous rack has already been reselected
                        // and the settings panel is not reloaded.
                        if (keyRacksPanel.applyUnsavedChanges()) {
                            int selectedRow = keyRacksTable.rowAtPoint(e.getPoint());
                            if (selectedRow != -1) {
                                lastSelectedKeyRack = getSelectedKeyRack();
                                keyRackSettingsPanel.keyRackMainSettingsPanel.updateData(lastSelectedKeyRack);
                                keyRackSettingsPanel.keyRackKeysPanel.keysTablePanel.updateDataFromDB();
                            }
                        }
                    }
                });
                keyRacksTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                    public void valueChanged(ListSelectionEvent e) {
                        int selectedRow = keyRacksTable.getSelectedRow();
                        if (selectedRow > -1) {
                            updateKrComboBoxesSelection();
                        }

                        // The settings and their buttons are shown only while a rack row is
                        // selected.
                        keyRackSettingsPanel.setVisible(selectedRow > -1);
                        keyRackSettingsButtonsPanel.setVisible(selectedRow > -1);
                    }
                });
                keyRacksTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

                keyRacksScrollPane = new JScrollPane(keyRacksTable);

                add(keyRacksScrollPane, BorderLayout.CENTER);
            }

            public boolean applyUnsavedChanges() {
                // An enabled apply button is what marks the rack settings as having unsaved
                // changes. doClick runs the save at once, so the button's state afterwards tells
                // whether the save succeeded.
                if (keyRackSettingsButtonsPanel.bApplyChanges.isEnabled()) {
                    if (Common.askConfirm(MainWindow.get(), Common.getStr("Common.askToSaveModifications.Text"), Common.getStr("Common.askToSaveModifications.Title"))) {
                        keyRackSettingsButtonsPanel.bApplyChanges.doClick();
                        // Saving failed: go back to the rack being edited
                        if (keyRackSettingsButtonsPanel.bApplyChanges.isEnabled()) {
                            keyRacksTable.changeSelection(keyRacksOverviewList.indexOf(lastSelectedKeyRack), 0, false, false);
                            return false;
                        }
                    } else {
                        // Declining discards the edits: disabling the buttons clears the unsaved
                        // state, so the next check passes.
                        keyRackSettingsButtonsPanel.enableButtons(false);
                    }
                }

                return true;
            }

            public void requestConnectionStatuses() {
                // fireTableDataChanged drops the table selection. The selection is therefore
                // captured once before any request is sent, and every reply restores it.
                final int selectedKeyRackId = getSelectedKeyRackId();
                for (final KgKeyRackOverviewData krod : keyRacksOverviewList) {
                    try {
                        Message getKrStatusRequest = new Message();
                        getKrStatusRequest.putRequestHeader(290);
                        getKrStatusRequest.putInt(2);
                        getKrStatusRequest.putInt(krod.getId());

                        // The reply timeout is 1000 ms. On a timeout the rack keeps its previous
                        // status.
                        Server.get().sendRequest(getKrStatusRequest, 1000, new ServerReplyListener() {
                            @Override
                            public void onReplyReceived(Message xMessage) {
                                try {
                                    int ret = xMessage.extractInt();
                                    // Only a zero result carries a status code after it; any other
                                    // result leaves the status unchanged.
                                    if (ret == 0) {
                                        int statusCode = xMessage.extractInt();
                                        krod.setStatus(KgUtils.CONNECTION_STATUS.fromId(statusCode));
                                        kgKeyRacksTableModel.fireTableDataChanged();
                                        selectKeyRackWithId(selectedKeyRackId);
                                    }
                                } catch (Message.EndOfBufferException e) {
                                    Common.logException(e);
                                }
                            }

                            @Override
                            public void onReplyTimedout() {

                            }
                        });
                    } catch (Message.EndOfBufferException e) {
                        Common.logException(e);
                    }
                }
            }

            public void selectKeyRackWithId(int id) {
                // Ids below 1, including the 0 of the "none" combo entry, mean no rack, so the
                // selection is cleared.
                if (id < 1) {
                    keyRacksTable.clearSelection();
                    return;
                }

                for (int i = 0; i < keyRacksOverviewList.size(); i++) {
                    if (keyRacksOverviewList.get(i).getId() == id) {
                        keyRacksTable.changeSelection(i, 0, false, false);
                    }
                }
            }

            public KgKeyRackOverviewData getSelectedKeyRack() {
                int selectedRow = keyRacksTable.getSelectedRow();
                return selectedRow > -1 ? keyRacksOverviewList.get(selectedRow) : null;
            }

            public int getSelectedKeyRackId() {
                KgKeyRackOverviewData krod = getSelectedKeyRack();
                return krod == null ? -1 : krod.getId();
            }

            public List<KgKeyRackOverviewData> getKeyRacks() {
                // Read-only view of the live list, so it reflects later reloads.
                return Collections.unmodifiableList(keyRacksOverviewList);
            }

            public void clearData() {
                keyRacksOverviewList.clear();
                kgKeyRacksTableModel.fireTableDataChanged();
            }

            public void updateDataFromDB() {
                // Without a server connection the list is emptied and the combos are reduced to
                // the "none" entry.
                if (!Server.get().isConnected()) {
                    keyRacksOverviewList.clear();
                    kgKeyRacksTableModel.fireTableDataChanged();
                    updateKrComboBoxes();
                    return;
                }

                SqlConnection connection;
                int selectedId = getSelectedKeyRackId();

                // Keep the known connection statuses across the reload
                Map<Integer, KgUtils.CONNECTION_STATUS> connectionStatuses = new HashMap<>();
                for (KgKeyRackOverviewData krod : keyRacksOverviewList) {
                    connectionStatuses.put(krod.getId(), krod.getStatus());
                }

                keyRacksOverviewList.clear();

                connection = SqlPool.alloc();
                try {
                    ResultSet resultSet = connection.query("SELECT ID, NAME, KG_IP FROM KR_DEVICES WHERE VENDOR='KEYGUARD'");
                    while (resultSet.next()) {
                        KgKeyRackOverviewData krod = new KgKeyRackOverviewData(resultSet);
                        krod.setStatus(connectionStatuses.get(krod.getId()));
                        keyRacksOverviewList.add(krod);
                    }
                } catch (SQLException e) {
                    Common.logException(e);
                } finally {
                    SqlPool.release(connection);
                    connection = null;
                }
                kgKeyRacksTableModel.fireTableDataChanged();

                // The data change cleared the selection. It is restored by id because row
                // positions can change after a reload; if the rack is gone, nothing stays
                // selected.
                if (selectedId > 0) {
                    KgKeyRackOverviewData kr;
                    for (int i = 0; i < keyRacksOverviewList.size(); i++) {
                        if ((kr = keyRacksOverviewList.get(i)).getId() == selectedId) {
                            keyRacksTable.changeSelection(i, 0, false, false);
                            break;
                        }
                    }
                }

                updateKrComboBoxes();
            }

            public void updateConnectionStatus(int keyRackDbId, KgUtils.CONNECTION_STATUS status) {
                // May be called from outside the event thread, so the model and table are only
                // touched inside invokeLater.
                SwingUtilities.invokeLater(() -> {
                    for (KgKeyRackOverviewData krod : keyRacksOverviewList) {
                        if (krod.getId() != keyRackDbId) {
                            continue;
                        }

                        int selection = keyRacksTable.getSelectedRow();
                        if (selection >= 0) {
                            KgKeyRackOverviewData selectedKrod = keyRacksOverviewList.get(selection);
                            if (selectedKrod.getId() == krod.getId()) {
                                keyRacksPanel.keyRackSettingsPanel.keyRackMainSettingsPanel.updateConnectionStatus(status);
                            }
                        }

                        krod.setStatus(status);
                        kgKeyRacksTableModel.fireTableDataChanged();
                        // Puts back the row that was selected before the data change cleared it.
                        keyRacksTable.changeSelection(selection, 0, false, false);
                        break;
                    }
                });
            }
        }

    }

}
