/*
 * Provides a settings panel for editing display tabs stored in the MISC_TABPARK_TABS table, each
 * with a name, a USB serial number, a zone and a list of organizations, plus two global font
 * settings kept in Globals. cfgToPanel loads the font indexes and each table row into tabsList.
 * Selecting a row copies that tab into the editor fields and into the working org list
 * orgsNewList. Editor changes only enable Apply and Discard; Apply writes them back into the Tab
 * and flags it, and panelToCfg later deletes removed tabs, inserts or updates flagged ones and
 * notifies the server. The isUpdateIgnore flag keeps programmatic field updates from counting as
 * user edits.
 */
package com.zennenia.tc.misc.tabpark;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.provider.zones.Zone;
import com.zennenia.tc.param.ParamEditTab;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Scanner;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

public class TabParkTabsEditTab extends ParamEditTab
{
    /**
     * Localized title of this panel, looked up once when the class is loaded.
     */
    public static String NAME = Common.getStr("misc.TabParkTabsEditTab.Title");

    /**
     * Read-only table model over tabsList; rows follow that list's order, and each cell shows the
     * Tab's toString, which is its name.
     */
    private class TabsDataModel extends AbstractTableModel
    {
        @Override
        public int getRowCount()
        {
            return tabsList.size();
        }

        @Override
        public int getColumnCount()
        {
            return 100;
        }

        @Override
        public String getColumnName(int iColId)
        {
            return "";
        }

        @Override
        public boolean isCellEditable(int x, int y)
        {
            return false;
        }

        @Override
        public Object getValueAt(int x, int y)
        {
            // TabsColumnModel adds a single column bound to model index 1, so that is the index
            // that carries data; any other index yields null.
            if (y == 1)
            {
                if (x < tabsList.size())
                    return tabsList.get(x);
                else
                    return "";
            }
            else
                return null;
        }

        @Override
        public void setValueAt(Object value, int x, int y)
        {
        }
    }

    /**
     * Supplies the table's one column, reading model index 1 and headed with the localized tab
     * label.
     */
    private class TabsColumnModel extends DefaultTableColumnModel
    {
        public TabsColumnModel()
        {
            TableColumn xColumn = new TableColumn(1, 200, new DefaultTableCellRenderer(), new DefaultCellEditor(new TextFieldWithContextMenu()));
            xColumn.setHeaderValue(Common.getStr("misc.TabParkTabsEditTab.Tab"));
            xColumn.setPreferredWidth(2000);
            this.addColumn(xColumn);
        }
    }

    /**
     * Read-only model over orgsNewList, the working org list of the selected tab; with no tab
     * selected it reports no rows.
     */
    private class OrgsDataModel extends AbstractTableModel
    {
        @Override
        public int getRowCount()
        {
            if (selectedTab != null)
                return orgsNewList.size();
            else
                return 0;
        }

        @Override
        public int getColumnCount()
        {
            return 100;
        }

        @Override
        public String getColumnName(int iColId)
        {
            return "";
        }

        @Override
        public boolean isCellEditable(int x, int y)
        {
            return false;
        }

        @Override
        public Object getValueAt(int x, int y)
        {
            if (y == 1)
            {
                if (selectedTab != null && x < orgsNewList.size())
                    return orgsNewList.get(x);
                else
                    return "";
            }
            else
                return null;
        }

        @Override
        public void setValueAt(Object value, int x, int y)
        {
        }
    }

    private class OrgsColumnModel extends DefaultTableColumnModel
    {
        public OrgsColumnModel()
        {
            TableColumn xColumn = new TableColumn(1, 200, new DefaultTableCellRenderer(), new DefaultCellEditor(new TextFieldWithContextMenu()));
            xColumn.setHeaderValue(Common.getStr("misc.TabParkOrgsEditTab.Org"));
            xColumn.setPreferredWidth(2000);
            this.addColumn(xColumn);
        }
    }

