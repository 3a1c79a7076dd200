/*
 * A panel with one fixed-size clear-archive button above a scrolling, sortable table of archive
 * roles. It holds no data of its own. Package-private setters let the presenter install the column
 * model, data model, date renderer, tooltip and click handler.
 */
package com.zennenia.tc.param.operatorrights.ui.archive;

import com.zennenia.tc.ui.ToolButton;

import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

/**
 * View which displays all archive roles.
 */
public class ArchiveRolesTabView extends JPanel {
    private final JTable rolesTable;
    private final ToolButton clearArchiveButton;

    /**
     * Default constructor.
     */
    public ArchiveRolesTabView() {
        setLayout(new MigLayout("fill"));

        JPanel buttonsPanel = new JPanel(new MigLayout("insets 0", "[]", "[]"));

        clearArchiveButton = new ToolButton("action2");
        // The button is held at exactly 20 by 20 pixels.
        buttonsPanel.add(clearArchiveButton, "w 20!, h 20!");
        add(buttonsPanel, "alignx left, wrap");

        rolesTable = new JTable();
        // The row sorter compares the Long date columns numerically, because the data model
        // reports their class as Long, so they sort by time rather than by the displayed text.
        rolesTable.setAutoCreateRowSorter(true);
        JScrollPane scrollPane = new JScrollPane(rolesTable);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        // Each arrow or wheel step scrolls 16 pixels.
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        add(scrollPane, "grow, push");
    }

    void setColumnModelToRolesTable(TableColumnModel columnModel) {
        rolesTable.setColumnModel(columnModel);
    }

    void setDataModelToRolesTable(TableModel dataModel) {
        rolesTable.setModel(dataModel);
    }

    void setToolTipTextClearArchiveButton(String text) {
        clearArchiveButton.setToolTipText(text);
    }

    void addActionListenerClearArchiveButton(ActionListener actionListener) {
        clearArchiveButton.addActionListener(actionListener);
    }

    void setVisibleClearArchiveButton(boolean visible) {
        clearArchiveButton.setVisible(visible);
    }

    /**
     * Indexes are positions in the current column model, so at least three columns must exist
     * before this is called.
     */
    void setDateTimeCellRender(TableCellRenderer tableCellRenderer) {
        rolesTable.getColumnModel().getColumn(1).setCellRenderer(tableCellRenderer); // 1 -- updatedTime column
        rolesTable.getColumnModel().getColumn(2).setCellRenderer(tableCellRenderer); // 2 -- createdTime column
    }
}
