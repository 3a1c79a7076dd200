package com.zennenia.tc.param.operatorrights.ui.archive;

import com.zennenia.tc.param.operatorrights.RoleItem;
import com.zennenia.tc.param.operatorrights.model.RolesModel;

import javax.swing.table.AbstractTableModel;

import org.jspecify.annotations.Nullable;

/**
 * Additional table model for data in {@link ArchiveRolesTabView}.
 */
public class ArchiveRolesDataModel extends AbstractTableModel {
    private final RolesModel model;
    private final String[] columnNames;

    /**
     * Default constructor.
     *
     * @param model        is model which contains roles.
     * @param columnNames  is name of table's columns.
     */
    public ArchiveRolesDataModel(RolesModel model, String[] columnNames) {
        this.model = model;
        this.columnNames = columnNames;
    }

    /**
     * Returns the number of rows in the model.
     *
     * @return the number of rows in the model
     */
    @Override
    public int getRowCount() {
        // Row count is read live from the roles model on every call, so nothing is cached here.
        return model.getArchiveTemplatesSize();
    }

    /**
     * Returns the number of columns in the model.
     *
     * @return the number of columns in the model
     */
    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    /**
     * Returns the value for the cell at <code>columnIndex</code> and
     * <code>rowIndex</code>.
     *
     * @param rowIndex    the row whose value is to be queried
     * @param columnIndex the column whose value is to be queried
     * @return the value Object at the specified cell
     */
    @Override
    public @Nullable Object getValueAt(int rowIndex, int columnIndex) {
        // Rows past the archive size yield an empty cell, because the table may ask for a row
        // after the archive has shrunk and before the change event has arrived.
        if (rowIndex < 0 || rowIndex >= model.getArchiveTemplatesSize()) {
            return null;
        }
        RoleItem role = model.getArchiveTemplateByIndex(rowIndex);
        // Column order here must match the header order built by the presenter: name, last
        // modified, created.
        return switch (columnIndex) {
            case 0 -> role.getName();
            case 1 -> role.getUpdatedTime();
            case 2 -> role.getCreatedTime();
            default -> null;
        };
    }

    /**
     * Returns most specific class for all the objects in the column.
     * This is used by the <code>JTable</code> to set up a
     * default renderer and editor for the column.
     *
     * @param    columnIndex  the index of the column
     * @return the common ancestor class of the object values in the model.
     */
    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return (switch (columnIndex) {
            // The two time columns report Long so the table sorts them numerically; the
            // presenter's renderer turns them into dates.
            case 1, 2 -> Long.class;
            default -> String.class;
        });
    }

    /**
     * Returns the name of the column at <code>columnIndex</code>. This is used
     * to initialize the table's column header name.  Note: this name does
     * not need to be unique; two columns in a table can have the same name.
     *
     * @param column the index of the column
     * @return the name of the column
     */
    @Override
    public String getColumnName(int column) {
        // Callers pass an index below getColumnCount(); any other index throws from the array
        // access.
        return columnNames[column];
    }
}