    private FilterableComboBox fontNumberCombo, fontColorCombo;
    private JButton addTabButton, removeTabButton;
    private JPanel editTabPanel;
    private JTextField tabNameField;
    private JSpinner tabUsbSnSpinner;
    private FilterableComboBox tabZoneCombo;
    private JButton addOrgButton, removeOrgButton;
    /**
     * Popup holding the orgsList chooser; it is created near the end of the constructor.
     */
    private JPopupMenu orgsMenu = null;
    private JButton applyButton, cancelButton;
    private JTable tabsTable;
    private TabsDataModel tabsDataModel;
    private TabsColumnModel tabsColumnModel;
    private JTable orgsTable;
    private OrgsDataModel orgsDataModel;
    private OrgsColumnModel orgsColumnModel;
    /**
     * In-memory copy of one MISC_TABPARK_TABS row. isModified marks it for writing by panelToCfg,
     * and isNewlyCreated chooses INSERT over UPDATE there; id stays 0 until an insert reads back
     * the generated key.
     */
    public static class Tab
    {
        public boolean isModified = false;
        public boolean isNewlyCreated = false;

        public int id = 0;
        public String name = "";
        public int usbSn;
        public int zoneID = 0;
        public ArrayList<OrgsData.Org> orgsList = new ArrayList<OrgsData.Org>();

        @Override
        public String toString()
        {
            return name;
        }

        /**
         * Builds a tab from a loaded row, so it starts unflagged and panelToCfg skips it until
         * Apply flags it.
         */
        public Tab(int iID, String sName, int iUsbSn, int iZoneID, ArrayList<OrgsData.Org> xOrgsList)
        {
            isModified = false;
            isNewlyCreated = false;
            id = iID;
            name = sName;
            usbSn = iUsbSn;
            zoneID = iZoneID;
            orgsList = xOrgsList;
        }

        /**
         * Builds an unsaved tab with both flags set so the next save inserts it; id and zoneID
         * stay 0, the org list is empty, and usbSn 20 matches the spinner's default.
         */
        public Tab(String sName)
        {
            isModified = true;
            isNewlyCreated = true;
            name = sName;
            usbSn = 20;
        }
    }
    /**
     * Tabs removed since the last save; panelToCfg deletes their rows by ID, and Discard puts them
     * back into tabsList.
     */
    private ArrayList<Tab> deletedTabsList = new ArrayList<Tab>();
    /**
     * Row of the selected tab in tabsTable, or -1 when none; selectedTab holds the matching Tab or
     * null.
     */
    private int selectedTabIndex = -1;
    private Tab selectedTab = null;
    /**
     * Working copy of the selected tab's organizations; edits land here and reach the Tab only
     * when Apply copies this list into Tab.orgsList.
     */
    private ArrayList<OrgsData.Org> orgsNewList = new ArrayList<OrgsData.Org>();
    private ArrayList<Tab> tabsList = new ArrayList<Tab>();
    private OrgsData.Org selectedOrg = null;
    /**
     * Set while code fills controls, so their listeners do not treat the change as a user edit.
     */
    private boolean isUpdateIgnore = false;
    /**
     * True while the editor holds changes not yet applied to selectedTab; separate from each Tab's
     * own isModified flag.
     */
    private boolean isModified = false;

    /**
     * Chooser shown in orgsMenu listing known organizations not already in orgsNewList. The model
     * keeps no listeners, so the list is not told when orgsNewList changes; onAddOrgClicked calls
     * updateUI before showing it.
     */
    private JList<OrgsData.Org> orgsList = new JList<OrgsData.Org>(new ListModel<OrgsData.Org>() {
        @Override
        public int getSize()
        {
            if (selectedTab == null)
                return 0;

            // Loads organization data on first use so the count is not taken from an empty map.
            if (OrgsData.get().orgsZonesMap.isEmpty())
                OrgsData.get().reload();

            // For example, 5 known organizations with 2 already chosen give 3 entries.
            return (OrgsData.get().orgsZonesMap.size() - orgsNewList.size());
        }

        @Override
        public OrgsData.Org getElementAt(int index)
        {
            if (selectedTab == null)
                return null;

            // The unchosen list is rebuilt on every call: the keys of orgsZonesMap are copied,
            // then each chosen org is removed from the copy by matching id, or by name when both
            // ids are 0. With keys A, B, C and B chosen, index 0 returns A and index 1 returns C,
            // in key-set iteration order.
            if (index < (OrgsData.get().orgsZonesMap.size() - orgsNewList.size()))
            {
                ArrayList<OrgsData.Org> xUnselectedOrgs = new ArrayList<OrgsData.Org>(OrgsData.get().orgsZonesMap.keySet());
                for (OrgsData.Org selOrg : orgsNewList)
                {
                    for (int i = 0; i < xUnselectedOrgs.size(); i++)
                    {
                        OrgsData.Org org = xUnselectedOrgs.get(i);
                        if (selOrg.id == 0 && org.id == 0)
                        {
                            if (selOrg.name.equals(org.name))
                                xUnselectedOrgs.remove(org);
                        }
                        else if (selOrg.id == org.id)
                        {
                            xUnselectedOrgs.remove(org);
                            break;
                        }
                    }
                }
                if (index < xUnselectedOrgs.size())
                    return xUnselectedOrgs.get(index);
            }
            return null;
        }

        @Override
        public void addListDataListener(ListDataListener l) {}

        @Override
        public void removeListDataListener(ListDataListener l) {}
    });

