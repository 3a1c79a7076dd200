/*
 * Shows the most recent monitoring events as a read-only, single-selection table whose columns
 * come from a JSON column format. Events go into a bounded SelfClosedList through addEvent, and
 * every lookup (the model, the renderer, the popup and getSelectedEvent) maps a table row to a
 * data index with the same reversal, rowCount - row - 1. The number of rows shown is either a
 * fixed configured count or is recomputed from the panel height on every resize. Selection changes
 * and mouse clicks on the table are passed on to listeners registered here, except while addEvent
 * is refreshing the model.
 */
package com.zennenia.tc.monitoring.templateblocks;

import com.zennenia.tc.Configuration;
import com.zennenia.tc.monitoringV3.sqlobjects.MonItem;
import com.zennenia.tc.tools.JTable2;
import com.zennenia.tc.tools.SelfClosedList;
import com.zennenia.tc.tools.customtable.CustomTableColumns;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Общая (во всех шаблонах) таблица событий
 */
public class EventTable extends JPanel {

    /**
     * Filled from the JSON format in the constructor, before the column model is built from it, so
     * the order of its entries fixes the column order.
     */
    private CustomTableColumns columns = new CustomTableColumns();
    private final int maxSavedEvents = 1000;
    /**
     * Capacity is maxSavedEvents (1000) and does not depend on how many rows are shown, so endOpr
     * reaches stored events that are not visible.
     */
    private SelfClosedList<EventItem> data = new SelfClosedList<>(maxSavedEvents);
    /**
     * Stays -1 only until the constructor ends: it then holds the configured count, or at least 2
     * after updateVisibleRowsCount runs.
     */
    private int maxDataRows = -1;
    private boolean maxDataRowsIsFixed = false;
    private TableDataModel tableDataModel;
    private TableColumnModel tableColumnModel;
    private JScrollPane tableScroll;
    private JTable2 table;
    private List<ListSelectionListener> listeners = Collections.synchronizedList(new ArrayList<>());
    private List<MouseListener> mouseListeners = Collections.synchronizedList(new ArrayList<>());
    /**
     * Set only around addEvent's fireTableDataChanged, so the selection reset caused by that
     * refresh is not forwarded to listeners.
     */
    private boolean suppressListenerNotifications = false;

    /**
     * Model whose rows are shown in reverse data order, limited to maxDataRows rows.
     */
    private class TableDataModel extends AbstractTableModel {

        @Override
        public int getRowCount() {
            // Returns the smaller of the stored event count and maxDataRows, so only the first
            // maxDataRows data indices are ever displayed.
            return data.size() > maxDataRows ? maxDataRows : data.size();
        }

        @Override
        public int getColumnCount() {
            // A constant that does not depend on the configured columns; the column model decides
            // which model indices actually appear.
            return 108;
        }

        public int getDataIndexByRow(int row) {
            if (row < 0 || row >= getRowCount()) {
                return -1;
            } else {
                // With 5 rows, row 0 maps to data index 4 and row 4 maps to data index 0.
                return getRowCount() - row - 1;
            }
        }

        @Override
        public Object getValueAt(int row, int column) {
            if (row < 0 || row >= getRowCount()) {
                return null;
            }
            row = getRowCount() - row - 1;
            EventItem event = data.get(row);
            int columnIndex = column - 1;
            // Model column 0 and any index past the configured columns show "???", as does an
            // event that has no value for the column.
            if (columnIndex < 0 || columnIndex >= columns.getData().size()) {
                return "???";
            }
            CustomTableColumns.ColumnData cd = columns.getData().get(columnIndex);
            String v = event.getValue(cd.value);
            if (v == null) v = "???";
            return v;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        }

        /**
         * Returns the event for a table row, or null when the row is out of range.
         */
        public EventItem getItemByFor(int row) {
            if (row < 0 || row >= getRowCount()) {
                return null;
            }
            row = getRowCount() - row - 1;
            return data.get(row);

        }
    }

    private class TableColumnModel extends DefaultTableColumnModel {

        public TableColumnModel() {

            // One renderer instance is shared by every column.
            TableCellRenderer cr = new CellRenderer();
            for (int i = 0; i < columns.getData().size(); i++) {
                CustomTableColumns.ColumnData cd = columns.getData().get(i);

                // For example, cd.width 3 gives an initial width of 3 and a preferred width of
                // 3000.
                int width = 1000 * cd.width;
                // Model index 1 + i pairs with getValueAt's column - 1, so column i reads
                // ColumnData i.
                TableColumn tableColumn = new TableColumn(1 + i, cd.width, cr, null);
                tableColumn.setPreferredWidth(width);
                tableColumn.setHeaderValue(cd.name);

                addColumn(tableColumn);
            }

        }
    }


