package com.zennenia.tc.Integration.KeyGuard;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.KeyGuard.KeyRacksTab.KgKeyRackOverviewData;
import com.zennenia.tc.Integration.KeyGuard.KeyRacksTab.KgKeyRacksTableModel;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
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
import com.zennenia.tc.FlexibleTextField;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.CCTVServersManager;
import com.zennenia.tc.Integration.Dssl.TrassirChannelsManager;
import com.zennenia.tc.Integration.External.ExternalChannelsManager;
import com.zennenia.tc.Integration.Intellect.IntellectChannelsManager;
import com.zennenia.tc.Integration.KeyGuard.KeyAuthTab.KeyAuthOverviewData;
import com.zennenia.tc.Integration.KeyGuard.KeyAuthTab.KeyAuthRuleElementOverviewData;
import com.zennenia.tc.Integration.KeyGuard.KeyAuthTab.KeyAuthTableModel;
import com.zennenia.tc.Integration.Macroscop.MacroscopVideoChannelsManager;
import com.zennenia.tc.Integration.Ntech.NtechVideoChannelsManager;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.VideoChannelCombo;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.alarm.Alarm;
import com.zennenia.tc.alarm.AlarmTree;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.tools.editor.IpV4TextField;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.validation.DayTimeFieldValidator;
import com.zennenia.tc.tools.validation.EmptyValidator;
import com.zennenia.tc.ui.ToolButton;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;
import javax.swing.AbstractCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.text.MaskFormatter;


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
                return keyRacksTablePanel.applyUnsavedChanges();
            } else if (keyRackSettingsPanel.getSelectedTabIndex() == 1) { // keys
                return keyRackSettingsPanel.keyRackKeysPanel.applyUnsavedChanges();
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
                        getKrStatusRequest.putRequestHeader(ServerProtocol.GATE_KEYGUARD_REQUEST);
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
    private class KeyRackSettingsPanel extends JPanel
    {
        KeyRackMainSettingsPanel keyRackMainSettingsPanel = new KeyRackMainSettingsPanel();
        KeyRackKeysPanel keyRackKeysPanel = new KeyRackKeysPanel();

        private JTabbedPane settingsTabbedPane;

        public KeyRackSettingsPanel()
        {
            setLayout(new BorderLayout());

            settingsTabbedPane = new JTabbedPane(JTabbedPane.TOP);
            settingsTabbedPane.setFont(titleFont);
            settingsTabbedPane.setModel(new DefaultSingleSelectionModel()
            {
                @Override
                public void setSelectedIndex(int index)
                {
                    // The tab selection is vetoed here, before the switch happens: leaving tab 0
                    // or 1 first tries to apply that tab's unsaved changes, and if that fails the
                    // current tab stays selected and the requested index is dropped.
                    int currentTabIndex = settingsTabbedPane.getSelectedIndex();

                    // Tab 0 is the main settings tab, whose pending edits are held by the key
                    // racks table panel, so its apply call decides whether the user may leave the
                    // tab.
                    if(currentTabIndex == 0 && !keyRacksTablePanel.applyUnsavedChanges())
                        return;

                    // Tab 1 is the keys tab; its own panel applies its pending key edits before
                    // another tab can be shown.
                    if(currentTabIndex == 1 && !keyRackSettingsPanel.keyRackKeysPanel.applyUnsavedChanges())
                        return;

                    super.setSelectedIndex(index);
                }
            });
            settingsTabbedPane.addTab(Common.getStr("KeyGuard.KeyRackSettingsPanel.MainSettingsTab.Name"), keyRackMainSettingsPanel);
            settingsTabbedPane.addTab(Common.getStr("KeyGuard.KeyRackSettingsPanel.KeysTab.Name"), keyRackKeysPanel);
            settingsTabbedPane.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {

                    // The reload is deferred until the current selection change and its repaint
                    // have finished, so the reloaded data is shown for the newly selected tab.
                    SwingUtilities.invokeLater(()-> {
                        keyRacksPanel.reloadAll();
                    });

                }
            });
            add(settingsTabbedPane, BorderLayout.CENTER);

            // Without the edit flag both settings tabs stay visible but every control inside them
            // is disabled; the flag is read once when the panel is created.
            if(!canEdit)
            {
                Common.enableComponents(keyRackMainSettingsPanel, false);
                Common.enableComponents(keyRackKeysPanel, false);
            }
        }

        public int getSelectedTabIndex()
        {
            return settingsTabbedPane.getSelectedIndex();
        }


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
							onAddNewKeyButtonClicked();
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
					
					private void onAddNewKeyButtonClicked()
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
                private class KeysSettingsPanel extends JPanel
                {
                    private JLabel lName;
                    private JTextField tfName;

                    private JLabel lRoom;
                    private JTextField tfRoom;

                    private JLabel lCell;
                    private JCheckBox chbCell;
                    private JTextField tfCell;

                    private JLabel lBlock;
                    private JTextField tfBlock;

                    private JLabel lReturnTime;
                    private FlexibleTextField tfReturnTime;

                    private JLabel lDelay;
                    private FlexibleTextField tfDelay;

                    private JLabel liButton;
                    private FlexibleTextField tfiButton;

                    private JLabel lAlarmZones;
                    private JTextField tfAlarmZones;
                    private JButton bSetAlarmZones;
                    private JButton bDeleteAlarmZones;

                    private java.util.List<Alarm> alarmZones = new ArrayList<>();

                    private JPanel settingsPanel;

                    private EmptyValidator nameValidator;
                    private RoomValidator roomValidator;
                    private DigitValidator cellValidator;
                    private DigitValidator blockValidator;
                    private DayTimeFieldValidator timeValidator;

                    private KeyAdapter keyAdapter;

                    public KeysSettingsPanel()
                    {
                        MaskFormatter xTimeFormatter = null;
                        MaskFormatter xDelayFormatter = null;
                        MaskFormatter xiButtonFormatter = null;

                        try
                        {
                            // Placeholder '0' makes an untouched field read as "00:00" and not as
                            // blanks.
                            xTimeFormatter = new MaskFormatter("##:##");
                            xTimeFormatter.setPlaceholderCharacter('0');
                            xDelayFormatter = new MaskFormatter("##:##");
                            xDelayFormatter.setPlaceholderCharacter('0');

                            // The "0x" part of the mask is a literal; H accepts one hex digit, so
                            // the field holds 16 of them.
                            xiButtonFormatter = new MaskFormatter("0xHHHHHHHHHHHHHHHH");
                            xiButtonFormatter.setPlaceholderCharacter('0');
                        }
                        catch(final Exception xE)
                        {
                            // Both formatters are shared by several fields below, so a failure
                            // here is treated as fatal.
                            Common.fatalError(MainWindow.get(), "Exception during MaskFormatter creation: " + xE);
                        }

                        settingsPanel = new JPanel(new GridBagLayout());

                        lName = new JLabel(Common.getStr("KeyGuard.KeysSettingsPanel.lName.Text"));		//Create Object Name
                        tfName = new TextFieldWithContextMenu();


                        lRoom = new JLabel(Common.getStr("KeyGuard.KeysSettingsPanel.lRoom.Text"));			//Create Object Room
                        tfRoom = new TextFieldWithContextMenu();

                        lCell = new JLabel(Common.getStr("KeyGuard.KeysSettingsPanel.lCell.Text"));
                        lBlock = new JLabel(Common.getStr("KeyGuard.KeysSettingsPanel.lBlock.Text"));

                        tfCell = new TextFieldWithContextMenu();
                        tfBlock = new TextFieldWithContextMenu();

                        lReturnTime = new JLabel(Common.getStr("KeyGuard.KeysSettingsPanel.lReturnTime.Text"));
                        tfReturnTime = new FlexibleTextField(xTimeFormatter);
                        tfReturnTime.setCycleSelectionMode(true);
                        tfReturnTime.setGainedFocusSelectionMode(true);

                        timeValidator = new DayTimeFieldValidator();
                        timeValidator.bindTo(tfReturnTime);

                        lDelay = new JLabel(Common.getStr("KeyGuard.KeysSettingsPanel.lDelay.Text"));
                        // tfDelay has its own formatter, since a formatter serves only one field at a time.
                        tfDelay = new FlexibleTextField(xDelayFormatter);
                        tfDelay.setCycleSelectionMode(true);
                        tfDelay.setGainedFocusSelectionMode(true);

                        liButton = new JLabel(Common.getStr("KeyGuard.KeysSettingsPanel.lIButton.Text"));
                        tfiButton = new FlexibleTextField(xiButtonFormatter);
                        tfiButton.setCycleSelectionMode(true);
                        tfiButton.setGainedFocusSelectionMode(true);

                        lAlarmZones = new JLabel(Common.getStr("KeyGuard.KeysSettingsPanel.lAlarmZones.Text"));
                        tfAlarmZones = new TextFieldWithContextMenu();
                        tfAlarmZones.setEditable(false);

                        bSetAlarmZones = new JButton("...");
                        bSetAlarmZones.addActionListener(e -> onSetAlarmZonesButtonClicked());

                        bDeleteAlarmZones = new JButton(" X ");
                        bDeleteAlarmZones.addActionListener(e -> onDeleteAlarmZonesButtonClicked());

                        // Name must not be empty; the 23 passed in is used by the validator
                        // itself.
                        nameValidator = new EmptyValidator(23);
                        nameValidator.bindTo(tfName);

                        roomValidator = new RoomValidator();
                        roomValidator.bindTo(tfRoom);

                        // Cell and block accept whole numbers from 0 up to Integer.MAX_VALUE.
                        cellValidator = new DigitValidator(0, Integer.MAX_VALUE, false);
                        cellValidator.bindTo(tfCell);

                        blockValidator = new DigitValidator(0, Integer.MAX_VALUE, false);
                        blockValidator.bindTo(tfBlock);


                        // Any typed non-action key enables the settings buttons
                        keyAdapter = new KeyAdapter()
                        {
                            @Override
                            public void keyPressed(KeyEvent e)
                            {
                                // Action keys such as arrows or function keys do not count as an
                                // edit.
                                if (!e.isActionKey())
                                    KeyRacksPanel.this.keyRackSettingsButtonsPanel.enableButtons(true);
                            }
                        };
                        // Cell, block and alarm zone fields get no key listener, so typing there
                        // does not enable the buttons.
                        tfName.addKeyListener(keyAdapter);
                        tfRoom.addKeyListener(keyAdapter);
                        tfReturnTime.addKeyListener(keyAdapter);
                        tfDelay.addKeyListener(keyAdapter);
                        tfiButton.addKeyListener(keyAdapter);


                        GridBagConstraints gbc = new GridBagConstraints();    //Constraint for Layout

                        gbc.fill = GridBagConstraints.NONE;
                        gbc.gridx = 0;    //Collum first
                        gbc.gridy = 0;    //Row first
                        gbc.gridwidth = 2;
                        gbc.anchor = GridBagConstraints.EAST;
                        gbc.insets.bottom = 5;
                        gbc.insets.left = 20;
                        gbc.insets.top = 20;
                        gbc.insets.right = 5;

                        settingsPanel.add(lName, gbc);

                        gbc.gridy++;    //Row second
                        gbc.insets.top = 0;
                        settingsPanel.add(lRoom, gbc);

                        gbc.gridy++;
                        gbc.gridwidth = 2;
                        settingsPanel.add(lReturnTime, gbc);

                        gbc.gridy++;
                        settingsPanel.add(lDelay, gbc);

                        gbc.gridy++;
                        settingsPanel.add(liButton, gbc);


                        gbc.gridy++;
                        settingsPanel.add(lAlarmZones, gbc);

                        // Labels sit right-aligned in columns 0-1 and inputs left-aligned in
                        // columns 2-3, row for row.
                        gbc.gridx = 2;    //2.Collum
                        gbc.gridy = 0;    //Row
                        gbc.anchor = GridBagConstraints.WEST;
                        gbc.gridwidth = 2;    //2X breit
                        gbc.weightx = 1;
                        gbc.insets.left = 0;
                        gbc.insets.right = 20;
                        // The input fields stretch across the column.
                        gbc.fill = GridBagConstraints.HORIZONTAL;
                        gbc.insets.top = 20;

                        settingsPanel.add(tfName, gbc);

                        gbc.gridy++;  //Row second
                        gbc.insets.top = 0;
                        settingsPanel.add(tfRoom, gbc);

                        gbc.fill = GridBagConstraints.HORIZONTAL;
                        gbc.gridy++;
                        settingsPanel.add(tfReturnTime, gbc);

                        gbc.fill = GridBagConstraints.HORIZONTAL;
                        gbc.gridy++;
                        settingsPanel.add(tfDelay, gbc);

                        gbc.fill = GridBagConstraints.HORIZONTAL;
                        gbc.gridy++;
                        settingsPanel.add(tfiButton, gbc);

                        final JPanel alarmZonesPanel = new JPanel();
                        alarmZonesPanel.setLayout(new BoxLayout(alarmZonesPanel, BoxLayout.X_AXIS));
                        alarmZonesPanel.add(Box.createHorizontalGlue());
                        alarmZonesPanel.add(tfAlarmZones);
                        alarmZonesPanel.add(Box.createHorizontalGlue());
                        alarmZonesPanel.add(bSetAlarmZones);
                        alarmZonesPanel.add(Box.createHorizontalGlue());
                        alarmZonesPanel.add(bDeleteAlarmZones);

                        gbc.fill = GridBagConstraints.HORIZONTAL;
                        gbc.gridy++;

                        settingsPanel.add(alarmZonesPanel, gbc);

                        setLayout(new BorderLayout());
                        add(settingsPanel, BorderLayout.NORTH);

                        // Sets the initial values so the masked fields never start empty.
                        clearData();
                    }

                    public String getKeyName()
                    {
                        return tfName.getText().trim();
                    }

                    public String getKeyRoom()
                    {
                        return tfRoom.getText().trim();
                    }

                    public String getKeyBlock()
                    {
                        return tfBlock.getText().trim();
                    }

                    public String getKeyCell()
                    {
                        return tfCell.getText().trim();
                    }

                    public String getReturnTime()
                    {
                        return tfReturnTime.getText().trim();
                    }

                    public String getDelay()
                    {
                        return tfDelay.getText().trim();
                    }

                    public String getIButton()
                    {
                        // The mask always starts with the literal "0x", so dropping the first two
                        // characters leaves only the 16 hex digits that are stored in
                        // KG_KEY_IBUTTON.
                        return tfiButton.getText().substring(2).trim();
                    }

                    public boolean validateName()
                    {
                        return nameValidator.validate();
                    }

                    public boolean validateRoom()
                    {
                        return roomValidator.validate();
                    }

                    public boolean validateCell()
                    {
                        return cellValidator.validate();
                    }

                    public boolean validateTime()
                    {
                        return timeValidator.validate();
                    }


                    public void updateData(final KeyOverviewData xKOD)
                    {
                        // Clearing first means an invalid id, a lost connection or an empty result
                        // still leaves the form blank instead of showing the previous key.
                        clearData();

                        // Ids below 1 are treated as "no key selected" and never reach the
                        // database.
                        if ((xKOD == null) || (xKOD.getId() < 1) || !Server.get().isConnected())
                            return;

                        final SqlConnection xSqlConnection = SqlPool.alloc();

                        try
                        {
                            // The id is an int, so concatenating it into the SQL text can only
                            // produce a number.
                            final ResultSet xResultSet = xSqlConnection.query("SELECT * FROM KR_KEYS WHERE ID=" + xKOD.getId());

                            if(xResultSet.next())
                            {
                                tfName.setText(xResultSet.getString("NAME"));
                                tfRoom.setText(xResultSet.getString("KG_ROOM_NUMBER"));
                                tfCell.setText(String.valueOf(xResultSet.getInt("KG_CELL_NUMBER")));
                                tfBlock.setText(String.valueOf(xResultSet.getInt("KG_BLOCK_NUMBER")));

                                // Hour and minute are padded to two digits each, e.g. 7 and 5
                                // become "07:05", to fit the "##:##" mask.
                                tfReturnTime.setValue(String.format("%02d:%02d", xResultSet.getInt("KG_RETURN_TIME_HOUR"), xResultSet.getInt("KG_RETURN_TIME_MIN")));

                                tfDelay.setValue(String.format("%02d:%02d", xResultSet.getInt("KG_DELAY_HOUR"), xResultSet.getInt("KG_DELAY_MIN")));

                                final String xIButton = xResultSet.getString("KG_KEY_IBUTTON");
                                // A NULL column becomes an all-zero value so the mask always gets
                                // a full-length text; a stored value gets the "0x" prefix back
                                // because the mask expects it and getIButton strips it again.
                                tfiButton.setValue(xIButton == null ? "0x0000000000000000" : ("0x" + xIButton));

                                final String xAlarmLines = xResultSet.getString("ALARMLINES");

                                if ((xAlarmLines != null) && !xAlarmLines.isEmpty())
                                {
                                    final StringBuilder sb = new StringBuilder();
                                    final String[] split = xAlarmLines.split(",");
                                    for (final String idText : split)
                                    {
                                            // A non-numeric id aborts the rest of the list through
                                            // the NumberFormatException handler below; zones
                                            // parsed before it stay in alarmZones.
                                            final int alarmZoneId = Integer.parseInt(idText);
                                            // Ids whose alarm no longer exists are skipped
                                            // silently, so the shown list can be shorter than the
                                            // stored one.
                                            final Alarm alarmZone = Database.getAlarmDataHolder().getById(alarmZoneId);
                                            if (alarmZone != null)
                                            {
                                                alarmZones.add(alarmZone);
                                                sb.append(alarmZone.getName()).append("; ");
                                            }
                                    }

                                    // If none of the stored ids resolve to a known alarm, the
                                    // field keeps the placeholder text set by clearData.
                                    if (sb.length() > 0)
                                    {
                                        // Removes the trailing "; " left by the loop, so three
                                        // zones read "A; B; C" and not "A; B; C; ".
                                        sb.delete(sb.length() - 2, sb.length());
                                        tfAlarmZones.setText(sb.toString());
                                    }
                                }
                            }
                        }
                        catch(SQLException | NumberFormatException xE)
                        {
                            Common.logException(xE);
                        }
                        finally
                        {
                            // The pooled connection is returned in every case, including after an
                            // exception, so the pool does not run dry.
                            SqlPool.release(xSqlConnection);
                        }
                    }

                    public void clearData()
                    {
                        // The list is cleared in place because getAlarmZones hands out a read-only
                        // view of this same list.
                        alarmZones.clear();

                        tfName.setText(null);                                      //clear Inputfield name
                        tfRoom.setText(null);                                      //clear Inputfield Room
                        tfAlarmZones.setText(Common.getStr("common.noInBrackets")); //set Alarmzone Text on noneBracket
                        // Block is not reset here, so it keeps its last shown value until
                        // updateData overwrites it.
                        tfCell.setText("0");
                        tfReturnTime.setValue("00:00");
                        // This text is longer than the "##:##" mask of tfDelay.
                        tfDelay.setValue("00:00:00:000");
                        tfiButton.setValue("0x0000000000000000");
                    }

                    public java.util.List<Alarm> getAlarmZones()
                    {
                        // Callers get a live read-only view: later edits made through this panel
                        // show up in it, but callers cannot change it.
                        return Collections.unmodifiableList(alarmZones);
                    }

                    private void onSetAlarmZonesButtonClicked()
                    {
                        // Without a server connection the whole rack view is reloaded and the user
                        // is told, and no dialog opens.
                        if(!Server.get().isConnected())
                        {
                            KeyRacksPanel.this.reloadAll();
                            Common.info(MainWindow.get(), Common.getStr("Common.noSphinxd"));
                            return;
                        }

                        AlarmZonesDialog azd = new AlarmZonesDialog();
                        azd.setVisible(true);
                    }

                    private void onDeleteAlarmZonesButtonClicked()
                    {
                        // Deleting is ignored when offline or when nothing is set, so the settings
                        // buttons are not enabled for a no-op.
                        if(!Server.get().isConnected() || alarmZones.isEmpty())
                            return;

                        alarmZones.clear();
                        tfAlarmZones.setText(Common.getStr("common.noInBrackets"));
                        KeyRacksPanel.this.keyRackSettingsButtonsPanel.enableButtons(true);
                    }

                    private class AlarmZonesDialog extends TCDialog
                    {
                        private KeyAlarmsTree alarmTree;
                        private JButton okButton;
                        private JButton cancelButton;

                        public AlarmZonesDialog()
                        {
                            super(MainWindow.get(), Common.getStr("KeyGuard.AlarmZonesDialog.Title"));
                            setLayout(new BorderLayout());

                            alarmTree = new KeyAlarmsTree();
                            // Several alarm zones can be picked at once.
                            alarmTree.setMultiplySelectionAllowed(true);

                            okButton = new JButton(Common.getStr("KeyGuard.OkButton.Text"));
                            okButton.setPreferredSize(new Dimension(140, 30));
                            okButton.addActionListener(e ->
                            {
                                final StringBuilder sbAlarmZones = new StringBuilder();
                                // The previous zones are replaced, not merged, once OK is pressed,
                                // even when the new selection is empty.
                                alarmZones.clear();

                                // The tree may return null for no selection; that case and a
                                // selection without any line both reset the field to the
                                // placeholder.
                                Alarm[] selection = alarmTree.getSelectionMultiply();
                                if(selection != null)
                                {
                                    for(Alarm alarm : selection)
                                    {
                                        // Only alarm lines are kept; other selected tree nodes are
                                        // dropped without notice.
                                        if(alarm.isLine())
                                        {
                                            alarmZones.add(alarm);
                                            sbAlarmZones.append(alarm.getName()).append("; ");
                                        }
                                    }
                                    if(sbAlarmZones.length() > 0)
                                    {
                                        // Strips the trailing "; " separator, as in updateData.
                                        sbAlarmZones.delete(sbAlarmZones.length() - 2, sbAlarmZones.length());
                                        tfAlarmZones.setText(sbAlarmZones.toString().trim());
                                    }
                                    else
                                    {
                                        tfAlarmZones.setText(Common.getStr("common.noInBrackets"));
                                    }
                                }
                                else
                                {
                                    tfAlarmZones.setText(Common.getStr("common.noInBrackets"));
                                }

                                // OK always marks the form as changed, even if the same zones were
                                // chosen again.
                                KeyRacksPanel.this.keyRackSettingsButtonsPanel.enableButtons(true);
                                dispose();
                            });

                            cancelButton = new JButton(Common.getStr("KeyGuard.CancelButton.Text"));
                            cancelButton.setPreferredSize(new Dimension(140, 30));
                            cancelButton.addActionListener(e -> dispose());

                            JPanel mainPanel = new JPanel();
                            mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
                            mainPanel.add(alarmTree);

                            mainPanel.add(Box.createVerticalStrut(20));
                            mainPanel.add(Box.createVerticalGlue());

                            JPanel buttonsPanel = new JPanel();
                            buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.X_AXIS));
                            buttonsPanel.add(Box.createHorizontalGlue());
                            buttonsPanel.add(okButton);
                            buttonsPanel.add(Box.createHorizontalStrut(5));
                            buttonsPanel.add(cancelButton);
                            buttonsPanel.add(Box.createHorizontalGlue());

                            mainPanel.add(buttonsPanel);

                            add(mainPanel, BorderLayout.CENTER);

                            pack();
                            center();
                        }

                        private class KeyAlarmsTree extends AlarmTree
                        {
                            public KeyAlarmsTree()
                            {
                                super(Database.getAlarmDataHolder(), false);

                                getTree().addTreeSelectionListener(new TreeSelectionListener()
                                {
                                    @Override
                                    public void valueChanged(TreeSelectionEvent e)
                                    {
                                    }
                                });
                            }
                        }
                    }
                }
			}	// KeyRackKeysPanel
		
    }

    private class KeyRacksTableButtonsPanel extends JPanel
    {
        private ToolButton bAddKeyRack;
        private ToolButton bRemoveKeyRack;

        public KeyRacksTableButtonsPanel()
        {
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

            add(Box.createHorizontalStrut(5));

            bAddKeyRack = new ToolButton("add-item");
            bAddKeyRack.setFocusPainted(false);
            bAddKeyRack.setMinimumSize(new Dimension(50, 30));
            bAddKeyRack.setPreferredSize(new Dimension(50, 30));
            bAddKeyRack.setMaximumSize(new Dimension(50, 30));
            bAddKeyRack.addActionListener((e) -> {
                onAddNewKeyRackButtonClicked();
            });
            bAddKeyRack.setEnabled(canEdit);
            add(bAddKeyRack);

            add(Box.createHorizontalStrut(3));

            bRemoveKeyRack = new ToolButton("del-item");
            bRemoveKeyRack.setFocusPainted(false);
            bRemoveKeyRack.setMinimumSize(new Dimension(50, 30));
            bRemoveKeyRack.setPreferredSize(new Dimension(50, 30));
            bRemoveKeyRack.setMaximumSize(new Dimension(50, 30));
            bRemoveKeyRack.setEnabled(canEdit);
            bRemoveKeyRack.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    int krId = keyRacksPanel.keyRacksTablePanel.getSelectedKeyRackId();
                    // An id of 0 or less means no key rack is selected, so nothing is asked or
                    // deleted.
                    if (krId > 0)
                    {
                        if (!Common.askConfirm(MainWindow.get(), Common.getStr("KeyGuard.KeyRacksTableButtonsPanel.bRemoveKeyRack.Confirmation"))) return;
                        SqlConnection connection = SqlPool.alloc();
                        try {
                            // The device row and every per-rack table are cleared on the same
                            // connection with no transaction, so a failure partway leaves the
                            // tables that were already cleared empty while the rest keep their
                            // rows for this id.
                            connection.update("DELETE FROM KR_DEVICES WHERE ID="+krId);
                            connection.update("DELETE FROM KR_KEYS WHERE KEYRACK_ID=" + krId);
                            connection.update("DELETE FROM KR_KG_TZ WHERE KEYRACK_ID=" + krId);
                            connection.update("DELETE FROM KR_KG_KEY_AUTH WHERE KEYRACK_ID=" + krId);
                            connection.update("DELETE FROM KR_KG_TEXTS WHERE KEYRACK_ID=" + krId);
                            connection.update("DELETE FROM KR_KG_KEY_ACCOUNTS WHERE KEYRACK_ID=" + krId);
                            connection.update("DELETE FROM KR_KG_HOLIDAYS WHERE KEYRACK_ID=" + krId);


                            // The server is told about the removal only after all deletes succeed;
                            // on an exception the catch logs it and neither the server nor the
                            // view is updated.
                            notifyServerKrRemoved(krId);
                            reloadAll();
                            // After removal nothing is selected, so the settings buttons are
                            // disabled.
                            keyRackSettingsButtonsPanel.enableButtons(false);
                        } catch (SQLException ex) {
                            Common.logException(ex);
                        } finally {
                            SqlPool.release(connection);
                            connection = null;
                        }

                    }
                }
            });
            add(bRemoveKeyRack);

            add(Box.createHorizontalStrut(5));

            add(Box.createHorizontalGlue());
        }

        private void onAddNewKeyRackButtonClicked()
        {
            // Without a server connection no rack can be added; the view is reloaded and the user
            // is told the server is unavailable.
            if(!Server.get().isConnected())
            {
                reloadAll();
                Common.info(MainWindow.get(), Common.getStr("Common.noSphinxd"));
            }
            else
            {
                // Pending edits on the current rack must be applied first; if that fails the add
                // dialog is not opened.
                if(keyRacksPanel.applyUnsavedChanges())
                {
                    AddKgKeyRackDialog akrd = new AddKgKeyRackDialog();
                    akrd.setVisible(true);
                }
            }
        }

    private class AddKgKeyRackDialog extends TCDialog
    {
        private JLabel lName =  new JLabel(Common.getStr("KeyGuard.KeyRackMainSettingsPanel.lName.Text"));
        /**
         * The name field is a RestrictedField built with 19, which limits what can be typed as the
         * rack name.
         */
        private JTextField tfName = new RestrictedField(19);

        private JLabel lIp =  new JLabel(Common.getStr("KeyGuard.KeyRackMainSettingsPanel.lIp.Text"));
        private IpV4TextField tfIp = new IpV4TextField();

        private JLabel lVendor =  new JLabel(Common.getStr("KeyRacks.AddKeyRackDialog.lVendor"));
        private FilterableComboBox cbVendor = new FilterableComboBox();

        private EmptyValidator nameValidator;
        private DocumentListener documentListener;

        private JButton okButton;
        private JButton cancelButton;

        public AddKgKeyRackDialog()
        {
            super(MainWindow.get(), Common.getStr("KeyGuard.AddKeyRackDialog.Title"));

            // Only one vendor is offered, and it is preselected so the combo box always has a
            // selected item when OK is pressed.
            cbVendor.addItem(Common.getStr("StorageDevices.Vendor.KEYGUARD"));
            cbVendor.setSelectedIndex(0);
            okButton = new JButton(Common.getStr("KeyGuard.OkButton.Text"));
            okButton.setPreferredSize(new Dimension(140, 30));

            ActionListener okButtonListener = (e) -> {
                onOkButtonClicked();
            };
            okButton.addActionListener(okButtonListener);
            // Enter anywhere in the dialog triggers OK; since OK starts disabled and is enabled
            // only by the validator, Enter fires the same handler regardless of the button's
            // enabled state.
            okButton.registerKeyboardAction(okButtonListener, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), JComponent.WHEN_IN_FOCUSED_WINDOW);

            okButton.setEnabled(false);

            cancelButton = new JButton(Common.getStr("KeyGuard.CancelButton.Text"));
            cancelButton.setPreferredSize(new Dimension(140, 30));
            cancelButton.addActionListener((e)->{
                onCancelButtonClicked();
            });

            nameValidator = new EmptyValidator(23);
            nameValidator.bindTo(tfName);

            // OK is re-validated on every change to either field, but only the name is checked;
            // the IP listener just re-runs the same name check.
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
            tfIp.getDocument().addDocumentListener(documentListener);


            setLayout(new GridBagLayout());


            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.anchor = GridBagConstraints.EAST;
            gbc.insets.bottom = 5;
            gbc.insets.right = 5;
            gbc.insets.left = 2;
            gbc.insets.top = 5;
            this.add(lName, gbc);

            gbc.gridx = 1;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.insets.right = 2;
            gbc.insets.left = 0;
            this.add(tfName, gbc);

            gbc.gridx = 0;
            gbc.gridy = 1;
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.EAST;
            gbc.insets.right = 5;
            gbc.insets.left = 2;
            gbc.insets.top = 0;
            this.add(lIp, gbc);

            gbc.gridx = 1;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.insets.right = 2;
            gbc.insets.left = 0;
            this.add(tfIp, gbc);

            gbc.gridx = 0;
            gbc.gridy = 2;
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.EAST;
            gbc.insets.right = 5;
            gbc.insets.left = 2;
            gbc.insets.top = 0;
            // The bottom inset of 20 on the vendor row leaves a gap above the button row.
            gbc.insets.bottom = 20;
            this.add(lVendor, gbc);

            gbc.gridx = 1;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.insets.right = 2;
            gbc.insets.left = 0;
            gbc.insets.bottom = 20;
            this.add(cbVendor, gbc);

            gbc.gridx = 0;
            gbc.gridy = 3;
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.insets.bottom = 1;
            gbc.insets.right = 1;
            gbc.insets.left = 1;
            gbc.insets.top = 1;
            this.add(okButton, gbc);

            gbc.gridx = 1;
            gbc.gridy = 3;
            this.add(cancelButton, gbc);

            pack();
            center();
        }

        private void onOkButtonClicked()
        {
            SqlConnection sqlConnection = SqlPool.alloc();
            try
            {
                String name = tfName.getText().trim();
                String ip = tfIp.getText().trim();

                // The uniqueness check receives 0 as the id because the rack does not exist yet,
                // so no existing rack is excluded from the comparison.
                if ( !checkKrUnique(0, name, ip))
                {
                    return;
                }

                // single quotes are doubled so they stay inside the SQL literals
                String query = String.format("INSERT INTO KR_DEVICES (NAME, KG_IP, VENDOR, KG_READER_TYPE) VALUES ('%s','%s','%s','26_BITS')",
                                                name.replace("'", "''"), ip.replace("'", "''"), cbVendor.getSelectedItem().toString().toUpperCase());
                sqlConnection.update(query);
                // The new rack's id is read back right after the insert on the same connection and
                // then used as KEYRACK_ID for all copied rows.
                int lastId = sqlConnection.queryLastAutoId("KR_DEVICES");

                // copy the default time zones, their intervals and the holidays to the new key rack
                ResultSet resultSet = sqlConnection.query("SELECT ID FROM KR_KG_TZ WHERE TYPE='TIMEZONE' AND KEYRACK_ID=0");
                List<Integer> tzIds = new ArrayList<>();
                while (resultSet.next()){
                    tzIds.add(resultSet.getInt("ID"));
                }

                for(int id : tzIds)
                {
                    // Each copied time zone gets ADDR 0 and PARENT_ID set to the id of the default
                    // it came from.
                    sqlConnection.update(String.format("INSERT INTO KR_KG_TZ (KEYRACK_ID, ADDR, TYPE, INTERVAL_TYPE, INTERVAL_START_HOUR, INTERVAL_START_MIN, INTERVAL_END_HOUR, INTERVAL_END_MIN, PARENT_ID, NAME) SELECT %d, 0, TYPE, INTERVAL_TYPE, INTERVAL_START_HOUR, INTERVAL_START_MIN, INTERVAL_END_HOUR, INTERVAL_END_MIN, ID, NAME FROM KR_KG_TZ WHERE ID=%d", lastId, id));
                    int lastTzId = sqlConnection.queryLastAutoId("KR_KG_TZ");
                    // The default time zone's intervals are copied under the new time zone, so
                    // PARENT_ID points to lastTzId rather than to the default. This must follow
                    // the time-zone insert so that queryLastAutoId returns the new time zone's id.
                    sqlConnection.update(String.format("INSERT INTO KR_KG_TZ (KEYRACK_ID, ADDR, TYPE, INTERVAL_TYPE, INTERVAL_START_HOUR, INTERVAL_START_MIN, INTERVAL_END_HOUR, INTERVAL_END_MIN, PARENT_ID, NAME) SELECT %d, 0, TYPE, INTERVAL_TYPE, INTERVAL_START_HOUR, INTERVAL_START_MIN, INTERVAL_END_HOUR, INTERVAL_END_MIN, %d, NAME FROM KR_KG_TZ WHERE TYPE='INTERVAL' AND PARENT_ID=%d", lastId, lastTzId, id));
                }


                // Copied holidays keep PARENT_ID set to the default holiday's id, like the copied
                // time zones.
                sqlConnection.update(String.format("INSERT INTO KR_KG_HOLIDAYS (KEYRACK_ID, ADDR, MONTH, DAY, NAME, PARENT_ID) SELECT %d, 0, MONTH, DAY, NAME, ID FROM KR_KG_HOLIDAYS WHERE KEYRACK_ID=0;", lastId));


                notifyServerDbUpdated();

                keyRacksPanel.reloadAll();
                // After the reload the new rack is selected, and its main settings and keys are
                // loaded before the dialog closes.
                keyRacksPanel.keyRacksTablePanel.selectKeyRackWithId(lastId);
                keyRacksPanel.keyRacksTablePanel.lastSelectedKeyRack = keyRacksPanel.keyRacksTablePanel.getSelectedKeyRack();
                keyRackSettingsPanel.keyRackMainSettingsPanel.updateData(keyRacksPanel.keyRacksTablePanel.getSelectedKeyRack());
                keyRackSettingsPanel.keyRackKeysPanel.keysTablePanel.updateDataFromDB();
                dispose();
            }
            catch (SQLException e)
            {
                Common.logException(e);
            }
            finally
            {
                SqlPool.release(sqlConnection);
                sqlConnection = null;
            }
        }

        private void onCancelButtonClicked()
        {
            // Cancel also reloads, which discards edits applied or pending before the dialog was
            // opened.
            keyRacksPanel.reloadAll();
            dispose();
        }
    }
    }	// KeyRackSettingsPanel
		
	


        public void saveSession()
            {

            }

        /**
         * The tables are reloaded first so the selections read next come from fresh data before
         * the detail panels are refilled.
         */
        public void reloadAll()
            {
            keyRacksTablePanel.updateDataFromDB();
            keyRackSettingsPanel.keyRackKeysPanel.keysTablePanel.updateDataFromDB();

            KgKeyRackOverviewData krod = keyRacksTablePanel.getSelectedKeyRack();
            keyRackSettingsPanel.keyRackMainSettingsPanel.updateData(krod);

            KeyOverviewData kod = keyRackSettingsPanel.keyRackKeysPanel.keysTablePanel.getSelectedKey();
            keyRackSettingsPanel.keyRackKeysPanel.keysSettingsPanel.updateData(kod);
            }


        private class KeyRackSettingsButtonsPanel extends JPanel
            {
            private JButton bApplyChanges;
            private JButton bCancelChanges;
            private JButton bFormat;
            private JButton bReboot;
            private JButton bSyncDb;
            private JButton bClearAddrs;

            /**
             * Apply and Cancel start disabled; the settings panels are expected to enable them
             * when a field is edited.
             */
            public KeyRackSettingsButtonsPanel()
                {
                setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

                add(Box.createHorizontalStrut(5));

                add(Box.createHorizontalGlue());

                bApplyChanges = new JButton(Common.getStr("KeyGuard.KeyRackSettingsButtonsPanel.bApplyChanges.Text"));
                bApplyChanges.setMaximumSize(new Dimension(120, 60));
                bApplyChanges.addActionListener(new ActionListener()
                    {
                    @Override
                    public void actionPerformed(ActionEvent e)
                        {
                        int tabIndex = keyRackSettingsPanel.getSelectedTabIndex();

                        if ( tabIndex == 0 )
                            {
                            if ( !keyRackSettingsPanel.keyRackMainSettingsPanel.validateName() )
                                {
                                Common.info(MainWindow.get(), Common.getStr("KeyGuard.FixKeyRackNameBeforeApply"));
                                return;
                                }

                            if ( !keyRackSettingsPanel.keyRackMainSettingsPanel.validateIp())
                                {
                                Common.info(MainWindow.get(), Common.getStr("KeyGuard.FixKeyRackIpBeforeApply"));
                                return;
                                }

                            if (!keyRackSettingsPanel.keyRackMainSettingsPanel.validateRoom())
                                {
                                Common.info(MainWindow.get(), Common.getStr("KeyGuard.FixKeyRackRoomBeforeApply"));
                                return;
                                }

                            SqlConnection sqlConnection = SqlPool.alloc();

                            try
                                {
                                // The id comes from the last rack selected in the table, not the
                                // current selection, so edits apply to the rack whose settings
                                // were loaded into the form.
                                int id = keyRacksPanel.keyRacksTablePanel.lastSelectedKeyRack.getId();

                                // Non-positive ids are skipped silently, after the connection is
                                // allocated; the finally block still releases it.
                                if ( id <= 0 )
                                    return;

                                String name = keyRackSettingsPanel.keyRackMainSettingsPanel.getKrName();
                                String ip = keyRackSettingsPanel.keyRackMainSettingsPanel.getKrIp();
                                KgUtils.READER_TYPE readerType = keyRackSettingsPanel.keyRackMainSettingsPanel.getReaderType();

                                int server = keyRacksPanel.keyRackSettingsPanel.keyRackMainSettingsPanel.keyGuardFRPanel.getServer();
                                String channel = keyRacksPanel.keyRackSettingsPanel.keyRackMainSettingsPanel.keyGuardFRPanel.getChannel();

                                // Camera server and channel are written before the uniqueness
                                // check, so they are saved even when the name/IP check below fails
                                // and the rest of the update is skipped.
                                String query = "UPDATE KR_DEVICES SET CAM_SERVER_ID = " + server + ", CAM_PARAM1 = '" + escapeSql(channel) + "' WHERE ID=" + id;
                                sqlConnection.update(query);


                                // Returns without a message from this code; any user feedback
                                // about a duplicate name or IP must come from checkKrUnique
                                // itself, and the apply buttons stay enabled.
                                if ( !checkKrUnique(id, name, ip) )
                                    return;

                                query = "UPDATE KR_DEVICES SET ";
                                query += "NAME=" + "'" + escapeSql(name) + "'" + ", ";
                                query += "KG_IP=" + "'" + escapeSql(ip) + "'" + ", ";
                                query += "KG_ROOM_NUMBER=" + "'" + escapeSql(keyRackSettingsPanel.keyRackMainSettingsPanel.getKrRoom()) + "'" + ", ";
                                // The enum constant name minus its first character is stored, so
                                // NOT_SET maps to SQL NULL and every other constant must carry a
                                // one-character prefix before the stored value.
                                query += "KG_READER_TYPE=" + (readerType == KgUtils.READER_TYPE.NOT_SET ? "NULL" : String.format("'%s'", readerType.name().substring(1)));
                                query += " WHERE ID=" + id;

                                sqlConnection.update(query);

                                notifyServerDbUpdated();

                                // Buttons are disabled only after a successful update, so any
                                // early return or SQL error above leaves Apply enabled, which
                                // applyUnsavedChanges reads as "not saved".
                                enableButtons(false);
                                keyRacksPanel.reloadAll();
                                // Time zones are reloaded after a rack change because they may
                                // show rack names or addresses.
                                timeZonesPanel.reloadAll();
                                }
                            catch (SQLException ex)
                                {
                                Common.logException(ex);
                                }
                            finally
                                {
                                SqlPool.release(sqlConnection);
                                }
                            }
                        else if ( tabIndex == 1)
                            {
                            if ( !keyRackSettingsPanel.keyRackKeysPanel.keysSettingsPanel.validateName() )
                                {
                                Common.info(MainWindow.get(), Common.getStr("KeyGuard.FixKeyNameBeforeApply"));
                                return;
                                }

                            if ( !keyRackSettingsPanel.keyRackKeysPanel.keysSettingsPanel.validateRoom())
                                {
                                Common.info(MainWindow.get(), Common.getStr("KeyGuard.FixKeyRoomBeforeApply"));
                                return;
                                }

                            if (!keyRackSettingsPanel.keyRackKeysPanel.keysSettingsPanel.validateCell())
                                {
                                Common.info(MainWindow.get(), Common.getStr("KeyGuard.FixKeyCellBeforeApply"));
                                return;
                                }

                            if (!keyRackSettingsPanel.keyRackKeysPanel.keysSettingsPanel.validateTime())
                                {
                                Common.info(MainWindow.get(), Common.getStr("KeyGuard.FixKeyReturnTimeBeforeApply"));
                                return;
                                }

                            SqlConnection sqlConnection = SqlPool.alloc();
                            try
                                {
                                int id = keyRackSettingsPanel.keyRackKeysPanel.lastSelectedKey.getId();

                                // The iButton must be unique across all keys regardless of rack;
                                // the current key is excluded so resaving it unchanged does not
                                // collide with itself.
                                ResultSet resultSet = sqlConnection.query(String.format(
                                    "SELECT ID FROM KR_KEYS WHERE KG_KEY_IBUTTON='%s' AND ID !=%d",
                                    escapeSql(keyRackSettingsPanel.keyRackKeysPanel.keysSettingsPanel.getIButton()), id));

                                if (resultSet.next())
                                    {
                                    Common.info(MainWindow.get(), Common.getStr("KeyGuard.KeyIButtonIsNotUnique"));
                                    return;
                                    }

                                // Checked after the iButton query, so for id 0 or below the lookup
                                // runs but nothing is written.
                                if ( id <= 0 )
                                    return;

                                // Key names are checked per rack, using the last selected rack id
                                // together with the key id being edited.
                                if ( !keyRackSettingsPanel.keyRackKeysPanel.checkKeyNameUnique(keyRacksTablePanel.lastSelectedKeyRack.getId(), id, keyRackSettingsPanel.keyRackKeysPanel.keysSettingsPanel.getKeyName()) )
                                    return;

                                StringBuilder query = new StringBuilder();
                                query.append("UPDATE KR_KEYS ");
                                query.append("SET NAME='").append(escapeSql(keyRackSettingsPanel.keyRackKeysPanel.keysSettingsPanel.getKeyName())).append("',");
                                query.append("KG_BLOCK_NUMBER=").append(keyRackSettingsPanel.keyRackKeysPanel.keysSettingsPanel.getKeyBlock()).append(",");
                                query.append("KG_CELL_NUMBER=").append(keyRackSettingsPanel.keyRackKeysPanel.keysSettingsPanel.getKeyCell()).append(",");
                                query.append("KG_ROOM_NUMBER='").append(escapeSql(keyRackSettingsPanel.keyRackKeysPanel.keysSettingsPanel.getKeyRoom())).append("',");

                                // The return time and delay must be in "H:M" form; a value without
                                // a colon throws ArrayIndexOutOfBoundsException and a non-numeric
                                // part throws NumberFormatException, neither of which the
                                // SQLException handler catches. For example "07:30" stores hour 7
                                // and minute 30.
                                String[] returnTime = keyRackSettingsPanel.keyRackKeysPanel.keysSettingsPanel.getReturnTime().split(":");
                                query.append("KG_RETURN_TIME_HOUR=").append(Integer.parseInt(returnTime[0])).append(",");
                                query.append("KG_RETURN_TIME_MIN=").append(Integer.parseInt(returnTime[1])).append(",");

                                String[] delay = keyRackSettingsPanel.keyRackKeysPanel.keysSettingsPanel.getDelay().split(":");
                                query.append("KG_DELAY_HOUR=").append(Integer.parseInt(delay[0])).append(",");
                                query.append("KG_DELAY_MIN=").append(Integer.parseInt(delay[1])).append(",");

                                query.append("KG_KEY_IBUTTON='").append(escapeSql(keyRackSettingsPanel.keyRackKeysPanel.keysSettingsPanel.getIButton())).append("',");

                                // An empty zone list is stored as NULL rather than an empty
                                // string.
                                if (keyRackSettingsPanel.keyRackKeysPanel.keysSettingsPanel.alarmZones.isEmpty())
                                    query.append("ALARMLINES=NULL ");
                                else
                                    {
                                    // Zone ids are joined with commas, for example zones 3, 8 and
                                    // 12 give '3,8,12'; the trailing comma is removed afterwards.
                                    StringBuilder sb = new StringBuilder();
                                    for (Alarm a: keyRackSettingsPanel.keyRackKeysPanel.keysSettingsPanel.alarmZones)
                                        sb.append(a.getId()).append(',');

                                    // The builder cannot be empty here because the list is
                                    // non-empty, but the guard keeps deleteCharAt from running on
                                    // an empty builder.
                                    if (!sb.isEmpty())
                                        sb.deleteCharAt(sb.length() - 1);
                                    query.append("ALARMLINES=").append('\'').append(sb).append('\'').append(' ');
                                    }

                                query.append("WHERE ID=").append(id);

                                sqlConnection.update(query.toString());

                                notifyServerDbUpdated();

                                enableButtons(false);
                                keyRacksPanel.reloadAll();

                                // Refreshes the key-auth detail view because it may show the key
                                // that was just renamed or changed.
                                keyAuthPanel.keyAuthSettingsPanel.updateData(keyAuthPanel.keyAuthTablePanel.getSelectedKeyAuth());
                                }
                            catch (SQLException ex)
                                {
                                Common.logException(ex);
                                }
                            finally
                                {
                                SqlPool.release(sqlConnection);
                                sqlConnection = null;
                                }
                            }
                        }
                    });
                add(bApplyChanges);

                add(Box.createHorizontalStrut(3));

                bCancelChanges = new JButton(Common.getStr("KeyGuard.KeyRackSettingsButtonsPanel.bCancelChanges.Text"));
                bCancelChanges.setMaximumSize(new Dimension(120, 60));
                bCancelChanges.addActionListener(new ActionListener()
                    {
                    @Override
                    public void actionPerformed(ActionEvent e)
                        {
                        // Cancel reloads the form from the current table selection, dropping
                        // unsaved edits on whichever tab is visible.
                        int tabIndex = keyRackSettingsPanel.getSelectedTabIndex();

                        if ( tabIndex == 0 )
                            keyRackSettingsPanel.keyRackMainSettingsPanel.updateData(keyRacksTablePanel.getSelectedKeyRack());
                        else if ( tabIndex == 1 )
                            keyRackSettingsPanel.keyRackKeysPanel.keysSettingsPanel.updateData(keyRackSettingsPanel.keyRackKeysPanel.keysTablePanel.getSelectedKey());

                        enableButtons(false);
                        }
                    });
                add(bCancelChanges);

                add(Box.createHorizontalStrut(20));

                enableButtons(false);
                }

            // Doubles single quotes so the value can be placed inside a quoted SQL literal
            private String escapeSql(Object value)
                {
                // null becomes the text "null" through String.valueOf, so a null value is written
                // as that literal string.
                return String.valueOf(value).replace("'", "''");
                }

            public void enableButtons(boolean enabled)
                {
                bApplyChanges.setEnabled(enabled);
                bCancelChanges.setEnabled(enabled);
                }

            @Override
            public Dimension getPreferredSize()
                {
                // Before the panel is added to a parent it reports a zero size; once added it
                // takes the full parent width and a fixed 40 px height, and getMaximumSize returns
                // the same size so BoxLayout will not stretch it.
                Container parent = this.getParent();

                if ( parent == null )
                    return new Dimension(0, 0);

                return new Dimension(parent.getWidth(), 40);
                }

            @Override
            public Dimension getMaximumSize()
                {
                return this.getPreferredSize();
                }
            }

    }	// KeyRacksPanel
	



    private class HolidaysPanel extends JPanel
        {
        public static final int MAX_HOLIDAYS_COUNT = 33;
        HolidaysTablePanel holidaysTablePanel;

        HolidaysTableButtonsPanel holidaysTableButtonsPanel;

        HolidaysSettingsPanel holidaysSettingsPanel;

        HolidaysSettingsButtonsPanel holidaysSettingsButtonsPanel;


        HolidayOverviewData lastSelectedHoliday;

        public HolidaysPanel()
            {
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

            holidaysTableButtonsPanel = new HolidaysTableButtonsPanel();
            holidaysTablePanel = new HolidaysTablePanel();

            // A click first offers to save pending edits; if the user accepts and saving fails,
            // the selection is moved back and the clicked holiday is not loaded.
            holidaysTablePanel.setClickAction(() -> {
                if ( applyUnsavedChanges() )
                    {
                    int selectedRow = holidaysTablePanel.getSelectedRow();
                    if ( selectedRow != -1 )
                        {
                        lastSelectedHoliday = holidaysTablePanel.getSelectedHoliday();
                        holidaysSettingsPanel.updateData(lastSelectedHoliday);
                        }
                    }
            });
            // The detail and button panels are shown only while a holiday is selected, so clearing
            // the selection hides them.
            holidaysTablePanel.setSelectionChangedAction(() -> {
                HolidayOverviewData hod = holidaysTablePanel.getSelectedHoliday();
                holidaysSettingsPanel.setVisible(hod != null);
                holidaysSettingsButtonsPanel.setVisible(hod != null);
            });

            JPanel westPanel = new JPanel() {
                @Override
                public Dimension getPreferredSize()
                    {
                    Container parent = this.getParent();

                    if ( parent == null )
                        return new Dimension(0, 0);

                    // The table column takes 20% of the parent width, for example 200 px of a 1000
                    // px panel, and is capped at that size by getMaximumSize.
                    return new Dimension((int)(parent.getWidth() * 0.2), parent.getHeight());
                    }

                @Override
                public Dimension getMaximumSize()
                    {
                    return this.getPreferredSize();
                    }
            };
            westPanel.setLayout(new BoxLayout(westPanel, BoxLayout.Y_AXIS));
            westPanel.add(Box.createVerticalStrut(5));
            westPanel.add(holidaysTableButtonsPanel);
            westPanel.add(holidaysTablePanel);
            westPanel.add(Box.createVerticalGlue());

            add(westPanel);

            holidaysSettingsPanel = new HolidaysSettingsPanel();
            holidaysSettingsPanel.setVisible(false);
            holidaysSettingsPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), Common.getStr("KeyGuard.KeyRackSettingsPanel.Border.Title")));

            holidaysSettingsButtonsPanel = new HolidaysSettingsButtonsPanel();
            holidaysSettingsButtonsPanel.setVisible(false);

            JPanel eastPanel = new JPanel();
            eastPanel.setLayout(new BoxLayout(eastPanel, BoxLayout.Y_AXIS));
            eastPanel.add(Box.createVerticalStrut(50));
            eastPanel.add(holidaysSettingsPanel);
            eastPanel.add(Box.createVerticalStrut(5));

            JPanel ePanel = new JPanel();
            ePanel.setLayout(new BorderLayout());
            ePanel.add(eastPanel, BorderLayout.CENTER);
            ePanel.add(holidaysSettingsButtonsPanel, BorderLayout.SOUTH);

            add(Box.createHorizontalGlue());
            add(Box.createHorizontalStrut(15));
            add(ePanel);
            add(Box.createHorizontalStrut(15));

            // Editing buttons follow the user's edit permission, which is read once when this tab
            // is created.
            holidaysTableButtonsPanel.enableButtons(canEdit);
            }

        /**
         * Holiday names are compared only against rows with KEYRACK_ID=0, and the comparison is
         * exact and case-sensitive; the holiday with this id is excluded so resaving it unchanged
         * passes. A null name, a duplicate or a SQL error all return false, but only a duplicate
         * shows a message.
         */
        public boolean checkHolidayNameUnique(int id, String name)
            {
            if ( name == null )
                return false;

            SqlConnection conn = SqlPool.alloc();

            try
                {
                ResultSet rs = conn.query("SELECT NAME FROM KR_KG_HOLIDAYS WHERE ID != " + id + " AND KEYRACK_ID=0");

                for ( ; rs.next(); )
                    {
                    // A NULL NAME in the database would throw NullPointerException here, because
                    // equals is called on the stored value.
                    if ( rs.getString("NAME").equals(name) )
                        {
                        Common.error(MainWindow.get(), Common.getStr("KeyGuard.HolidayNameIsNotUnique"));
                        return false;
                        }
                    }
                }
            catch (SQLException e)
                {
                Common.logException(e);
                return false;
                }
            finally
                {
                SqlPool.release(conn);
                conn = null;
                }

            return true;
            }

        /**
         * Returns true when there is nothing to save, when the user declines (the edits are then
         * discarded by disabling the buttons), or when the save succeeds. Apply still being
         * enabled after doClick means the save was rejected.
         */
        public boolean applyUnsavedChanges()
            {
            if (holidaysSettingsButtonsPanel.bApplyChanges.isEnabled())
                {
                if (Common.askConfirm(MainWindow.get(),
                    Common.getStr("Common.askToSaveModifications.Text"),
                    Common.getStr("Common.askToSaveModifications.Title")
                    ))
                    {
                    // doClick runs the apply listener synchronously on this thread, so the enabled
                    // state can be checked right after it.
                    holidaysSettingsButtonsPanel.bApplyChanges.doClick();
                    if (holidaysSettingsButtonsPanel.bApplyChanges.isEnabled())
                        {
                        // changes were not saved
                        holidaysTablePanel.selectWithId(lastSelectedHoliday.getId());
                        return false;
                        }
                    }
                else
                    holidaysSettingsButtonsPanel.enableButtons(false);
                }
            return true;
            }

        // =============== HolidaysTableButtonsPanel
        private class HolidaysTableButtonsPanel extends JPanel {

            private ToolButton bAddHoliday;
            private ToolButton bRemoveHoliday;

            public HolidaysTableButtonsPanel() {
                setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
                add(Box.createHorizontalStrut(5));
                bAddHoliday = new ToolButton("add-item");
                bAddHoliday.setFocusPainted(false);
                bAddHoliday.setMinimumSize(new Dimension(50, 30));
                bAddHoliday.setPreferredSize(new Dimension(50, 30));
                bAddHoliday.setMaximumSize(new Dimension(50, 30));
                bAddHoliday.addActionListener(e -> onAddNewHolidayButtonClicked());
                add(bAddHoliday);
                add(Box.createHorizontalStrut(3));
                bRemoveHoliday = new ToolButton("del-item");
                bRemoveHoliday.setFocusPainted(false);
                bRemoveHoliday.setMinimumSize(new Dimension(50, 30));
                bRemoveHoliday.setPreferredSize(new Dimension(50, 30));
                bRemoveHoliday.setMaximumSize(new Dimension(50, 30));
                bRemoveHoliday.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        int holidayId = holidaysTablePanel.getSelectedHolidayId();
                        if (holidayId < 1) return;
                        if (!Common.askConfirm(MainWindow.get(), Common.getStr("KeyGuard.HolidaysTableButtonsPanel.bRemoveHoliday.Confirmation")))
                            return;

                        SqlConnection connection = SqlPool.alloc();
                        try {

                            connection.update("DELETE FROM KR_KG_HOLIDAYS WHERE ID=" + holidayId
                                    + " OR PARENT_ID=" + holidayId);
                            notifyServerDbUpdated();
                            holidaysPanel.reloadAll();
                            holidaysSettingsButtonsPanel.enableButtons(false);

                        } catch (SQLException ex) {
                            ex.printStackTrace();
                            Common.logException(ex);
                        } finally {
                            SqlPool.release(connection);
                            connection = null;
                        }
                    }

                });
                add(bRemoveHoliday);
                add(Box.createHorizontalStrut(20));
                add(Box.createHorizontalGlue());
                bAddHoliday.setEnabled(false);
                bRemoveHoliday.setEnabled(false);
            }

            public void enableButtons(boolean enabled) {
                bAddHoliday.setEnabled(enabled);
                bRemoveHoliday.setEnabled(enabled);
            }

            private void onAddNewHolidayButtonClicked() {
                if (!Server.get().isConnected()) {
                    keyRacksPanel.reloadAll();
                    Common.info(MainWindow.get(), Common.getStr("Common.noSphinxd"));
                    return;
                }

                if (holidaysPanel.holidaysTablePanel.getItemsCount() >= MAX_HOLIDAYS_COUNT) {
                    Common.error(MainWindow.get(), Common.getStr("KeyGuard.HolidaysTab.HolidaysLimit.Message"));
                    return;
                }

                if (holidaysPanel.applyUnsavedChanges()) {
                    AddHolidayDialog atd = new AddHolidayDialog();
                    atd.setVisible(true);

                }
            }

            // =============== AddHolidayDialog
            private class AddHolidayDialog extends TCDialog {

                private JLabel lName = new JLabel(Common.getStr("KeyGuard.TimeZonesSettingsPanel.lName.Text"));
                private JTextField tfName = new TextFieldWithContextMenu();
                private EmptyValidator nameValidator;
                private DocumentListener documentListener;
                private JButton okButton = new JButton(Common.getStr("KeyGuard.OkButton.Text"));
                private JButton cancelButton;

                public AddHolidayDialog() {
                    super(MainWindow.get(), Common.getStr("KeyGuard.AddHolidayDialog.Title"));
                    okButton.setPreferredSize(new Dimension(140, 30));
                    ActionListener okButtonListener = e -> onOkButtonClicked();
                    okButton.addActionListener(okButtonListener);
                    okButton.registerKeyboardAction(okButtonListener, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), JComponent.WHEN_IN_FOCUSED_WINDOW);
                    okButton.setEnabled(false);
                    cancelButton = new JButton(Common.getStr("KeyGuard.CancelButton.Text"));
                    cancelButton.setPreferredSize(new Dimension(140, 30));
                    cancelButton.addActionListener(e -> onCancelButtonClicked());

                    nameValidator = new EmptyValidator(23);
                    nameValidator.bindTo(tfName);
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

                    // -------- lName / tfName
                    gbc.gridwidth = 1;
                    gbc.gridheight = 1;
                    gbc.anchor = GridBagConstraints.EAST;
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

                    // -------- okButton / cancelButton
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
                    if (!holidaysPanel.checkHolidayNameUnique(0, tfName.getText())) return;

                    // quotes are doubled so the name can be embedded in the SQL literal
                    String name = tfName.getText().replace("'", "''");
                    SqlConnection connection = SqlPool.alloc();
                    try {
                        connection.update("INSERT INTO KR_KG_HOLIDAYS (NAME,KEYRACK_ID,MONTH,DAY) VALUES ('"
                                + name + "',0,1,1)");
                        int lastId = connection.queryLastAutoId("KR_KG_HOLIDAYS");

                        for (KgKeyRackOverviewData krod : keyRacksPanel.keyRacksTablePanel.getKeyRacks()) {
                            connection.update("INSERT INTO KR_KG_HOLIDAYS (NAME,KEYRACK_ID,PARENT_ID,MONTH,DAY,ADDR) VALUES ('"
                                    + name + "',"
                                    + krod.getId() + ","
                                    + lastId + ","
                                    + "1,1,1)");
                        }
                        
                        notifyServerDbUpdated();
                        holidaysPanel.reloadAll();
                        holidaysPanel.holidaysTablePanel.selectWithId(lastId);
                        holidaysPanel.lastSelectedHoliday = holidaysPanel.holidaysTablePanel.getSelectedHoliday();
                        holidaysPanel.holidaysSettingsPanel.updateData(holidaysPanel.holidaysTablePanel.getSelectedHoliday());
                        dispose();
                    } catch (SQLException ex) {
                        ex.printStackTrace();
                        Common.logException(ex);
                    } finally {
                        SqlPool.release(connection);
                        connection = null;
                    }

                }

                private void onCancelButtonClicked() {
                    holidaysPanel.reloadAll();
                    dispose();
                }

            }
            // =============== AddHolidayDialog
        }
        // =============== HolidaysTableButtonsPanel

        // =============== HolidaysSettingsPanel
        private class HolidaysSettingsPanel extends JPanel {

            public static final int MAX_INTERVALS = 10;

            JLabel lName;
            JTextField tfName;

            JLabel lMonth;
            FilterableComboBox cbMonth;

            JLabel lDay;
            JTextField tfDay;

            EmptyValidator nameValidator;
            DigitValidator dayValidator;

            private boolean suppressCbMonthListener = false;

            public HolidaysSettingsPanel() {
                lName = new JLabel(Common.getStr("KeyGuard.HolidaysSettingsPanel.lName.Text"));
                lMonth = new JLabel(Common.getStr("KeyGuard.HolidaysSettingsPanel.lMonth.Text"));
                lDay = new JLabel(Common.getStr("KeyGuard.HolidaysSettingsPanel.lDay.Text"));

                cbMonth = new FilterableComboBox();
                cbMonth.setMinimumSize(new Dimension(50, 1));
                for (int i = 1; i <= 12; i++) {
                    cbMonth.addItem(Common.getStr("KeyGuard.HolidaysSettingsPanel.cbMonth." + i));
                }
                cbMonth.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mousePressed(MouseEvent e) {
                        holidaysSettingsButtonsPanel.enableButtons(true);
                    }
                });
                cbMonth.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        int month = cbMonth.getSelectedIndex() + 1;
                        int daysInMonth = 0;
                        switch (month) {
                            case 1:
                            case 3:
                            case 5:
                            case 7:
                            case 8:
                            case 10:
                            case 12:
                                daysInMonth = 31;
                                break;
                            case 2:
                                daysInMonth = 29;
                                break;
                            case 4:
                            case 6:
                            case 9:
                            case 11:
                                daysInMonth = 30;
                                break;
                        }
                        dayValidator.setMax(daysInMonth);
                        tfDay.setText(tfDay.getText());
                    }

                });

                cbMonth.addItemListener(new ItemListener() {
                    @Override
                    public void itemStateChanged(ItemEvent e) {
                        if (suppressCbMonthListener) return;
                        holidaysSettingsButtonsPanel.enableButtons(true);
                    }
                });

                tfDay = new TextFieldWithContextMenu();
                tfName = new TextFieldWithContextMenu();

                nameValidator = new EmptyValidator(23);
                nameValidator.bindTo(tfName);

                dayValidator = new DigitValidator(1, 31, false);
                dayValidator.bindTo(tfDay);

                tfName.addKeyListener(new KeyAdapter() {
                    @Override
                    public void keyPressed(KeyEvent e) {
                        if (!e.isActionKey()) holidaysSettingsButtonsPanel.enableButtons(true);
                    }

                });
                tfDay.addKeyListener(new KeyAdapter() {
                    @Override
                    public void keyPressed(KeyEvent e) {
                        if (!e.isActionKey()) holidaysSettingsButtonsPanel.enableButtons(true);
                    }
                });

                JPanel namePanel = new JPanel();
                namePanel.setLayout(new BoxLayout(namePanel, BoxLayout.X_AXIS));
                namePanel.add(Box.createHorizontalStrut(5));
                namePanel.add(Box.createHorizontalGlue());
                namePanel.add(lName);
                namePanel.add(Box.createHorizontalStrut(1));
                namePanel.add(Box.createHorizontalGlue());
                namePanel.add(tfName);
                namePanel.add(Box.createHorizontalGlue());
                namePanel.add(Box.createHorizontalStrut(1));

                JPanel topPanel = new JPanel();
                topPanel.setMaximumSize(new Dimension(9999, 100));
                topPanel.setLayout(new GridBagLayout());
                GridBagConstraints gbc = new GridBagConstraints();

                // --------- name
                gbc.gridx = 0;
                gbc.gridy = 0;
                gbc.insets.top = 10;
                gbc.insets.bottom = 20;
                gbc.insets.left = 15;
                gbc.insets.right = 3;
                gbc.fill = GridBagConstraints.NONE;
                gbc.anchor = GridBagConstraints.EAST;
                topPanel.add(lName, gbc);

                gbc.gridx = 1;
                gbc.gridy = 0;
                gbc.insets.top = 10;
                gbc.insets.bottom = 20;
                gbc.insets.left = 0;
                gbc.insets.right = 15;
                gbc.weightx = 1;
                gbc.fill = GridBagConstraints.HORIZONTAL;
                gbc.anchor = GridBagConstraints.WEST;
                gbc.gridwidth = 3;
                topPanel.add(tfName, gbc);

                // --------- month / day
                gbc.gridx = 0;
                gbc.gridy = 1;
                gbc.insets.top = 0;
                gbc.insets.bottom = 0;
                gbc.insets.left = 15;
                gbc.insets.right = 5;
                gbc.weightx = 0;
                gbc.fill = GridBagConstraints.BOTH;
                gbc.anchor = GridBagConstraints.EAST;
                gbc.gridwidth = 1;
                gbc.fill = GridBagConstraints.NONE;
                topPanel.add(lMonth, gbc);
                gbc.gridx = 1;
                gbc.gridy = 1;
                gbc.insets.top = 0;
                gbc.insets.bottom = 0;
                gbc.insets.left = 0;
                gbc.insets.right = 15;
                gbc.weightx = 0;
                gbc.fill = GridBagConstraints.BOTH;
                gbc.anchor = GridBagConstraints.EAST;
                topPanel.add(cbMonth, gbc);
                gbc.gridx = 2;
                gbc.gridy = 1;
                gbc.insets.top = 0;
                gbc.insets.bottom = 0;
                gbc.insets.left = 0;
                gbc.insets.right = 5;
                gbc.weightx = 0;
                gbc.fill = GridBagConstraints.HORIZONTAL;
                gbc.anchor = GridBagConstraints.EAST;
                topPanel.add(lDay, gbc);
                gbc.gridx = 3;
                gbc.gridy = 1;
                gbc.insets.top = 0;
                gbc.insets.bottom = 0;
                gbc.insets.left = 0;
                gbc.insets.right = 15;
                gbc.weightx = 0;
                gbc.fill = GridBagConstraints.BOTH;
                gbc.anchor = GridBagConstraints.WEST;
                topPanel.add(tfDay, gbc);


                // -------------------- compose
                setLayout(new BorderLayout());
                add(topPanel, BorderLayout.NORTH);
                clearData();
                Common.enableComponents(this, canEdit);
            }

            public void updateData(HolidayOverviewData hod) {
                clearData();
                if (hod == null || hod.getId() < 1 || !Server.get().isConnected()) {
                    holidaysSettingsButtonsPanel.enableButtons(false);
                    return;
                }

                tfName.setText(hod.getName());

                SqlConnection sqlConnection = SqlPool.alloc();
                try {
                    ResultSet resultSet = sqlConnection.query("SELECT * FROM KR_KG_HOLIDAYS WHERE PARENT_ID=" + hod.getId() + " ORDER BY ID ASC");
                    while (resultSet.next()) {
                        setCbMonth(resultSet.getInt("MONTH") - 1);
                        tfDay.setText(String.valueOf(resultSet.getInt("DAY")));
                        tfName.setText(resultSet.getString("NAME"));
                    }
                    holidaysSettingsButtonsPanel.enableButtons(false);
                } catch (SQLException ex) {
                    Common.logException(ex);
                } finally {
                    SqlPool.release(sqlConnection);
                }

            }

            public void clearData() {
                tfName.setText(null);
                setCbMonth(0);
                tfDay.setText("1");
            }

            public boolean validateDay() {
                return dayValidator.validate();
            }

            public boolean validateName() {
                return nameValidator.validate();
            }

            private void setCbMonth(int index) {
                suppressCbMonthListener = true;
                cbMonth.setSelectedIndex(index);
                suppressCbMonthListener = false;
            }

            public String getHolidayName() {
                return tfName.getText().trim();
            }

            public int getMonth() {
                return cbMonth.getSelectedIndex() + 1;
            }

            public int getDay() {
                return Integer.valueOf(tfDay.getText().trim());
            }

        }
        // =============== HolidaysSettingsPanel
    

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
    // =======================HolidaysPanel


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
				bAddTz.addActionListener(e -> onAddNewTzButtonClicked());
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

			private void onAddNewTzButtonClicked() {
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

        private class TimeZonesSettingsPanel extends JPanel {

            public static final int MAX_INTERVALS = 10;

            JLabel lName = new JLabel(Common.getStr("KeyGuard.TimeZonesSettingsPanel.lName.Text"));
            JTextField tfName = new TextFieldWithContextMenu();
            TzIntervalButtonsPanel tzIntervalButtonsPanel = new TzIntervalButtonsPanel();
            JPanel tzIntervalsPanel = new JPanel();
            ArrayList<TzIntervalPanel> intervals;
            EmptyValidator nameValidator;

            public TimeZonesSettingsPanel() {
                tzIntervalsPanel.setLayout(new BoxLayout(tzIntervalsPanel, BoxLayout.Y_AXIS));
                intervals = new ArrayList<TzIntervalPanel>();
                nameValidator = new EmptyValidator(23);
                nameValidator.bindTo(tfName);

                tfName.addKeyListener(new KeyAdapter() {
                    @Override
                    public void keyPressed(KeyEvent e) {
                        // Action keys such as arrows and function keys do not edit the text, so
                        // they do not enable the save buttons.
                        if (!e.isActionKey()) {
                            tzSettingsButtonsPanel.enableButtons(true);
                        }
                    }
                });

                JPanel namePanel = new JPanel();
                namePanel.setLayout(new BoxLayout(namePanel, BoxLayout.X_AXIS));
                namePanel.add(Box.createHorizontalStrut(5));
                namePanel.add(Box.createHorizontalGlue());
                namePanel.add(lName);
                namePanel.add(Box.createHorizontalStrut(1));
                namePanel.add(Box.createHorizontalGlue());
                namePanel.add(tfName);
                namePanel.add(Box.createHorizontalGlue());
                namePanel.add(Box.createHorizontalStrut(1));

                JPanel topPanel = new JPanel();
                // A large maximum width combined with a capped height keeps the top area from
                // taking up vertical space in the BorderLayout.
                topPanel.setMaximumSize(new Dimension(9999, 100));
                topPanel.setLayout(new GridBagLayout());
                GridBagConstraints gbc = new GridBagConstraints();

                gbc.gridx = 0;
                gbc.gridy = 0;
                gbc.insets.top = 10;
                gbc.insets.bottom = 20;
                gbc.insets.left = 15;
                gbc.insets.right = 3;
                gbc.fill = GridBagConstraints.NONE;
                gbc.anchor = GridBagConstraints.EAST;
                topPanel.add(lName, gbc);

                gbc.gridx = 1;
                gbc.gridy = 0;
                gbc.insets.top = 10;
                gbc.insets.bottom = 20;
                gbc.insets.left = 0;
                gbc.insets.right = 15;
                gbc.weightx = 1;
                gbc.fill = GridBagConstraints.HORIZONTAL;
                gbc.anchor = GridBagConstraints.WEST;
                topPanel.add(tfName, gbc);

                gbc.gridx = 0;
                gbc.gridy = 1;
                gbc.insets.top = 0;
                gbc.insets.bottom = 15;
                gbc.insets.left = 15;
                gbc.insets.right = 15;
                gbc.weightx = 0;
                gbc.fill = GridBagConstraints.BOTH;
                gbc.anchor = GridBagConstraints.EAST;
                gbc.gridwidth = 2;

                topPanel.add(tzIntervalButtonsPanel, gbc);

                setLayout(new BorderLayout());
                add(topPanel, BorderLayout.NORTH);
                add(tzIntervalsPanel, BorderLayout.CENTER);

                // The repaint is deferred until after construction, so the layout is refreshed
                // once the panel is realised.
                SwingUtilities.invokeLater(() -> tzIntervalsPanel.updateUI());

                if (!canEdit) {
                    Common.enableComponents(this, false);
                }
            }

            public void updateData(TzOverviewData tod) {
                // Clearing first means a failed or skipped load never shows intervals from the
                // previously selected time zone.
                clearData();

                // Ids below 1 mean nothing has been selected or the time zone has not been saved,
                // so the form is left empty. The form is also left empty when the server is
                // disconnected.
                if (tod != null && tod.getId() >= 1 && Server.get().isConnected()) {
                    tfName.setText(tod.getName());
                    SqlConnection sqlConnection = SqlPool.alloc();
                    ResultSet resultSet;

                    try {
                        resultSet = sqlConnection.query("SELECT * FROM KR_KG_TZ WHERE TYPE='INTERVAL' AND PARENT_ID=" + tod.getId() + " ORDER BY ID ASC");
                        // The limit is checked after next(), so at most MAX_INTERVALS rows are
                        // loaded and any further rows in the result are ignored.
                        while (resultSet.next() && intervals.size() < MAX_INTERVALS) {
                            TzIntervalPanel tip = new TzIntervalPanel(tod.getId());
                            tip.setId(resultSet.getInt("ID"));
                            tip.setStartTime(resultSet.getInt("INTERVAL_START_HOUR"), resultSet.getInt("INTERVAL_START_MIN"));
                            tip.setEndTime(resultSet.getInt("INTERVAL_END_HOUR"), resultSet.getInt("INTERVAL_END_MIN"));
                            // valueOf throws IllegalArgumentException for a stored type that has
                            // no matching enum constant. That exception is not a SQLException, so
                            // it escapes this catch, although the connection is still released in
                            // finally.
                            tip.setIntervalType(KgUtils.INTERVAL_TYPE.valueOf(resultSet.getString("INTERVAL_TYPE")));

                            // This removal must drop the panel from both the intervals list and
                            // the container, because getIntervals and the validators read only the
                            // list.
                            tip.addRemoveButtonAction(action -> {
                                intervals.remove(tip);
                                tzIntervalsPanel.remove(tip);
                                tzIntervalsPanel.updateUI();
                                tzSettingsButtonsPanel.enableButtons(true);
                            });

                            intervals.add(tip);
                            tzIntervalsPanel.add(tip);
                            // Loaded rows follow the edit permission. Rows added through the add
                            // button do not call this, but the whole settings panel is already
                            // disabled when editing is not allowed.
                            Common.enableComponents(tip, canEdit);
                            tip.setVisible(true);
                        }

                        // Buttons are disabled after loading because filling the fields from the
                        // database is not a user edit. This has to come after the loop, in case
                        // any listener fired while the fields were populated.
                        tzSettingsButtonsPanel.enableButtons(false);

                        // The panel is refreshed on the event thread after all rows have been
                        // added, rather than once per row.
                        SwingUtilities.invokeLater(() -> tzIntervalsPanel.updateUI());
                    } catch (SQLException xEx) {
                        Common.logException(xEx);
                    } finally {
                        SqlPool.release(sqlConnection);
                    }
                } else {
                    tzSettingsButtonsPanel.enableButtons(false);
                }
            }

            public void clearData() {
                tfName.setText(null);
                intervals.clear();
                tzIntervalsPanel.removeAll();
                // The update is deferred so that the container is revalidated after removeAll,
                // even when clearData is followed straight away by new additions.
                SwingUtilities.invokeLater(() -> tzIntervalsPanel.updateUI());
            }

            /**
             * This returns false at the first row whose start or end field fails its validator. An
             * empty list passes.
             */
            public boolean validateTime() {
                for (TzIntervalPanel tip : intervals) {
                    if (!tip.validateTime()) {
                        return false;
                    }
                }
                return true;
            }

            /**
             * This checks only the order within each row. Overlaps between different rows are not
             * checked.
             */
            public boolean validateTimeSpans() {
                for (TzIntervalPanel tip : intervals) {
                    if (!tip.validateTimeSpan()) {
                        return false;
                    }
                }
                return true;
            }

            public boolean validateName() {
                return nameValidator.validate();
            }

            public String getTzName() {
                // The name is trimmed, so leading and trailing spaces are never passed on as part
                // of the name.
                return tfName.getText().trim();
            }

            public List<TzIntervalData> getIntervals() {
                List<TzIntervalData> result = new ArrayList<>();
                for (TzIntervalPanel tip : intervals) {
                    String startTime = tip.getStartTime();
                    String endTime = tip.getEndTime();
                    result.add(new TzIntervalData(
                            tip.getId(),
                            tip.getIntervalType(),
                            Integer.valueOf(startTime.substring(0, 2)),
                            Integer.valueOf(startTime.substring(3)),
                            Integer.valueOf(endTime.substring(0, 2)),
                            Integer.valueOf(endTime.substring(3)),
                            tip.getParentId()
                    ));
                }
                return result;
            }

            private class TzIntervalButtonsPanel extends JPanel {
                private ToolButton bAddInterval;

                public TzIntervalButtonsPanel() {
                    setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
                    add(Box.createHorizontalGlue());
                    add(Box.createHorizontalStrut(5));
                    bAddInterval = new ToolButton("add-item");

                    bAddInterval.setFocusPainted(false);
                    bAddInterval.setMinimumSize(new Dimension(50, 30));
                    bAddInterval.setPreferredSize(new Dimension(50, 30));
                    bAddInterval.setMaximumSize(new Dimension(50, 30));

                    bAddInterval.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // Adding is silently ignored once MAX_INTERVALS rows exist, which
                            // keeps the form within the same cap used when loading.
                            if (intervals.size() < MAX_INTERVALS) {
                                // A new row takes its parent from the time zone currently selected
                                // in the table, and it keeps id -1 until it has been saved.
                                TzIntervalPanel tip = new TzIntervalPanel(timeZonesPanel.tzTablePanel.getSelectedTimeZoneId());
                                tip.addRemoveButtonAction(action -> {
                                    intervals.remove(tip);
                                    tzIntervalsPanel.remove(tip);
                                    tzIntervalsPanel.updateUI();
                                    tzSettingsButtonsPanel.enableButtons(true);
                                });
                                intervals.add(tip);
                                tzIntervalsPanel.add(tip);
                                tzIntervalsPanel.updateUI();
                                tip.setVisible(true);
                                tzSettingsButtonsPanel.enableButtons(true);
                            }
                        }
                    });

                    add(bAddInterval);
                    add(Box.createHorizontalStrut(5));
                }
            }

            public class TzIntervalPanel extends JPanel {
                private FilterableComboBox cbType;
                private JLabel lStart;
                private FlexibleTextField tfStart;
                private JLabel lEnd;
                private FlexibleTextField tfEnd;
                private ToolButton bRemoveInterval;
                private JPanel mainPanel;
                private DayTimeFieldValidator startTimeValidator;
                private DayTimeFieldValidator endTimeValidator;
                private KeyListener keyListener;
                private int id = -1;
                private int parentId = -1;
                private boolean suppressCbTypeListener = false;

                public TzIntervalPanel(int parentId) {
                    this.parentId = parentId;

                    MaskFormatter xTimeFormatter = null;
                    MaskFormatter xEndFormatter = null;
                    try {
                        xTimeFormatter = new MaskFormatter("##:##");
                        // With '0' as the placeholder, a partially typed time such as "1_:__"
                        // reads as a full "10:00" rather than containing blanks.
                        xTimeFormatter.setPlaceholderCharacter('0');
                        xEndFormatter = new MaskFormatter("##:##");
                        xEndFormatter.setPlaceholderCharacter('0');
                    } catch (Exception xE) {
                        Common.fatalError(MainWindow.get(), "Exception during MaskFormatter creation: " + xE);
                    }

                    cbType = new FilterableComboBox();
                    for (KgUtils.INTERVAL_TYPE intervalType : KgUtils.INTERVAL_TYPE.values()) {
                        cbType.addItem(intervalType);
                    }
                    cbType.setSelectedIndex(0);
                    cbType.addMouseListener(new MouseAdapter() {
                        @Override
                        public void mousePressed(MouseEvent e) {
                            super.mousePressed(e);
                            tzSettingsButtonsPanel.enableButtons(true);
                        }
                    });
                    cbType.addItemListener(new ItemListener() {
                        @Override public void itemStateChanged(ItemEvent e) {
                            if (!suppressCbTypeListener) {
                                tzSettingsButtonsPanel.enableButtons(true);
                            }
                        }
                    });

                    lStart = new JLabel(Common.getStr("KeyGuard.TzIntervalPanel.lStart.Text"));
                    lEnd = new JLabel(Common.getStr("KeyGuard.TzIntervalPanel.lEnd.Text"));
                    tfStart = new FlexibleTextField(xTimeFormatter);
                    tfStart.setValue("00:00");
                    tfStart.setCycleSelectionMode(true);
                    tfStart.setGainedFocusSelectionMode(true);

                    tfEnd = new FlexibleTextField(xEndFormatter);
                    tfEnd.setValue("00:00");
                    tfEnd.setCycleSelectionMode(true);
                    tfEnd.setGainedFocusSelectionMode(true);

                    bRemoveInterval = new ToolButton("smallclose");
                    bRemoveInterval.setText(Common.getStr("KeyGuard.Buttons.Remove.Text"));
                    bRemoveInterval.setFocusPainted(false);
                    bRemoveInterval.setPreferredSize(new Dimension(16, 16));
                    // This listener only hides the row. The listener added through
                    // addRemoveButtonAction is what actually removes the row from the list and
                    // from the layout.
                    bRemoveInterval.addActionListener(e -> bRemoveInterval.getParent().setVisible(false));

                    startTimeValidator = new DayTimeFieldValidator();
                    startTimeValidator.bindTo(tfStart);
                    endTimeValidator = new DayTimeFieldValidator();
                    endTimeValidator.bindTo(tfEnd);

                    keyListener = new KeyAdapter() {
                        @Override
                        public void keyPressed(KeyEvent e) {
                            if (!e.isActionKey()) {
                                tzSettingsButtonsPanel.enableButtons(true);
                            }
                        }
                    };
                    tfStart.addKeyListener(keyListener);
                    tfEnd.addKeyListener(keyListener);

                    mainPanel = new JPanel();
                    mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));

                    mainPanel.add(Box.createHorizontalStrut(5));
                    mainPanel.add(cbType);
                    mainPanel.add(Box.createHorizontalStrut(10));
                    mainPanel.add(lStart);
                    mainPanel.add(Box.createHorizontalStrut(5));
                    mainPanel.add(tfStart);
                    mainPanel.add(Box.createHorizontalStrut(10));
                    mainPanel.add(lEnd);
                    mainPanel.add(Box.createHorizontalStrut(5));
                    mainPanel.add(tfEnd);
                    mainPanel.add(Box.createHorizontalStrut(10));
                    JPanel buttonPanel = new JPanel();
                    buttonPanel.setMaximumSize(new Dimension(18, 18));
                    buttonPanel.setLayout(new BorderLayout());
                    buttonPanel.add(bRemoveInterval, BorderLayout.CENTER);
                    mainPanel.add(buttonPanel);

                    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

                    add(mainPanel);
                    add(Box.createVerticalStrut(5));
                }

                public void addRemoveButtonAction(ActionListener al) {
                    bRemoveInterval.addActionListener(al);
                }

                public boolean validateTime() {
                    return startTimeValidator.validate() && endTimeValidator.validate();
                }

                public boolean validateTimeSpan() {
                    try {
                        // The pattern is "HH", so hours 00 to 23 are parsed, and a value such as
                        // 24:00 fails here.
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm");
                        LocalTime startTime = LocalTime.parse(tfStart.getText(), formatter);
                        LocalTime endTime = LocalTime.parse(tfEnd.getText(), formatter);

                        // Start equal to end passes, and only start after end fails. For example,
                        // 09:00 to 09:00 is accepted, but 18:00 to 08:00 is rejected, so an
                        // interval cannot wrap past midnight.
                        if (startTime.compareTo(endTime) > 0) {
                            return false;
                        }

                        return true;
                    } catch (DateTimeParseException xEx) {
                        Common.logException(xEx);
                    }
                    return false;
                }

                public int getParentId() {
                    return parentId;
                }

                public void setParentId(int parentId) {
                    this.parentId = parentId;
                }

                public void setIntervalType(KgUtils.INTERVAL_TYPE type) {
                    // The flag stops a programmatic selection from marking the form as changed. It
                    // must be reset afterwards, or later user choices would be ignored.
                    suppressCbTypeListener = true;
                    cbType.setSelectedItem(type);
                    suppressCbTypeListener = false;
                }

                public void setStartTime(int h, int m) {
                    tfStart.setText(String.format("%02d:%02d", h, m));
                }

                public void setEndTime(int h, int m) {
                    tfEnd.setText(String.format("%02d:%02d", h, m));
                }

                public void setId(int id) {
                    this.id = id;
                }

                public KgUtils.INTERVAL_TYPE getIntervalType() {
                    return (KgUtils.INTERVAL_TYPE)(cbType.getSelectedItem());
                }

                public String getStartTime() {
                    return tfStart.getText().trim();
                }

                public String getEndTime() {
                    return tfEnd.getText().trim();
                }

                public int getId() {
                    return id;
                }

                @Override
                public Dimension getPreferredSize() {
                    Container parent = getParent();
                    if (parent == null) {
                        return new Dimension(0, 0);
                    }
                    return new Dimension(parent.getWidth(), 25);
                }

                @Override
                public Dimension getMaximumSize() {
                    return getPreferredSize();
                }

                public void clearData() {
                    // Resetting selects MONDAY without marking the form dirty and sets id to 0.
                    // Both times are set to 00:00.
                    setIntervalType(KgUtils.INTERVAL_TYPE.MONDAY);
                    setId(0);
                    setStartTime(0, 0);
                    setEndTime(0, 0);
                }

            }
        }

        private class TimeZonesSettingsButtonsPanel extends JPanel {
            private JButton bApplyChanges;
            private JButton bCancelChanges;

            public TimeZonesSettingsButtonsPanel() {
                setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

                add(Box.createHorizontalStrut(5));
                add(Box.createHorizontalGlue());

                bApplyChanges = new JButton(Common.getStr("KeyGuard.TimeZonesSettingsButtonsPanel.bApplyChanges.Text"));
                bApplyChanges.setPreferredSize(new Dimension(120, 40));
                bApplyChanges.setMaximumSize(new Dimension(120, 40));
                bApplyChanges.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (!tzSettingsPanel.validateName()) {
                            Common.info(MainWindow.get(), Common.getStr("KeyGuard.FixTzNameBeforeApply"));
                            return ;
                        }
                        if (!tzSettingsPanel.validateTime()) {
                            Common.info(MainWindow.get(), Common.getStr("KeyGuard.FixTzTimeBeforeApply"));
                            return ;
                        }
                        if (!tzSettingsPanel.validateTimeSpans()) {
                            Common.info(MainWindow.get(), Common.getStr("KeyGuard.FixTzTimeSpansBeforeApply"));
                            return ;
                        }
                        if (tzSettingsPanel.getIntervals().isEmpty()) {
                            Common.info(MainWindow.get(), Common.getStr("KeyGuard.FixTzTimeSpansCountBeforeApply"));
                            return ;
                        }
                        int tzId = lastSelectedTimeZone.getId();
                        if (!timeZonesPanel.checkTzNameUnique(tzId, tzSettingsPanel.getTzName())) return ;

                        SqlConnection connection = SqlPool.alloc();
                        try {
                            // single quotes in the name are doubled so they stay inside the SQL string literal
                            connection.update(String.format("UPDATE KR_KG_TZ SET NAME='%s' WHERE ID=%d", String.valueOf(tzSettingsPanel.getTzName()).replace("'", "''"), tzId));
                            List<TzIntervalData> existingIntervals = new ArrayList<>();
                            List<TzIntervalData> insertedIntervals = new ArrayList<>();
                            List<Map.Entry<Integer, Map.Entry<Integer, Integer>>> tzIds = new ArrayList<>();

                            ResultSet resultSet = connection.query("SELECT ID,INTERVAL_TYPE,INTERVAL_START_HOUR,INTERVAL_START_MIN,INTERVAL_END_HOUR,INTERVAL_END_MIN FROM KR_KG_TZ WHERE TYPE='INTERVAL' AND PARENT_ID=" + tzId);
                            while (resultSet.next()) existingIntervals.add(new TzIntervalData(
                                    resultSet.getInt("ID"),
                                    KgUtils.INTERVAL_TYPE.valueOf(resultSet.getString("INTERVAL_TYPE")),
                                    resultSet.getInt("INTERVAL_START_HOUR"),
                                    resultSet.getInt("INTERVAL_START_MIN"),
                                    resultSet.getInt("INTERVAL_END_HOUR"),
                                    resultSet.getInt("INTERVAL_END_MIN"),
                                    tzId
                            ));
                            resultSet = connection.query("SELECT ID, KEYRACK_ID, PARENT_ID FROM KR_KG_TZ WHERE TYPE='TIMEZONE' AND PARENT_ID=" + tzId);
                            while (resultSet.next()) {
                                tzIds.add(new AbstractMap.SimpleEntry<>(resultSet.getInt("ID"),
                                        new AbstractMap.SimpleEntry<>(resultSet.getInt("KEYRACK_ID"),
                                        resultSet.getInt("PARENT_ID"))));
                            }

                            // rename the keyrack copies of this time zone as well
                            StringBuilder query = new StringBuilder("UPDATE KR_KG_TZ SET NAME='").append(String.valueOf(tzSettingsPanel.getTzName()).replace("'", "''")).append("' WHERE ID IN (");
                            int initialLen = query.length();
                            for (Map.Entry<Integer, Map.Entry<Integer, Integer>> pair: tzIds)
                                query.append(pair.getKey()).append(',');
                            if (initialLen != query.length()) {
                                query.setCharAt(query.length() - 1, ')');
                                connection.update(query.toString());
                            }

                            query = new StringBuilder("INSERT INTO KR_KG_TZ (TYPE,INTERVAL_TYPE,INTERVAL_START_HOUR,INTERVAL_START_MIN,INTERVAL_END_HOUR,INTERVAL_END_MIN,PARENT_ID,KEYRACK_ID) VALUES ");
                            initialLen = query.length();
                            for (TzIntervalData interval: tzSettingsPanel.getIntervals()) {
                                if (!existingIntervals.contains(interval) && !insertedIntervals.contains(interval)) {
                                    // timezone.id in KR_KG_TZ
                                    query.append("('INTERVAL','")
                                            .append(interval.getType().name()).append("',")
                                            .append(interval.getStartHour()).append(",")
                                            .append(interval.getStartMin()).append(",")
                                            .append(interval.getEndHour()).append(",")
                                            .append(interval.getEndMin()).append(",")
                                            .append(tzId).append(",")
                                            .append(0)
                                            .append("),");
                                    for (Map.Entry<Integer, Map.Entry<Integer, Integer>> pair: tzIds) {
                                        query.append("('INTERVAL','")
                                                .append(interval.getType().name()).append("',")
                                                .append(interval.getStartHour()).append(",")
                                                .append(interval.getStartMin()).append(",")
                                                .append(interval.getEndHour()).append(",")
                                                .append(interval.getEndMin()).append(",")
                                                .append(pair.getKey()).append(",") // timezone id of the keyrack copy
                                                .append(pair.getValue().getKey()).append("),");
                                    }
                                }
                                insertedIntervals.add(interval);
                            }
                            if (initialLen != query.length()) {
                                query.delete(query.length() - 1, query.length());
                                connection.update(query.toString());
                            }

                            query = new StringBuilder("DELETE FROM KR_KG_TZ WHERE ID IN (");
                            initialLen = query.length();
                            List<TzIntervalData> removedIntervals = new ArrayList<>();
                            for (TzIntervalData interval: existingIntervals) {
                                if (!insertedIntervals.contains(interval)) {
                                    query.append(interval.getId()).append(",");
                                    removedIntervals.add(interval);
                                }
                            }
                            if (initialLen != query.length()) {
                                query.delete(query.length() - 1, query.length());
                                query.append(")");
                                connection.update(query.toString());
                            }

                            query = new StringBuilder("DELETE FROM KR_KG_TZ WHERE ");
                            initialLen = query.length();
                            for (TzIntervalData tid: removedIntervals) {
                                int tidTzId = tid.getParentId();
                                for (Map.Entry<Integer, Map.Entry<Integer, Integer>> pair: tzIds) {
                                    int parentId = pair.getValue().getValue();
                                    if (tidTzId == parentId) {
                                        query.append("(TYPE='INTERVAL' AND INTERVAL_TYPE='")
                                                .append(tid.getType().name()).append("' AND ")
                                                .append("INTERVAL_START_HOUR=").append(tid.getStartHour()).append(" AND ")
                                                .append("INTERVAL_START_MIN=").append(tid.getStartMin()).append(" AND ")
                                                .append("INTERVAL_END_HOUR=").append(tid.getEndHour()).append(" AND ")
                                                .append("INTERVAL_END_MIN=").append(tid.getEndMin()).append(" AND ")
                                                .append("PARENT_ID=").append(pair.getKey()).append(") OR ");
                                    }
                                }
                            }
                            if (initialLen != query.length()) {
                                query.delete(query.length() - 4, query.length());
                                connection.update(query.toString());
                            }

                            notifyServerDbUpdated();
                            tzTablePanel.updateDataFromDB();
                            tzSettingsPanel.updateData(tzTablePanel.getSelectedTimeZone());
                            keyAuthPanel.keyAuthSettingsPanel.updateData(keyAuthPanel.keyAuthTablePanel.getSelectedKeyAuth());
                            enableButtons(false);
                        } catch (SQLException ex) {
                            Common.logException(ex);
                        } finally {
                            SqlPool.release(connection);
                            connection = null;
                        }
                    }
                });
                add(bApplyChanges);

                add(Box.createHorizontalStrut(3));

                bCancelChanges = new JButton(Common.getStr("KeyGuard.TimeZonesSettingsButtonsPanel.bCancelChanges.Text"));
                bCancelChanges.setMaximumSize(new Dimension(120, 40));
                bCancelChanges.setMaximumSize(new Dimension(120, 40));
                bCancelChanges.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        tzSettingsPanel.updateData(tzTablePanel.getSelectedTimeZone());
                        enableButtons(false);
                    }
                });
                add(bCancelChanges);
                add(Box.createHorizontalStrut(20));
                enableButtons(false);
            }
            public void enableButtons(boolean enabled) {
                bApplyChanges.setEnabled(enabled);
                bCancelChanges.setEnabled(enabled);
            }
        }

        public void reloadAll() {
            tzTablePanel.updateDataFromDB();
            tzSettingsPanel.updateData(tzTablePanel.getSelectedTimeZone());
        }

        public void loadSession() {
            SwingUtilities.invokeLater(() -> reloadAll());
        }
	}

    private class KeyListsPanel extends JPanel {
        public final int KEY_LIST_SIZE = 15;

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
                    onAddNewKeyListButtonClicked();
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

            private void onAddNewKeyListButtonClicked() {
                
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

    private class KeyListSettingsPanel extends JPanel {

      JLabel lName;

      JTextField tfName;
      ToolButton bRemoveListElement;

      KeyListElementsTablePanel keyListElementsTablePanel;
      private EmptyValidator nameValidator;

      public KeyListSettingsPanel() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        lName = new JLabel(Common.getStr("KeyGuard.KeyList.lName.Text"));
        tfName = new TextFieldWithContextMenu();
        nameValidator = new EmptyValidator(31);
        nameValidator.bindTo(tfName);
        tfName.addKeyListener(
            new KeyAdapter() {
              public void keyPressed(KeyEvent e) {
                // Action keys such as arrows and function keys do not enable the buttons. Any
                // other key press counts as an edit.
                if (!e.isActionKey()) {
                  keyListSettingsButtonsPanel.enableButtons(true);
                }
              }
            });
        JPanel topNamePanel =
            new JPanel() {
              @Override
              public Dimension getPreferredSize() {
                Container parent = getParent();
                // There is no parent before the panel is added to a container. Returning zero size
                // avoids a null dereference during early layout.
                if(parent == null)
                  return new Dimension(0,0);
                // The width follows the parent and the height is fixed at 25. Returning the same
                // value as the maximum size keeps BoxLayout from stretching the row vertically.
                return new Dimension(parent.getWidth(), 25);
              }
              @Override
              public Dimension getMaximumSize() {
                return getPreferredSize();
              }
            };
        topNamePanel.setLayout(new BoxLayout(topNamePanel, BoxLayout.X_AXIS));
        topNamePanel.add(Box.createHorizontalStrut(5));
        topNamePanel.add(lName);
        topNamePanel.add(Box.createHorizontalStrut(3));
        topNamePanel.add(tfName);
        topNamePanel.add(Box.createHorizontalStrut(5));
        topNamePanel.add(Box.createHorizontalGlue());

        bRemoveListElement = new ToolButton("del-item");
        bRemoveListElement.setText(Common.getStr("KeyGuard.Buttons.Remove.Text"));
        bRemoveListElement.setFocusPainted(false);
        bRemoveListElement.setPreferredSize(new Dimension(40, 40));
        bRemoveListElement.setVisible(false);
        bRemoveListElement.addActionListener(
            e -> {
              List<KeyElementOverviewData> keods =
                  keyListElementsTablePanel.getSelectedKeyListElements();
              // With nothing selected the button does nothing, and the save buttons keep their
              // current state.
              if (!keods.isEmpty()) {
                for (KeyElementOverviewData keod : keods) {
                  // Every selected element is queued by id and taken out of the table. A single
                  // refresh and one enable call follow after the loop.
                  keyListElementsTablePanel.elementsToRemove.add(keod.getId());
                  keyListElementsTablePanel.keyListElementsOverviewList.remove(keod);
                }

                keyListElementsTablePanel.keysElementsTableModel.fireTableDataChanged();
                keyListSettingsButtonsPanel.enableButtons(true);
              }
            });
        JPanel buttonPanel = new JPanel();
        buttonPanel.setMaximumSize(new Dimension(50, 50));
        buttonPanel.setLayout(new FlowLayout());
        buttonPanel.add(bRemoveListElement);

        JPanel topButtonsPanel = new JPanel();
        topButtonsPanel.setLayout(new BoxLayout(topButtonsPanel, BoxLayout.X_AXIS));
        topButtonsPanel.add(Box.createHorizontalStrut(5));
        topButtonsPanel.add(buttonPanel);
        topButtonsPanel.add(Box.createHorizontalGlue());
        JPanel topPanel =
            new JPanel() {
              @Override
              public Dimension getPreferredSize() {
               Container parent = getParent();
                if(parent == null)
                  return new Dimension(0,0);
                // The button strip is fixed at 80 pixels high and spans the full parent width, for
                // the same reason as the name row.
                return new Dimension(parent.getWidth(), 80);
              }

              @Override
              public Dimension getMaximumSize() {
                return getPreferredSize();
              }
            };
        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.Y_AXIS));
        topPanel.add(topNamePanel);
        topPanel.add(topButtonsPanel);

        keyListElementsTablePanel = new KeyListElementsTablePanel();
        add(topPanel);
        add(keyListElementsTablePanel);
        add(Box.createVerticalGlue());
      }

      public void updateData(KeyListOverviewData klod) {
        // A null overview clears the name field. The element table is then refreshed from the
        // database either way.
        tfName.setText(klod != null ? klod.getName() : null);
        keyListElementsTablePanel.updateDataFromDB();
      }

      public boolean validateName() {
        return nameValidator.validate();
      }

      public String getKeyListName() {
        // The name is returned without surrounding whitespace.
        return tfName.getText().trim();
      }

      private class KeyListElementsTablePanel extends JPanel {

        private JScrollPane keyListElementsScrollPane;
        private JTable keyListElementsTable;
        private ArrayList<KeyElementOverviewData> keyListElementsOverviewList;
        private KeysElementsTableModel keysElementsTableModel;
        private ArrayList<Integer> elementsToRemove;

        public KeyListElementsTablePanel() {
          elementsToRemove = new ArrayList<>();
          setLayout(new BorderLayout());
          keyListElementsOverviewList = new ArrayList<>();
          keysElementsTableModel = new KeysElementsTableModel(keyListElementsOverviewList);
          keyListElementsTable = new JTable(keysElementsTableModel);
          keyListElementsTable.setRowSelectionAllowed(true);
          keyListElementsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
          keyListElementsTable.addMouseListener(
              new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                  super.mouseReleased(e);
                  int selectedRow = keyListElementsTable.rowAtPoint(e.getPoint());
                  if (selectedRow != -1) {
                    // When the server is unreachable, the warning is shown and the double-click
                    // edit is skipped. Nothing is changed locally.
                    if (Server.get().showErrorIfNotConnected()) {
                      return;
                    }
                    if (canEdit && e.getClickCount() == 2) {
                      // A double-click removes the row from the table at once. The id is only
                      // queued in elementsToRemove, and applying that queue is left to whoever
                      // reads getKeyListElementsToRemove.
                      elementsToRemove.add(keyListElementsOverviewList.get(selectedRow).getId());
                      keyListElementsOverviewList.remove(selectedRow);
                      keysElementsTableModel.fireTableDataChanged();
                      keyListSettingsButtonsPanel.enableButtons(true);
                    }
                  }
                }
              });
          keyListElementsScrollPane = new JScrollPane(keyListElementsTable);
          add(keyListElementsScrollPane, BorderLayout.CENTER);
        }

        public void excludeFromRemoveList(int id) {
          // The cast to Integer makes this call remove(Object), which drops the matching id.
          // Without it, remove(int) would treat id as an index.
          elementsToRemove.remove((Integer) id);
        }

        public void addKeyListElement(KeyElementOverviewData kleod) {
          for (KeyElementOverviewData item : keyListElementsOverviewList) {
            // Two entries count as duplicates only if they match on both id and the key-list flag.
            // The same id may therefore appear once as a key and once as a list.
            if (item.getId() == kleod.getId() && item.isKeyList() == kleod.isKeyList()) {
              return;
            }
          }
          keyListElementsOverviewList.add(kleod);
          keysElementsTableModel.fireTableDataChanged();
        }

        public KeyElementOverviewData getSelectedKeyListElement() {
          int selectedRow = keyListElementsTable.getSelectedRow();
          return (selectedRow > -1) ? keyListElementsOverviewList.get(selectedRow) : null;
        }

        public List<KeyElementOverviewData> getSelectedKeyListElements() {
          List<KeyElementOverviewData> result = new ArrayList<>();
          for (int row : keyListElementsTable.getSelectedRows()) {
            result.add(keyListElementsOverviewList.get(row));
          }
          return result;
        }

        public int getSelectedKeyListElementId() {
          KeyElementOverviewData kleod = getSelectedKeyListElement();
          return (kleod == null) ? -1 : kleod.getId();
        }

        public List<KeyElementOverviewData> getKeyListElements() {
          // These are read-only views of the live lists, so later edits by this panel show through
          // them.
          return Collections.unmodifiableList(keyListElementsOverviewList);
        }

        public List<Integer> getKeyListElementsToRemove() {
          return Collections.unmodifiableList(elementsToRemove);
        }

        public void clearData() {
          // This also drops pending removals, so switching lists cannot carry queued deletions
          // over to another list.
          elementsToRemove.clear();
          keyListElementsOverviewList.clear();
          keysElementsTableModel.fireTableDataChanged();
        }

        public void updateDataFromDB() {
          int klId = KeyGuardTabPanel.this.keyListsPanel.keyListsTablePanel.getSelectedKeyListId();
          // An id below 1 means no list is selected. In that case, or while offline, the table is
          // emptied instead of queried.
          if (klId < 1 || !Server.get().isConnected()) {
            clearData();
            return;
          }
          // This captures the selected element id before the list is cleared. After the reload,
          // the same element can then be selected again by id rather than by row.
          int selectedId = getSelectedKeyListElementId();
          keyListElementsOverviewList.clear();

          SqlConnection connection = SqlPool.alloc();
          ArrayList<Integer> keyListExtensions = new ArrayList<>();
          try {
            // Follow the chain of extension lists, then read the elements of the list and of each extension in turn.
            ResultSet resultSet =
                connection.query(
                    "SELECT ID FROM KR_KEYS WHERE TYPE='KG_KEY_LIST' AND KG_EXTENSION_PARENT_ID="
                        + klId);
            // Each query replaces the result set, so only the first extension found at each level
            // is followed. The result is a single chain, read in order from the list outward, and
            // it ends when a list has no extension.
            while (resultSet.next()) {
              int extensionId = resultSet.getInt("ID");
              keyListExtensions.add(extensionId);
              resultSet =
                  connection.query(
                      "SELECT ID FROM KR_KEYS WHERE TYPE='KG_KEY_LIST' AND KG_EXTENSION_PARENT_ID="
                          + extensionId);
            }
            resultSet =
                connection.query(
                    "SELECT * FROM KR_KEYS WHERE KG_PARENTS LIKE '%" + klId + "%' ORDER BY ID ASC");
            // While extensions are still pending, a list contributes rows only until i reaches 14.
            // Row 15 would set isLastElement, and the loop then leaves through the else branch.
            // With no pending extensions the cap does not apply, so the last list in the chain is
            // read in full.
            int i = 0;
            while (true) {
              boolean hasNext = resultSet.next();
              boolean isLastElement = i + 1 == 15;
              if (hasNext && (keyListExtensions.isEmpty() || !isLastElement)) {
                KeyElementOverviewData keod = new KeyElementOverviewData(resultSet);
                if (keod.isKeyList()) {
                  keod.loadKeyListNameFromDb();
                }
                addKeyListElement(keod);
                i++;
              } else {
                // When the current list is used up and an extension remains, the loop moves on to
                // that extension. It resets the per-list counter i so the next list starts its own
                // count.
                if (!hasNext && !keyListExtensions.isEmpty()) {
                  resultSet =
                      connection.query(
                          "SELECT * FROM KR_KEYS WHERE KG_PARENTS LIKE '%"
                              + keyListExtensions.get(0)
                              + "%' ORDER BY ID ASC");
                  keyListExtensions.remove(0);
                  i = 0;
                } else {
                  break;
                }
              }
            }
          } catch (SQLException e) {
            Common.logException(e);
          } finally {
            // The pooled connection is returned in finally, so it goes back to the pool even when
            // a query throws.
            SqlPool.release(connection);
            connection = null;
          }
          keysElementsTableModel.fireTableDataChanged();
          // Selection is restored only if that id is still present after the reload. Otherwise the
          // table is left with no selection.
          if (selectedId > 0) {
            for (int i = 0; i < keyListElementsOverviewList.size(); i++) {
              KeyElementOverviewData kleod = keyListElementsOverviewList.get(i);
              if (kleod.getId() == selectedId) {
                keyListElementsTable.changeSelection(i, 0, false, false);
                break;
              }
            }
          }
        }
      }
    }

		private class KeyListSettingsButtonsPanel extends JPanel
		{

			private JButton bApplyChanges;
			private JButton bCancelChanges;

			public KeyListSettingsButtonsPanel()
			{
				setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

				add(Box.createHorizontalStrut(5));
				add(Box.createHorizontalGlue());
				bApplyChanges = new JButton(Common.getStr("KeyGuard.KeyRackSettingsButtonsPanel.bApplyChanges.Text"));
				bApplyChanges.setMaximumSize(new Dimension(120, 60));
				bApplyChanges.addActionListener
						(
								new ActionListener() {

									@Override
									public void actionPerformed(ActionEvent e)
									{
										final KeyListOverviewData klod = lastSelectedKeyList;

										// Nothing is written without a selected key list with a
										// real id (1 or more) and a live server connection; the
										// click is then silently ignored.
										if (klod == null || klod.getId() < 1 || !Server.get().isConnected()) {
											return;
										}

										if (!keyListSettingsPanel.validateName()) {
											Common.info(MainWindow.get(), Common.getStr("KeyGuard.FixKeyListNameBeforeApply"));
											return;
										}

										// The name must be unique within the selected key rack,
										// leaving out this key list's own id; on a clash the
										// handler stops before any database work.
										if (!checkKeyListNameUnique(krComboBoxPanel.getSelectedKeyRackId(), klod.getId(), keyListSettingsPanel.getKeyListName())) {
											return;
										}

										SqlConnection connection = SqlPool.alloc();
										SqlConnection connection2 = SqlPool.alloc();
										try {

                                            /*
                                            If name has been edited, need to update the text in the text table
                                            to be that given in the namefield.
                                             */
											if (!keyListSettingsPanel.getKeyListName().equals(klod.getName())) {
												// Single quotes are doubled because the name is
												// spliced straight into the SQL text.
												connection.update("UPDATE KR_KG_TEXTS SET TEXT='" + keyListSettingsPanel.getKeyListName().replace("'", "''") + "' WHERE ID=" + klod.getKeyListTextIndex());
											}

                                            /*
                                            Collect the chain of extension key lists of this key list.
                                            Extensions that are no longer needed are deleted below.
                                             */
                                            int extensionId;
                                            ResultSet resultSet;
                                            List<Integer> keyListExtensions = new ArrayList<>();
                                            // The extensions form a singly linked chain, each one
                                            // pointing at the previous one through
                                            // KG_EXTENSION_PARENT_ID, so keyListExtensions ends up
                                            // ordered from the first extension to the last.
                                            resultSet = connection.query("SELECT ID FROM KR_KEYS WHERE KG_EXTENSION_PARENT_ID=" + klod.getId() + " AND TYPE='KG_KEY_LIST'");
                                            while (resultSet.next()) {
                                                extensionId = resultSet.getInt("ID");
                                                keyListExtensions.add(extensionId);
                                                // The result set is replaced by the query for the
                                                // next link, so the loop follows the chain one level
                                                // at a time and stops at the first level with no
                                                // child row.
                                                resultSet = connection.query("SELECT ID FROM KR_KEYS WHERE KG_EXTENSION_PARENT_ID=" + extensionId + " AND TYPE='KG_KEY_LIST'");
                                            }

                                            /*
                                            When more than 15 keys are included in key list, the rest of the keys will be added in "extension" key lists.
                                            Each extension key list refers to its parent key list by KG_EXTENSION_PARENT_ID,
                                            and the id of the extension key list is added to parameter KG_PARENTS
                                            of the key records in the table KR_KEYS that it holds.

                                            Here, we first handle this extension functionality, then we will update the original key list.
                                             */
                                            List<KeyElementOverviewData> newKeyListElements;
                                            newKeyListElements = keyListSettingsPanel.keyListElementsTablePanel.getKeyListElements();
                                            int newKeyListElementsSize = newKeyListElements.size();
                                            int newKeyListElementsIndex = 0;
                                            int i;
                                            int clearedNumbOfKeyElements;
                                            int numbOfKeyElements = 0;
                                            Set<Integer> collect;
                                            Set<Integer> newCollect1 = null;
                                            // Up to 15 keys fit in the original key list, so
                                            // extensions are only built or reused above that
                                            // count.
                                            if (newKeyListElementsSize > 15) {

                                                int extensionKeyListSpace = 15;

                                                // Counts the keys that do not stay in the original
                                                // list, plus one. For 30 keys it is 30 - 14 = 16,
                                                // which is 16 keys left plus one.
                                                clearedNumbOfKeyElements = newKeyListElementsSize - (extensionKeyListSpace - 1);
                                                int extListParentId = klod.getId();
                                                // For any size above 15 this is just 14, the index
                                                // of the first key that goes into an extension.
                                                newKeyListElementsIndex = 14 % newKeyListElements.size();     // the first 14 keys stay in the original key list
                                                // Each pass fills one extension. A non-last
                                                // extension takes 14 keys, which keeps a slot free
                                                // for the link to the next one, and the last
                                                // extension takes up to 15. With 30 keys the passes
                                                // go 16 to 2 (14 keys), then 2 to 1 (2 keys), which
                                                // makes two extensions.
                                                while (clearedNumbOfKeyElements > 1) {
                                                    collect = new HashSet<>();
                                                    // numbOfKeyElements counts the extensions used so
                                                    // far. An existing extension from the chain is
                                                    // reused in order, and a new one is inserted only
                                                    // once the chain has run out.
                                                    if (keyListExtensions.size() > numbOfKeyElements) {
                                                        extListParentId = keyListExtensions.get(numbOfKeyElements);
                                                        int finalExtListParentId = extListParentId;
                                                        // LIKE with surrounding wildcards also matches ids
                                                        // that merely contain this number as a substring, so
                                                        // the split on commas below keeps only exact
                                                        // entries.
                                                        resultSet = connection.query("SELECT ID, TYPE, KG_PARENTS, KG_KEYLIST_TEXT_INDEX FROM KR_KEYS WHERE KG_PARENTS LIKE '%" + extListParentId + "%'");
                                                        while (resultSet.next()) {
                                                            String parents = resultSet.getString("KG_PARENTS");
                                                            if (Arrays.stream(parents.split(",")).noneMatch(item -> item.equals(String.valueOf(finalExtListParentId)))) {
                                                                continue;
                                                            }
                                                            collect.add(resultSet.getInt("ID"));
                                                        }
                                                    } else {
                                                        // A new extension hangs off the previous list in the
                                                        // chain, the original key list for the first one,
                                                        // because extListParentId still holds that id here.
                                                        connection.update(String.format("INSERT INTO KR_KEYS (TYPE,KEYRACK_ID,KG_EXTENSION_PARENT_ID) VALUES ('KG_KEY_LIST',%d,%d)", krComboBoxPanel.getSelectedKeyRackId(), extListParentId));
                                                        extListParentId = connection.queryLastAutoId("KR_KEYS");
                                                    }
                                                    clearedNumbOfKeyElements -= extensionKeyListSpace - 1;
                                                    numbOfKeyElements++;
                                                    int j = 0;
                                                    // clearedNumbOfKeyElements has already been reduced,
                                                    // so a value of 1 means this is the last extension,
                                                    // and it may use all 15 slots.
                                                    int len = clearedNumbOfKeyElements == 1 ? extensionKeyListSpace : extensionKeyListSpace - 1;
                                                    newCollect1 = new HashSet<>();
                                                    while (j < len && newKeyListElementsIndex < newKeyListElementsSize) {
                                                        int val = newKeyListElements.get(newKeyListElementsIndex++).getId();
                                                        // Keys that already list this extension as a parent,
                                                        // or that were seen earlier in this pass, are not
                                                        // touched again, so the same id is never appended
                                                        // twice.
                                                        if (!collect.contains(val) && !newCollect1.contains(val)) {
                                                            resultSet = connection2.query("SELECT KG_PARENTS FROM KR_KEYS WHERE ID=" + val);
                                                            if (resultSet.next()) {
                                                                String p = resultSet.getString("KG_PARENTS");
                                                                StringBuilder parents = new StringBuilder(p == null ? "" : p);
                                                                if (parents.length() > 0)
                                                                    parents.append(",");
                                                                parents.append(extListParentId);
                                                                // The regex strips a leading comma, a trailing comma
                                                                // and runs of two or more commas left over from
                                                                // empty stored values.
                                                                connection2.update("UPDATE KR_KEYS SET KG_PARENTS='" + parents.toString().replaceAll(",{2,}|,$|^,", "") + "' WHERE ID=" + val);
                                                            }
                                                        }
                                                        // Duplicates are still counted in j, so a repeated
                                                        // key takes up a slot in this extension.
                                                        newCollect1.add(val);
                                                        j++;
                                                    }
                                                    // Keys that pointed at this extension before but are
                                                    // no longer placed in it lose the extension id from
                                                    // KG_PARENTS. Empty entries are dropped as well.
                                                    for (int ki : collect) {
                                                        if (!newCollect1.contains(ki)) {
                                                            resultSet = connection2.query("SELECT KG_PARENTS FROM KR_KEYS WHERE ID=" + ki);
                                                            if (resultSet.next()) {
                                                                String p = resultSet.getString("KG_PARENTS");
                                                                if (p != null) {
                                                                    int finalExtListParentId = extListParentId;
                                                                    String kgParents = Arrays.stream(p.split(",")).filter(item -> !item.equals(String.valueOf(finalExtListParentId)) && !item.isEmpty()).map(String::valueOf).collect(Collectors.joining(","));
                                                                    connection2.update("UPDATE KR_KEYS SET KG_PARENTS='" + kgParents + "' WHERE ID=" + ki);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            StringBuilder query = new StringBuilder();
                                            query.append("DELETE FROM KR_KEYS WHERE ID IN (");
                                            int initialLen = query.length();
                                            // Extensions from the old chain beyond those reused
                                            // above are no longer needed. Their ids are taken off
                                            // every key's KG_PARENTS, and the extension rows
                                            // themselves are then deleted in one statement.
                                            while (numbOfKeyElements < keyListExtensions.size()) {
                                                int extensionId1 = keyListExtensions.get(numbOfKeyElements++);
                                                resultSet = connection.query("SELECT ID, KG_PARENTS FROM KR_KEYS WHERE KG_PARENTS LIKE '%" + extensionId1 + "%'");
                                                while (resultSet.next()) {
                                                    int id = resultSet.getInt("ID");
                                                    String parents = Arrays.stream(resultSet.getString("KG_PARENTS").split(",")).filter(p -> !p.isEmpty() && !p.equals(String.valueOf(extensionId1))).map(String::toString).collect(Collectors.joining(","));
                                                    connection2.update("UPDATE KR_KEYS SET KG_PARENTS='" + parents + "' WHERE ID = " + id);
                                                }
                                                query.append(extensionId1).append(",");
                                            }
                                            // The DELETE runs only if at least one id was
                                            // appended. If none were, it would be left as the bare
                                            // "IN (" prefix.
                                            if (query.length() != initialLen) {
                                                // Removes the trailing comma after the last id.
                                                query.delete(query.length() - 1, query.length());
                                                query.append(")");
                                                connection.update(query.toString());
                                            }
                                            query.setLength(0);

                                            /*
                                            Here, we configure to server's database the list of keys saved in the "original" key list,
                                            if there is maximum 15 keys, or
                                            the key list that is extended as maximum 14 keys, and other keys are put in the extension key lists.
                                             */

                                        /*
                                        Get set of key ids which already have a parent equal to key list id
                                         */
                                            query.append("SELECT ID, TYPE, KG_KEYLIST_TEXT_INDEX FROM KR_KEYS WHERE KG_PARENTS LIKE '%").append(klod.getId()).append("%'");
                                            // The same substring LIKE is used here without an
                                            // exact check, so collect may also hold keys whose
                                            // parents only contain klod's id as part of a longer
                                            // number.
                                            resultSet = connection.query(query.toString());
                                            collect = new HashSet<>();
                                            while (resultSet.next()) {
                                                collect.add(resultSet.getInt("ID"));
                                            }
                                        /*
                                        Make all key ids in key list contain parent equal to key list id,
                                        and all ids not in key list not to have such parent in its KG_PARENTS field,
                                        where there are multiple parents separated by comma.
                                         */
                                            int len = newKeyListElementsSize > 15 ? 14 : 15;
                                            newCollect1 = new HashSet<>();
                                            i = 0;
                                            newKeyListElementsIndex = 0;
                                            StringBuilder parents = null;
                                            while (i < len && newKeyListElementsIndex < newKeyListElementsSize) {
                                                int val = newKeyListElements.get(newKeyListElementsIndex++).getId();
                                                if (!collect.contains(val) && !newCollect1.contains(val)) {
                                                    resultSet = connection2.query("SELECT KG_PARENTS FROM KR_KEYS WHERE ID=" + val);
                                                    if (resultSet.next()) {
                                                        String p = resultSet.getString("KG_PARENTS");
                                                        parents = new StringBuilder(p == null ? "" : p);
                                                        if (parents.length() > 0)
                                                            parents.append(",");
                                                        parents.append(klod.getId());
                                                        connection2.update("UPDATE KR_KEYS SET KG_PARENTS='" + parents.toString().replaceAll(",{2,}|,$|^,", "") + "' WHERE ID=" + val);
                                                    }
                                                }
                                                newCollect1.add(val);
                                                i++;
                                            }
                                            // Keys that were linked to this key list but are no
                                            // longer among its first len elements have its id
                                            // removed from KG_PARENTS.
                                            for (int ki : collect) {
                                                if (!newCollect1.contains(ki)) {
                                                    resultSet = connection2.query("SELECT KG_PARENTS FROM KR_KEYS WHERE ID=" + ki);
                                                    if (resultSet.next()) {
                                                        String p = resultSet.getString("KG_PARENTS");
                                                        if (p != null) {
                                                            int finalExtListParentId = klod.getId();
                                                            String kgParents = Arrays.stream(p.split(",")).filter(item -> !item.equals(String.valueOf(finalExtListParentId)) && !item.isEmpty()).map(String::valueOf).collect(Collectors.joining(","));
                                                            connection2.update("UPDATE KR_KEYS SET KG_PARENTS='" + kgParents + "' WHERE ID=" + ki);
                                                        }
                                                    }
                                                }
                                            }

										/*
										Reload key lists panel.
										 */
                                            keyListsPanel.reloadAll();

										/*
										Notify that the server's database was updated.
										 */
                                            notifyServerDbUpdated();

										/*
										Disable buttons until the next change.
										*/
                                            enableButtons(false);

										/*
										Refresh the settings of the selected key authorisation.
										*/
                                            keyAuthPanel.keyAuthSettingsPanel.updateData(keyAuthPanel.keyAuthTablePanel.getSelectedKeyAuth());
                                        } catch (SQLException ex) {
                                            // A failure part way through is only logged. The
                                            // statements that already ran stay in the database,
                                            // because none of the shown code groups them together.
                                            Common.logException(ex);
                                        } finally {
										/*
										Return the connections back to the pool.
										 */
                                            SqlPool.release(connection);
                                            // Both connections are always returned, on success and
                                            // on failure. The second one is needed because its
                                            // queries run while a result set on the first is still
                                            // being read.
                                            SqlPool.release(connection2);
                                        }
									}
								}
						);
				add(bApplyChanges);
				add(Box.createHorizontalStrut(3));
				bCancelChanges = new JButton(Common.getStr("KeyGuard.KeyRackSettingsButtonsPanel.bCancelChanges.Text"));
				bCancelChanges.setMaximumSize(new Dimension(120, 60));
				bCancelChanges.addActionListener
						(
								new ActionListener() {

									@Override
									public void actionPerformed(ActionEvent e)
									{
                                        /*
                                        Re-display data of the selected key list, dropping the changes made by the user.
                                         */
										keyListSettingsPanel.updateData(keyListsPanel.keyListsTablePanel.getSelectedKeyList());

                                        /*
										Disable buttons until the next change.
										*/
										enableButtons(false);
									}
								}
						);
				add(bCancelChanges);

				add(Box.createHorizontalStrut(20));

				// The buttons start disabled and are only enabled by a later change.
				enableButtons(false);
			}

			/**
			 * Enables or disables the apply changes and cancel changes buttons.
			 */
			public void enableButtons(boolean b)
			{
				bApplyChanges.setEnabled(b);
				bCancelChanges.setEnabled(b);
			}

			public Dimension getPreferredSize()
			{
				Container parent = this.getParent();
				if (parent == null) {
					return new Dimension(0, 0);
				} else {
					// The panel has a fixed height of 40 and stretches to the parent's width. It
					// reports zero size until it has been added to a parent.
					return new Dimension(parent.getWidth(), 40);
				}
			}

			public Dimension getMaximumSize()
			{
				// Returning the preferred size keeps BoxLayout from growing the panel beyond the
				// parent's width and 40 pixels.
				return getPreferredSize();
			}

		}
    }

	private class KeyAuthPanel extends JPanel
	{
		public final int KEY_AUTH_SIZE = 16;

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
    private class KeyAuthTableButtonsPanel extends JPanel {
      private ToolButton          bAddKeyAuth;
      private ToolButton          bRemoveKeyAuth;
      public KeyAuthTableButtonsPanel() {
        super();
        setLayout(new BoxLayout(this,BoxLayout.X_AXIS));
        add(Box.createHorizontalStrut(5));
        bAddKeyAuth = new ToolButton("add-item");
        bAddKeyAuth.setFocusPainted(false);
        bAddKeyAuth.setMinimumSize(new Dimension(50,30));
        bAddKeyAuth.setPreferredSize(new Dimension(50,30));
        bAddKeyAuth.setMaximumSize(new Dimension(50,30));
        bAddKeyAuth.addActionListener(e -> {
          onAddNewKeyAuthButtonClicked();
        });
        add(bAddKeyAuth);
        add(Box.createHorizontalStrut(3));
        bRemoveKeyAuth = new ToolButton("del-item");
        bRemoveKeyAuth.setFocusPainted(false);
        bRemoveKeyAuth.setMinimumSize(new Dimension(50,30));
        bRemoveKeyAuth.setPreferredSize(new Dimension(50,30));
        bRemoveKeyAuth.setMaximumSize(new Dimension(50,30));
        bRemoveKeyAuth.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            int krId = krComboBoxPanel.getSelectedKeyRackId();
            int kaId = keyAuthTablePanel.getSelectedKeyAuthId();
            // A selection id of -1 with a named holder means an entry that was only added in
            // memory and never saved; it is dropped locally and no database call is made.
            if (kaId == -1 && keyAuthTablePanel.holder != null && keyAuthTablePanel.holder.getName() != null) {
              keyAuthTablePanel.deleteHolder();
              keyAuthSettingsButtonsPanel.enableButtons(false);
              return;
            }
            // Ids below 1 mean no key rack or no stored entry is selected, so nothing is deleted
            // and the confirmation is never shown.
            if (krId < 1 || kaId < 1 || !Common.askConfirm(MainWindow.get(), Common.getStr("KeyGuard.TimeZonesTableButtonsPanel.bRemoveKeyAuth.Confirmation")))
              return;

            SqlConnection connection = SqlPool.alloc();
            try {
              // Accounts that point at the removed entry are set to KEY_AUTH_ID=0 first, so none
              // keeps a reference to a row that the DELETE below removes.
              connection.update("UPDATE KR_KG_KEY_ACCOUNTS SET KEY_AUTH_ID=0 WHERE KEY_AUTH_ID="+kaId);
              Set<Integer> idsToRemove = new HashSet<>();
              idsToRemove.add(kaId);
              // Rows come ordered by TYPE, then ID, and the scan is a single pass, so an entry is
              // only caught when the entry it refers to through RULE_ID was already added to
              // idsToRemove earlier in the scan.
              ResultSet    resultSet = connection.query("SELECT ID, RULE_ID, TYPE FROM KR_KG_KEY_AUTH WHERE KEYRACK_ID="+krId+" ORDER BY TYPE ASC, ID ASC");
              StringBuilder inCondition = new StringBuilder("IN(");
              inCondition.append(kaId).append(',');
              // collect every entry that refers to an entry already marked for removal
              while (resultSet.next()) {
                int id = resultSet.getInt("ID");
                int ruleId = resultSet.getInt("RULE_ID");
                if (idsToRemove.contains(ruleId)) {
                  inCondition.append(id).append(',');
                  idsToRemove.add(id);
                }
              }
              // The list always holds at least kaId, so dropping the trailing comma never leaves
              // an empty "IN()"; for example kaId 7 with one dependent entry 12 gives "IN(7,12)".
              inCondition.deleteCharAt(inCondition.length() - 1);
              inCondition.append(')');
              // The same list is matched against both ID and RULE_ID, so rows that point at any
              // removed entry go too, even when the ordered scan reached them before their target.
              connection.update("DELETE FROM KR_KG_KEY_AUTH WHERE ID "+inCondition.toString()+" OR RULE_ID "+inCondition.toString());

              // Lists and settings are reloaded only after the server has been notified; after
              // removal no entry is selected, so the settings buttons stay disabled.
              notifyServerDbUpdated();
              keyListsPanel.reloadAll();
              keyAuthPanel.reloadAll();
              keyAuthPanel.keyAuthSettingsPanel.updateData(keyAuthPanel.keyAuthTablePanel.getSelectedKeyAuth());
              keyAuthSettingsButtonsPanel.enableButtons(false);
            }
            catch(SQLException ex) {
              Common.logException(ex);
            }
            finally {
              // The pooled connection is released on both success and SQLException.
              SqlPool.release(connection);
              connection = null;
            }
          }
        });
        add(bRemoveKeyAuth);
        add(Box.createHorizontalStrut(20));
        add(Box.createHorizontalGlue());
        bAddKeyAuth.setEnabled(false);
        bRemoveKeyAuth.setEnabled(false);
      }
      private void onAddNewKeyAuthButtonClicked() {
        // Without a server connection the key racks are reloaded and no dialog opens.
        if (!Server.get().isConnected()) {
          keyRacksPanel.reloadAll();
          Common.info(MainWindow.get(), Common.getStr("Common.noSphinxd"));
          return;
        }
        // Adding an entry needs at least one time zone to exist.
        if (timeZonesPanel.isEmptyTzData()) {
          Common.error(MainWindow.get(), Common.getStr("KeyGuard.NeedAddTimeZone"));
          return;
        }
        // The dialog only opens when pending edits in the table could be applied; a false result
        // keeps the current state.
        if (keyAuthPanel.keyAuthTablePanel.applyUnsavedChanges()) {
          AddKeyAuthDialog akad = new AddKeyAuthDialog();
          akad.setVisible(true);
        }
      }
      public void enableButtons(boolean enabled) {
        bAddKeyAuth.setEnabled(enabled);
        bRemoveKeyAuth.setEnabled(enabled);
      }
      private class AddKeyAuthDialog extends TCDialog {
        private JLabel              lName = new JLabel(Common.getStr("KeyGuard.KeyAuthSettingsPanel.lName.Text"));
        private JTextField          tfName = new TextFieldWithContextMenu();
        private EmptyValidator      nameValidator;
        private DocumentListener    documentListener;
        private JButton             okButton = new JButton(Common.getStr("KeyGuard.OkButton.Text"));
        private JButton             cancelButton;
        public AddKeyAuthDialog() {
          super(MainWindow.get(), Common.getStr("KeyGuard.AddKeyAuthDialog.Title"));
          okButton.setPreferredSize(new Dimension(140,30));
          ActionListener okButtonListener = (e -> onOkButtonClicked());
          okButton.addActionListener(okButtonListener);
          // Enter triggers OK from anywhere in the dialog, but only while the button is enabled.
          okButton.registerKeyboardAction(okButtonListener,KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false),JComponent.WHEN_IN_FOCUSED_WINDOW);
          okButton.setEnabled(false);
          cancelButton = new JButton(Common.getStr("KeyGuard.CancelButton.Text"));
          cancelButton.setPreferredSize(new Dimension(140,30));
          cancelButton.addActionListener(e -> onCancelButtonClicked());
          // OK stays disabled until the validator accepts the name; it is checked again on every
          // document change.
          nameValidator = new EmptyValidator(23);
          nameValidator.bindTo(tfName);
          documentListener = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) { okButton.setEnabled(nameValidator.validate()); }
            @Override
            public void removeUpdate(DocumentEvent e) { okButton.setEnabled(nameValidator.validate()); }
            @Override
            public void changedUpdate(DocumentEvent e) { okButton.setEnabled(nameValidator.validate()); }
          };
          tfName.getDocument().addDocumentListener(documentListener);
          setLayout(new GridBagLayout());
          GridBagConstraints gbc = new GridBagConstraints();
          gbc.gridx=0;gbc.gridy=0;gbc.gridwidth=1;gbc.gridheight=1;gbc.anchor=GridBagConstraints.EAST;gbc.insets.bottom=15;gbc.insets.right=5;gbc.insets.left=2;gbc.insets.top=5;
          add(lName,gbc);
          gbc.gridx=1;gbc.anchor=GridBagConstraints.WEST;gbc.fill=GridBagConstraints.BOTH;gbc.insets.right=2;gbc.insets.left=0;
          add(tfName,gbc);
          gbc.gridx=0;gbc.gridy=1;gbc.anchor=GridBagConstraints.CENTER;gbc.insets.bottom=1;gbc.insets.right=1;gbc.insets.left=1;gbc.insets.top=1;
          add(okButton,gbc);
          gbc.gridx=1;gbc.gridy=1;
          add(cancelButton,gbc);
          pack();
          center();
        }
        private void onOkButtonClicked() {
          int krId = krComboBoxPanel.getSelectedKeyRackId();
          // The name is trimmed before the uniqueness check and before it is stored, so leading
          // and trailing spaces never count toward a duplicate.
          if (!checkKeyAuthNameUnique(krId,0,tfName.getText().trim()))
            return;
          // A holder with no name is a fresh one and is appended with id -1; a named one is only
          // renamed, which stops it being added to the list twice.
          final boolean newHolder = keyAuthTablePanel.holder.getName() == null;
          keyAuthTablePanel.holder.setName(tfName.getText().trim());
          if (newHolder) {
            keyAuthTablePanel.holder.setId(-1);
            keyAuthTablePanel.keyAuthOverviewList.add(keyAuthTablePanel.holder);
          }
          keyAuthPanel.keyAuthTablePanel.keyAuthTableModel.fireTableDataChanged();
          // Id -1 marks the unsaved entry, so this selects the row just added or renamed.
          keyAuthPanel.keyAuthTablePanel.selectWithId(-1);
          keyAuthSettingsPanel.clearData();
          keyAuthSettingsPanel.tfName.setText(keyAuthTablePanel.holder.getName());
          // The last selection is recorded after the settings fields are cleared and refilled, so
          // later change tracking starts from this entry.
          keyAuthTablePanel.lastSelectedKeyAuth = keyAuthPanel.keyAuthTablePanel.getSelectedKeyAuth();
          keyAuthSettingsPanel.tfName.setText(keyAuthTablePanel.holder.getName());
          keyAuthSettingsButtonsPanel.enableButtons(true);
          dispose();
        }
        private void onCancelButtonClicked() {
          // Cancel reloads from the database and drops any unsaved holder state.
          keyAuthPanel.reloadAll();
          dispose();
        }
      }
    }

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
                    KeyElementOverviewData kleod = getSelectedKeyAuthElement();
                    // -1 means no element is selected.
                    return (kleod == null) ? -1 : kleod.getId();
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

        private class KeyAuthSettingsButtonsPanel extends JPanel {
            private JButton bApplyChanges;
            private JButton bCancelChanges;

            public KeyAuthSettingsButtonsPanel() {
                setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
                add(Box.createHorizontalStrut(5));
                add(Box.createHorizontalGlue());
                bApplyChanges = new JButton(Common.getStr("KeyGuard.KeyRackSettingsButtonsPanel.bApplyChanges.Text"));
                bApplyChanges.setMaximumSize(new Dimension(120,60));
                bApplyChanges.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        KeyAuthOverviewData kaod = keyAuthTablePanel.lastSelectedKeyAuth;
                        // This does nothing without a saved-name selection or a server connection.
                        // The checks that follow stop the save and tell the user what to fix.
                        if(kaod == null || kaod.getName() == null || !Server.get().isConnected()) {
                            return;
                        }
                        else if(!keyAuthSettingsPanel.validateName()) {
                            Common.info(MainWindow.get(), Common.getStr("KeyGuard.FixKeyAuthNameBeforeApply"));
                            return;
                        }
                        else if(!keyAuthSettingsPanel.validateEntries()) {
                            Common.info(MainWindow.get(), Common.getStr("KeyGuard.FixKeyAuthEntriesBeforeApply"));
                            return;
                        }
                        else if(!checkKeyAuthNameUnique(krComboBoxPanel.getSelectedKeyRackId(), kaod.getId(), keyAuthSettingsPanel.getKeyAuthName())) {
                            return;
                        }

                        SqlConnection connection = SqlPool.alloc();
                        try {
                            // An id of -1 marks the unsaved placeholder row. It is inserted as a
                            // new main rule, and its generated id is then taken from the same
                            // connection.
                            if(kaod.getId() == -1) {
                                KeyAuthOverviewData holderCopy = new KeyAuthOverviewData();
                                holderCopy.setName(keyAuthSettingsPanel.getKeyAuthName());
                                // Single quotes in the name are doubled so it fits in the SQL
                                // literal. String.valueOf turns a null name into the text "null".
                                connection.update("INSERT INTO KR_KG_KEY_AUTH (TYPE,KEYRACK_ID,NAME) VALUES ('KEY_AUTH_RULE',"
                                        + krComboBoxPanel.getSelectedKeyRackId() + ",'"
                                        + String.valueOf(keyAuthSettingsPanel.getKeyAuthName()).replace("'", "''") + "')");
                                holderCopy.setId(connection.queryLastAutoId("KR_KG_KEY_AUTH"));
                                keyAuthTablePanel.keyAuthOverviewList.add(holderCopy);
                                keyAuthTablePanel.lastSelectedKeyAuth = holderCopy;
                                // The placeholder row is pointed at the stored id, so the reload
                                // treats it as a saved entry.
                                keyAuthTablePanel.holder.setName(null);
                                keyAuthTablePanel.holder.setId(holderCopy.getId());
                                kaod = holderCopy;
                            }
                            else if(!kaod.getName().equals(keyAuthSettingsPanel.getKeyAuthName())) {
                                connection.update("UPDATE KR_KG_KEY_AUTH SET NAME='"
                                        + String.valueOf(keyAuthSettingsPanel.getKeyAuthName()).replace("'", "''") + "' WHERE ID=" + kaod.getId());
                            }
                            List<Integer> ruleExtensions = new ArrayList<Integer>();
                            ResultSet resultSet;
                            int extensionId;
                            // This walks the existing extension chain, starting from the main
                            // rule. Each query asks for the child rule of the extension just
                            // found, and the walk stops when a rule has no child. ruleExtensions
                            // ends up in chain order, so index i is the i-th extension.
                            for(resultSet = connection.query("SELECT ID FROM KR_KG_KEY_AUTH WHERE RULE_ID=" + kaod.getId()
                                    + " AND TYPE='KEY_AUTH_RULE'"); resultSet.next();
                                resultSet = connection.query("SELECT ID FROM KR_KG_KEY_AUTH WHERE RULE_ID=" + extensionId
                                        + " AND TYPE='KEY_AUTH_RULE'")) {
                                extensionId = resultSet.getInt("ID");
                                ruleExtensions.add(extensionId);
                            }

                            StringBuilder query = new StringBuilder();
                            List<KeyElementOverviewData> keyAuthElements = keyAuthSettingsPanel.keyAuthElementsTablePanel.getKeyAuthElements();
                            List<TzOverviewData> keyAuthElementsTz = keyAuthSettingsPanel.keyAuthElementsTablePanel.getKeyAuthElementsTz();
                            int totalElements = keyAuthElements.size();
                            int lastAliveExtensionIndex = 0;
                            Set<KeyAuthRuleElementOverviewData> existingAuthElements = null;
                            Set<KeyAuthRuleElementOverviewData> insertedAuthElements = null;

                            // Elements are split into a chain of rules. When there are more than
                            // 16, the main rule keeps 15 and each extension hangs off the previous
                            // rule through RULE_ID. For example, 40 elements give a main rule with
                            // 15, a first extension with 15 and a second extension with 10. With
                            // 31 elements, the single extension holds 16.
                            if(totalElements > 16) {
                                int extraElements = totalElements - 15;
                                int extRuleParentId = kaod.getId();
                                // The size is above 16 here, so this is 15, the first element
                                // after those kept by the main rule.
                                int elementIndex = 15 % keyAuthElements.size();
                                KeyAuthRuleElementOverviewData kareod;
                                int ruleLimit;
                                TzOverviewData tod;
                                int added;
                                int initialLen;
                                int dueqInitialLen;
                                StringBuilder deleteUnusedElementsQuery;
                                Iterator<KeyAuthRuleElementOverviewData> existingIterator;

                                while(extraElements > 1) {
                                    existingAuthElements = new HashSet<KeyAuthRuleElementOverviewData>();
                                    // An existing extension at this chain position is reused, and
                                    // its current elements are loaded for comparison. Otherwise a
                                    // new extension is created under the previous rule, because
                                    // extRuleParentId still holds that rule's id. A new extension
                                    // starts with an empty set.
                                    if(ruleExtensions.size() > lastAliveExtensionIndex) {
                                        extRuleParentId = ruleExtensions.get(lastAliveExtensionIndex);
                                        resultSet = connection.query("SELECT ID, KEYS_ID, TZ_ID FROM KR_KG_KEY_AUTH WHERE TYPE='KEY_AUTH_RULE_ELEMENT' AND RULE_ID=" + extRuleParentId + " ORDER BY KEYS_ID ASC");
                                        while(resultSet.next())
                                            existingAuthElements.add(new KeyAuthRuleElementOverviewData(resultSet));
                                    }
                                    else {
                                        connection.update(String.format("INSERT INTO KR_KG_KEY_AUTH (TYPE,KEYRACK_ID,RULE_ID) VALUES ('KEY_AUTH_RULE',%d,%d)"
                                                , krComboBoxPanel.getSelectedKeyRackId(), extRuleParentId));
                                        extRuleParentId = connection.queryLastAutoId("KR_KG_KEY_AUTH");
                                    }

                                    extraElements = extraElements - 15;
                                    ++lastAliveExtensionIndex;
                                    // The last extension in the chain needs no link to a further
                                    // rule, so it may hold 16 elements. Every other extension
                                    // holds 15.
                                    ruleLimit = (extraElements == 1) ? 16 : 15;
                                    added = 0;

                                    insertedAuthElements = new HashSet<KeyAuthRuleElementOverviewData>();
                                    query.setLength(0);
                                    query.append("INSERT INTO KR_KG_KEY_AUTH (TYPE,KEYS_ID,TZ_ID,RULE_ID,KEYRACK_ID) VALUES ");
                                    initialLen = query.length();
                                    for(; added < ruleLimit && elementIndex < totalElements; ++elementIndex, ++added) {
                                        kareod = new KeyAuthRuleElementOverviewData();
                                        kareod.setKeysId(keyAuthElements.get(elementIndex).getId());
                                        tod = keyAuthElementsTz.get(elementIndex);
                                        kareod.setTzId(tod == null ? 0 : tod.getId());
                                        // Only key/time-zone pairs that are neither stored already
                                        // nor queued in this batch are inserted. A missing time
                                        // zone is stored as 0.
                                        if(!existingAuthElements.contains(kareod) && !insertedAuthElements.contains(kareod)) {
                                            query.append("(")
                                                    .append("'KEY_AUTH_RULE_ELEMENT'").append(",")
                                                    .append(kareod.getKeysId()).append(",")
                                                    .append(kareod.getTzId()).append(",")
                                                    .append(extRuleParentId).append(",")
                                                    .append(krComboBoxPanel.getSelectedKeyRackId())
                                                    .append(")").append(",");
                                        }
                                        // A pair is recorded even when it was not inserted,
                                        // because it already exists or repeats an earlier one. The
                                        // delete step then keeps it. Repeated or existing pairs
                                        // still use up one of the rule's slots.
                                        insertedAuthElements.add(kareod);
                                    }

                                    // If every pair already existed, nothing was appended, and no
                                    // INSERT with an empty VALUES list is sent.
                                    if(initialLen != query.length()) {
                                        // This drops the trailing comma left by the last appended
                                        // row.
                                        query.delete(query.length() - 1, query.length());
                                        connection.update(query.toString());
                                    }

                                    // Stored pairs of this rule that are no longer in the edited
                                    // list are removed. The final ") OR " is cut back to ")"
                                    // before the query runs.
                                    deleteUnusedElementsQuery = new StringBuilder("DELETE FROM KR_KG_KEY_AUTH WHERE TYPE='KEY_AUTH_RULE_ELEMENT' AND RULE_ID=" + extRuleParentId + " AND (");
                                    dueqInitialLen = deleteUnusedElementsQuery.length();
                                    existingIterator = existingAuthElements.iterator();
                                    while(existingIterator.hasNext()) {
                                        kareod = existingIterator.next();
                                        if(!insertedAuthElements.contains(kareod)) {
                                            deleteUnusedElementsQuery.append("(KEYS_ID=").append(kareod.getKeysId()).append(" AND TZ_ID=")
                                                    .append(kareod.getTzId()).append(") OR ");
                                        }
                                    }

                                    if(dueqInitialLen != deleteUnusedElementsQuery.length()) {
                                        // This removes the trailing " OR " (4 characters).
                                        deleteUnusedElementsQuery.delete(deleteUnusedElementsQuery.length() - 4, deleteUnusedElementsQuery.length());
                                        deleteUnusedElementsQuery.append(")");
                                        connection.update(deleteUnusedElementsQuery.toString());
                                    }
                                }
                            }

                            query.setLength(0);
                            query.append("DELETE FROM KR_KG_KEY_AUTH WHERE ID IN (");
                            int initialLen = query.length();
                            int extensionId1;
                            // Any stored extensions beyond the ones used now are surplus, for
                            // example after elements were removed.
                            for(; lastAliveExtensionIndex < ruleExtensions.size(); ++lastAliveExtensionIndex) {
                                extensionId1 = ruleExtensions.get(lastAliveExtensionIndex);
                                query.append(extensionId1).append(",");
                            }

                            if(query.length() != initialLen) {
                                // This turns "... IN (a,b," into "... IN (a,b) OR RULE_ID IN
                                // (a,b)". The surplus extension rows and the rows attached to them
                                // are deleted in one statement.
                                query.delete(query.length() - 1, query.length())
                                        .append(") OR RULE_ID IN ").append(query.substring(query.lastIndexOf("("), query.lastIndexOf(")") + 1));
                                connection.update(query.toString());
                            }

                            query.setLength(0);
                            query.append("SELECT ID, KEYS_ID, TZ_ID FROM KR_KG_KEY_AUTH WHERE TYPE='KEY_AUTH_RULE_ELEMENT' AND RULE_ID=")
                                    .append(kaod.getId()).append(" ORDER BY KEYS_ID ASC");
                            resultSet = connection.query(query.toString());
                            existingAuthElements = new HashSet<KeyAuthRuleElementOverviewData>();
                            KeyAuthRuleElementOverviewData kd;
                            while(resultSet.next()) {
                                kd = new KeyAuthRuleElementOverviewData(resultSet);
                                existingAuthElements.add(kd);
                            }

                            query.setLength(0);
                            query.append("INSERT INTO KR_KG_KEY_AUTH (TYPE,KEYS_ID,TZ_ID,RULE_ID,KEYRACK_ID) VALUES ");
                            initialLen = query.length();
                            // The main rule keeps 15 elements when extensions follow and 16 when
                            // it stands alone, matching the split above.
                            int ruleLimit = (totalElements > 16) ? 15 : 16;
                            KeyAuthRuleElementOverviewData kareod;
                            int added = 0;
                            insertedAuthElements = new HashSet<KeyAuthRuleElementOverviewData>();
                            for(int elementIndex = 0; added < ruleLimit && elementIndex < keyAuthElements.size(); ++elementIndex, ++added) {
                                kareod = new KeyAuthRuleElementOverviewData();
                                kareod.setKeysId(keyAuthElements.get(elementIndex).getId());
                                TzOverviewData tod = keyAuthElementsTz.get(elementIndex);
                                kareod.setTzId(tod == null ? 0 : tod.getId());
                                if(!existingAuthElements.contains(kareod) && !insertedAuthElements.contains(kareod)) {
                                    query.append("(").append("'KEY_AUTH_RULE_ELEMENT'").append(",")
                                            .append(kareod.getKeysId()).append(",")
                                            .append(kareod.getTzId()).append(",").append(kaod.getId()).append(",")
                                            .append(krComboBoxPanel.getSelectedKeyRackId())
                                            .append(")").append(",");
                                }

                                insertedAuthElements.add(kareod);
                            }

                            if(query.length() != initialLen) {
                                query.delete(query.length() - 1, query.length());
                                connection.update(query.toString());
                            }

                            StringBuilder deleteUnusedElementsQuery = new StringBuilder("DELETE FROM KR_KG_KEY_AUTH WHERE TYPE='KEY_AUTH_RULE_ELEMENT' AND RULE_ID=" + kaod.getId() + " AND (");
                            int dueqInitialLen = deleteUnusedElementsQuery.length();
                            Iterator<KeyAuthRuleElementOverviewData> existingIterator = existingAuthElements.iterator();
                            while(existingIterator.hasNext()) {
                                kareod = existingIterator.next();
                                if(!insertedAuthElements.contains(kareod)) {
                                    deleteUnusedElementsQuery.append("(KEYS_ID=").append(kareod.getKeysId()).append(" AND TZ_ID=")
                                            .append(kareod.getTzId()).append(") OR ");
                                }
                            }

                            if(dueqInitialLen != deleteUnusedElementsQuery.length()) {
                                deleteUnusedElementsQuery.delete(deleteUnusedElementsQuery.length() - 4, deleteUnusedElementsQuery.length());
                                deleteUnusedElementsQuery.append(")");
                                connection.update(deleteUnusedElementsQuery.toString());
                            }

                            List<Integer> ruleElementIDs = new ArrayList<Integer>();
                            // The same list collects rule ids and element ids. This way the
                            // confirm flags are written to the main rule, every extension and
                            // every element.
                            fillRule(kaod.getId(), ruleElementIDs, ruleElementIDs);
                            query.setLength(0);
                            query.append("UPDATE KR_KG_KEY_AUTH SET CONFIRM_FR=")
                                    .append(keyAuthSettingsPanel.confirmFR.isSelected() ? 1 : 0)
                                    .append(", CONFIRM_OPR=").append(keyAuthSettingsPanel.confirmOPR.isSelected() ? 1 : 0)
                                    .append(" WHERE ID IN (");
                            Iterator<Integer> tKIter = ruleElementIDs.iterator();

                            while(tKIter.hasNext()) {
                                int ruleElementID = tKIter.next();
                                query.append(ruleElementID).append(",");
                            }

                            // The list is never empty, because fillRule adds the main rule id
                            // first. The trailing comma is always there to replace.
                            query.delete(query.length() - 1, query.length()).append(")");
                            connection.update(query.toString());
                            // The tab is reloaded and the server is told about the change before
                            // the buttons are disabled. After an SQLException, only a log entry is
                            // written, and the buttons stay enabled.
                            keyAuthPanel.reloadAll();
                            KeyGuardTabPanel.notifyServerDbUpdated();
                            enableButtons(false);
                        } catch (SQLException sqlException) {
                            Common.logException(sqlException);
                        } finally {
                            // The pooled connection is returned on every path, including failures.
                            SqlPool.release(connection);
                            connection = null;
                        }
                    }
                });
                add(bApplyChanges);
                add(Box.createHorizontalStrut(3));
                bCancelChanges = new JButton(Common.getStr("KeyGuard.KeyRackSettingsButtonsPanel.bCancelChanges.Text"));
                bCancelChanges.setMaximumSize(new Dimension(120,60));
                bCancelChanges.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Cancelling an unsaved new entry (id -1) removes its placeholder row.
                        // Then the form is refilled from whatever is selected afterwards.
                        KeyAuthOverviewData kaod = keyAuthPanel.keyAuthTablePanel.getSelectedKeyAuth();
                        if(kaod != null && kaod.getId() == -1) {
                            keyAuthTablePanel.deleteHolder();
                        }
                        keyAuthSettingsPanel.updateData(keyAuthPanel.keyAuthTablePanel.getSelectedKeyAuth());
                        enableButtons(false);
                    }
                });
                add(bCancelChanges);
                add(Box.createHorizontalStrut(20));
                enableButtons(false);
            }

            public void enableButtons(boolean enabled) {
                bApplyChanges.setEnabled(enabled);
                bCancelChanges.setEnabled(enabled);
            }

            @Override
            public Dimension getPreferredSize() {
                Container parent = getParent();
                if(parent == null) return new Dimension(0,0);

                return new Dimension(parent.getWidth(), 40);
            }

            @Override
            public Dimension getMaximumSize() {
                return getPreferredSize();
            }
        }

        /**
         * Time zones are refreshed first, so the element table can show them. The table is
         * reloaded before the form, so the form reads the new selection.
         */
        private void reloadAll() {
            keyAuthSettingsPanel.keyAuthElementsTablePanel.updateTzData();
            keyAuthTablePanel.updateDataFromDB();
            keyAuthSettingsPanel.updateData(keyAuthTablePanel.getSelectedKeyAuth());
        }

        public void loadSession() {
            // The reload is deferred to the Swing event thread.
            SwingUtilities.invokeLater(() -> reloadAll());
        }
	}

    public void saveSession() {
        keyRacksPanel.saveSession();
    }

    public void loadSession() {
        keyRacksPanel.loadSession();
        timeZonesPanel.loadSession();
        keyListsPanel.loadSession();
        keyAuthPanel.loadSession();
    }

    @Override
    public void call(String param) {
    }

    @Override
    public void onAsyncReceived(Message message) {
        try {
            // The first int gives the notification type. Type 5 carries two more ints: the key
            // rack id, then the connection status id.
            int type = message.extractInt();
            // types 1 and 2 need no handling here
            if(type == 3) {
                switch(tabbedPane.getSelectedIndex()) {
                    case 0: SwingUtilities.invokeLater(() -> keyRacksPanel.reloadAll()); break;
                    case 1: SwingUtilities.invokeLater(() -> keyListsPanel.reloadAll()); break;
                    case 2: SwingUtilities.invokeLater(() -> timeZonesPanel.reloadAll()); break;
                    case 3: SwingUtilities.invokeLater(() -> keyAuthPanel.reloadAll()); break;
                }
            }
            else if(type == 4) {
                // Types 4 and 5 run on the calling thread, without invokeLater.
                keyRacksPanel.keyRacksTablePanel.requestConnectionStatuses();
            }
            else if(type == 5) {
                int krId = message.extractInt();
                int connectionStatus = message.extractInt();
                keyRacksPanel.keyRacksTablePanel.updateConnectionStatus(krId, KgUtils.CONNECTION_STATUS.fromId(connectionStatus));
            }
        } catch (Message.EndOfBufferException e) {
            Common.logException(e);
        }
    }

    @Override
    public void onConnectionStateChanged() {
        // A change in connection state reloads all four tabs on the Swing event thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                keyRacksPanel.reloadAll();
                keyListsPanel.reloadAll();
                timeZonesPanel.reloadAll();
                keyAuthPanel.reloadAll();
            }
        });
    }

    /**
     * Notifies the server that the given key rack has been removed
     * @param krId removed key rack
     */
    public static void notifyServerKrRemoved(int krId) {
        try {
            Message notifyKrRemoved = new Message();
            // Subtype 2 is followed by the removed key rack id.
            notifyKrRemoved.putAsyncHeader(ServerProtocol.GATE_ASYNC_KEYGUARD_CLIENT_NOTIFY);
            notifyKrRemoved.putInt(2);
            notifyKrRemoved.putInt(krId);
            Server.get().sendAsync(notifyKrRemoved);
        } catch (Message.EndOfBufferException e) {
            Common.logException(e);
        }
    }

    /**
     * Notifies the server that the database has been updated
     */
    public static void notifyServerDbUpdated() {
        try {
            Message notifyDbUpdated = new Message();
            // Async header 293 with subtype 1 carries no payload.
            notifyDbUpdated.putAsyncHeader(ServerProtocol.GATE_ASYNC_KEYGUARD_CLIENT_NOTIFY);
            notifyDbUpdated.putInt(1);
            Server.get().sendAsync(notifyDbUpdated);
        } catch (Message.EndOfBufferException e) {
            Common.logException(e);
        }
    }


    /**
     * This collects the ids of a rule and of everything chained under it. KEY_AUTH_RULE children
     * are added to ruleIDs, and KEY_AUTH_RULE_ELEMENT children are added to ruleElementIDs. Either
     * list may be null to skip that kind. ruleID itself is added to ruleIDs first.
     */
    private void fillRule(int ruleID, List<Integer> ruleElementIDs, List<Integer> ruleIDs) {
        boolean isNext = true;
        SqlConnection connection = SqlPool.alloc();
        try {
            int nextRuleId = 0;
            if(ruleIDs != null) {
                ruleIDs.add(ruleID);
            }

            ResultSet resultSet = connection.query("SELECT ID, TYPE FROM KR_KG_KEY_AUTH WHERE RULE_ID=" + ruleID);
            isNext = resultSet.next();

            while(isNext) {
                if(String.valueOf("KEY_AUTH_RULE").equals(resultSet.getString("TYPE"))) {
                    nextRuleId = resultSet.getInt("ID");
                    if(ruleIDs != null) {
                        ruleIDs.add(nextRuleId);
                    }
                }
                else if(String.valueOf("KEY_AUTH_RULE_ELEMENT").equals(resultSet.getString("TYPE"))) {
                    if(ruleElementIDs != null) {
                        ruleElementIDs.add(resultSet.getInt("ID"));
                    }
                }

                isNext = resultSet.next();
                // When a level is used up, the walk moves on to the child rule found on it. Only
                // the last such child is followed, so this fits a single linear chain, and it ends
                // at a level without a child rule.
                if(!isNext && nextRuleId != 0) {
                    resultSet = connection.query("SELECT ID, TYPE FROM KR_KG_KEY_AUTH WHERE RULE_ID=" + nextRuleId);
                    nextRuleId = 0;
                    isNext = resultSet.next();
                }
            }

        }
        catch (SQLException ex) {
            Common.logException(ex);
        }
        finally {
            SqlPool.release(connection);
        }
    }

    /**
     * Rebuilds the key authorization rules of the selected key rack: the elements of each main rule
     * are spread over its rules, 15 per rule, each rule linking to the next; unused rules are deleted.
     */
    private void refreshKeyAuthRules() {
        SqlConnection connection = SqlPool.alloc();
        try {
            List<Integer> mainRulesID = new ArrayList<>();
            ResultSet rs = connection.query("SELECT ID, TYPE FROM KR_KG_KEY_AUTH " +
                    "WHERE RULE_ID IS NULL AND KEYRACK_ID=" + keyRacksPanel.keyRacksTablePanel.getSelectedKeyRackId());
            while (rs.next()) {
                mainRulesID.add(rs.getInt("ID"));
            }
            // Each main rule is rebuilt independently; elements come from fillRule in the order
            // they will be packed.
            for (int mainRuleID : mainRulesID) {
                List<Integer> rulesID = new ArrayList<>();
                List<Integer> ruleElementsID = new ArrayList<>();
                fillRule(mainRuleID, ruleElementsID, rulesID);

                if ((ruleElementsID.size() - 1) / 15 > rulesID.size()) {
                    throw new SQLException("Not enough rules to write items");
                }

                StringBuilder query = new StringBuilder();
                int ruleNum = 0;
                // The float division makes a partial chunk count, so 40 elements give chunks 0, 1
                // and 2. With no elements the loop is skipped and rule 0 is still kept.
                while (ruleNum < ruleElementsID.size() / 15f) {
                    query.append("UPDATE KR_KG_KEY_AUTH SET RULE_ID = ").append(rulesID.get(ruleNum)).append(" WHERE ID IN (");
                    for (int elemNum = ruleNum * 15; elemNum < ruleElementsID.size() && elemNum < ruleNum * 15 + 15; elemNum++) {
                        query.append(ruleElementsID.get(elemNum)).append(",");
                    }
                    // More than 16 elements remain from this chunk on, so this rule takes 15
                    // elements plus the next rule's ID as its 16th entry. With 40 elements, rule 0
                    // links to rule 1, rule 1 links to rule 2, and rule 2 takes the last 10.
                    if (ruleNum * 15 + 15 + 1 < ruleElementsID.size()) {
                        query.append(rulesID.get(ruleNum + 1)).append(")");
                        connection.update(query.toString());
                        query.setLength(0);
                    } else {
                        // Exactly 16 remain, so the last element takes the link slot instead of
                        // another rule.
                        if (ruleNum * 15 + 15 + 1 == ruleElementsID.size()) {
                            query.append(ruleElementsID.get(ruleElementsID.size() - 1));
                        } else {
                            // Drops the trailing comma left by the element loop.
                            query.delete(query.length() - 1, query.length());
                        }
                        query.append(")");
                        connection.update(query.toString());
                        query.setLength(0);
                        break;
                    }
                    ruleNum++;
                }
                // After the break ruleNum is the last rule written, so this moves it to the first
                // unused rule.
                ruleNum++;
                if (ruleNum < rulesID.size()) {
                    query.setLength(0);
                    query.append("DELETE FROM KR_KG_KEY_AUTH WHERE ID IN(");
                    while (ruleNum < rulesID.size()) {
                        query.append(rulesID.get(ruleNum)).append(",");
                        ruleNum++;
                    }
                    // Drops the trailing comma before closing the list.
                    query.delete(query.length() - 1, query.length()).append(")");
                    connection.update(query.toString());
                }
            }
        } catch (SQLException e1) {
            Common.logException(e1);
        } finally {
            SqlPool.release(connection);
        }
    }

}
