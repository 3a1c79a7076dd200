/*
 * Places two item tables side by side, all items on the left and chosen items on the right, with
 * move buttons between them. The data is a Pair of (all, chosen) lists: setData fills both table
 * models, and getData hands back the models' own lists. Selecting copies the highlighted left rows
 * into the chosen list, skipping ids already present, and then re-sorts. The left list is left
 * unchanged. Deselecting removes the highlighted right rows. Every model event in either table is
 * forwarded to the editor's notifier listeners.
 */
package com.zennenia.tc.Integration.Ecos.tools.editor;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.Ecos.AbstractEquipmentOverviewData;
import com.zennenia.tc.Integration.Ecos.EquipmentType;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;
import com.zennenia.tc.ui.ToolButton;
import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

import org.bridj.util.Pair;

/**
 * Panel that offers equipment (keys/cells) to be moved between
 * a list of all items and a list of chosen items.
 */
public abstract class AbstractEquipmentSetEditor<T extends AbstractEquipmentOverviewData & Comparable<T>> extends  SwingPanelDataEditor<Pair<List<T>,List<T>>> {

  private static final Dimension selectButtonSize = new Dimension(50,30);
  private final AbstractEquipmentItemsTable<T> allItemsTable;
  private final AbstractEquipmentItemsTable<T> chosenItemsTable;

  public AbstractEquipmentSetEditor(EquipmentType equipmentType, String allItemsSelectorTitle, String chosenItemsSelectorTitle) {
    super();
    setLayout(new GridBagLayout());

    allItemsTable = new AbstractEquipmentItemsTable<>(equipmentType);
    chosenItemsTable = new AbstractEquipmentItemsTable<>(equipmentType);

    // Row inserts, deletes and full data changes all come through here, so listeners hear about
    // both setData and button moves.
    allItemsTable.getModel().addTableModelListener(e -> notifyNotifierListeners());
    chosenItemsTable.getModel().addTableModelListener(e -> notifyNotifierListeners());

    JScrollPane allItemsPane = new JScrollPane(allItemsTable);
    allItemsPane.setBorder(BorderFactory.createTitledBorder(allItemsSelectorTitle));

    JScrollPane chosenItemsPane = new JScrollPane(chosenItemsTable);
    chosenItemsPane.setBorder(BorderFactory.createTitledBorder(chosenItemsSelectorTitle));

    ToolButton selectButton = new ToolButton("move-right-double");
    selectButton.setToolTipText(Common.getStr("EcosUserSettingsPanel.Chooser.selectButton.ToolTip"));
    selectButton.setMinimumSize(new Dimension(40,40));
    selectButton.addActionListener(e -> onSelectClick());

    ToolButton deselectButton = new ToolButton("move-left-double");
    deselectButton.setToolTipText(Common.getStr("EcosUserSettingsPanel.Chooser.deselectButton.ToolTip"));
    deselectButton.setMinimumSize(new Dimension(40,40));
    deselectButton.addActionListener(e -> onDeselectClick());

    JPanel selectionButtonsPanel = new JPanel(new GridBagLayout());
    selectionButtonsPanel.add(selectButton,      new GridBagConstraints(0,0,1,1,1,1,GridBagConstraints.NORTHWEST,GridBagConstraints.BOTH,new Insets(5,5,5,5),0,0));
    selectionButtonsPanel.add(deselectButton,    new GridBagConstraints(0,1,1,1,1,1,GridBagConstraints.NORTHWEST,GridBagConstraints.BOTH,new Insets(5,5,5,5),0,0));

    add(allItemsPane,            new GridBagConstraints(0,0,1,1,6,1,GridBagConstraints.NORTHWEST,GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));
    add(selectionButtonsPanel,   new GridBagConstraints(1,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));
    add(chosenItemsPane,         new GridBagConstraints(2,0,1,1,6,1,GridBagConstraints.NORTHWEST,GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));

  }

