/*
 * Shows and edits a list of material rows in three columns: material name, weight and piece count.
 * The model writes edits straight into the row objects, resolving a typed name against the
 * material list in MiscMesMaterialsHolder and turning unparsable numbers into 0. Renderers draw an
 * error border on cells whose shown text fails a check. The editors notify their listeners on each
 * key release or popup close, so the table hears of changes before they are committed.
 * validateTable combines these checks, asking the live editor about the cell being edited and the
 * model about every other cell. The table registers itself as editor listener when editing starts,
 * and its accessible context moves that registration when the cell editor changes.
 */
package com.zennenia.tc.misc.mes.workstations;

import com.zennenia.tc.Common;
import com.zennenia.tc.misc.mes.workstations.autotab.MaterialsTableCellEditorListener;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.tools.validation.IntValueTextFieldValidator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.EventObject;

import javax.accessibility.AccessibleContext;
import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

public abstract class MiscMesMaterialsTable extends JTable implements MaterialsTableCellEditorListener {

    /**
     * Replaces JTable's default accessible context through getAccessibleContext and, like that
     * default, listens to the table's property changes, so the editor handover below only runs
     * once this context has been created.
     */
    protected class AccessibleMaterialsTable extends JTable.AccessibleJTable {

        public AccessibleMaterialsTable() {
            super();
        }

        @Override
        public void propertyChange(PropertyChangeEvent e) {
            super.propertyChange(e);

            Object oldValue = e.getOldValue();
            Object newValue = e.getNewValue();

            // The accessible context receives the table's property changes, including a swap of
            // the cell editor. The old editor is detached first so it stops notifying the table
            // once another editor takes over.
            if (oldValue != null && oldValue instanceof MaterialsTableCellEditor) {
                ((MaterialsTableCellEditor) oldValue).removeMaterialsTableCellEditorListener(MiscMesMaterialsTable.this);
            }

            if (newValue != null && newValue instanceof MaterialsTableCellEditor) {
                ((MaterialsTableCellEditor) newValue).addMaterialsTableCellEditorListener(MiscMesMaterialsTable.this);
            }

        }
    }

    /**
     * Each row is a MiscMesTypeMaterial from the list the caller passes in; the model keeps that
     * list itself, so edits change its elements in place. The column count of 3 must match the
     * three columns built by MaterialsTableColumnModel.
     */
    public static class MaterialsTableModel extends AbstractTableModel {

        private ArrayList<MiscMesMaterialsHolder.MiscMesTypeMaterial> materials;

        public MaterialsTableModel(ArrayList<MiscMesMaterialsHolder.MiscMesTypeMaterial> materials) {
            this.materials = materials;
        }

        /**
         * Replacing the list fires a full data change, so the table rereads the row count and
         * repaints every row.
         */
        public void setMaterials(ArrayList<MiscMesMaterialsHolder.MiscMesTypeMaterial> materials) {
            this.materials = materials;
            fireTableDataChanged();
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            return true;
        }

