/*
 * Builds the three queue table columns, Time, Name and Status, at model indices 1 to 3 with
 * preferred widths 200, 500 and 300 and headers read from resources keyed by index. Each column
 * gets its own renderer that colours unselected rows by the status of the QueueDataHolder item at
 * the same row index.
 */
package com.zennenia.tc.misc.queue;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

class QueueTableColumnModel extends DefaultTableColumnModel {
    public static final int COLUMN_TIME    = 1;
    public static final int COLUMN_NAME    = 2;
    public static final int COLUMN_STATUS  = 3;

    public static final int COLUMN_COUNT   = 3;

    public QueueTableColumnModel() {
        int[] colWidth = new int[]{200, 500, 300};
        // Indices start at 1, so widths are read from colWidth[i - 1]; header keys end in the same
        // 1-based index, e.g. column 2 reads key "MiscQueueTableColumnModel.col.2" and width 500.
        for(int i = 1; i <= COLUMN_COUNT; i++) {
            TableColumn xColumn = null;
            if(i == COLUMN_TIME) {
                xColumn = createTableColumnSpecified(i, colWidth[i - 1]);
            } else if (i == COLUMN_NAME) {
                xColumn = createTableColumnSpecified(i, colWidth[i - 1]);
            } else if (i == COLUMN_STATUS) {
                xColumn = createTableColumnSpecified(i, colWidth[i - 1]);
            } else { break; }

            xColumn.setHeaderValue(Common.getStr("MiscQueueTableColumnModel.col." + i));
            xColumn.setPreferredWidth(colWidth[i - 1]);
            addColumn(xColumn);
        }
    }

    private static TableColumn createTableColumnSpecified(int iIndex, int iWidth) {
        DefaultTableCellRenderer xCellRenderer = new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table,
                                                           Object value, boolean isSelected, boolean hasFocus,
                                                           int row, int column) {
                // The renderer instance is reused for every cell; clearing the colours first makes
                // the superclass fall back to the table defaults, so a status colour set for one
                // row does not carry over to the next.
                setBackground(null);
                setForeground(null);
                Component xComponent = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                if(!isSelected) {
                    // The view row index is used directly as the holder index; items with a status
                    // other than WAITING or INVITED keep the default colours.
                    QueueDataHolder.QueueDataItem xItem = QueueDataHolder.get().getItem(row);
                    if(xItem != null) {
                        if(xItem.getStatus() == QueueDataHolder.QueueItemStatus.WAITING) {
                            xComponent.setBackground(ColorHandler.BackgroundColor.THEME_DESKTOP.getColor());
                            xComponent.setForeground(ColorHandler.ForegroundColor.THEME_FONT.getColor());
                        } else if (xItem.getStatus() == QueueDataHolder.QueueItemStatus.INVITED) {
                            xComponent.setBackground(ColorHandler.BackgroundColor.SUCCESS.getColor());
                            xComponent.setForeground(ColorHandler.ForegroundColor.SUCCESS.getColor());
                        }
                    }
                } else {
                    // For selected rows only the background is set; the foreground stays as the
                    // superclass set it.
                    xComponent.setBackground(table.getSelectionBackground());
                }
                return xComponent;
            }
        };

        return new TableColumn(iIndex, iWidth, xCellRenderer, null);
    }
}
