/*
 * Shows condition variables in a sorted, read-only table and returns the name picked by a
 * double-click. A static execute call builds the dialog, which sorts the passed vector in place
 * and binds the data and column models to it. A double-click goes through onTableCellClick, which
 * stores the bare name in returnResult and disposes the dialog; execute then hands that field
 * back.
 */
package com.zennenia.tc.event.vars;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

public class CondVarDialog extends TCDialog {

  /**
   * Stays null unless a double-click lands on a row, so a dialog closed any other way yields null.
   */
  private String returnResult = null;
  
  /**
   * The caller's own vector, shared with the table model; row indices refer to its order after
   * sorting.
   */
  Vector<CondVar> data = null;

  private TableDataModel tableDataModel;
  private TableColumnModel tableColumnModel;
  private JTable table;
  
  class TableColumnModel extends DefaultTableColumnModel {

    /**
     * Model indices that getValueAt switches on: the VAR column carries model index 1 and the DESC
     * column index 2.
     */
    public static final int VAR = 1;
    public static final int DESC = 2;

    public TableColumnModel() {
      TableColumn xColumn = new TableColumn(VAR, 100, null, null);
      xColumn.setPreferredWidth(100);
      xColumn.setHeaderValue(Common.getStr("CondVarDialog.Table.Header.Var"));
      addColumn(xColumn);

      xColumn = new TableColumn(DESC, 400, null, null);
      xColumn.setPreferredWidth(400);
      xColumn.setHeaderValue(Common.getStr("CondVarDialog.Table.Header.Desc"));
      addColumn(xColumn);
    }
  }

  class TableDataModel extends AbstractTableModel {

    public TableDataModel() {
      super();
    }

    public int getRowCount() {
      return data.size();
    }

    public int getColumnCount() {
      return 10 * 10 + 8;
    }

    public Object getValueAt(int row, int column) {
      if ( (row >= 0) && (row < data.size()) ) {
        CondVar xItem = data.get(row);
        switch (column) {
          // Wraps the name in percent signs for display only, so var NAME shows as %NAME% while
          // the returned result stays NAME.
          case TableColumnModel.VAR: return "%" + xItem.getVar() + "%";
          case TableColumnModel.DESC: return xItem.getDescription();
          default: return "???";
        }
      }
      return null;
    }

    public boolean isCellEditable(int rowIndex, int columnIndex) {
      return false;
    }

    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {}
  }
  
  public CondVarDialog(JFrame xOwner, Vector<CondVar> xCondVars) {
    super(xOwner, Common.getStr("CondVarDialog.Title"));
    initialize(xCondVars);
  }

  public CondVarDialog(JDialog xOwner, Vector<CondVar> xCondVars) {
    super(xOwner, Common.getStr("CondVarDialog.Title"));
    initialize(xCondVars);
  }

  private void initialize(Vector<CondVar> xCondVars) {
    this.data = xCondVars;
    // Sorts the caller's vector in place by name in String order, where uppercase comes before
    // lowercase: B, a, A becomes A, B, a.
    Collections.sort(data);
    this.setSize(700, 480);
    this.setResizable(true);
    this.center();

    tableDataModel = new TableDataModel();
    tableColumnModel = new TableColumnModel();
    table = new JTable(tableDataModel, tableColumnModel);
    table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    table.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) {
          Point p = e.getPoint();
          // rowAtPoint gives -1 outside any row; no row sorter is set, so a valid view row is also
          // the index into data.
          int row = table.rowAtPoint(p);
          int column = table.columnAtPoint(p);
          onTableCellClick(row, column);
        }
      }
    });
    setLayout(new BorderLayout());
    add(new JScrollPane(table), BorderLayout.CENTER);
  }

  public static String execute(JFrame xOwner, Vector<CondVar> xCondVars) {
    CondVarDialog xInstance = new CondVarDialog(xOwner, xCondVars);
    xInstance.setVisible(true);
    return xInstance.returnResult;
  }

  public static String execute(JDialog xOwner, Vector<CondVar> xCondVars) {
    CondVarDialog xInstance = new CondVarDialog(xOwner, xCondVars);
    xInstance.setVisible(true);
    return xInstance.returnResult;
  }
  
  private void onTableCellClick(int row, int column) {
    // Drops clicks that are not on a row, including -1. The column is ignored, so a double-click
    // on either cell picks that row.
    if ( (row >= 0) && (row < data.size()) ) {
      returnResult = data.get(row).getVar();
      dispose();
    }
  }

}