        @Override
        public int getRowCount() {
            return materials.size();
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {

            // Out-of-range indices yield null instead of an exception.
            if (rowIndex < 0 || rowIndex >= getRowCount() || columnIndex < 0 || columnIndex >= getColumnCount()) {
                return null;
            }

            MiscMesMaterialsHolder.MiscMesTypeMaterial material = materials.get(rowIndex);

            switch (columnIndex) {
                case 0:
                    return material.getMaterial().getName();
                case 1:
                    return material.getWeight();
                case 2:
                    return material.getPieces();
                default:
                    return null;
            }

        }

        @Override
        public void setValueAt(Object value, int rowIndex, int columnIndex) {

            // Out-of-range indices are ignored without firing an update.
            if (rowIndex < 0 || rowIndex >= getRowCount() || columnIndex < 0 || columnIndex >= getColumnCount()) {
                return;
            }

            MiscMesMaterialsHolder.MiscMesTypeMaterial material = materials.get(rowIndex);

            switch (columnIndex) {

                // The value is the editor's text. The holder's material list is searched by name,
                // and on a match a fresh MiscMesMaterial copies its code and name. Example: with
                // an entry coded S1 named Steel, typing Steel stores (S1, Steel).
                case 0:
                    int i = 0;
                    for (; i < MiscMesMaterialsHolder.get().getMaterials().size(); i++) {
                        MiscMesMaterialsHolder.MiscMesMaterial m = MiscMesMaterialsHolder.get().getMaterials().get(i);
                        if (m.getName().equals(value)) {
                            material.setMaterial(new MiscMesMaterialsHolder.MiscMesMaterial(m.getCode(), m.getName()));
                            break;
                        }
                    }

                    // i only reaches the list size when the loop ended without a break, meaning no
                    // name matched; the typed text then becomes both code and name, e.g. Foo gives
                    // (Foo, Foo), which validateValueAt rejects unless a list entry has exactly
                    // that code and name.
                    if (i == MiscMesMaterialsHolder.get().getMaterials().size()) {
                        material.setMaterial(new MiscMesMaterialsHolder.MiscMesMaterial((String) value, (String) value));
                    }
                    break;

                case 1:
                    // Text that is not an integer, empty text included, stores 0, and the break
                    // skips the assignment below. Since 0 is outside the accepted 1 to 999999,
                    // such a cell is then flagged as invalid. Example: "12a" gives weight 0.
                    int v;
                    try {
                        v = Integer.parseInt((String) value);
                    } catch (NumberFormatException ex) {
                        material.setWeight(0);
                        break;
                    }

                    material.setWeight(v);
                    break;

                // Same parsing and fallback to 0 as the weight column, applied to the piece count.
                case 2:
                    int p;
                    try {
                        p = Integer.parseInt((String) value);
                    } catch (NumberFormatException ex) {
                        material.setPieces(0);
                        break;
                    }

                    material.setPieces(p);
                    break;

                default:
                    break;

            }

            // Fired for every in-range edit, a fallback to 0 included, so the renderer recomputes
            // that cell's border.
            fireTableCellUpdated(rowIndex, columnIndex);

        }

        /**
         * Checks the stored value rather than the shown text; out-of-range indices count as
         * invalid.
         */
        public boolean validateValueAt(int rowIndex, int columnIndex) {

            if (rowIndex < 0 || rowIndex >= getRowCount() || columnIndex < 0 || columnIndex >= getColumnCount()) {
                return false;
            }

            MiscMesMaterialsHolder.MiscMesTypeMaterial material = materials.get(rowIndex);

            int w;
            int p;

            switch (columnIndex) {

                case 0:
                    // Both code and name must equal those of one list entry, so a material built
                    // from unknown text fails here.
                    for (MiscMesMaterialsHolder.MiscMesMaterial m : MiscMesMaterialsHolder.get().getMaterials()) {
                        if (m.getName().equals(material.getMaterial().getName()) && m.getCode().equals(material.getMaterial().getCode())) {
                            return true;
                        }
                    }
                    return false;

                case 1:
                    w = material.getWeight();
                    // Accepts 1 to 999999, the same range the renderers and editors give their
                    // validators; 0 or 1000000 fail.
                    return w > 0 && w < 1000000;

                case 2:
                    p = material.getPieces();
                    return p > 0 && p < 1000000;

                default:
                    return false;
            }
        }

    }

    /**
     * Model indices 0, 1 and 2 pair with the name, weight and pieces values of the model. Each
     * column starts 100 pixels wide, gets its own renderer and editor instance, and reads its
     * header from a localized string.
     */
    public static class MaterialsTableColumnModel extends DefaultTableColumnModel {

        public MaterialsTableColumnModel() {
            super();

            TableColumn column = new TableColumn(0, 100, new MaterialsTableTypeCellRenderer(), new MaterialsTableTypeCellEditor());
            column.setHeaderValue(Common.getStr("MiscMes.JobEditor.MaterialsTable.TypeColumn"));
            addColumn(column);

            column = new TableColumn(1, 100, new MaterialsTableIntCellRenderer(), new MaterialsTableIntCellEditor());
            column.setHeaderValue(Common.getStr("MiscMes.JobEditor.MaterialsTable.WeightColumn"));
            addColumn(column);

            column = new TableColumn(2, 100, new MaterialsTableIntCellRenderer(), new MaterialsTableIntCellEditor());
            column.setHeaderValue(Common.getStr("MiscMes.JobEditor.MaterialsTable.PiecesColumn"));
            addColumn(column);

        }

    }