    /**
     * Lays out each sub-panel with absolute bounds: Apply and Discard at the bottom, font settings
     * and tab add/remove buttons at the top, the tabs table on the left and the tab editor in the
     * center. Apply and Discard start disabled until an edit is made.
     */
    public TabParkTabsEditTab()
    {
        this.setLayout(new BorderLayout(5, 0));

        JPanel xButtonPanel = new JPanel(null);
        this.add(xButtonPanel, BorderLayout.SOUTH);
        xButtonPanel.setPreferredSize(new Dimension(10, 50));

        applyButton = new JButton(Common.getStr("Common.apply"));
        applyButton.setEnabled(false);
        applyButton.setBounds(10, 10, 150, 30);
        applyButton.addActionListener((ActionEvent ae) -> {
            onApplyClicked();
        });

        cancelButton = new JButton(Common.getStr("Common.discard"));
        cancelButton.setEnabled(false);
        cancelButton.setBounds(170, 10, 150, 30);
        cancelButton.addActionListener((ActionEvent ae) -> {
            onCancelClicked();
        });

        xButtonPanel.add(applyButton);
        xButtonPanel.add(cancelButton);

        JPanel topPanel = new JPanel(null);
        topPanel.setPreferredSize(new Dimension(10, 100));
        this.add(topPanel, BorderLayout.NORTH);

        JLabel xFontNumberCombo = new JLabel(Common.getStr("misc.TabParkTabsEditTab.FontNumber"));
        xFontNumberCombo.setBounds(5, 5, 200, 20);
        fontNumberCombo = new FilterableComboBox();
        fontNumberCombo.setBounds(205, 5, 90, 20);
        // The selected index, not the text, is what panelToCfg stores, so the order of these items
        // defines the saved values 0 to 2.
        fontNumberCombo.addItem("0");
        fontNumberCombo.addItem("1");
        fontNumberCombo.addItem("2");
        // Font settings are not tied to one tab, so panelAL_global reports them through
        // notifyChangeListeners right away instead of waiting for Apply.
        fontNumberCombo.addActionListener(panelAL_global);

        JLabel xFontColorCombo = new JLabel(Common.getStr("misc.TabParkTabsEditTab.FontColor"));
        xFontColorCombo.setBounds(5, 30, 200, 20);
        fontColorCombo = new FilterableComboBox();
        fontColorCombo.setBounds(205, 30, 90, 20);
        // Saved as the selected index, so this insertion order maps None, Red, Green and Orange to
        // 0 through 3.
        fontColorCombo.addItem(Common.getStr("misc.TabParkTabsEditTab.FontColor.None"));
        fontColorCombo.addItem(Common.getStr("misc.TabParkTabsEditTab.FontColor.Red"));
        fontColorCombo.addItem(Common.getStr("misc.TabParkTabsEditTab.FontColor.Green"));
        fontColorCombo.addItem(Common.getStr("misc.TabParkTabsEditTab.FontColor.Orange"));
        fontColorCombo.addActionListener(panelAL_global);

        addTabButton = new JButton(Common.createImageIcon("icon-tab-alarm-add.gif"));
        addTabButton.addActionListener((ActionEvent ae) -> {
            onAddTabClicked();
        });
        addTabButton.setBounds(5, 55, 40, 40);
        removeTabButton = new JButton(Common.createImageIcon("icon-tab-alarm-remove.gif"));
        removeTabButton.addActionListener((ActionEvent ae) -> {
            onRemoveTabClicked();
        });
        removeTabButton.setBounds(55, 55, 40, 40);

        topPanel.add(xFontNumberCombo);
        topPanel.add(xFontColorCombo);

        topPanel.add(fontNumberCombo);
        topPanel.add(fontColorCombo);
        topPanel.add(addTabButton);
        topPanel.add(removeTabButton);

        JPanel xTabsPanel = new JPanel(new BorderLayout());
        xTabsPanel.setPreferredSize(new Dimension(300, 10));

        this.add(xTabsPanel, BorderLayout.WEST);

        tabsDataModel = new TabsDataModel();
        tabsColumnModel = new TabsColumnModel();
        tabsTable = new JTable(tabsDataModel, tabsColumnModel);
        tabsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Every selection change goes through askToSaveModifications before the editor is
        // reloaded; the listener is kept in a field so it can be detached while a refused change
        // is undone.
        tabsTable.getSelectionModel().addListSelectionListener(tabsTableSelectionListener);
        JScrollPane tabsScroll = new JScrollPane(tabsTable);
        xTabsPanel.add(tabsScroll, BorderLayout.CENTER);

        // Hidden by updateControlsState whenever no tab is selected.
        editTabPanel = new JPanel(new BorderLayout());
        editTabPanel.setPreferredSize(new Dimension(10, 10));

        this.add(editTabPanel, BorderLayout.CENTER);

        JPanel xEditTab1Panel = new JPanel(null);
        xEditTab1Panel.setPreferredSize(new Dimension(10, 145));
        editTabPanel.add(xEditTab1Panel, BorderLayout.NORTH);

        int y = 0;
        JLabel xTabNameLabel = new JLabel(Common.getStr("Common.Name"));
        xTabNameLabel.setBounds(0, y, 200, 20);
        tabNameField = new TextFieldWithContextMenu();
        tabNameField.setBounds(200, y, 240, 20);
        tabNameField.getDocument().addDocumentListener(panelDL);

        JLabel xTabUsbSnLabel = new JLabel(Common.getStr("misc.TabParkTabsEditTab.UsbSn"));
        y += 25;
        xTabUsbSnLabel.setBounds(0, y, 200, 20);
        // Serial number range 0 to 99 in steps of 1, starting at 20 like a new Tab.
        tabUsbSnSpinner = new JSpinner(new SpinnerNumberModel(20, 0, 99, 1));
        tabUsbSnSpinner.setBounds(200, y, 240, 20);
        tabUsbSnSpinner.addChangeListener(panelCL);

        JLabel xTabZoneLabel = new JLabel(Common.getStr("misc.TabParkTabsEditTab.Zone"));
        y  += 25;
        xTabZoneLabel.setBounds(0, y, 200, 20);
        tabZoneCombo = new FilterableComboBox();
        tabZoneCombo.setBounds(200, y, 240, 20);
        // Zone choices are read once here; the combo holds the zone objects themselves, which
        // onApplyClicked casts to Zone to read the id.
        for (int i = 0; i < Database.getZoneDataHolder().getCount(); i ++)
            tabZoneCombo.addItem(Database.getZoneDataHolder().getItem(i));
        tabZoneCombo.addActionListener(panelAL);

        JLabel xTabOrgsLabel = new JLabel(Common.getStr("misc.TabParkTabsEditTab.Orgs"));
        y  += 25;
        xTabOrgsLabel.setBounds(0, y, 120, 20);
        addOrgButton = new JButton(Common.createImageIcon("icon-tab-alarm-add.gif"));
        // The labels sit at y 0, 25, 50 and 75, so the increment here puts both org buttons at y
        // 100, and their 40-pixel height ends at 140 inside the 145-pixel panel.
        addOrgButton.setBounds(5, (y += 25), 40, 40);
        addOrgButton.addActionListener((ActionEvent ae) -> {
            onAddOrgClicked();
        });
        removeOrgButton = new JButton(Common.createImageIcon("icon-tab-alarm-remove.gif"));
        removeOrgButton.setBounds(55, y, 40, 40);
        removeOrgButton.addActionListener((ActionEvent ae) -> {
            onRemoveOrgClicked();
        });

        xEditTab1Panel.add(xTabNameLabel);
        xEditTab1Panel.add(tabNameField);
        xEditTab1Panel.add(xTabUsbSnLabel);
        xEditTab1Panel.add(tabUsbSnSpinner);
        xEditTab1Panel.add(xTabZoneLabel);
        xEditTab1Panel.add(tabZoneCombo);
        xEditTab1Panel.add(xTabOrgsLabel);
        xEditTab1Panel.add(addOrgButton);
        xEditTab1Panel.add(removeOrgButton);

        orgsDataModel = new OrgsDataModel();
        orgsColumnModel = new OrgsColumnModel();
        orgsTable = new JTable(orgsDataModel, orgsColumnModel);
        orgsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        orgsTable.getSelectionModel().addListSelectionListener((ListSelectionEvent lse) -> {
            onOrgsTableSelectionChanged();
        });
        JScrollPane orgsScroll = new JScrollPane(orgsTable);
        editTabPanel.add(orgsScroll, BorderLayout.CENTER);

        // Picking an org in the popup appends it to orgsNewList, disables Add once every known org
        // is chosen, hides the popup and marks the editor modified. The null check skips the event
        // fired when onAddOrgClicked clears the selection.
        orgsList.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent e)
            {
                if (selectedTab != null && orgsList.getSelectedValue() != null)
                {
                    orgsNewList.add(orgsList.getSelectedValue());
                    addOrgButton.setEnabled(orgsNewList.size() < OrgsData.get().orgsZonesMap.keySet().size());
                    orgsDataModel.fireTableDataChanged();
                    orgsMenu.setVisible(false);
                    onParamsChanged();
                }
            }
        });

        // Assigned after the listener above that hides it, but before any user selection can reach
        // that listener.
        orgsMenu = new JPopupMenu();
        JScrollPane xSP = new JScrollPane(orgsList);
        xSP.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        orgsMenu.add(xSP);
        // No tab is selected yet, so the editor panel is hidden and both remove buttons are
        // disabled.
        updateControlsState();
    }

    /**
     * Writes the font indexes to Globals, then runs deletions followed by inserts or updates of
     * flagged tabs on one pooled connection, and finally tells the server the data changed.
     */
    @Override
    public void panelToCfg()
    {
        Globals.get().setInt("MISC_TABPARK_FONTNUMBER", fontNumberCombo.getSelectedIndex());
        Globals.get().setInt("MISC_TABPARK_FONTCOLOR", fontColorCombo.getSelectedIndex());

        SqlConnection xSqlConnection = SqlPool.alloc();
        try
        {
            // Deleting records from DB
            StringBuilder xTabsIDsList = new StringBuilder();
            // Joins the IDs with commas, e.g. tabs 3 and 7 give "3,7" and the query DELETE ... IN
            // (3,7); with nothing deleted no query runs.
            for (Tab tab : deletedTabsList)
            {
                if (!xTabsIDsList.toString().isEmpty())
                    xTabsIDsList.append(",");
                xTabsIDsList.append(tab.id);
            }

            if (!xTabsIDsList.toString().isEmpty())
            {
                String sQuery = "DELETE FROM MISC_TABPARK_TABS WHERE ID IN (" + xTabsIDsList.toString() + ")";
                xSqlConnection.update(sQuery);
                // Cleared only after the delete returned, so a failed delete leaves the tabs
                // queued for the next save.
                deletedTabsList.clear();
            }

            // Storing records into DB
            for (Tab tab : tabsList)
            {
                // Tabs not flagged by creation or Apply are skipped.
                if (tab.isModified)
                {
                    // Organizations are stored as comma-separated IDs in ORGS_LIST, the same
                    // format cfgToPanel parses back.
                    StringBuilder xOrgsIDsList = new StringBuilder();
                    for (OrgsData.Org org : tab.orgsList)
                    {
                        if (!xOrgsIDsList.toString().isEmpty())
                            xOrgsIDsList.append(",");
                        xOrgsIDsList.append(org.id);
                    }

                    if (tab.isNewlyCreated)
                    {
                        String sQuery = "INSERT INTO MISC_TABPARK_TABS (NAME,USB_SN,ZONE_ID,ORGS_LIST) VALUES (?," + tab.usbSn + "," + tab.zoneID + ",?)";
                        xSqlConnection.update(sQuery, tab.name, xOrgsIDsList.toString());
                        tab.isModified = false;
                        tab.isNewlyCreated = false;
                        // Reads back the generated key so a later save of this tab updates the new
                        // row instead of inserting it again.
                        tab.id = xSqlConnection.queryLastAutoId("MISC_TABPARK_TABS");
                    }
                    else
                    {
                        String sQuery = "UPDATE MISC_TABPARK_TABS SET NAME=?,USB_SN=" + tab.usbSn + ",ZONE_ID=" + tab.zoneID + ",ORGS_LIST=? WHERE ID=" + tab.id;
                        xSqlConnection.update(sQuery, tab.name, xOrgsIDsList.toString());
                    }
                }
            }
        }
        catch (SQLException xE)
        {
            Common.logException(xE);
        }
        finally
        {
            // Released in finally so the pooled connection returns even when a query throws.
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }

        // Runs after the database block whether or not it raised an SQLException, since that
        // exception is caught and logged above.
        try
        {
            Message async = new Message();
            async.putAsyncHeader(ServerProtocol.GATE_ASYNC_MISCTABPARK_UPDATED);
            Server.get().sendAsync(async);
        }
        catch (Message.EndOfBufferException ex)
        {
            Common.logException(ex);
        }
    }

    /**
     * Loads the font indexes and appends one Tab per table row, in ID order, to tabsList, with
     * isUpdateIgnore set throughout so the combo updates do not reach notifyChangeListeners.
     */
    @Override
    public void cfgToPanel()
    {
        isUpdateIgnore = true;
        fontNumberCombo.setSelectedIndex(Globals.get().getInt("MISC_TABPARK_FONTNUMBER"));
        fontColorCombo.setSelectedIndex(Globals.get().getInt("MISC_TABPARK_FONTCOLOR"));

        // Organizations must be loaded before the ID lookups below can resolve.
        if (OrgsData.get().orgsZonesMap.isEmpty())
            OrgsData.get().reload();

        SqlConnection xSqlConnection = SqlPool.alloc();
        try
        {
            ResultSet result = xSqlConnection.query("SELECT * FROM MISC_TABPARK_TABS ORDER BY ID");
            while (result.next())
            {
                // Splits ORGS_LIST on commas, e.g. "4,9" yields IDs 4 and 9; an ID with no known
                // organization is dropped from the tab's list.
                Scanner xScanner = new Scanner(result.getString("ORGS_LIST"));
                xScanner.useDelimiter(",");
                ArrayList<OrgsData.Org> xOrgsList = new ArrayList<OrgsData.Org>();
                while (xScanner.hasNext())
                {
                    OrgsData.Org org = OrgsData.get().getOrgByID(Integer.parseInt(xScanner.next()));
                    if (org != null)
                        xOrgsList.add(org);
                }
                Tab tab = new Tab(result.getInt("ID"), result.getString("NAME"), result.getInt("USB_SN"), result.getInt("ZONE_ID"), xOrgsList);
                tabsList.add(tab);
            }
            tabsDataModel.fireTableDataChanged();
        }
        catch (SQLException xE)
        {
            Common.logException(xE);
        }
        finally
        {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }

        isUpdateIgnore = false;
    }

    /**
     * No checks are made; every editor state is accepted.
     */
    @Override
    public boolean validateData()
    {
        return true;
    }

    /**
     * Marks the editor dirty and enables Apply and Discard; it neither touches the Tab nor
     * notifies listeners, so an edit reaches panelToCfg only after Apply.
     */
    private void onParamsChanged()
    {
        applyButton.setEnabled(true);
        cancelButton.setEnabled(true);
        isModified = true;
    }

    /**
     * Copies the editor fields and a fresh copy of orgsNewList into selectedTab and flags it for
     * saving, so later edits to orgsNewList leave the tab unchanged until the next Apply; then
     * clears the dirty state and notifies change listeners.
     */
    private void onApplyClicked()
    {
        isModified = false;
        if (selectedTab != null)
        {
            selectedTab.isModified = true;
            selectedTab.name = tabNameField.getText();
            selectedTab.usbSn = (Integer) tabUsbSnSpinner.getValue();
            selectedTab.zoneID = ((Zone) tabZoneCombo.getSelectedItem()).id;
            selectedTab.orgsList = new ArrayList<OrgsData.Org>(orgsNewList);
            tabsDataModel.fireTableDataChanged();
        }
        applyButton.setEnabled(false);
        cancelButton.setEnabled(false);
        notifyChangeListeners();
    }

    /**
     * Discards unapplied edits by reloading the editor from selectedTab; isModified is cleared
     * first so askToSaveModifications lets that reload through without asking.
     */
    private void onCancelClicked()
    {
        applyButton.setEnabled(false);
        cancelButton.setEnabled(false);
        isModified = false;

        onTabsTableSelectionChanged();

        // fireTableDataChanged clears the table selection, and the resulting selection event sets
        // selectedTabIndex to -1, so the index is kept here and restored afterwards.
        int iSelectedTabIndex = selectedTabIndex;
        // Tabs removed since the last save are appended back to the end of tabsList.
        tabsList.addAll(deletedTabsList);
        deletedTabsList.clear();
        tabsDataModel.fireTableDataChanged();
        selectedTabIndex = iSelectedTabIndex;
        if (selectedTabIndex != -1)
            tabsTable.setRowSelectionInterval(selectedTabIndex, selectedTabIndex);
    }

    /**
     * Returns true when the selection may change. With pending edits the user is asked; on refusal
     * the previous row is reselected with the listener detached, so restoring it does not run
     * onTabsTableSelectionChanged again, and false is returned. On consent the edits are dropped
     * via onCancelClicked.
     */
    private boolean askToSaveModifications()
    {
        if (isModified)
        {
            if (!Common.askConfirm(this, Common.getStr("Common.askToDropModifications.Text")))
            {
                tabsTable.getSelectionModel().removeListSelectionListener(tabsTableSelectionListener);
                if (selectedTabIndex != -1)
                    tabsTable.getSelectionModel().setSelectionInterval(selectedTabIndex, selectedTabIndex);
                else
                    tabsTable.clearSelection();
                tabsTable.getSelectionModel().addListSelectionListener(tabsTableSelectionListener);
                return false;
            }
            else
                onCancelClicked();
        }
        return true;
    }

    ListSelectionListener tabsTableSelectionListener = (ListSelectionEvent lse) ->
    {
        onTabsTableSelectionChanged();
    };

    /**
     * Loads the newly selected row into the editor: fields are set with isUpdateIgnore on so they
     * do not mark the editor modified, and orgsNewList becomes a copy of the tab's orgs. Add Org
     * is disabled when the tab already holds as many orgs as are known.
     */
    private void onTabsTableSelectionChanged()
    {
        if (!askToSaveModifications())
            return;

        selectedTabIndex = tabsTable.getSelectedRow();
        selectedTab = null;
        if (selectedTabIndex != -1)
            selectedTab = tabsList.get(selectedTabIndex);

        if (selectedTab == null)
        {
            removeTabButton.setEnabled(false);
        }
        else
        {
            removeTabButton.setEnabled(true);
            isUpdateIgnore = true;
            tabNameField.setText(selectedTab.name);
            tabUsbSnSpinner.setValue(selectedTab.usbSn);
            tabZoneCombo.setSelectedItem(Database.getZoneDataHolder().getById(selectedTab.zoneID));

            orgsNewList = new ArrayList<OrgsData.Org>(selectedTab.orgsList);
            addOrgButton.setEnabled(orgsNewList.size() < OrgsData.get().orgsZonesMap.keySet().size());
            orgsDataModel.fireTableDataChanged();
            isUpdateIgnore = false;
        }

        // The org table now shows the new tab's list, so no org row stays selected.
        selectedOrg = null;

        updateControlsState();
    }

    /**
     * Each control is null-checked so the method can run before the constructor has created it.
     */
    private void updateControlsState()
    {
        if (removeTabButton != null)
            removeTabButton.setEnabled(selectedTab != null);

        if (editTabPanel != null)
            editTabPanel.setVisible(selectedTab != null);

        if (removeOrgButton != null)
            removeOrgButton.setEnabled(selectedOrg != null);
    }

    /**
     * The new name ends with the next count, e.g. with 3 tabs it is the Tab label followed by 4;
     * selecting its row loads it into the editor through the selection listener.
     */
    private void onAddTabClicked()
    {
        if (!askToSaveModifications())
            return;

        Tab xTab = new Tab(Common.getStr("misc.TabParkTabsEditTab.Tab") + " " + (tabsList.size() + 1));
        tabsList.add(xTab);

        tabsDataModel.fireTableDataChanged();
        tabsTable.setRowSelectionInterval(tabsList.size() - 1, tabsList.size() - 1);

        notifyChangeListeners();
    }

    /**
     * Moves the selected tab to deletedTabsList, where it waits for panelToCfg, and drops any
     * unapplied edits without asking.
     */
    private void onRemoveTabClicked()
    {
        if (selectedTab != null)
        {
            deletedTabsList.add(selectedTab);
            tabsList.remove(selectedTab);
            selectedTab = null;
            selectedTabIndex = -1;
            applyButton.setEnabled(false);
            cancelButton.setEnabled(false);
            isModified = false;
            tabsDataModel.fireTableDataChanged();
            notifyChangeListeners();
        }
    }

    /**
     * Opens the chooser below the Add button; updateUI makes the list reflect the current
     * orgsNewList, and clearSelection ensures the next click produces a selection change.
     */
    private void onAddOrgClicked()
    {
        if (selectedTab == null)
            return;

        orgsMenu.setPreferredSize(new Dimension(430, 200));
        orgsList.updateUI();
        orgsList.clearSelection();
        orgsMenu.show(addOrgButton, 0, 40);
    }

    /**
     * Removes the highlighted org from the working list only; the tab keeps it until Apply.
     */
    private void onRemoveOrgClicked()
    {
        if (selectedTab != null && selectedOrg != null)
        {
            orgsNewList.remove(selectedOrg);
            addOrgButton.setEnabled(orgsNewList.size() < OrgsData.get().orgsZonesMap.keySet().size());
            orgsDataModel.fireTableDataChanged();
            onParamsChanged();
        }
    }

    /**
     * Rows mirror orgsNewList, so the row index selects directly from it.
     */
    private void onOrgsTableSelectionChanged()
    {
        int iSelectedOrgIndex = orgsTable.getSelectedRow();
        selectedOrg = null;
        if (iSelectedOrgIndex != -1)
            selectedOrg = orgsNewList.get(iSelectedOrgIndex);

        updateControlsState();
    }

    /**
     * Typing in the name field marks the editor modified; changedUpdate reports attribute changes,
     * which are ignored.
     */
    private DocumentListener panelDL = new DocumentListener()
    {
        @Override
        public void insertUpdate(DocumentEvent de)
        {
            if (!isUpdateIgnore)
                onParamsChanged();
        }

        @Override
        public void removeUpdate(DocumentEvent de)
        {
            if (!isUpdateIgnore)
                onParamsChanged();
        }

        @Override
        public void changedUpdate(DocumentEvent de)
        {
        }
    };

    private ActionListener panelAL_global = new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            if (!isUpdateIgnore)
                notifyChangeListeners();
        }
    };

    /**
     * Zone combo changes mark the editor modified unless they were made by code.
     */
    private ActionListener panelAL = new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            if (!isUpdateIgnore)
                onParamsChanged();
        }
    };

    /**
     * Spinner changes mark the editor modified unless they were made by code.
     */
    private ChangeListener panelCL = new ChangeListener()
    {
        @Override
        public void stateChanged(ChangeEvent e)
        {
            if (!isUpdateIgnore)
                onParamsChanged();
        }
    };
}
