/*
 * Abstract base for the rack tables: it builds a multi-select JTable inside a scroll pane and
 * holds the rack id supplier that subclasses read when they refresh from the database. Callers can
 * attach optional click, double-click and selection-change callbacks, which the mouse and
 * selection listeners set up here run while they are set. Subclasses set their own model in their
 * constructor and implement updateDataFromDB; filter, clearData and getItemsCount are empty
 * defaults here.
 */
package com.zennenia.tc.Integration.KeyGuard;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Supplier;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

public abstract class TablePanel extends JPanel {
  protected JScrollPane scrollPane;
  protected JTable table;
  protected Supplier<Integer> krIdSupplier;

  /**
   * These stay null until a setter is called, and the listeners check for null before running
   * them.
   */
  protected Runnable clickAction;
  protected Runnable doubleClickAction;
  protected Runnable selectionChangedAction;

  protected TablePanel(Supplier<Integer> krIdSupplier) {
    clickAction = null;
    doubleClickAction = null;
    selectionChangedAction = null;

    this.krIdSupplier = krIdSupplier;

    table = new JTable();
    // Several rows can be selected, but getSelectedRow and the subclasses' single-item getters
    // report only the lowest selected index.
    table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    table.setRowSelectionAllowed(true);
    table.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseReleased(MouseEvent e) {
        super.mouseReleased(e);
        // rowAtPoint returns -1 for a release below the last row, so clicks on empty space run no
        // callbacks.
        int selectedRow = table.rowAtPoint(e.getPoint());
        if (selectedRow != -1) {
          if (clickAction != null) {
            clickAction.run();
          }
          // On a double click, clickAction runs on both releases and doubleClickAction also runs
          // on the second one.
          if (e.getClickCount() == 2 && doubleClickAction != null) {
            doubleClickAction.run();
          }
        }
      }
    });

    table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e) {
        // Runs for every selection event, including those raised by changeSelection during
        // refreshes and the intermediate events of a mouse drag.
        if (selectionChangedAction != null) {
          selectionChangedAction.run();
        }
      }
    });

    scrollPane = new JScrollPane(table);

    setLayout(new BorderLayout());
    add(scrollPane, BorderLayout.CENTER);
  }

  public abstract void updateDataFromDB();

  public void filter() {
        
  }

  public void clearData() {

  }

  public int getItemsCount() {
    return 0;
  }

  public TableModel getModel() {
    return table.getModel();
  }

  public void useCustomModel(TableModel tableModel) {
    // Replaces the model installed by the subclass constructor.
    table.setModel(tableModel);
  }

  public void selectRow(int row) {
    // With both flags false, this replaces the whole selection with the single given row.
    table.changeSelection(row, 0, false, false);
  }

  public int getSelectedRow() {
    return table.getSelectedRow();
  }

  public int[] getSelectedRows() {
    return table.getSelectedRows();
  }

  public void setTableHeaderVisible(boolean visible) {
    table.getTableHeader().setVisible(visible);
  }

  public void setClickAction(Runnable r) {
    clickAction = r;
  }

  public void setDoubleClickAction(Runnable r) {
    doubleClickAction = r;
  }

  public void setSelectionChangedAction(Runnable r) {
    selectionChangedAction = r;
  }
}
