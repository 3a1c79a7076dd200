/*
 * Shows the parameters of one status-manager entity, chosen by a type and an id, as a headerless
 * two-column table of parameter label and last log text. setEntity moves the change onto the event
 * thread, where setEntityImpl swaps the full-data registration in StatusManager. ancestorAdded and
 * ancestorRemoved add and remove that same registration as the panel enters or leaves a visible
 * hierarchy. Data arrives through the SmListener callbacks: onEntityChanged and onEntityDeleted
 * replace the shared entity field and fire table events, and the table models read that field on
 * every paint.
 */
package com.zennenia.tc.StatusManager;

import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class SmEntityPanel extends JPanel implements AncestorListener, SmListener {
  /**
   * Holds the two display columns. The constants are the model indices given to each TableColumn,
   * and DataModel.getValueAt compares its column argument against them.
   */
  public class ColumnModel extends DefaultTableColumnModel {
    public static final int COLUMN_NAME = 1;
    public static final int COLUMN_VALUE = 2;

    /**
     * Builds its own components and copies only the background and foreground of the default
     * renderer's result onto them, so selection colouring carries over. Logged parameters get a
     * label with a "..." button beside it; all other cells get a plain label.
     */
    class ValueCellRenderer extends DefaultTableCellRenderer {
      JLabel simpleLabel = new JLabel();
      JPanel loggedPanel = new JPanel();
      JLabel loggedLabel;
      JButton loggedButton;

      public ValueCellRenderer() {
        loggedPanel.setLayout(new BorderLayout());
        loggedLabel = new JLabel();
        loggedLabel.setOpaque(false);
        loggedPanel.add(loggedLabel,BorderLayout.CENTER);
        loggedButton = new JButton("...");
        loggedPanel.add(loggedButton,BorderLayout.EAST);
      }

      @Override
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // Copied to a local because the callbacks may replace the entity field between the bounds
        // check and getParam.
        SmEntity entityWrk = entity;
        Component x = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (column==COLUMN_VALUE && entityWrk!=null && row<entityWrk.getParamCount() && entityWrk.getParam(row).isLogged()) {
          loggedLabel.setText(value==null?"":value.toString());
          loggedPanel.setBackground(x.getBackground());
          loggedLabel.setForeground(x.getForeground());
          return loggedPanel;
        } else {
          simpleLabel.setText(value==null?"":value.toString());
          simpleLabel.setBackground(x.getBackground());
          simpleLabel.setForeground(x.getForeground());
          return simpleLabel;
        }
      }
    }

    /**
     * Renders text in a wrapping text area and sizes the table row to fit the wrapped text.
     */
    class WordWrapCellRenderer extends TextAreaWithContextMenu implements TableCellRenderer {
      WordWrapCellRenderer() {
        setLineWrap(true);
        setWrapStyleWord(true);
      }

      @Override
      public Component getTableCellRendererComponent (JTable table,Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      setText(value==null?"":value.toString());
      // Fixing the width to the column width first makes getPreferredSize report the wrapped
      // height for that width.
      setSize(table.getColumnModel().getColumn(column).getWidth(), getPreferredSize().height);
      // Skipping the call when the height already matches keeps each repaint from setting the row
      // again.
      if (table.getRowHeight(row) != getPreferredSize().height)
        table.setRowHeight(row, getPreferredSize().height);
      return this;
    }}

    public ColumnModel() {
      TableColumn xColumn;
      xColumn = new TableColumn(COLUMN_NAME,100,null,null);
      xColumn.setPreferredWidth(100);
      xColumn.setCellRenderer(new WordWrapCellRenderer());
      addColumn(xColumn);

      xColumn = new TableColumn(COLUMN_VALUE,100, null, null);
      xColumn.setPreferredWidth(100);
      xColumn.setCellRenderer(new WordWrapCellRenderer());
      addColumn(xColumn);

    }
  }

  /**
   * Read-only model over the current entity: one row per parameter, and no rows while the entity
   * is null.
   */
  public class DataModel extends AbstractTableModel {

    @Override
    public int getRowCount() {
      SmEntity entityWrk = entity;
      return entityWrk==null?0:entity.getParamCount();
    }

    @Override
    public int getColumnCount() {
      return 2;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
      return false;
    }

    @Override
    public Object getValueAt(int row, int column) {
      // Local copy so the null and bounds checks and the read all use the same entity, even if a
      // callback swaps the field meanwhile.
      SmEntity entityWrk = entity;
      if (entityWrk==null) return null;
      else if (row >= entityWrk.getParamCount()) return null;
      SmParam param = entityWrk.getParam(row);
      if (column==ColumnModel.COLUMN_NAME) {
        return param.getTypeNameWithColon();
      } else if (column==ColumnModel.COLUMN_VALUE) {
        // The value shown is the text of the newest log; a parameter with no logs shows an empty
        // cell.
        SmParamLog log = param.getLastLog();
        if (log==null) return null;
        return log.getText();
      } else {
        return null;
      }
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    }
  }

  private String type = null;
  private String id = null;
  private SmEntity entity = null;
  private final JTable table;
  private final ColumnModel columnModel;
  private final DataModel dataModel;
  /**
   * This adapter, built over the panel, is what gets registered with StatusManager, not the panel
   * itself.
   */
  SmListenerAwtAdapter listenerAwtAdapter = new SmListenerAwtAdapter(this);

  public SmEntityPanel() {
    super();
    columnModel = new ColumnModel();
    dataModel = new DataModel();
    table = new JTable(dataModel,columnModel);
    table.setTableHeader(null);

    setLayout(new BorderLayout());
    add(new JScrollPane(table),BorderLayout.CENTER);

    addAncestorListener(this);
  }

  public void setEntity(String type,String id) {
    if (SwingUtilities.isEventDispatchThread()) {
      setEntityImpl(type,id);
    } else {
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          setEntityImpl(type,id);
        }
      });

    }
  }

  private void setEntityImpl(String type,String id) {
    // Re-selecting the same non-null type and id does nothing, which keeps the current
    // registration and data. Any null in either pair falls through to a full reset.
    if (this.type!=null && this.id!=null && type!=null && id!=null && this.type.equals(type) && this.id.equals(id)) return;

    // Unregister using the old type and id before the fields are overwritten, since removal needs
    // them.
    if (this.type!=null && this.id!=null) {
      StatusManager.get().delFullDataListener(this.type, this.id, this.listenerAwtAdapter);
    }
    this.type = type;
    this.id = id;
    // The table stays empty until the next onEntityChanged supplies data for the new pair.
    this.entity = null;
    // Registers only while the panel is showing; a hidden panel is registered later by
    // ancestorAdded.
    if (this.type!=null && this.id!=null && isShowing()) {
      dataModel.fireTableDataChanged();
      StatusManager.get().addFullDataListener(this.type,this.id,listenerAwtAdapter);
    }
  }

  @Override
  public void ancestorAdded(AncestorEvent event) {
    if (type==null || id==null) return;
    StatusManager.get().addFullDataListener(type,id,listenerAwtAdapter);
  }

  @Override
  public void ancestorRemoved(AncestorEvent event) {
    if (type==null || id==null) return;
    StatusManager.get().delFullDataListener(type,id,listenerAwtAdapter);
  }

  @Override
  public void ancestorMoved(AncestorEvent event) {

  }

  @Override
  public void onEntityFullUpdate() {
    if (type==null || id==null) return;
    dataModel.fireTableDataChanged();
  }

  @Override
  public void onEntityChanged(SmEntity newEntity) {
    // Events for any other type or id are ignored.
    if (type==null || id==null) return;
    if (!type.equals(newEntity.getType()) || !id.equals(newEntity.getId())) return;

    // check entity's data structure
    boolean globalUpdate = false;
    // A full table refresh is needed when there is no previous entity, the parameter count
    // differs, or any index holds a different parameter type. Example: old types [a,b] and new
    // types [a,c] fail at index 1 and refresh everything.
    if (!globalUpdate && entity==null) globalUpdate=true;
    if (!globalUpdate && entity.getParamCount()!=newEntity.getParamCount()) globalUpdate=true;
    for (int i=0;!globalUpdate && i<entity.getParamCount();i++) {
      if (!entity.getParam(i).getType().equals(newEntity.getParam(i).getType())) globalUpdate=true;
    }
    if (globalUpdate) {
      entity = newEntity;
      dataModel.fireTableDataChanged();
      return;
    }

    // structure unchanged: collect rows whose params changed
    ArrayList<Integer> changedRows = null;
    // Same structure, so SmParam.equals, which compares type and logs, finds the rows that
    // changed. If only row 1 gained a log, only cell (1, COLUMN_VALUE) is repainted.
    for (int i=0;i<entity.getParamCount();i++) {
      if (!entity.getParam(i).equals(newEntity.getParam(i))) {
        if (changedRows==null) changedRows=new ArrayList<Integer>();
        changedRows.add(i);
      }
    }
    // Swapped before firing so the repainted cells read the new values.
    entity = newEntity;
    if (changedRows!=null) {
      for (Integer row : changedRows) {
        dataModel.fireTableCellUpdated(row,ColumnModel.COLUMN_VALUE);
      }
    }
  }

  @Override
  public void onEntityDeleted(SmEntity entity) {
    if (type==null || id==null) return;
    if (!type.equals(entity.getType()) || !id.equals(entity.getId())) return;
    // Clearing the entity makes getRowCount return 0, so the table empties.
    this.entity = null;
    dataModel.fireTableDataChanged();
  }
}