    private abstract static class MaterialsTableCellRenderer extends DefaultTableCellRenderer {

        /**
         * Captures the border the renderer has when constructed, so leaving the error border
         * restores it.
         */
        protected Border validBorder = getBorder();
        protected Border invalidBorder = BorderFactory.createLineBorder(ColorHandler.BorderColor.ERROR.getColor());

        public MaterialsTableCellRenderer() {
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {

            // value must be non-null; the text set here is what validateRenderer checks, so the
            // border follows the shown text, not the model.
            setText(value.toString());
            setFont(table.getFont());

            // The cast requires this renderer to be used only inside a MiscMesMaterialsTable.
            setBorder(validateRenderer((MiscMesMaterialsTable) table) ? validBorder : invalidBorder);
            setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
            setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());

            return this;
        }

        public abstract boolean validateRenderer(MiscMesMaterialsTable table);

    }

    private static class MaterialsTableTypeCellRenderer extends MaterialsTableCellRenderer {

        @Override
        public boolean validateRenderer(MiscMesMaterialsTable table) {

            // A disabled table never shows error borders.
            if (!table.isEnabled()) {
                return true;
            }

            // Matches by name only, unlike validateValueAt, which also compares the code.
            for (MiscMesMaterialsHolder.MiscMesMaterial m : MiscMesMaterialsHolder.get().getMaterials()) {
                if (getText().equals(m.getName())) {
                    return true;
                }
            }

            return false;

        }

    }

    private static class MaterialsTableIntCellRenderer extends MaterialsTableCellRenderer {

        private IntValueTextFieldValidator validator;

        public MaterialsTableIntCellRenderer() {
            super();
            // Range 1 to 999999, matching validateValueAt for the weight and pieces columns.
            validator = new IntValueTextFieldValidator();
            validator.setMin(1);
            validator.setMax(999999);
        }

        @Override
        public boolean validateRenderer(MiscMesMaterialsTable table) {

            if (!table.isEnabled()) {
                return true;
            }

            return validator.validate(getText());

        }

    }

    private abstract static class MaterialsTableCellEditor extends AbstractCellEditor implements TableCellEditor {

        /**
         * The list keeps duplicates and remove drops a single occurrence, so a listener added
         * twice is notified twice until removed twice.
         */
        private ArrayList<MaterialsTableCellEditorListener> listeners = new ArrayList<>();

        public MaterialsTableCellEditor() {
            super();
        }

        public void addMaterialsTableCellEditorListener(MaterialsTableCellEditorListener listener) {
            listeners.add(listener);
        }

        public void removeMaterialsTableCellEditorListener(MaterialsTableCellEditorListener listener) {
            listeners.remove(listener);
        }

        /**
         * Called from the editor components' key and popup listeners, so each listener's
         * cellChanged runs while the user is still typing, before any value reaches the model.
         */
        protected void fireCellChanged() {
            for (MaterialsTableCellEditorListener l : listeners) {
                l.cellChanged();
            }
        }

        public abstract boolean validateEditor();

    }

    private static class MaterialsTableTypeCellEditor extends MaterialsTableCellEditor {

        private JPanel panel = new JPanel();
        private FilterableComboBox combo;
        private FilterableComboBox.FilterableComboBoxValidator validator;

        public MaterialsTableTypeCellEditor() {
            super();

            panel.setLayout(new BorderLayout());

            combo = new FilterableComboBox();

            // Every key release in the combo's text editor reports a change, so listeners see each
            // typed character.
            combo.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
                @Override
                public void keyReleased(KeyEvent e) {
                    fireCellChanged();
                }
            });

            combo.addPopupMenuListener(new PopupMenuListener() {

                @Override
                public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                }

                @Override
                public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                    // Closing the popup, whether or not an item was picked, also reports a change.
                    fireCellChanged();
                }

