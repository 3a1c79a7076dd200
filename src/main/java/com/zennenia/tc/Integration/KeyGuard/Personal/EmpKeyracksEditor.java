/*
 * Edits which key racks an employee is linked to and, for KEYGUARD racks, that employee's account
 * settings on each rack. The left column holds Add and Remove buttons above a table of linked
 * racks. Selecting a row loads that rack's settings panel into the container on the right.
 * dbToPanel fills the table from KR_KG_KEY_ACCOUNTS and records which racks are stored; the
 * buttons change only in-memory lists until panelToDb writes them. panelToDb deletes removed links
 * with their text rows, inserts CARD rows plus name and phone text rows for new racks, then calls
 * panelToDb on every settings panel. The editor, its table panel and the settings panels share the
 * settingsPanels map, the pending-removal and stored lists and the last loaded employee id, so
 * dbToPanel has to run before edits for panelToDb to tell new racks from stored ones.
 */
package com.zennenia.tc.Integration.KeyGuard.Personal;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.KeyGuard.DigitValidator;
import com.zennenia.tc.Integration.KeyGuard.KeyAuthTab.KeyAuthOverviewData;
import com.zennenia.tc.Integration.KeyGuard.KeyGuardTabPanel;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.ui.ToolButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.PlainDocument;

/**
 * Registered listeners are told when a rack is added or removed, and on key presses or combo
 * clicks in a settings panel; loading and saving do not notify them.
 */
public class EmpKeyracksEditor extends JPanel
{

    private AssociatedKeyRacksTablePanel associatedKeyRacksTablePanel = null;
    private AssociatedKeyRacksTableButtonsPanel associatedKeyRacksTableButtonsPanel = null;

    /**
     * Holds one settings panel per linked rack whose vendor is KEYGUARD; racks of other vendors
     * stay in the table without an entry. panelToDb walks this map, not the table, to insert or
     * refresh account rows, and the selection listener uses it to decide whether the settings
     * container is shown.
     */
    private Map<KeyRackOverviewData, KeyRackUserSettingsPanel> settingsPanels;
    private JPanel settingsContainer;

    /**
     * notifyChangeListeners walks this list in registration order on the calling thread.
     */
    private Vector<ChangeListener> changeListeners;

    /**
     * Employee id given to the last dbToPanel call, -1 before the first one. The table's selection
     * listener reloads a rack's settings with it, because that listener has no other way to know
     * the employee.
     */
    private int empIdFromLastUpdate = -1;

    public EmpKeyracksEditor()
    {
        changeListeners = new Vector<>();

        associatedKeyRacksTablePanel = new AssociatedKeyRacksTablePanel();
        associatedKeyRacksTablePanel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
        associatedKeyRacksTableButtonsPanel = new AssociatedKeyRacksTableButtonsPanel();

        settingsPanels = new HashMap<>();
        settingsContainer = new JPanel();
        settingsContainer.setLayout(new BorderLayout());

        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        // Left column sized to a quarter of the parent's width and its full height, e.g. 200 x 500
        // inside an 800 x 500 editor; before the panel has a parent it asks for 0 x 0.
        JPanel westPanel = new JPanel()
        {
            @Override
            public Dimension getPreferredSize()
            {
                Container parent = getParent();
                if (parent == null)
                    return new Dimension(0, 0);

                return new Dimension((int)(0.25 * parent.getWidth()), parent.getHeight());
            }

            // Returning the preferred size as the maximum stops the horizontal BoxLayout from
            // stretching this column past its quarter share.
            @Override
            public Dimension getMaximumSize()
            {
                return getPreferredSize();
            }
        };

        westPanel.setLayout(new BoxLayout(westPanel, BoxLayout.Y_AXIS));
        westPanel.add(associatedKeyRacksTableButtonsPanel);
        westPanel.add(associatedKeyRacksTablePanel);
        // Glue below the table keeps the buttons and table at the top of the column.
        westPanel.add(Box.createVerticalGlue());

        add(westPanel);
        add(Box.createHorizontalStrut(15));
        JPanel eastPanel = new JPanel();
        eastPanel.setLayout(new BoxLayout(eastPanel, BoxLayout.Y_AXIS));

        eastPanel.add(Box.createVerticalStrut(15));
        eastPanel.add(settingsContainer);
        add(Box.createHorizontalGlue());
        add(eastPanel);

        settingsContainer.setBorder(BorderFactory.createTitledBorder(Common.getStr("KeyRacks.Personal.settingsContainer.Title")));
    }

    public void addChangeListener(ChangeListener l)
    {
        changeListeners.add(l);
    }

    public void removeChangeListener(ChangeListener l)
    {
        changeListeners.remove(l);
    }

