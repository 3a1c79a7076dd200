/*
 * Shows a RangesTableModel as a two-column table with a right-click menu whose single Edit item
 * starts editing the cell under the menu. The cell is found after the menu opens and kept in
 * selectedRowIdx and selectedColumnIdx until the item is chosen; -1 in either means no cell, and
 * the item then does nothing. The caller configures the item through editItemConfigurer, and
 * setEditable switches editing on the model.
 */
package com.zennenia.tc.rules;

import com.zennenia.tc.Common;

import java.awt.Component;
import java.awt.Point;
import java.util.function.Consumer;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.TableColumnModel;

public class RangesTable extends JTable {
    private final JMenuItem editItem;
    private int selectedRowIdx = -1;
    private int selectedColumnIdx = -1;

    public RangesTable(RangesTableModel model, TableColumnModel columnModel, Consumer<JMenuItem> editItemConfigurer) {
        super(model, columnModel);

        setAutoResizeMode(AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        setFillsViewportHeight(true);
        getTableHeader().setReorderingAllowed(false);
        // Only one row can be selected, which the popup handler relies on when it selects the
        // clicked row.
        getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        final JPopupMenu popupMenu = new JPopupMenu();

        editItem = new JMenuItem(Common.getStr("Common.Edit"));
        // Runs before the table adds its own action listener, letting the caller configure the
        // item.
        editItemConfigurer.accept(editItem);
        editItem.addActionListener(e -> {
            if (selectedRowIdx < 0 || selectedColumnIdx < 0) {
                return;
            }
            changeSelection(selectedRowIdx, selectedColumnIdx, false, false);
            // editCellAt returns false when the model reports the cell as not editable, so focus
            // is requested only when an editor opened.
            if (editCellAt(selectedRowIdx, selectedColumnIdx)) {
                Component editor = getEditorComponent();
                if (editor != null) {
                    editor.requestFocusInWindow();
                }
            }

        });
        popupMenu.add(editItem);

        popupMenu.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // Deferred until the menu is showing, then the menu's top-left corner, where the
                // mouse was, is converted to table coordinates to find the cell.
                SwingUtilities.invokeLater(() -> {
                    Point clickPoint = SwingUtilities.convertPoint(popupMenu, new Point(0, 0), RangesTable.this);
                    int columnAtPoint = columnAtPoint(clickPoint);
                    int rowAtPoint = rowAtPoint(clickPoint);
                    // Only the two data columns count; a click outside any row or column clears
                    // the stored cell.
                    if (rowAtPoint >= 0 && columnAtPoint >= 0 && columnAtPoint < 2) {
                        setRowSelectionInterval(rowAtPoint, rowAtPoint);
                        selectedRowIdx = rowAtPoint;
                        selectedColumnIdx = columnAtPoint;
                    } else {
                        selectedRowIdx = -1;
                        selectedColumnIdx = -1;
                    }
                });
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });


        setComponentPopupMenu(popupMenu);
    }

    public void setEditable(boolean isEditable) {
        ((RangesTableModel) getModel()).isEditable = isEditable;
    }
}