                @Override
                public void popupMenuCanceled(PopupMenuEvent e) {
                }
            });

            panel.add(combo);

            validator = new FilterableComboBox.FilterableComboBoxValidator();
        }

        /**
         * Returns the editor's raw text rather than the selected item, so text typed without
         * picking from the list comes back as-is and setValueAt turns it into a material whose
         * code and name are both that text.
         */
        @Override
        public Object getCellEditorValue() {
            return ((JTextField) combo.getEditor().getEditorComponent()).getText();
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {

            // Items are rebuilt from the holder's material list on each edit start, so the choices
            // reflect the list as it is at that moment.
            combo.removeAllItems();
            for (MiscMesMaterialsHolder.MiscMesMaterial m : MiscMesMaterialsHolder.get().getMaterials()) {
                combo.addItem(m.getName());
            }

            combo.setSelectedItem(value);
            validator.bindTo(combo);
            combo.setFont(table.getFont());
            return panel;
        }

        @Override
        public boolean validateEditor() {
            return validator.validate();
        }

    }

    private static class MaterialsTableIntCellEditor extends MaterialsTableCellEditor {

        private JTextField field;
        private IntValueTextFieldValidator validator;

        public MaterialsTableIntCellEditor() {
            super();
            field = new TextFieldWithContextMenu();
            field.addKeyListener(new KeyAdapter() {
                @Override
                public void keyReleased(KeyEvent e) {
                    fireCellChanged();
                }
            });
            validator = new IntValueTextFieldValidator();
            validator.setMin(1);
            validator.setMax(999999);
            // The one field is reused for every cell this editor edits, so binding the validator
            // once here covers them all.
            validator.bindTo(field);
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value,
                boolean isSelected, int row, int column) {

            // value is the Integer from getValueAt, shown as its decimal text.
            field.setText(value.toString());
            field.setFont(table.getFont());
            return field;
        }

        @Override
        public Object getCellEditorValue() {
            return field.getText();
        }

        @Override
        public boolean validateEditor() {
            return validator.validate();
        }

    }

    public MiscMesMaterialsTable() {
        // Starts with an empty list, so the table has no rows until setMaterials supplies them.
        super(new MaterialsTableModel(new ArrayList<MiscMesMaterialsHolder.MiscMesTypeMaterial>()), new MaterialsTableColumnModel());
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Without a row sorter, view rows equal model rows, which validateTable relies on when it
        // passes view row indices to the model.
        setAutoCreateRowSorter(false);
        setRowSorter(null);
        setRowHeight(25);
    }

    @Override
    public boolean editCellAt(int row, int column, EventObject e) {

        // super.editCellAt installs the editor; only when editing really starts is the table added
        // as that editor's listener, so it receives cellChanged while the user types.
        if (super.editCellAt(row, column, e)) {
            ((MaterialsTableCellEditor) getCellEditor(row, column)).addMaterialsTableCellEditorListener(this);
            return true;
        }

        return false;
    }

    @Override
    public AccessibleContext getAccessibleContext() {
        // Created once, on first request, so the editor-tracking context is the one the table
        // keeps.
        if (accessibleContext == null) {
            accessibleContext = new AccessibleMaterialsTable();
        }
        return accessibleContext;
    }

    public boolean validateTable() {

        boolean result = true;

        for (int row = 0; row < getRowCount(); row++) {

            for (int column = 0; column < getColumnCount(); column++) {

                // The edited cell is checked through its editor because its uncommitted text has
                // not reached the model yet. Example: typing 0 into a weight cell fails here
                // before setValueAt ever stores it.
                if (getEditingRow() == row && getEditingColumn() == column) {
                    result &= ((MaterialsTableCellEditor) getCellEditor(row, column)).validateEditor();
                } else {

                    // &= keeps evaluating every remaining cell after one fails; the result is true
                    // only if all pass, and true for a table with no rows.
                    result &= ((MaterialsTableModel) getModel()).validateValueAt(row, column);

                }
            }
        }

        return result;
    }

    /**
     * The cast holds because the constructor installs a MaterialsTableModel.
     */
    public void setMaterials(ArrayList<MiscMesMaterialsHolder.MiscMesTypeMaterial> materials) {
        ((MaterialsTableModel) getModel()).setMaterials(materials);
    }

}