    /**
     * Builds one ChangeEvent with this editor as source and hands it to every registered listener
     * on the calling thread.
     */
    void notifyChangeListeners()
    {
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : changeListeners)
            l.stateChanged(e);
    }

    /**
     * Reads the KEYGUARD_ENABLED global; any value above zero enables the function, while zero or
     * a negative value disables it.
     */
    public static boolean isFunctionEnabled()
    {
        return Globals.get().getInt("KEYGUARD_ENABLED") > 0;
    }

    /**
     * Escapes a value for use inside a single-quoted SQL string literal
     */
    private static String escapeSql(Object value)
    {
        if (value == null)
            return null;
        // Backslashes are doubled first and single quotes second, so a name like O'Brien becomes
        // O''Brien and a\b becomes a\\b.
        return value.toString().replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * The id is stored before the table reloads because each loaded rack is selected as it is
     * added, and the selection listener reloads that rack's settings with empIdFromLastUpdate,
     * which must already be the new employee. The loop then reloads every settings panel for that
     * employee; with an id below 1 the table is empty and the loop has nothing to do.
     */
    public void dbToPanel(int empId)
    {
        empIdFromLastUpdate = empId;
        associatedKeyRacksTablePanel.dbToPanel(empId);

        for (Map.Entry<KeyRackOverviewData, KeyRackUserSettingsPanel> entry : settingsPanels.entrySet())
        {
            KeyRackOverviewData krod = entry.getKey();
            KeyRackUserSettingsPanel krusp = entry.getValue();
            krusp.dbToPanel(krod.getId(), empId);
        }
    }

    /**
     * Steps run in a fixed order: deletions for racks removed in the table, CARD rows for racks
     * added since the last load, a name and phone text refresh for stored racks, then each
     * settings panel's own save and finally the server notification.
     */
    public void panelToDb(int empId) throws SQLException
    {
        // Every row this method writes goes through one pooled connection, and that connection is
        // returned in the finally block. An SQLException is logged and passed on to the caller.
        SqlConnection sqlConnection = SqlPool.alloc();

        try
        {
            // Both deletes are built from the pending-removal list. For racks 3 and 5 of employee
            // 7 the account delete reads WHERE ((KEYRACK_ID=3 AND PERSONAL_ID=7) OR (KEYRACK_ID=5
            // AND PERSONAL_ID=7)), and the text delete gets two ID IN subselects per rack, one for
            // the name text and one for the phone text.
            StringBuilder kaQuery = new StringBuilder("DELETE FROM `KR_KG_KEY_ACCOUNTS` WHERE (");
            StringBuilder removeAccountTextsQuery = new StringBuilder("DELETE FROM `KR_KG_TEXTS` WHERE ");
            int kaQueryInitialLen = kaQuery.length();
            for (KeyRackOverviewData krod : associatedKeyRacksTablePanel.getKrsToRemove())
            {
                kaQuery.append("(KEYRACK_ID=").append(krod.getId()).append(" AND PERSONAL_ID=").append(empId).append(") OR ");
                removeAccountTextsQuery.append("ID IN (SELECT NAME_TEXT_ID FROM `KR_KG_KEY_ACCOUNTS` ").append("WHERE KEYRACK_ID=").append(krod.getId()).append(" AND PERSONAL_ID=").append(empId).append(") OR ");
                removeAccountTextsQuery.append("ID IN (SELECT PHONE_TEXT_ID FROM `KR_KG_KEY_ACCOUNTS` ").append("WHERE KEYRACK_ID=").append(krod.getId()).append(" AND PERSONAL_ID=").append(empId).append(") OR ");
            }
            // The length comparison detects an empty pending-removal list; with nothing appended
            // the statements would end in an open parenthesis or a bare WHERE, so they are not
            // sent.
            if (kaQuery.length() != kaQueryInitialLen)
            {
                // Each clause ends in " OR ", four characters, which are cut before the closing
                // parenthesis is added.
                kaQuery.delete(kaQuery.length() - 4, kaQuery.length()); // remove last " OR "
                kaQuery.append(")");

                removeAccountTextsQuery.delete(removeAccountTextsQuery.length() - 4, removeAccountTextsQuery.length()); // remove last " OR "

                // The text rows go first because their subselects read NAME_TEXT_ID and
                // PHONE_TEXT_ID from the account rows; deleting the accounts first would leave
                // those subselects empty and the text rows in place.
                sqlConnection.update(removeAccountTextsQuery.toString());
                sqlConnection.update(kaQuery.toString());
            }

            // The builder is reused for one multi-row INSERT of CARD account rows, one tuple per
            // rack that has a settings panel but was not linked at the last load.
            kaQuery = new StringBuilder("INSERT INTO `KR_KG_KEY_ACCOUNTS` (PERSONAL_ID, KEYRACK_ID, NAME_TEXT_ID, PHONE_TEXT_ID, TYPE) VALUES ");
            kaQueryInitialLen = kaQuery.length();

            // Racks that dbToPanel found linked; membership decides between inserting new rows and
            // refreshing existing texts.
            List<KeyRackOverviewData> krsInDb = associatedKeyRacksTablePanel.getKrsInDb();

            for (Map.Entry<KeyRackOverviewData, KeyRackUserSettingsPanel> entry : settingsPanels.entrySet())
            {
                KeyRackOverviewData krod = entry.getKey();
                PersonalDataItem emp = Database.getPersonalDataHolder().getById(empId);
                // A rack absent from the stored list gets two new KR_KG_TEXTS rows, name then
                // phone. Each generated id is read back right after its insert on the same
                // connection; reordering an insert and its read would pair the wrong ids.
                if (!krsInDb.contains(krod))
                {
                    sqlConnection.update(String.format("INSERT INTO `KR_KG_TEXTS` (TEXT, KEYRACK_ID) VALUES ('%s', %d)", escapeSql(emp.name), krod.getId()));
                    int textsNameId = sqlConnection.queryLastAutoId("KR_KG_TEXTS");

                    sqlConnection.update(String.format("INSERT INTO `KR_KG_TEXTS` (TEXT, KEYRACK_ID) VALUES ('%s', %d)", escapeSql(emp.number), krod.getId()));
                    int textsPhoneId = sqlConnection.queryLastAutoId("KR_KG_TEXTS");

                    // Appends e.g. (7,3,41,42,'CARD'), for employee 7, rack 3, name text 41 and
                    // phone text 42; the trailing comma is removed after the loop.
                    kaQuery.append('(').append(empId).append(',').append(krod.getId()).append(',').append(textsNameId).append(',').append(textsPhoneId).append(",'CARD'),");
                }
                else
                {
                    // For a stored rack, the name and phone texts are overwritten with the
                    // employee's current name and number. The rows changed are those referenced by
                    // the first KR_KG_KEY_ACCOUNTS row the subquery finds for this employee.
                    sqlConnection.update(String.format("UPDATE `KR_KG_TEXTS` SET TEXT='%s' WHERE ID=(SELECT NAME_TEXT_ID FROM `KR_KG_KEY_ACCOUNTS` WHERE PERSONAL_ID=%d LIMIT 1)", escapeSql(emp.name), empId));
                    sqlConnection.update(String.format("UPDATE `KR_KG_TEXTS` SET TEXT='%s' WHERE ID=(SELECT PHONE_TEXT_ID FROM `KR_KG_KEY_ACCOUNTS` WHERE PERSONAL_ID=%d LIMIT 1)", escapeSql(emp.number), empId));
                }
            }
            // Sent only when at least one tuple was appended, in which case the last character is
            // the separator comma.
            if (kaQuery.length() != kaQueryInitialLen)
            {
                kaQuery.delete(kaQuery.length() - 1, kaQuery.length()); // remove last ","
                sqlConnection.update(kaQuery.toString());
            }

            // Settings are saved after the CARD rows exist because KgUserSettingsPanel.panelToDb
            // creates its PIN row by copying the text ids from the rack's CARD row.
            for (Map.Entry<KeyRackOverviewData, KeyRackUserSettingsPanel> entry : settingsPanels.entrySet())
            {
                KeyRackOverviewData krod = entry.getKey();
                KeyRackUserSettingsPanel krusp = entry.getValue();
                krusp.panelToDb(krod.getId(), empId);
            }

            // Skipped when any statement issued directly in this method throws, since the
            // exception leaves the try block first.
            KeyGuardTabPanel.notifyServerDbUpdated();

        }
        catch (SQLException e)
        {
            Common.logException(e);
            throw e;
        }
        finally
        {
            SqlPool.release(sqlConnection);
            sqlConnection = null;
        }
    }

    /**
     * Shows KeyRack list with names for which personal user was associated
     */
    private class AssociatedKeyRacksTablePanel extends JPanel
    {

        private JScrollPane keyRacksScrollPane;
        private JPanel keyRacksScrollPaneContent;
        private JTable keyRacksTable;
        /**
         * Rows of the table in display order; the table model reads this list, so every change is
         * followed by fireTableDataChanged.
         */
        private ArrayList<KeyRackOverviewData> keyRacksOverviewList;
        private KeyRacksTableModel keyRacksTableModel;

        /**
         * Racks removed since the last load, kept until the next load or clearData; panelToDb
         * turns them into deletes.
         */
        private ArrayList<KeyRackOverviewData> krsToRemove = new ArrayList<>();
        /**
         * Racks linked in the database at the last load; only dbToPanel fills it, after all rows
         * are added.
         */
        private ArrayList<KeyRackOverviewData> krsInDb = new ArrayList<>();

        /**
         * Shows KeyRack list
         */
        public AssociatedKeyRacksTablePanel()
        {
            setLayout(new BorderLayout());

            keyRacksOverviewList = new ArrayList<>();
            keyRacksTableModel = new KeyRacksTableModel(keyRacksOverviewList);
            keyRacksTable = new JTable(keyRacksTableModel);
            keyRacksTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            keyRacksTable.setRowSelectionAllowed(true);
            keyRacksTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
            {
                @Override
                public void valueChanged(ListSelectionEvent e)
                {
                    KeyRackOverviewData krod = getSelectedKeyRack();
                    if (krod != null && settingsPanels.containsKey(krod))
                    {
                        // Every selection reloads the chosen rack's panel from the database, so
                        // unsaved edits in that panel are discarded. A rack that has no settings
                        // panel, which is the case for any vendor other than KEYGUARD, hides the
                        // container instead.
                        settingsPanels.get(krod).dbToPanel(krod.getId(), empIdFromLastUpdate);
                        settingsContainer.removeAll();
                        settingsContainer.add(settingsPanels.get(krod), BorderLayout.CENTER);
                        settingsContainer.setVisible(true);
                    }
                    else
                        settingsContainer.setVisible(false);

                    // The container's child was swapped or hidden inside a selection event;
                    // updateUI is deferred to run after that event so the container refreshes its
                    // look and layout with the new child.
                    SwingUtilities.invokeLater(settingsContainer::updateUI);
                }
            });

            keyRacksScrollPaneContent = new JPanel();
            keyRacksScrollPaneContent.setLayout(new BoxLayout(keyRacksScrollPaneContent, BoxLayout.Y_AXIS));
            // The table is not the scroll pane's viewport view here, so JTable would not place its
            // header in the scroll pane. The header is added by hand above the table, and the glue
            // keeps both at the top.
            keyRacksScrollPaneContent.add(keyRacksTable.getTableHeader());
            keyRacksScrollPaneContent.add(keyRacksTable);
            keyRacksScrollPaneContent.add(Box.createVerticalGlue());

            keyRacksScrollPane = new JScrollPane(keyRacksScrollPaneContent);
            add(keyRacksScrollPane, BorderLayout.CENTER);
        }

        /**
         * Adds KeyRack to list and assigns this KeyRack with user
         */
        public void addAssociatedKeyRack(KeyRackOverviewData krod)
        {
            // Re-adding a rack cancels a pending removal. A rack already in the list keeps its
            // existing settings panel, and only KEYGUARD racks get a new one.
            krsToRemove.remove(krod);
            if (!keyRacksOverviewList.contains(krod))
            {
                keyRacksOverviewList.add(krod);
                keyRacksTableModel.fireTableDataChanged();

                if (krod.getVendor() == KeyRackOverviewData.VENDOR.KEYGUARD)
                    settingsPanels.put(krod, new KgUserSettingsPanel());
            }
            // Selecting the row fires the selection listener, which loads and shows the rack's
            // settings panel.
            keyRacksTable.changeSelection(keyRacksOverviewList.indexOf(krod), 0, false, false);
        }

        /**
         * Removes KeyRack from list and unassign it form current user
         */
        public void removeAssociatedKeyRack(KeyRackOverviewData krod)
        {
            // The removal is recorded once, even for a rack that was never stored, and the rack's
            // settings panel is dropped so panelToDb no longer saves it.
            if (!krsToRemove.contains(krod))
                krsToRemove.add(krod);

            if (keyRacksOverviewList.remove(krod))
            {
                keyRacksTableModel.fireTableDataChanged();
                settingsPanels.remove(krod);
            }
        }

        public void clearData()
        {
            // Also clears the map shared with the editor, so every settings panel is discarded
            // along with the rows.
            krsToRemove.clear();
            krsInDb.clear();
            settingsPanels.clear();
            keyRacksOverviewList.clear();
            keyRacksTableModel.fireTableDataChanged();
        }

        public KeyRackOverviewData getSelectedKeyRack()
        {
            int selectedRow = keyRacksTable.getSelectedRow();
            // The selected row index is used directly as a list index; no sorter is installed, so
            // view rows and model rows match.
            return selectedRow > -1 ? keyRacksOverviewList.get(selectedRow) : null;
        }

        public List<KeyRackOverviewData> getKrsToRemove()
        {
            // These return read-only views of the live lists, so later adds and removes show
            // through to callers holding them.
            return Collections.unmodifiableList(krsToRemove);
        }

        public List<KeyRackOverviewData> getKrs()
        {
            return Collections.unmodifiableList(keyRacksOverviewList);
        }

        public List<KeyRackOverviewData> getKrsInDb()
        {
            return Collections.unmodifiableList(krsInDb);
        }

        public void dbToPanel(int empId)
        {
            // Rack objects are rebuilt from the database, so the selection is remembered by id and
            // restored after reloading.
            int selectedId = getSelectedKeyRackId();
            clearData();

            // An id below 1, such as for an employee not yet saved, leaves the table empty.
            if (empId < 1)
                return; // Nothing to do

            SqlConnection connection = SqlPool.alloc();
            try
            {
                // Loads each rack in KR_DEVICES that has at least one KR_KG_KEY_ACCOUNTS row for
                // the employee; a rack with both CARD and PIN rows still appears once because of
                // the IN subselect.
                ResultSet resultSet = connection.query("SELECT ID, NAME, VENDOR FROM `KR_DEVICES` WHERE ID IN (SELECT KEYRACK_ID FROM `KR_KG_KEY_ACCOUNTS` WHERE PERSONAL_ID=" + empId + ")");
                while (resultSet.next())
                {
                    KeyRackOverviewData krod = new KeyRackOverviewData(resultSet);
                    addAssociatedKeyRack(krod);
                }
            }
            catch (SQLException e)
            {
                // A failed query is logged, not rethrown; the table then keeps whatever rows were
                // read before the failure.
                Common.logException(e);
            }
            finally
            {
                SqlPool.release(connection);
                connection = null;
            }
            // The stored list is copied from the table after loading, so panelToDb does not treat
            // the racks just loaded as new ones.
            krsInDb.addAll(keyRacksOverviewList);
            keyRacksTableModel.fireTableDataChanged();

            // Each add selected its own row, so without a match the last loaded rack stays
            // selected. With a match, say id 5 at index 2, row 2 is selected again and its
            // settings panel is shown.
            for (int i = 0; i < keyRacksOverviewList.size(); i++)
                if (keyRacksOverviewList.get(i).getId() == selectedId)
                {
                    keyRacksTable.changeSelection(i, 0, false, false);
                    break;
                }
        }

        public int getSelectedKeyRackId()
        {
            KeyRackOverviewData krod = getSelectedKeyRack();
            return krod == null ? -1 : krod.getId();
        }
    }

    /**
     * This panel contains "Add" and "Remove" buttons for added and removed
     * Keyracks added to keyguard personal user
     */
    private class AssociatedKeyRacksTableButtonsPanel extends JPanel
    {

        /**
         * Point size used for both button fonts.
         */
        public static final float FONT_SIZE = 16;

        private ToolButton bAddKeyRack;
        private ToolButton bRemoveKeyRack;

        /**
         * Manages additions and deletions of KeyRacks
         */
        public AssociatedKeyRacksTableButtonsPanel()
        {
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

            add(Box.createHorizontalStrut(5));

            // ADD button
            bAddKeyRack = new ToolButton("add-item");
            bAddKeyRack.setText(Common.getStr("KeyGuard.Buttons.Add.Text"));
            bAddKeyRack.setFocusPainted(false);
            bAddKeyRack.setPreferredSize(new Dimension(50, 30));

            // New links come from the dialog opened here, which calls addAssociatedKeyRack on OK.
            bAddKeyRack.addActionListener(e -> onAddNewKeyRackButtonClicked());

            bAddKeyRack.setFont(bAddKeyRack.getFont().deriveFont(FONT_SIZE));
            add(bAddKeyRack);
            add(Box.createHorizontalStrut(3));

            // REMOVE button
            bRemoveKeyRack = new ToolButton("del-item");
            bRemoveKeyRack.setText(Common.getStr("KeyGuard.Buttons.Remove.Text"));
            bRemoveKeyRack.setFocusPainted(false);
            bRemoveKeyRack.setPreferredSize(new Dimension(50, 30));

            bRemoveKeyRack.setFont(bRemoveKeyRack.getFont().deriveFont(FONT_SIZE));
            bRemoveKeyRack.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    KeyRackOverviewData krod = associatedKeyRacksTablePanel.getSelectedKeyRack();

                    // The click is ignored when no row is selected or when the selected rack has
                    // an id of 0 or below.
                    if (krod == null || krod.getId() <= 0)
                        return;
                    if (!Common.askConfirm(MainWindow.get(),
                            Common.getStr("KeyRacks.Personal.EmpKeyRacksEditor.bRemoveKeyRack.Confirmation")))
                        return;


                    // Only the in-memory lists change here; the database rows are deleted by the
                    // editor's panelToDb.
                    associatedKeyRacksTablePanel.removeAssociatedKeyRack(krod);
                    notifyChangeListeners();
                }
            });

            add(bRemoveKeyRack);
            add(Box.createHorizontalStrut(5));

            add(Box.createHorizontalGlue());
        }

        private void onAddNewKeyRackButtonClicked()
        {
            // Adding needs the server connection; without it an info message is shown and no
            // dialog opens.
            if (!Server.get().isConnected())
            {
                Common.info(MainWindow.get(), Common.getStr("Common.noSphinxd"));
                return;
            }

            AddKeyRackDialog akrd = new AddKeyRackDialog();
            akrd.setVisible(true);
        }

        /**
         * local class for the dialog
         */
        private class AddKeyRackDialog extends TCDialog
        {

            /**
             * Lists every rack; selecting one enables OK.
             */
            private KeyRacksTablePanel keyRacksTablePanel = new KeyRacksTablePanel();

            private JButton okButton = new JButton(Common.getStr("KeyGuard.OkButton.Text"));
            private JButton cancelButton;

            public AddKeyRackDialog()
            {
                super(MainWindow.get(), Common.getStr("KeyRacks.Personal.AddKeyRackDialog.Title"));

                okButton.setFont(okButton.getFont().deriveFont(16f));
                okButton.setPreferredSize(new Dimension(140, 30));
                ActionListener okButtonListener = e -> onOkButtonClicked();
                okButton.addActionListener(okButtonListener);
                // Binding Enter in the whole focused window to the same listener lets the user
                // confirm without clicking the button.
                okButton.registerKeyboardAction(okButtonListener, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), JComponent.WHEN_IN_FOCUSED_WINDOW);
                // Stays disabled until the list's selection listener sees a selected rack.
                okButton.setEnabled(false);

                cancelButton = new JButton(Common.getStr("KeyGuard.CancelButton.Text"));
                cancelButton.setFont(cancelButton.getFont().deriveFont(16f));
                cancelButton.setPreferredSize(new Dimension(140, 30));
                cancelButton.addActionListener(e -> onCancelButtonClicked());

                setLayout(new BorderLayout());

                JPanel mainPanel = new JPanel()
                {
                    @Override
                    public Dimension getPreferredSize()
                    {
                        // Fixes the content size that pack uses at 400 by 600, however many racks
                        // the table holds.
                        return new Dimension(400, 600);
                    }

                    @Override
                    public Dimension getMaximumSize()
                    {
                        return getPreferredSize();
                    }
                };
                mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

                mainPanel.add(keyRacksTablePanel);
                mainPanel.add(Box.createVerticalStrut(10));

                JPanel buttonsPanel = new JPanel();
                buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.X_AXIS));
                buttonsPanel.add(Box.createHorizontalGlue());
                buttonsPanel.add(Box.createHorizontalStrut(1));
                buttonsPanel.add(okButton);
                buttonsPanel.add(Box.createHorizontalStrut(1));
                buttonsPanel.add(cancelButton);
                buttonsPanel.add(Box.createHorizontalStrut(1));
                buttonsPanel.add(Box.createHorizontalGlue());
                mainPanel.add(buttonsPanel);

                add(mainPanel, BorderLayout.CENTER);

                pack();
                center();

                keyRacksTablePanel.updateDataFromDB();
            }

            private void onOkButtonClicked()
            {
                // The editor table selects the added rack, which shows its settings panel, and
                // listeners learn of the change before the dialog closes.
                KeyRackOverviewData krod = keyRacksTablePanel.getSelectedKeyRack();

                associatedKeyRacksTablePanel.addAssociatedKeyRack(krod);
                notifyChangeListeners();
                dispose();
            }

            private void onCancelButtonClicked()
            {
                dispose();
            }

            /**
             * This panel show all keyracks
             */
            private class KeyRacksTablePanel extends JPanel
            {

                private JScrollPane keyRacksScrollPane;
                private JPanel keyRacksScrollPaneContent;
                private JTable keyRacksTable;
                private ArrayList<KeyRackOverviewData> keyRacksOverviewList;
                private KeyRacksTableModel kgKeyRacksTableModel;

                public KeyRacksTablePanel()
                {
                    setLayout(new BorderLayout());

                    keyRacksOverviewList = new ArrayList<>();
                    kgKeyRacksTableModel = new KeyRacksTableModel(keyRacksOverviewList);
                    keyRacksTable = new JTable(kgKeyRacksTableModel);
                    keyRacksTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                    keyRacksTable.setRowSelectionAllowed(true);
                    keyRacksTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
                    {
                        @Override
                        public void valueChanged(ListSelectionEvent e)
                        {
                            okButton.setEnabled(getSelectedKeyRack() != null);
                        }
                    });

                    keyRacksScrollPaneContent = new JPanel();
                    keyRacksScrollPaneContent.setLayout(new BoxLayout(keyRacksScrollPaneContent, BoxLayout.Y_AXIS));
                    keyRacksScrollPaneContent.add(keyRacksTable.getTableHeader());
                    keyRacksScrollPaneContent.add(keyRacksTable);
                    keyRacksScrollPaneContent.add(Box.createVerticalGlue());

                    keyRacksScrollPane = new JScrollPane(keyRacksScrollPaneContent);
                    add(keyRacksScrollPane, BorderLayout.CENTER);
                }

                public KeyRackOverviewData getSelectedKeyRack()
                {
                    int selectedRow = keyRacksTable.getSelectedRow();
                    return selectedRow > -1 ? keyRacksOverviewList.get(selectedRow) : null;
                }

                /**
                 * Reloads every row of KR_DEVICES, whatever the vendor and whether the rack is
                 * already linked.
                 */
                public void updateDataFromDB()
                {
                    keyRacksOverviewList.clear();

                    SqlConnection connection = SqlPool.alloc();
                    try
                    {
                        ResultSet resultSet = connection.query("SELECT ID, NAME, VENDOR FROM `KR_DEVICES`");
                        while (resultSet.next())
                        {
                            KeyRackOverviewData krod = new KeyRackOverviewData(resultSet);
                            keyRacksOverviewList.add(krod);
                        }
                    }
                    catch (SQLException e)
                    {
                        // On a failed query the error is logged and the list keeps the rows read
                        // so far.
                        Common.logException(e);
                    }
                    finally
                    {
                        SqlPool.release(connection);
                        connection = null;
                    }

                    kgKeyRacksTableModel.fireTableDataChanged();
                }
            }
        }

    }

    /**
     * KEYGUARD settings for one employee on one rack: a user id, a key authorization rule and a
     * PIN. The PIN row in KR_KG_KEY_ACCOUNTS holds USER_ID and PASSWORD, while KEY_AUTH_ID is
     * written to every row for that employee and rack. The common.noInBrackets text stands for an
     * empty value in both text fields and as the first combo entry.
     */
    private class KgUserSettingsPanel extends KeyRackUserSettingsPanel
    {

        public static final float FONT_SIZE = 14;

        private JLabel lAcntId = new JLabel(Common.getStr("KeyRacks.Personal.KgUserSettingsPanel.lAcntId.Text"));
        private JTextField tfUserId;

        /**
         * Key authorization rule can be only from certain keyRack
         */
        private JLabel lKeyAuthRule;
        /**
         * Filled per rack by dbToPanel, with an entry of id 0 first, so choosing it stores
         * KEY_AUTH_ID 0.
         */
        private JComboBox<KeyAuthOverviewData> cbKeyAuths;

        private JLabel lPin;
        private JTextField tfPin;

        /**
         * One listener is shared by both text fields.
         */
        private KeyAdapter keyAdapter;
        private DigitValidator userIdValidator;
        private DigitValidator pinValidator;

        public KgUserSettingsPanel()
        {
            lAcntId.setFont(lAcntId.getFont().deriveFont(FONT_SIZE));
            // The text fields start with the placeholder text; the validators and the document
            // filters both let that text through so it can mark an empty value.
            tfUserId = new JTextField(Common.getStr("common.noInBrackets"));
            tfUserId.setFont(tfUserId.getFont().deriveFont(FONT_SIZE));

            lKeyAuthRule = new JLabel(Common.getStr("KeyRacks.Personal.KgUserSettingsPanel.lKeyAuthRule.Text"));
            lKeyAuthRule.setFont(lKeyAuthRule.getFont().deriveFont(FONT_SIZE));
            cbKeyAuths = new JComboBox<>();
            // sets rule name instead of rule class
            cbKeyAuths.setRenderer(new DefaultListCellRenderer()
            {
                @Override
                public Component getListCellRendererComponent(JList l, Object v, int i, boolean s, boolean c)
                {
                    if (v != null)
                        v = ((KeyAuthOverviewData)v).getName();
                    super.getListCellRendererComponent(l, v, i, s, c);
                    return this;
                }
            });
            // Listeners are told on mouse press, before a rule is picked, so just opening the list
            // marks the editor as changed.
            cbKeyAuths.addMouseListener(new MouseAdapter()
            {
                @Override
                public void mousePressed(MouseEvent e)
                {
                    notifyChangeListeners();
                }
            });

            lPin = new JLabel(Common.getStr("KeyRacks.Personal.KgUserSettingsPanel.lPin.Text"));
            lPin.setFont(lPin.getFont().deriveFont(FONT_SIZE));
            tfPin = new JTextField(Common.getStr("common.noInBrackets"));
            tfPin.setFont(tfPin.getFont().deriveFont(FONT_SIZE));
            // Arrow, function and other action keys do not count as edits; any other key press,
            // Backspace included, notifies listeners.
            keyAdapter = new KeyAdapter()
            {
                public void keyPressed(KeyEvent e)
                {
                    if (!e.isActionKey())
                        notifyChangeListeners();
                }
            };
            tfPin.addKeyListener(keyAdapter);
            tfUserId.addKeyListener(keyAdapter);
            userIdValidator = new DigitValidator(1, 999999, true)
            {
                @Override
                public boolean validate(String value)
                {
                    // The base DigitValidator check is widened to also accept the placeholder
                    // text, so an untouched field counts as valid.
                    return super.validate(value) || value.equals(Common.getStr("common.noInBrackets"));
                }
            };
            pinValidator = new DigitValidator(1, 999999, true)
            {
                @Override
                public boolean validate(String value)
                {
                    return super.validate(value) || value.equals(Common.getStr("common.noInBrackets"));
                }
            };
            userIdValidator.bindTo(tfUserId);
            pinValidator.bindTo(tfPin);
            ((PlainDocument)tfPin.getDocument()).setDocumentFilter(new DocumentFilter()
            {
                @Override
                public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException
                {
                    // The length test adds the insert to the field's current text; 5 typed digits
                    // plus a 2-digit paste gives 7, and the whole paste is dropped. Input with any
                    // non-digit, such as a minus sign, is dropped too.
                    if (string.matches("\\d+") && tfPin.getText().length() + string.length() < 7) // digits only, at most 6
                        super.insertString(fb, offset, string, attr);
                }

                @Override
                public void replace(FilterBypass fb, int offset, int length, String string, AttributeSet attr) throws BadLocationException
                {
                    // The placeholder text passes so that setText can restore it, since
                    // JTextField.setText goes through replace. Digit replacements subtract the
                    // replaced length; selecting 2 of 5 digits and pasting 3 gives 5 - 2 + 3 = 6,
                    // which is accepted.
                    if (Common.getStr("common.noInBrackets").equals(string)
                            || string.matches("\\d+") && tfPin.getText().length() - length + string.length() < 7)
                        super.replace(fb, offset, length, string, attr);
                }

                @Override
                public void remove(FilterBypass fb, int offset, int length) throws BadLocationException
                {
                    // Deletion is never restricted, so a field can be emptied; panelToDb then
                    // saves 0 for it.
                    super.remove(fb, offset, length);
                }
            });
            ((PlainDocument)tfUserId.getDocument()).setDocumentFilter(new DocumentFilter()
            {
                @Override
                public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException
                {
                    // Same digit and length rules as the PIN field.
                    if (string.matches("\\d+") && tfUserId.getText().length() + string.length() < 7) // digits only, at most 6
                        super.insertString(fb, offset, string, attr);
                }

                @Override
                public void replace(FilterBypass fb, int offset, int length, String string, AttributeSet attr) throws BadLocationException
                {
                    if (Common.getStr("common.noInBrackets").equals(string)
                            || string.matches("\\d+") && tfUserId.getText().length() - length + string.length() < 7)
                        super.replace(fb, offset, length, string, attr);
                }

                @Override
                public void remove(FilterBypass fb, int offset, int length) throws BadLocationException
                {
                    super.remove(fb, offset, length);
                }
            });

            JPanel mainPanel = new JPanel();
            mainPanel.setLayout(new GridBagLayout());

            // Three rows, each with a right-aligned label in column 0 and a field in column 1 that
            // takes all extra width. Every cell resets fill, anchor, weight and insets because the
            // same GridBagConstraints is reused.
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.EAST;
            gbc.insets.top = 5;
            gbc.insets.bottom = 5;
            gbc.insets.right = 3;
            gbc.insets.left = 5;
            mainPanel.add(lAcntId, gbc);

            gbc.gridx = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.weightx = 1.0;
            gbc.insets.right = 5;
            gbc.insets.left = 0;
            mainPanel.add(tfUserId, gbc);

            gbc.gridx = 0;
            gbc.gridy = 1;
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.EAST;
            gbc.weightx = 0.0;
            gbc.insets.right = 3;
            gbc.insets.left = 5;
            mainPanel.add(lKeyAuthRule, gbc);

            gbc.gridx = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.weightx = 1.0;
            gbc.insets.right = 5;
            gbc.insets.left = 0;
            mainPanel.add(cbKeyAuths, gbc);

            gbc.gridx = 0;
            gbc.gridy = 2;
            gbc.weightx = 0.0;
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.EAST;
            // The last row drops its top inset, so the gap between the combo and the PIN row is
            // only the combo's bottom inset.
            gbc.insets.top = 0;
            gbc.insets.bottom = 5;
            gbc.insets.right = 3;
            gbc.insets.left = 5;
            mainPanel.add(lPin, gbc);

            gbc.gridx = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.weightx = 1.0;
            gbc.insets.right = 5;
            gbc.insets.left = 0;
            mainPanel.add(tfPin, gbc);

            setLayout(new BorderLayout());
            add(mainPanel, BorderLayout.NORTH);
        }

        @Override
        public void dbToPanel(int krId, int empId)
        {
            // Ids below 1 return before anything is cleared, so the fields keep the previous
            // values.
            if (krId < 1 || empId < 1)
                return;

            // Fill autoritization krules
            cbKeyAuths.removeAllItems();
            // The empty entry is added first, and the combo selects the first item added, so a
            // rack with no stored rule shows it.
            KeyAuthOverviewData emptyItem = new KeyAuthOverviewData();
            emptyItem.setId(0);
            emptyItem.setName(Common.getStr("common.noInBrackets"));
            cbKeyAuths.addItem(emptyItem);
            SqlConnection sqlConnection = SqlPool.alloc();
            try
            {
                // Only rules of type KEY_AUTH_RULE for this rack are offered.
                ResultSet resultSet = sqlConnection.query("SELECT ID, NAME FROM `KR_KG_KEY_AUTH` WHERE TYPE='KEY_AUTH_RULE' AND KEYRACK_ID=" + krId);
                while (resultSet.next())
                {
                    KeyAuthOverviewData kaod = new KeyAuthOverviewData(resultSet);
                    cbKeyAuths.addItem(kaod);
                }

                // fill account information
                tfUserId.setText(Common.getStr("common.noInBrackets"));
                tfPin.setText(Common.getStr("common.noInBrackets"));
                // One employee can have several rows on a rack. The PIN row fills the two text
                // fields, and any other row, such as the CARD row, selects the combo entry whose
                // id equals its KEY_AUTH_ID.
                resultSet = sqlConnection.query("SELECT TYPE, KEY_AUTH_ID, PASSWORD, USER_ID FROM `KR_KG_KEY_ACCOUNTS` WHERE PERSONAL_ID=" + empId + " AND KEYRACK_ID=" + krId);
                while (resultSet.next())
                    if (resultSet.getString("TYPE").equals("PIN"))
                    {
                        int userId = resultSet.getInt("USER_ID");
                        // A stored USER_ID of 0, which panelToDb writes for an empty field, shows
                        // as the placeholder.
                        if (userId > 0)
                            tfUserId.setText(String.valueOf(userId));
                        else
                            tfUserId.setText(Common.getStr("common.noInBrackets"));

                        String pin = resultSet.getString("PASSWORD");
                        // An empty value or "0" means no PIN is stored. The stored digits are
                        // shown as they are; a value that is not all digits falls back to the
                        // "none" text.
                        if (!pin.isEmpty() && !pin.equals("0"))
                            tfPin.setText(pin.matches("\\d+") ? pin : Common.getStr("common.noInBrackets"));
                    }
                    else
                    {
                        int keyAuthId = resultSet.getInt("KEY_AUTH_ID");
                        // Without a matching id the earlier selection stays, normally the empty
                        // entry.
                        for (int i = 0, num = cbKeyAuths.getItemCount(); i < num; i++)
                        {
                            KeyAuthOverviewData kaod = cbKeyAuths.getItemAt(i);
                            if (kaod.getId() == keyAuthId)
                            {
                                cbKeyAuths.setSelectedIndex(i);
                                break;
                            }
                        }
                        // The refresh is deferred until the current event finishes, so the panel
                        // repaints with the newly selected rule.
                        SwingUtilities.invokeLater(this::updateUI);
                    }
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

        /**
         * Nothing is rethrown: SQL errors are logged here, and the editor's panelToDb goes on to
         * the next panel and the server notification.
         */
        @Override
        public void panelToDb(int krId, int empId)
        {
            SqlConnection sqlConnection = SqlPool.alloc();
            // A null selection is saved as rule id 0.
            KeyAuthOverviewData kaod = (KeyAuthOverviewData)cbKeyAuths.getSelectedItem();
            int keyAuthId = kaod == null ? 0 : kaod.getId();

            try
            {
                // save account
                String userId = userIdValidator.validate() && !tfUserId.getText().isEmpty()
                        && !tfUserId.getText().trim().equals(Common.getStr("common.noInBrackets"))
                        ? tfUserId.getText().trim()
                        : "0";
                if (!userId.equals("0"))
                {
                    // A user id already held by another employee's PIN row on the same rack blocks
                    // the save: an error is shown, and this method returns before the PIN, user id
                    // or rule is written.
                    ResultSet resultSet = sqlConnection.query("SELECT ID FROM `KR_KG_KEY_ACCOUNTS` WHERE TYPE='PIN' AND KEYRACK_ID=" + krId + " AND PERSONAL_ID!=" + empId + " AND USER_ID=" + userId);
                    if (resultSet.next())
                    {
                        Common.error(MainWindow.get(), Common.getStr("EmpKeyracksEditor.IdIsNotUnique.Message"));
                        return;
                    }
                }

                String pin = pinValidator.validate() && !tfPin.getText().isEmpty()
                        && !tfPin.getText().trim().equals(Common.getStr("common.noInBrackets"))
                        ? tfPin.getText().trim()
                        : "0";
                // For example, user id 12 with no PIN gives "12" and "0", so dataProvided is true.
                boolean dataProvided = !userId.equals("0") || !pin.equals("0");

                if (dataProvided)
                {
                    // A missing PIN row is created by copying the name and phone text ids from the
                    // employee's CARD row on this rack. With no CARD row, the INSERT ... SELECT
                    // matches nothing and no PIN row is created.
                    ResultSet resultSet = sqlConnection.query("SELECT ID FROM `KR_KG_KEY_ACCOUNTS` WHERE TYPE='PIN' AND KEYRACK_ID=" + krId + " AND PERSONAL_ID=" + empId);
                    if (!resultSet.next())
                        // no PIN record matching, should create
                        sqlConnection.update(
                                "INSERT INTO `KR_KG_KEY_ACCOUNTS` (PERSONAL_ID, KEYRACK_ID, NAME_TEXT_ID, PHONE_TEXT_ID, TYPE) " +
                                        "SELECT " + empId + "," + krId + ",NAME_TEXT_ID,PHONE_TEXT_ID,'PIN' " +
                                        "FROM `KR_KG_KEY_ACCOUNTS` " +
                                        "WHERE TYPE='CARD' AND KEYRACK_ID=" + krId + " AND PERSONAL_ID=" + empId);
                }
                // Clearing both fields writes PASSWORD '0' and USER_ID 0 to an existing PIN row,
                // which dbToPanel shows as the placeholder in both fields; with no PIN row this
                // update changes nothing.
                sqlConnection.update("UPDATE `KR_KG_KEY_ACCOUNTS` SET "
                        + "PASSWORD='" + pin + "'"
                        + ", USER_ID=" + userId
                        + " WHERE KEYRACK_ID=" + krId
                        + " AND PERSONAL_ID=" + empId
                        + " AND TYPE='PIN'");

                // The rule id is written to every row of this employee on this rack, CARD and PIN
                // alike, which lets dbToPanel read it back from the CARD row.
                sqlConnection.update("UPDATE `KR_KG_KEY_ACCOUNTS` SET KEY_AUTH_ID=" + keyAuthId + " WHERE KEYRACK_ID=" + krId + " AND PERSONAL_ID=" + empId);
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
    }
}