  @Override
  protected void setDataImplementation(Pair<List<T>, List<T>> data) {

    // Clearing first makes a second setData replace the content instead of appending to it. Each
    // addRow fires its own insert event.
    allItemsTable.getModel().clear();
    data.getFirst().forEach(allItemsTable.getModel()::addRow);

    chosenItemsTable.getModel().clear();
    data.getSecond().forEach(chosenItemsTable.getModel()::addRow);

  }

  @Override
  public Pair<List<T>, List<T>> getData() {
    // The Pair holds the models' live lists, so changing them changes the tables without firing
    // any table event.
    return new Pair<>(allItemsTable.getModel().getData(),chosenItemsTable.getModel().getData());
  }

  /**
   * Items are matched by getId rather than equals. This is a linear scan of the chosen list for
   * each checked item.
   */
  private boolean isItemSelected(T item) {
    return chosenItemsTable.getModel().getData().stream().anyMatch(i -> i.getId() == item.getId());
  }

  protected void onSelectClick() {
    int[] selectedRows = allItemsTable.getSelectedRows();
    if(selectedRows.length == 0) return;

    for(int row : selectedRows) {
      // View row indices are used directly as model indices, which only matches while the table
      // has no row sorter.
      T item = allItemsTable.getModel().getData().get(row);
      if(!isItemSelected(item)) {
        // Items are added straight to the list without events. The single fireTableDataChanged
        // below announces all additions at once. Example: if chosen holds id 3 and the rows with
        // ids 3 and 5 are selected, only id 5 is added.
        chosenItemsTable.getModel().getData().add(item);
      }
    }

    // Uses T's natural order, which is why T must be Comparable.
    sortItems(chosenItemsTable.getModel().getData());
    chosenItemsTable.getModel().fireTableDataChanged();
  }

  protected void onDeselectClick() {
    int[] selectedRows = chosenItemsTable.getSelectedRows();
    if(selectedRows.length == 0) return;

    // Tracks the highest removed index, which is used to pick a row to select once removal is
    // done.
    int maxRow = selectedRows[0];
    // remove from the end so that the remaining indices stay valid
    for(int i=selectedRows.length-1;i>=0;i--) {
      int row = selectedRows[i];
      // Because row is an int, this calls List.remove by index, not remove by object.
      chosenItemsTable.getModel().getData().remove(row);
      maxRow = Math.max(row, maxRow);
    }

    sortItems(chosenItemsTable.getModel().getData());
    chosenItemsTable.getModel().fireTableDataChanged();

    // This keeps a selection near the removed rows. Example: with 5 rows, removing rows 3 and 4
    // gives maxRow 4 and 3 rows left, so the last row (2) is selected. Removing only row 1 out of
    // 5 selects row 1 again, which now holds the item that moved up. If no rows remain, nothing is
    // selected.
    if(maxRow >= chosenItemsTable.getRowCount() && chosenItemsTable.getRowCount()>0 ) {
      chosenItemsTable.setRowSelectionInterval(chosenItemsTable.getRowCount()-1,chosenItemsTable.getRowCount()-1);
    } else if(chosenItemsTable.getRowCount()>0) {
      chosenItemsTable.setRowSelectionInterval(maxRow,maxRow);
    }
  }

  /**
   * This method's own type parameter T shadows the class's T, so it accepts any list of Comparable
   * elements.
   */
  private <T extends Comparable<T>> void sortItems(List<T> selectedItems) {
    selectedItems.sort(Comparator.naturalOrder());
  }

  /**
   * A headerless, gridless table with a narrow icon column and an item column. Its model and
   * column model are fixed by the constructor.
   */
  private static class AbstractEquipmentItemsTable<T extends AbstractEquipmentOverviewData> extends JTable {

