/*
 * Puts a JTable over an EmpRuleTableDataModel inside a panel, with an optional search strip below
 * it and an optional date-range filter strip above it. Both strips are built in every case but are
 * added to the layout only when the constructor flags ask for them. Selection changes reach the
 * registered listeners once the user stops adjusting, and a double click on the selected row opens
 * that row's rule through EmpRulesEditor.openRuleOnRulesTab.
 */
package com.zennenia.tc.rules;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.entities.AccessRuleOverview;
import com.zennenia.tc.rules.filter.DateRangeFilterPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class RuleTable extends JPanel {
  JPanel tablePanel;
  JTable table;
  EmpRulesEditorColumnModel columnModel;
  EmpRuleTableDataModel dataModel;
  JPanel  searchRootPanel;
  RuleSearchPanel searchPanel;
  JPanel filterRootPanel;
  DateRangeFilterPanel filterPanel;


  public EmpRuleTableDataModel getDataModel() {
    return dataModel;
  }

  /**
   * Listeners run in the order they were added; adding the same listener twice makes it run twice
   * per event.
   */
  Vector<ListSelectionListener> selectionListeners = new Vector<>();

  public void addSelectionListener(ListSelectionListener xListener) {
    selectionListeners.add(xListener);
  }

  protected void fireSelectionChanged(ListSelectionEvent e) {
    for (int i = 0; i < selectionListeners.size(); i++)
      selectionListeners.get(i).valueChanged(e);
  }

  public RuleTable(EmpRuleTableDataModel xDataModel, boolean bAttachSearchPanel, boolean bAttachFilterPanel) {
    this.dataModel = xDataModel;

    searchRootPanel = new JPanel();
    searchRootPanel.setBorder(new javax.swing.border.TitledBorder(""));
    searchRootPanel.setMinimumSize(new java.awt.Dimension(100, 30));
    searchRootPanel.setPreferredSize(new java.awt.Dimension(300, 30));
    searchRootPanel.setLayout(new BorderLayout());

    searchPanel = new RuleSearchPanel(this);

    filterRootPanel = new JPanel();
    filterRootPanel.setMinimumSize(new Dimension(100, 60));
    filterRootPanel.setPreferredSize(new Dimension(600, 60));
    // With no layout manager, the filter panel keeps the position given by setLocation below and
    // whatever size it sets for itself.
    filterRootPanel.setLayout(null);

    filterPanel = new DateRangeFilterPanel(Common.getStr("RulesTab.DateRangeFilter.Title"));
    filterPanel.setLocation(0, 0);

    this.setLayout(new BorderLayout());

    columnModel = new EmpRulesEditorColumnModel();
    table = new javax.swing.JTable(this.dataModel, columnModel);
    table.getSelectionModel().addListSelectionListener(
            new ListSelectionListener() {
              public void valueChanged(ListSelectionEvent e) {
                // Skips the intermediate events of a drag or shift-extend, so listeners see each
                // settled selection only once.
                if (!e.getValueIsAdjusting()) fireSelectionChanged(e);
              }
            }
    );

    table.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        // Acts only when the double click lands on the row that is already selected, so a double
        // click on row 3 opens a rule only while row 3 is the selected row.
        if (e.getClickCount() == 2 &&
                table.getSelectedRow() == table.rowAtPoint(e.getPoint())
        ) {
          // A click below the last row gives rowAtPoint -1, which equals getSelectedRow when
          // nothing is selected; this return keeps -1 away from getRow.
          if (table.getSelectedRow() == -1) return;
          AccessRuleOverview rule = dataModel.getRow(table.getSelectedRow()).rule;
          EmpRulesEditor.openRuleOnRulesTab(rule);
        }
      }
    });

    searchRootPanel.add(searchPanel, BorderLayout.SOUTH);
    filterRootPanel.add(filterPanel);

    tablePanel = new JPanel();
    tablePanel.setLayout(new BorderLayout());
    tablePanel.add(new javax.swing.JScrollPane(table), BorderLayout.CENTER);
    if (bAttachSearchPanel) tablePanel.add(searchRootPanel, BorderLayout.SOUTH);
    if (bAttachFilterPanel) tablePanel.add(filterRootPanel, BorderLayout.NORTH);
    this.add(tablePanel, BorderLayout.CENTER);

  }

  public DateRangeFilterPanel getFilterPanel() {
    return filterPanel;
  }

  public void setSelectedRow (int selection){
    if (selection < table.getRowCount() && selection >= 0)
      table.setRowSelectionInterval(selection, selection);
    // Scrolls even when the index is out of range; the target rectangle's top is the row height
    // times the index, so with 16-pixel rows index 5 scrolls to y 80.
    table.scrollRectToVisible(new java.awt.Rectangle(columnModel.getColumnCount(),table.getRowHeight()*selection,columnModel.getColumnCount(), table.getRowHeight()));
  }

  /**
   * Returns -1 when no row is selected.
   */
  public int getSelection (){
    return table.getSelectedRow();
  }

  public int[] getSelectedRows() {
    return table.getSelectedRows();
  }

}