    //Рендерер ячеек таблицы событий
    private class CellRenderer extends DefaultTableCellRenderer implements TableCellRenderer {

        private final Color attentionColor = ColorHandler.ForegroundColor.ERROR.getColor();
        private final Color defaultColor = ColorHandler.ForegroundColor.THEME_FONT.getColor();

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

            JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            //Если ячейка с данным ID выделена - оставляем для нее стандартное цветовое оформление
            if (table.isRowSelected(row) && table.hasFocus()) {
                return label;
            }
            //Устанавливаем цвета
            if (row < 0 || row >= EventTable.this.table.getRowCount()) {
                return label;
            }
            EventTable eventTable = EventTable.this;
            // Uses the same reversal as TableDataModel, so the colour follows the event actually
            // shown in this row.
            row = eventTable.table.getRowCount() - row - 1;
            EventItem event = eventTable.data.get(row);

            // Events flagged by getAtt are drawn in the error colour and all others in the theme
            // font colour.
            label.setForeground(
                    event.getAtt() ? attentionColor : defaultColor
            );

            return label;
        }
    }


    /**
     * Event table with the columns of a new events list.
     */
    public EventTable() {
        this(MonItem.DEFAULT_EVENTS_LIST_FORMAT);
    }

    /**
     * Reads the configured row count first, because the scroll pane setup and the resize handling
     * both depend on whether it is fixed.
     */
    public EventTable(String jsonFormat) {
        this.columns.setJson(jsonFormat);

        // макс. число отображаемых строк:
        int eventTableRowsCount = Configuration.get().getValueInt("Misc_eventTableRowsCount");
        // A positive setting fixes the row count; zero or a negative value makes the count follow
        // the panel height.
        if (eventTableRowsCount > 0) {
            maxDataRows = eventTableRowsCount;
            maxDataRowsIsFixed = true;
        } else {
            maxDataRows = -1;
            maxDataRowsIsFixed = false;
        }

        setLayout(new BorderLayout());

        tableDataModel = new TableDataModel();
        tableColumnModel = new TableColumnModel();

        table = new JTable2(tableDataModel, tableColumnModel);
        table.getTableHeader().setReorderingAllowed(false);
        // Shows the HTML hint of the event under the pointer, found through the model's
        // row-to-event mapping.
        table.setToolTipProvider(new JTable2.ToolTipProvider() {
            @Override
            public String getToolTipAt(int rowIndex, int colIndex) {
                EventItem eventItem = tableDataModel.getItemByFor(rowIndex);
                return eventItem.getHintHtml();
            }
        });

        table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Forwards every selection change to the listeners added with addSelectionListener, unless
        // addEvent is refreshing the model.
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                if (suppressListenerNotifications) {
                    return;
                }
                for (ListSelectionListener listener : listeners) {
                    listener.valueChanged(e);
                }
            }
        });
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (suppressListenerNotifications) {
                    return;
                }
                // A right click first selects the row under the pointer, then opens a popup menu
                // for that row's event, using the same reversed index as the model.
                if (SwingUtilities.isRightMouseButton(e)) {
                    int rowNumber = table.rowAtPoint(e.getPoint());
                    if (rowNumber >= 0 && rowNumber < data.size()) {

                        int rowsCount = data.size() > maxDataRows ? maxDataRows : data.size();

                        ListSelectionModel model = table.getSelectionModel();
                        model.setSelectionInterval(rowNumber, rowNumber);
                        int idx = rowsCount - rowNumber - 1;

                        EventTablePopupMenu popup = new EventTablePopupMenu(data.get(idx));
                        popup.show(e.getComponent(), e.getX(), e.getY());
                    }
                }
                // Clicks of any button reach the listeners stored by the overridden
                // addMouseListener; only mouseClicked is forwarded.
                for (MouseListener listener : mouseListeners) {
                    listener.mouseClicked(e);
                }
            }
        });

        // With a height-driven row count, every row already fits, so both scrollbars are turned
        // off; a fixed count keeps the default scrollbars.
        if (!maxDataRowsIsFixed) {
            tableScroll = new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            add(tableScroll, BorderLayout.CENTER);

        } else {
            tableScroll = new JScrollPane(table);
            add(tableScroll, BorderLayout.CENTER);
        }

        // Recomputes the row count whenever the panel is resized; the method does nothing when the
        // count is fixed.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                updateVisibleRowsCount();
            }
        });
        // Run once here so maxDataRows leaves -1 before any event is added.
        updateVisibleRowsCount();

    }

    public void setSession(String session) {
    }

    /**
     * Rows are made 4 pixels taller than the font size, for example 16 for size 12. The visible
     * row count is recomputed only on the next resize.
     */
    public void setFontSize(int s) {
        Font font = getFont().deriveFont((float) s);
        table.setFont(font);
        table.getTableHeader().setFont(font);
        table.setRowHeight(s + 4);
    }

    private void updateVisibleRowsCount() {
        // Returns at once when the count is fixed or has not changed.
        if (maxDataRowsIsFixed) return;
        // For example, height 300, header 20 and row height 16 give 280 / 16 = 17 rows, and the
        // result never drops below 2.
        int newMaxDataRows = (getHeight() - table.getTableHeader().getHeight()) / table.getRowHeight();
        if (newMaxDataRows < 2) newMaxDataRows = 2;
        if (newMaxDataRows == maxDataRows) return;

        // The selection is kept by data index, not by row, because the reversed mapping moves rows
        // when the count changes. Old count 10, row 2 gives index 7; a new count of 20 puts it on
        // row 12, and a new count of 5 clears it.
        int initialSelectedRow = table.getSelectedRow();
        int initialSelectedIndex = initialSelectedRow < 0 ? -1 : tableDataModel.getDataIndexByRow(initialSelectedRow);

        maxDataRows = newMaxDataRows;
        tableDataModel.fireTableDataChanged();

        if (initialSelectedIndex < 0) {
            table.clearSelection();
        } else {
            int newRowCount = tableDataModel.getRowCount();
            if (initialSelectedIndex < newRowCount) {
                int newRowNumber = newRowCount - initialSelectedIndex - 1;
                table.getSelectionModel().setSelectionInterval(newRowNumber, newRowNumber);
            } else {
                table.clearSelection();
            }
        }

    }


    //Добавление записи в таблицу
    public synchronized void addEvent(EventItem event) {
        // Synchronized with getSelectedEvent and both endOpr methods; a null event is ignored.
        if (event == null) {
            return;
        }

        data.add(event);

        try {
            // The finally block resets the flag even if the refresh throws, so later notifications
            // are not lost.
            suppressListenerNotifications = true;
            tableDataModel.fireTableDataChanged();
        } finally {
            suppressListenerNotifications = false;
        }

        // The last row shows data index 0. Selecting it here is not suppressed, so selection
        // listeners are notified of the newly selected row.
        int row = table.getRowCount() - 1;
        table.setRowSelectionInterval(row, row);

        if (tableScroll != null) {
            if (row >= 0) {
                table.scrollRectToVisible(table.getCellRect(row, 0, true));
            }
        }
    }

    //Добавление слушателей к event table
    public void addSelectionListener(ListSelectionListener listener) {
        listeners.add(listener);
    }

    @Override
    public void addMouseListener(MouseListener listener) {
        // Overrides the panel's method: the listener is not attached to any Swing component and
        // only receives the table's forwarded mouseClicked calls.
        mouseListeners.add(listener);
    }


    /**
     * Maps the selected row back to its data index and returns a seeker over the stored list, or
     * null when nothing is selected.
     */
    public synchronized SelfClosedList.Seeker<EventItem> getSelectedEvent() {
        int row = table.getSelectedRow();
        if (row < 0 || row >= table.getRowCount())
            return null;

        row = table.getRowCount() - row - 1;
        return data.getSeeker(row);
    }

    public EventItem getSelectedEventItem() {
        SelfClosedList.Seeker<EventItem> x = getSelectedEvent();
        return x == null ? null : x.get();
    }


    //Завершение операции - вызывает соответствуующий метод в классах событий
    public synchronized void endOpr() {
        // Calls endOpr on every stored event, visible or not.
        int size = data.size();
        for (int i = 0; i < size; ++i) {
            data.get(i).endOpr();
        }
    }

    public synchronized void endOpr(int ap) {
        int size = data.size();
        for (int i = 0; i < size; ++i) {
            // Only events whose getAp equals ap are ended.
            if (data.get(i).getAp() == ap) {
                data.get(i).endOpr();
            }
        }
    }
}