    public AbstractEquipmentItemsTable(EquipmentType equipmentType) {
      super(new AbstractEquipmentItemsTableModel(equipmentType),new AbstractEquipmentItemsColumnModel());
      setTableHeader(null);
      setShowGrid(false);
      setDefaultRenderer(Icon.class, new DefaultTableCellRenderer() {
        @Override
        public JLabel getTableCellRendererComponent(JTable table, Object value,boolean isSelected, boolean hasFocus, int row, int column) {
          // The empty string passed as the value makes the label show no text, so this cell shows
          // only an icon.
          JLabel label = (JLabel) super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
          if(value instanceof FlatSVGIcon icon) {
            // One icon instance is shared by all rows of a model. Its colour is therefore set
            // again for each cell, based on whether that row is selected while the table has
            // focus, just before it is drawn.
            Common.changeColorOfFlatSVGIconInTable(icon,table.isRowSelected(row) && table.hasFocus());
            label.setIcon(icon);
            label.setHorizontalAlignment(SwingConstants.CENTER);
          } else {
            label.setIcon(null);
          }
          return label;
        }
      });
    }

    @Override
    public AbstractEquipmentItemsTableModel<T> getModel() {
      // The cast holds because the constructor installs this model type.
      return (AbstractEquipmentItemsTableModel<T>)super.getModel();
    }

    private static class AbstractEquipmentItemsColumnModel extends DefaultTableColumnModel {

      /**
       * This must match both the number of columns added below and the column cases in the model's
       * switches.
       */
      private static final int COLUMN_COUNT = 2;

      public AbstractEquipmentItemsColumnModel() {
        super();

        // TableColumn(modelIndex, width): model column 0 is shown at 20 px and capped there, and
        // column 1 takes the remaining width.
        TableColumn iconColumn = new TableColumn(0, 20);
        iconColumn.setMaxWidth(20);
        addColumn(iconColumn);

        TableColumn nameColumn = new TableColumn(1,100);
        addColumn(nameColumn);
      }

    }

    private static class AbstractEquipmentItemsTableModel<T extends AbstractEquipmentOverviewData> extends AbstractTableModel {

      /**
       * Every row in this model shows one icon, chosen once from the equipment type. KEY gets the
       * key icon, and any other type gets the cell icon.
       */
      private final Icon icon;
      private final List<T> data = new LinkedList<>();

      public AbstractEquipmentItemsTableModel(EquipmentType equipmentType) {
        super();

        if(equipmentType == EquipmentType.KEY) {
          icon = Common.createFlatSVGIcon("toolicon-key.svg",Common.IconType.NORMAL);
        } else {
          icon = Common.createFlatSVGIcon("toolicon-cell.svg",Common.IconType.NORMAL);
        }
      }

      @Override
      public int getRowCount() {
        return data.size();
      }

      @Override
      public int getColumnCount() {
        return AbstractEquipmentItemsColumnModel.COLUMN_COUNT;
      }

      @Override
      public Object getValueAt(int rowIndex, int columnIndex) {
        return switch(columnIndex) {
          case 0 -> icon;
          // Column 1 returns the item itself, so the default renderer shows the item's toString as
          // its text.
          case 1 -> data.get(rowIndex);
          default -> null;
        };
      }

      @Override
      public Class<?> getColumnClass(int columnIndex) {
        return switch(columnIndex) {
          case 0 -> Icon.class;
          case 1 -> String.class;
          default -> Object.class;
        };
      }

      public List<T> getData() {
        return data;
      }

      public void addRow(T row) {
        data.add(row);
        // The new item is always appended, so the inserted index is the new last row.
        fireTableRowsInserted(getRowCount()-1,getRowCount()-1);
      }

      public void clear() {
        int oldDataSize = getRowCount();
        data.clear();
        // Example: with 3 old rows this reports rows 0 to 2 as deleted. For an empty model,
        // Math.max turns the range 0..-1 into 0..0.
        fireTableRowsDeleted(0,Math.max(oldDataSize-1,0));
      }

    }

  }

}
