/*
 * Shows MiscMes actions in a three-column table: the translated action name, its permission level,
 * and the set of user ids allowed to use it. The actions come from MiscMesPermissionsHandler when
 * the tab is built. Custom cell editors hand new values to PermissionsTableModel.setValueAt, which
 * changes the Action objects in place and sets the modified flag. The JTable's tableChanged
 * override then calls notifyChangeListener later on the event thread. panelToCfg calls save, which
 * rewrites the database tables from those Action objects. When MISC_MES_ENABLED is 0 at
 * construction, the constructor returns before any table or model is created.
 */
package com.zennenia.tc.param;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.misc.mes.workstations.MiscMesPermissionsHandler;
import com.zennenia.tc.misc.mes.workstations.MiscMesPermissionsHandler.Action;
import com.zennenia.tc.misc.mes.workstations.MiscMesPermissionsHandler.Permissions;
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
import javax.swing.JComboBox;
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

  /**
   * Keeps the list it is given rather than a copy of it, so edits land directly in the Action
   * objects that list holds.
   */
  private static class PermissionsTableModel extends AbstractTableModel {

    /**
     * Set only by setValueAt, and only when a value really changes; the table wrapper reads it to
     * decide whether to notify.
     */
    private boolean isModified = false;

    private ArrayList<Action> actions;

    public PermissionsTableModel(ArrayList<Action> actions) {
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
      // Column 0 holds the display name and is read-only; permissions and users are editable.
      if (col == 0) {
        return false;
      } else {
        return true;
      }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      // Out-of-range indices yield null instead of an exception.
      if ((rowIndex < 0) || (rowIndex >= getRowCount()) || (columnIndex < 0)
          || (columnIndex >= getColumnCount())) {
        return null;
      }

      Action action = actions.get(rowIndex);
      switch (columnIndex) {
        case 0:
          // The label is a resource key built from the action code; an action "X" is looked up as
          // "MiscMes.Actions.X".
          return Common.getStr("MiscMes.Actions." + action.getAction());
        case 1:
          return action.getPermissions();
        case 2:
          return action.getUsers();
        default:
          return null;
      }
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
      if ((rowIndex < 0) || (rowIndex >= getRowCount()) || (columnIndex < 0)
          || (columnIndex >= getColumnCount())) {
        return;
      }

      Action action = actions.get(rowIndex);
      switch (columnIndex) {
        case 0:
          return;
        case 1:
          // An equal value returns early, so re-selecting the same permission sets no flag and
          // fires no event.
          if (action.getPermissions().equals(value)) {
            return;
          }
          action.setPermissions((Permissions) value);
          isModified = true;
        break;
        case 2:
          @SuppressWarnings("unchecked")
          Set<Integer> valueIds = (Set<Integer>) value;
          // Two containsAll calls compare the sets regardless of order, so {3,5} against {5,3}
          // counts as unchanged and returns.
          if (action.getUsers().containsAll(valueIds) && valueIds.containsAll(action.getUsers())) {
            return;
          }
          action.setUsers(valueIds);
          isModified = true;
        break;
        default:
          break;
      }
      // Reached only after a real change; this event drives the JTable tableChanged override.
      fireTableCellUpdated(rowIndex, columnIndex);
    }

    /**
     * Uses one pooled connection, released in finally on success or failure. All user rows are
     * deleted first, so users of an action whose level left the ALLOW_SOMEONE kinds disappear.
     * Then each action gets its PERMISSIONS column set to the enum name, and one user row per id
     * is inserted only for ALLOW_SOMEONE or ALLOW_SOMEONE_CARD. An SQLException stops the loop, is
     * logged, and shows an error dialog.
     */
    public void save() {
      SqlConnection connection = SqlPool.alloc();
      try {
        String query = "DELETE FROM MISCMES_USERACTIONS";
        connection.update(query);
        for (Action a : actions) {
          Permissions permissions = a.getPermissions();
          query = "UPDATE MISCMES_ACTIONS SET PERMISSIONS = '" + permissions.name()
              + "' WHERE ACTION = ?";
          // The action code goes in as a bound parameter, converted to bytes by Common.strToBytes.
          connection.update(query, new Object[] { Common.strToBytes(a.getAction()) });
          if ((permissions == Permissions.ALLOW_SOMEONE)
              || (permissions == Permissions.ALLOW_SOMEONE_CARD)) {
            for (Integer i : a.getUsers()) {
              query =
                  "INSERT INTO MISCMES_USERACTIONS (ACTION, USER_ID) VALUES (?," + i.intValue() + ")";
              connection.update(query, new Object[] { Common.strToBytes(a.getAction()) });
            }
          } else {
            continue;
          }
        }
      } catch (SQLException ex) {
        Common.logException(ex);
        Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
        return;
      } finally {
        SqlPool.release(connection);
        connection = null;
      }
    }

    public boolean isModified() {
      return isModified;
    }
  }

  /**
   * One panel and button are reused for every cell. The button is enabled only when the row's
   * permission is one of the two ALLOW_SOMEONE kinds.
   */
  private static class PermissionsTableUsersColumnRenderer implements TableCellRenderer {

    private JPanel panel;
    private JButton button;

    public PermissionsTableUsersColumnRenderer() {
      panel = new JPanel();
      panel.setLayout(new BorderLayout());
      button = new JButton("...");
      button.setFocusPainted(false);
      panel.add(button);
    }

    /**
     * Reads the Permissions from the model's permissions column.
     */
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
        boolean hasFocus, int row, int column) {
      // Reads the permission from model column 1 rather than from value, after converting the view
      // row to a model row.
      Permissions permissions = (Permissions) table.getModel().getValueAt(table.convertRowIndexToModel(row), 1);
      if ((permissions == Permissions.ALLOW_SOMEONE)
          || (permissions == Permissions.ALLOW_SOMEONE_CARD)) {
        button.setEnabled(true);
      } else {
        button.setEnabled(false);
      }
      return panel;
    }
  }

  /**
   * Edits a row's user set through UserSelDialog. The editor works on a copy of the cell's set,
   * and that copy is what getCellEditorValue returns. setValueAt therefore compares the new set
   * against the model's own set.
   */
  private static class PermissionsTableUsersColumnEditor extends AbstractCellEditor implements
      TableCellEditor {

    private JPanel panel;
    private JButton button;
    private Set<Integer> userIds;

    public PermissionsTableUsersColumnEditor() {
      panel = new JPanel();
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

    private void onButtonClick() {
      UserSelDialog.execute(MainWindow.get(), userIds, false);
      // Commits userIds to the model once execute returns.
      stopCellEditing();
    }

    @Override
    public Object getCellEditorValue() {
      return userIds;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
        int row, int column) {
      Permissions permissions = (Permissions) table.getModel().getValueAt(table.convertRowIndexToModel(row), 1);
      if ((permissions == Permissions.ALLOW_SOMEONE)
          || (permissions == Permissions.ALLOW_SOMEONE_CARD)) {
        button.setEnabled(true);
      } else {
        button.setEnabled(false);
      }
      // Copied on each edit start, so the set held by the Action is not handed to the dialog.
      userIds = new HashSet<Integer>((Set<Integer>) value);
      return panel;
    }
  }

  /**
   * Rebuilt each time editing starts. Its item listener stops editing on any selection event, so a
   * choice is committed at once.
   */
  private static class PermissionsTablePermissionsColumnEditor extends AbstractCellEditor implements
      TableCellEditor {

    private JComboBox<Permissions> combo;
    private JPanel panel;

    public PermissionsTablePermissionsColumnEditor() {
      panel = new JPanel();
      panel.setLayout(new BorderLayout());
      combo = new JComboBox<Permissions>();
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
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
        int row, int column) {
      combo.removeAllItems();
      combo.addItem(Permissions.ALLOW_EVERYONE);
      combo.addItem(Permissions.ALLOW_SOMEONE);
      combo.addItem(Permissions.DENY_EVERYONE);
      // The card variants are offered on every row except rows 0 and 7. These are view indices,
      // which match model rows because row sorting is turned off below.
      if ((row != 0) && (row != 7)) {
        combo.addItem(Permissions.ALLOW_EVERYONE_CARD);
        combo.addItem(Permissions.ALLOW_SOMEONE_CARD);
      }
      combo.setSelectedItem(value);
      return panel;
    }
  }

  /**
   * Binds view columns to model columns 0, 1 and 2, each 100 pixels wide. Column 0 gets no editor;
   * columns 1 and 2 get the custom editors, and column 2 also gets the button renderer.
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

      column =
          new TableColumn(2, 100, new PermissionsTableUsersColumnRenderer(),
              new PermissionsTableUsersColumnEditor());
      column.setHeaderValue(Common.getStr("MiscMes.PermissionsEditTab.UsersColumn"));
      addColumn(column);
    }
  }

  private JScrollPane scroll;
  private PermissionsTableModel model;
  private PermissionsTableColumnModel columnModel;
  private JTable table;

  public MiscMesPermissionsEditTab() {
    super(Common.getStr("MiscMes.PermissionsEditTab.Title"));

    // Leaves model, table and layout unset when the feature is off.
    if (Globals.get().getInt("MISC_MES_ENABLED") == 0) {
      return;
    }

    setLayout(new BorderLayout());

    model = new PermissionsTableModel(MiscMesPermissionsHandler.get().getActions());
    columnModel = new PermissionsTableColumnModel();
    table = new JTable(model, columnModel) {

      @Override
      public void tableChanged(TableModelEvent e) {
        super.tableChanged(e);
        // Deferred so the notification and updateUI run after the current model event finishes.
        // Notification happens only once the model has recorded a change.
        SwingUtilities.invokeLater(new Runnable() {

          @Override
          public void run() {
            if (model.isModified()) {
              notifyChangeListener();
            }
            updateUI();
          }
        });
      }
    };

    // Without sorting, view rows equal model rows, which the permissions editor's row checks
    // depend on.
    table.setAutoCreateRowSorter(false);
    table.setRowSorter(null);
    table.setRowHeight(30);
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    scroll = new JScrollPane(table) {
      /**
       * Returns the parent's size, or zero size when there is no parent.
       */
      public Dimension getPreferredSize() {
        Container parent = getParent();
        if (parent == null) {
          return new Dimension(0, 0);
        }
        return new Dimension(parent.getWidth(), parent.getHeight());
      }
    };

    add(scroll, BorderLayout.CENTER);
  }

  @Override
  public void panelToCfg() {
    model.save();
  }

  @Override
  public void cfgToPanel() {
    // do nothing, model is filled from the permissions handler on creation
  }

  public boolean isTabEnabled() {
    // Any positive value enables the tab, while the constructor skips building only on exactly 0.
    return Globals.get().getInt("MISC_MES_ENABLED") > 0;
  }

  @Override
  public boolean validateTab() {
    // Nothing to check: the editors only offer valid permission values and user sets.
    return true;
  }
}
