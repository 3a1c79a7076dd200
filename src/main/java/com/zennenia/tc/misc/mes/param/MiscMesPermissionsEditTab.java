/*
 * Table editor for per-action permissions, with one row per action from MiscMesPermissionsHandler.
 * Its columns hold the translated action name, a Permissions value and a set of user ids. Edits
 * pass through custom cell editors into PermissionsTableModel.setValueAt, which updates the Action
 * objects and fires a cell update. The JTable override turns that update into a deferred change
 * notification. panelToCfg writes the whole list to the MISCMES_ACTIONS and MISCMES_USERACTIONS
 * tables through save. The list is read once in the constructor, so cfgToPanel has nothing to
 * reload.
 */
package com.zennenia.tc.misc.mes.param;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.misc.mes.workstations.MiscMesPermissionsHandler;
import com.zennenia.tc.param.ParamEditTab;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.users.UserSelDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class MiscMesPermissionsEditTab extends ParamEditTab {

    public static String NAME = Common.getStr("MiscMes.PermissionsEditTab.Title");

    /**
     * Wraps the action list it is given and changes its Action objects in place; isModified
     * records whether any cell value actually changed.
     */
    private static class PermissionsTableModel extends AbstractTableModel {
        private boolean isModified = false;

        private ArrayList<MiscMesPermissionsHandler.Action> actions;

        public PermissionsTableModel(ArrayList<MiscMesPermissionsHandler.Action> actions) {
            this.actions = actions;
        }

        @Override
        public int getRowCount() {
            return actions.size();
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            // The action name column is read-only; permissions and users are edited through the
            // editors installed by the column model.
            if (col == 0) return false;
            return true;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Out-of-range indexes return null instead of raising an index exception.
            if (rowIndex < 0 || rowIndex >= getRowCount()
            ||  columnIndex < 0 || columnIndex >= getColumnCount())
                return null;

            MiscMesPermissionsHandler.Action action = actions.get(rowIndex);
            switch (columnIndex) {
                case 0: //action
                    // The action name is looked up as a resource key; for example, action ABC
                    // reads MiscMes.Actions.ABC.
                    return Common.getStr("MiscMes.Actions." + action.getAction()); //translation

                case 1: //permissions
                    return action.getPermissions();

                case 2: //users
                    return action.getUsers();

                default:
                    return null;
            }
        }

        @Override
        public void setValueAt(Object value, int rowIndex, int columnIndex) {
            if (rowIndex < 0 || rowIndex >= getRowCount()
            ||  columnIndex < 0 || columnIndex >= getColumnCount())
                return;

            MiscMesPermissionsHandler.Action action = actions.get(rowIndex);
            switch (columnIndex) {
                case 0: //action
                    return;

                case 1: //permissions
                    // An equal value returns early, so choosing the same permission again neither
                    // sets isModified nor fires an event.
                    if (action.getPermissions().equals(value)) return;
                    action.setPermissions((MiscMesPermissionsHandler.Permissions) value);
                    isModified = true;
                    break;

                case 2: //users
                    // The two containsAll checks test set equality regardless of order. For
                    // example, a stored {3,5} and a new {5,3} count as unchanged, while {3}
                    // against {3,5} does not.
                    Set<Integer> valueIds = (Set<Integer>) value;
                    if (action.getUsers().containsAll(valueIds) &&
                            valueIds.containsAll(action.getUsers())) {
                        return;
                    }
                    action.setUsers(valueIds);
                    isModified = true;
                    break;
            }

            // Reached only after a real change; the JTable.tableChanged override in the tab's
            // constructor reacts to this event.
            fireTableCellUpdated(rowIndex, columnIndex);
        }

        public void save() {
            // The connection goes back to the pool in finally, after success and after an SQL
            // failure alike.
            SqlConnection connection = SqlPool.alloc();
            try {
                //delete old users
                String query = "DELETE FROM MISCMES_USERACTIONS";
                connection.update(query);

                for (MiscMesPermissionsHandler.Action a : actions) {
                    //store permissions
                    MiscMesPermissionsHandler.Permissions permissions = a.getPermissions();

                    query = "UPDATE MISCMES_ACTIONS " +
                            "SET PERMISSIONS = '" + permissions.name()+ "' " +
                            "WHERE ACTION = ?";

                    connection.update(query, a.getAction());

                    //store users
                    if (permissions != MiscMesPermissionsHandler.Permissions.ALLOW_SOMEONE
                            && permissions != MiscMesPermissionsHandler.Permissions.ALLOW_SOMEONE_CARD) {
                        continue;
                    }

                    for (Integer i : a.getUsers()) {
                        query = "INSERT INTO MISCMES_USERACTIONS (ACTION, USER_ID) VALUES (?," + i + ")";
                        connection.update(query, a.getAction());
                    }
                }
            }
            catch (SQLException ex) {
                Common.logException(ex);
                Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
                return;
            }
            finally {
                SqlPool.release(connection);
                connection = null;
            }
        }

        /**
         * Once any cell changes, this stays true for the rest of the model's life; the table
         * override checks it before notifying listeners.
         */
        public boolean isModified() {
            return isModified;
        }
    }

    /**
     * Draws the users button; it reads the permissions from the model's permissions column.
     */
    private static class PermissionsTableUsersColumnRenderer implements TableCellRenderer {

        /**
         * One panel and one button are reused for every cell; only the enabled state changes per
         * row.
         */
        private JPanel panel = new JPanel();
        private JButton button;

        public PermissionsTableUsersColumnRenderer() {
            panel.setLayout(new BorderLayout());

            button = new JButton("...");
            button.setFocusPainted(false);

            panel.add(button);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // Reads the permissions column from the model, so reordering columns does not matter.
            MiscMesPermissionsHandler.Permissions permissions =
                    (MiscMesPermissionsHandler.Permissions) table.getModel().getValueAt(table.convertRowIndexToModel(row), 1);

            // The button is enabled only for ALLOW_SOMEONE and ALLOW_SOMEONE_CARD, the same two
            // values for which save writes user rows.
            if (permissions != MiscMesPermissionsHandler.Permissions.ALLOW_SOMEONE
                    && permissions != MiscMesPermissionsHandler.Permissions.ALLOW_SOMEONE_CARD) {
                button.setEnabled(false);
            } else {
                button.setEnabled(true);
            }

            return panel;
        }
    }

    /**
     * Editor for the users column. When editing starts, it copies the cell value into userIds, and
     * its button opens the user selection dialog on that copy and then ends the edit.
     */
    private static class PermissionsTableUsersColumnEditor extends AbstractCellEditor implements TableCellEditor {

        private JPanel panel = new JPanel();
        private JButton button;
        private Set<Integer> userIds;

        public PermissionsTableUsersColumnEditor() {
            panel.setLayout(new BorderLayout());

            button = new JButton("...");
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    onButtonClick();
                }
            });
            button.setFocusPainted(false);

            panel.add(button);
        }

        @Override
        public Object getCellEditorValue() {
            return userIds;
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            MiscMesPermissionsHandler.Permissions permissions =
                    (MiscMesPermissionsHandler.Permissions) table.getModel().getValueAt(table.convertRowIndexToModel(row), 1);

            if (permissions != MiscMesPermissionsHandler.Permissions.ALLOW_SOMEONE
                    && permissions != MiscMesPermissionsHandler.Permissions.ALLOW_SOMEONE_CARD) {
                button.setEnabled(false);
            } else {
                button.setEnabled(true);
            }

            // Because of the copy, the dialog works on a separate set; the Action's own set
            // changes only when setValueAt receives this copy and its contents differ.
            userIds = new HashSet<Integer>((Set<Integer>) value);

            return panel;
        }

        private void onButtonClick() {
            UserSelDialog.execute(MainWindow.get(), userIds, false);
            // Ending the edit makes JTable read getCellEditorValue and pass it to setValueAt, so
            // whatever userIds holds after the dialog returns is committed without a second click.
            stopCellEditing();
        }
    }

    /**
     * Editor for the permissions column, using a combo box; any item state change ends the edit,
     * so picking an entry commits it at once.
     */
    private static class PermissionsTablePermissionsColumnEditor extends AbstractCellEditor implements TableCellEditor {

        private JPanel panel = new JPanel();
        private FilterableComboBox combo;

        public PermissionsTablePermissionsColumnEditor() {
            panel.setLayout(new BorderLayout());

            combo = new FilterableComboBox();
            combo.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    stopCellEditing();
                }
            });

            panel.add(combo);
        }

        @Override
        public Object getCellEditorValue() {
            return combo.getSelectedItem();
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            // The item list is rebuilt for each edit because it depends on the row. The row is a
            // view index, and it equals the model index here because the table has no row sorter.
            combo.removeAllItems();
            combo.addItem(MiscMesPermissionsHandler.Permissions.ALLOW_EVERYONE);
            combo.addItem(MiscMesPermissionsHandler.Permissions.ALLOW_SOMEONE);
            combo.addItem(MiscMesPermissionsHandler.Permissions.DENY_EVERYONE);
            //card options are not offered for rows 0 and 7
            if (row != 0
            &&  row != 7) {
                combo.addItem(MiscMesPermissionsHandler.Permissions.ALLOW_EVERYONE_CARD);
                combo.addItem(MiscMesPermissionsHandler.Permissions.ALLOW_SOMEONE_CARD);
            }
            // Selecting the stored value makes the combo show the current permission when the edit
            // opens.
            combo.setSelectedItem(value);

            return panel;
        }
    }

    /**
     * Fixes the three columns to model indexes 0, 1 and 2, each 100 pixels wide; a null renderer
     * or editor leaves the JTable default for that column.
     */
    private static class PermissionsTableColumnModel extends DefaultTableColumnModel {
        public PermissionsTableColumnModel() {
            TableColumn column;

            column = new TableColumn(0, 100, null, null);
            column.setHeaderValue(Common.getStr("MiscMes.PermissionsEditTab.ActionColumn"));
            addColumn(column);

            column = new TableColumn(1, 100, null, new PermissionsTablePermissionsColumnEditor());
            column.setHeaderValue(Common.getStr("MiscMes.PermissionsEditTab.PermissionsColumn"));
            addColumn(column);

            column = new TableColumn(2, 100,
                    new PermissionsTableUsersColumnRenderer(), new PermissionsTableUsersColumnEditor());
            column.setHeaderValue(Common.getStr("MiscMes.PermissionsEditTab.UsersColumn"));
            addColumn(column);
        }
    }

    private JScrollPane scroll;
    private PermissionsTableModel model;
    private PermissionsTableColumnModel columnModel;
    private JTable table;

    public MiscMesPermissionsEditTab() {
        super();

        setLayout(new BorderLayout());

        model = new PermissionsTableModel(MiscMesPermissionsHandler.get().getActions());
        columnModel = new PermissionsTableColumnModel();
        // Each model event goes to JTable first. The notification and updateUI are deferred with
        // invokeLater, so they run after the current event handling finishes.
        table = new JTable(model, columnModel) {
            @Override
            public void tableChanged(TableModelEvent e) {
                super.tableChanged(e);
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // Listeners are told only once the model holds a real change, but updateUI
                        // runs after every event.
                        if (model.isModified()) {
                            notifyChangeListeners();
                        }
                        updateUI();
                    }
                });
            }
        };
        // With no sorter, view rows and model rows coincide, which the row test in the permissions
        // editor depends on.
        table.setAutoCreateRowSorter(false);
        table.setRowSorter(null);
        table.setRowHeight(30);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // The scroll pane asks for exactly its parent's size, or zero before it has a parent, so
        // it fills the tab.
        scroll = new JScrollPane(table) {
            @Override
            public Dimension getPreferredSize() {
                Container parent = getParent();
                if (parent == null) return new Dimension(0,0);
                return new Dimension(parent.getWidth(), parent.getHeight());
            }
        };
        add(scroll, BorderLayout.CENTER);
    }

    @Override
    public boolean validateData() {
        // Any combination of permissions and user sets is accepted.
        return true;
    }

    /**
     * Rows were loaded from MiscMesPermissionsHandler in the constructor, so nothing is read here.
     */
    @Override
    public void cfgToPanel() {
    }

    @Override
    public void panelToCfg() {
        // Writes on every call, whether or not the model's isModified flag is set.
        model.save();
    }
}
