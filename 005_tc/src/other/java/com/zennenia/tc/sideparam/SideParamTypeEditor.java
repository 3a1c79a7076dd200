/*
 * Edits one SideParamType in a form. set copies its name, kind, read-only flag, relation flags and
 * enum entries into the controls, validatePanel checks what the user entered, and panelToCfg
 * writes the controls back into the same object. Every edit calls notifyListener, which forwards
 * to the ChangeListener given at construction unless the suppress flag is raised while set is
 * loading values. Enum entries live in the inner Model, a one-column table model over a list of
 * strings that the add, delete, up and down buttons and cell edits change. Relation check boxes
 * appear only for the PERSONAL table, and a global type locks most controls.
 */
package com.zennenia.tc.sideparam;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.validation.AbstractTextFieldValidator;
import com.zennenia.tc.ui.ToolButton;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;

class SideParamTypeEditor extends JPanel {
    private final ChangeListener listener;

    private final JTextField nameField;
    private final FilterableComboBox typeCombo;
    private final JCheckBox readonlyCheck;
    private final JCheckBox empRelatedCheck;
    private final JCheckBox carRelatedCheck;
    private final JCheckBox guestRelatedCheck;

    private final JPanel enumPanel;

    //options
    private final ToolButton enumAddButton;
    private final ToolButton enumDeleteButton;
    private final ToolButton enumUpButton;
    private final ToolButton enumDownButton;

    private final JTable enumTable;
    private final AbstractTextFieldValidator nameFieldValidator;

    //data
    private final Model model;
    /**
     * The object being edited; null until set receives a non-null value, and validatePanel,
     * updateControlState and panelToCfg return early while it is null.
     */
    private SideParamType type;
    /**
     * True only while set fills the controls, so the events those programmatic changes raise are
     * not reported as user edits.
     */
    private boolean suppress;

    public SideParamTypeEditor(ChangeListener listener) {
        this.listener = listener;

        setLayout(new GridBagLayout());

        JLabel nameLabel = new JLabel(Common.getStr("SideParamTypeEditor.NameLabel"));
        nameField = new TextFieldWithContextMenu();
        nameField.setPreferredSize(new Dimension(0, 20));
        // Every keystroke fires a document event, so the listener hears about each character, not
        // only finished edits.
        nameField.getDocument().addDocumentListener(new Common.DocumentListenerAdapter(e -> notifyListener()));
        nameFieldValidator = new AbstractTextFieldValidator() {
            @Override
            public boolean validate(String value) {
                // A name must have 1 to 199 characters; a 200-character name fails the length <
                // 200 test.
                return !value.isEmpty() && value.length() < 200;
            }
        };
        nameFieldValidator.bindTo(nameField);

        JLabel typeLabel = new JLabel(Common.getStr("SideParamTypeEditor.TypeLabel"));
        typeCombo = new FilterableComboBox();
        // The combo lists every SideParamType.Type constant in declaration order; set later
        // selects the stored one.
        for (SideParamType.Type type : SideParamType.Type.values()) {
            typeCombo.addItem(type);
        }
        typeCombo.setPreferredSize(new Dimension(0, 20));

        readonlyCheck = new JCheckBox(Common.getStr("SideParamTypeEditor.ReadonlyCheck"));
        readonlyCheck.addActionListener(e-> notifyListener());

        empRelatedCheck = new JCheckBox(Common.getStr("SideParamTypeEditor.EmpRelatedCheck"));
        carRelatedCheck = new JCheckBox(Common.getStr("SideParamTypeEditor.CarRelatedCheck"));
        guestRelatedCheck = new JCheckBox(Common.getStr("SideParamTypeEditor.GuestRelatedCheck"));
        empRelatedCheck.addActionListener(e-> notifyListener());
        carRelatedCheck.addActionListener(e-> notifyListener());
        guestRelatedCheck.addActionListener(e-> notifyListener());

        enumPanel = new JPanel(new GridBagLayout());
        enumPanel.setMinimumSize(new Dimension(100, 190));

        JLabel enumLabel = new JLabel(Common.getStr("SideParamTypeEditor.EnumLabel"));
        enumAddButton = new ToolButton("add-item");
        enumAddButton.setText("...");
        enumAddButton.setMinimumSize(new Dimension(30, 30));
        enumAddButton.setPreferredSize(new Dimension(30, 30));
        enumAddButton.setMaximumSize(new Dimension(30, 30));
        enumAddButton.setFocusPainted(false);

        enumDeleteButton = new ToolButton("del-item");
        enumDeleteButton.setText("...");
        enumDeleteButton.setMinimumSize(new Dimension(30, 30));
        enumDeleteButton.setPreferredSize(new Dimension(30, 30));
        enumDeleteButton.setMaximumSize(new Dimension(30, 30));
        enumDeleteButton.setFocusPainted(false);

        enumUpButton = new ToolButton("up");
        enumUpButton.setText("...");
        enumUpButton.setMinimumSize(new Dimension(30, 30));
        enumUpButton.setPreferredSize(new Dimension(30, 30));
        enumUpButton.setMaximumSize(new Dimension(30, 30));
        enumUpButton.setFocusPainted(false);

        enumDownButton = new ToolButton("down");
        enumDownButton.setText("...");
        enumDownButton.setMinimumSize(new Dimension(30, 30));
        enumDownButton.setPreferredSize(new Dimension(30, 30));
        enumDownButton.setMaximumSize(new Dimension(30, 30));
        enumDownButton.setFocusPainted(false);

        model = new Model();
        enumTable = new JTable(model);
        enumTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        enumTable.setTableHeader(null);
        enumTable.setShowGrid(false);
        // Rebuilds button state on each selection change: add and delete are blocked for global
        // types, up needs a row above the selection and down a row below it, so with three rows
        // and row 2 selected, 2 < 2 fails and down is disabled.
        enumTable.getSelectionModel().addListSelectionListener(e -> {
            enumAddButton.setEnabled(!SideParamTypeEditor.this.type.isGlobal());
            enumDeleteButton.setEnabled(enumTable.getSelectedRow() >= 0 &&
                    !SideParamTypeEditor.this.type.isGlobal());
            enumUpButton.setEnabled(enumTable.getSelectedRow() > 0);
            enumDownButton.setEnabled(enumTable.getSelectedRow() >= 0 &&
                    enumTable.getSelectedRow() < enumTable.getRowCount() - 1);
        });
        JScrollPane enumScroll = new JScrollPane(enumTable);

        // A switch first fires DESELECTED for the old item, which is skipped so the panel and
        // listener react once, to the new item; the enum panel shows only for ENUM.
        typeCombo.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.DESELECTED) {
                return;
            }
            enumPanel.setVisible(e.getItem() == SideParamType.Type.ENUM);
            notifyListener();
        });

        enumAddButton.addActionListener(e -> {
            // The default entry text is numbered from the new size, so with two rows the added
            // entry gets number 3.
            model.addRow(Common.getStr("SideParamTypeEditor.EnumEntry", model.getRowCount() + 1));
            // Inserting a row raises no selection event, so down is enabled here: a selected row
            // that was last now has the new row below it.
            if (enumTable.getSelectedRow() > -1 && model.getRowCount() > 1) {
                enumDownButton.setEnabled(true);
            }
            notifyListener();
        });

        enumDeleteButton.addActionListener(e -> {
            // An open editor is committed first so its pending text lands in the row it belongs to
            // before the indices shift.
            if (enumTable.getCellEditor() != null) {
                enumTable.getCellEditor().stopCellEditing();
            }
            // Relies on delete being enabled only while a row is selected.
            model.delRow(enumTable.getSelectedRow());
            notifyListener();
        });

        enumUpButton.addActionListener(e -> {
            int i = enumTable.getSelectedRow();
            if (i <= 0) {
                return;
            }
            // Swaps in the model's list directly; fireTableDataChanged then clears the table
            // selection, so changeSelection re-selects the moved row, which also refreshes the
            // buttons through the selection listener.
            Collections.swap(model.list, i, i - 1);
            model.fireTableDataChanged();
            enumTable.changeSelection(i - 1, 0, false, false);
            notifyListener();
        });

        enumDownButton.addActionListener(e -> {
            int i = enumTable.getSelectedRow();
            // Nothing to do without a selection or when the last row is selected.
            if (i < 0 || i == enumTable.getRowCount() - 1) {
                return;
            }
            Collections.swap(model.list, i, i + 1);
            model.fireTableDataChanged();
            enumTable.changeSelection(i + 1, 0, false, false);
            notifyListener();
        });

        enumPanel.add(enumLabel, new GridBagConstraints(0, 0, 4, 1, 1, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        enumPanel.add(enumAddButton, new GridBagConstraints(0, 1, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
        enumPanel.add(enumDeleteButton, new GridBagConstraints(1, 1, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        enumPanel.add(enumUpButton, new GridBagConstraints(2, 1, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        enumPanel.add(enumDownButton, new GridBagConstraints(3, 1, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 250), 0, 0));
        // An empty panel with weight 1 takes the spare width so the four buttons stay packed at
        // the left.
        enumPanel.add(new JPanel(), new GridBagConstraints(4, 1, 1, 1, 1, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        enumPanel.add(enumScroll, new GridBagConstraints(0, 2, 5, 1, 1, 1,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));

        add(nameLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 0), 0, 0));
        add(nameField, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 0), 0, 0));

        add(typeLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 0), 0, 0));
        add(typeCombo, new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 0), 0, 0));

        add(readonlyCheck, new GridBagConstraints(0, 2, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 0), 0, 0));

        add(empRelatedCheck, new GridBagConstraints(0, 3, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 0), 0, 0));
        add(carRelatedCheck, new GridBagConstraints(0, 4, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 0), 0, 0));
        add(guestRelatedCheck, new GridBagConstraints(0, 5, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 0), 0, 0));

        add(enumPanel, new GridBagConstraints(0, 6, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 0), 0, 0));

        // Relation boxes start hidden and the row buttons disabled; set decides what to show once
        // a type is loaded.
        empRelatedCheck.setVisible(false);
        carRelatedCheck.setVisible(false);
        guestRelatedCheck.setVisible(false);
        enumDeleteButton.setEnabled(false);
        enumUpButton.setEnabled(false);
        enumDownButton.setEnabled(false);
    }

    /**
     * Loads a type into the controls with notifications suppressed; a null argument is ignored and
     * keeps the previous type loaded.
     */
    public void set(SideParamType sideParamType) {
        if (sideParamType == null) {
            return;
        }
        suppress = true;
        type = sideParamType;
        nameField.setText(type.getName());
        // Selecting the item fires the combo's item listener, which toggles the enum panel, but
        // its notification is swallowed by suppress.
        typeCombo.setSelectedItem(type.getType());
        readonlyCheck.setSelected(type.isReadOnly());

        if (type.getTableId() == SideParamType.TableId.PERSONAL) {
            empRelatedCheck.setVisible(true);
            carRelatedCheck.setVisible(true);
            guestRelatedCheck.setVisible(true);
            empRelatedCheck.setSelected(type.isEmpRelated());
            carRelatedCheck.setSelected(type.isCarRelated());
            guestRelatedCheck.setSelected(type.isGuestRelated());
        } else {
            empRelatedCheck.setVisible(false);
            carRelatedCheck.setVisible(false);
            guestRelatedCheck.setVisible(false);
        }

        if (type.getType() != SideParamType.Type.ENUM) {
            enumPanel.setVisible(false);
            // Non-enum types get an empty table so the entries of a previously loaded enum type do
            // not linger.
            model.setParams(new ArrayList<>());
        } else {
            ArrayList<String> params = type.getParams();
            // A type without stored entries opens as an empty enum table.
            if (params == null) {
                params = new ArrayList<>();
            }

            enumPanel.setVisible(true);
            model.setParams(params);
        }

        // Applies the global lock only after the values are in place.
        updateControlState();

        suppress = false;
    }

    /**
     * Checks name, then relations, then enum entries, and stops at the first failure after telling
     * the user which rule was broken; returns false when no type is loaded.
     */
    boolean validatePanel() {
        if (type == null) {
            return false;
        }

        if (!nameFieldValidator.validate()) {
            Common.info(this, Common.getStr("SideParamTypeEditor.Info.InvalidName"));
            return false;
        }

        // A PERSONAL type needs at least one of the three relation boxes ticked.
        if (type.getTableId() == SideParamType.TableId.PERSONAL &&
                !empRelatedCheck.isSelected() && !carRelatedCheck.isSelected()
                && !guestRelatedCheck.isSelected()) {
            Common.info(this, Common.getStr("SideParamTypeEditor.Info.InvalidPersonalRelations"));
            return false;
        }

        // Enum checks follow the combo, not the stored type, since the user may have just switched
        // kind.
        if (typeCombo.getSelectedItem() == SideParamType.Type.ENUM) {
            // Commits an open cell edit so the text being typed takes part in the checks.
            if (enumTable.getCellEditor() != null) {
                enumTable.getCellEditor().stopCellEditing();
            }

            if (model.getRowCount() < 1) {
                Common.info(this, Common.getStr("SideParamTypeEditor.Info.EmptyEnum"));
                return false;
            }

            for (int i = 0; i < model.getRowCount(); i++) {
                String value = (String) model.getValueAt(i, 0);
                if (value == null || value.isEmpty()) {
                    Common.info(this, Common.getStr("SideParamTypeEditor.Info.EmptyEnumEntry"));
                    return false;
                }
            }

            // Compares every pair once; the empty check above has already ruled out null entries.
            // For entries a, b, a the pair 0 and 2 fails.
            for (int i = 0; i < model.getRowCount() - 1; i++) {
                String left = (String) model.getValueAt(i, 0);
                for (int j = i + 1; j < model.getRowCount(); j++) {
                    String right = (String) model.getValueAt(j, 0);
                    if (left != null && left.equals(right)) {
                        Common.info(this, Common.getStr("SideParamTypeEditor.Info.DuplicatedEnumEntry"));
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Global types keep their name, kind, employee relation and enum rows locked; delete also
     * needs a selected row.
     */
    public void updateControlState() {
        if (type == null) {
            return;
        }

        nameField.setEditable(!type.isGlobal());
        typeCombo.setEnabled(!type.isGlobal());
        empRelatedCheck.setEnabled(!type.isGlobal());

        enumDeleteButton.setEnabled(enumTable.getSelectedRow() >= 0 &&
                !type.isGlobal());
        enumAddButton.setEnabled(!type.isGlobal());
    }

    /**
     * Writes the controls into the loaded type in place without checking them, so bad input is
     * rejected only by validatePanel.
     */
    public void panelToCfg() {
        if (type == null) {
            return;
        }

        // Surrounding spaces are trimmed from the stored name.
        type.setName(nameField.getText().trim());
        type.setType((SideParamType.Type) typeCombo.getSelectedItem());
        type.setReadOnly(readonlyCheck.isSelected());

        // Relation flags are written only for PERSONAL types; types of other tables keep the flags
        // they had.
        if (type.getTableId() == SideParamType.TableId.PERSONAL) {
            type.setEmpRelated(empRelatedCheck.isSelected());
            type.setCarRelated(carRelatedCheck.isSelected());
            type.setGuestRelated(guestRelatedCheck.isSelected());
        }

        // Entries are copied into a new list so later table edits do not reach the stored type; a
        // non-enum type keeps its previous params.
        if (type.getType() == SideParamType.Type.ENUM) {
            List<String> params = model.getParams();
            if (params != null) {
                type.setParams(new ArrayList<>(params));
            }
        }
    }

    /**
     * Passes null as the event, so listeners learn only that something changed, not what.
     */
    private void notifyListener() {
        if (!suppress) {
            listener.stateChanged(null);
        }
    }

    /**
     * One-column table model of enum entries; row edits, additions and removals notify the outer
     * listener, while setParams, used while loading, does not.
     */
    private class Model extends AbstractTableModel {

        /**
         * Longest entry allowed, read through Globals under this key, with 65535 supplied when the
         * value has to be computed.
         */
        private final int limit = Globals.get().computeIfAbsentInt("SIDEPARAM_VALUE_LENGTH_LIMIT", () -> 65535);

        /**
         * Keeps entries in table order; the up and down buttons swap elements in it directly.
         */
        private final List<String> list = new LinkedList<>();

        @Override
        public Object getValueAt(int row, int column) {
            // Rows outside 0 to size-1 read as null rather than throwing.
            if (row < 0) {
                return null;
            }
            if (row >= list.size()) {
                return null;
            }
            return list.get(row);
        }

        @Override
        public int getColumnCount() {
            return 1;
        }

        @Override
        public int getRowCount() {
            return list.size();
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            if (row < 0) {
                return;
            }
            if (row >= list.size()) {
                return;
            }
            // Null and unchanged values are ignored, so opening and closing an editor without
            // typing raises no change.
            if (value == null || value.equals(list.get(row))) {
                return;
            }
            String text = (String) value;
            // Over-long text is cut to the limit after telling the user: with the default limit a
            // 70000-character entry keeps its first 65535 characters.
            if (text.length() > limit) {
                Common.info(MainWindow.get(), Common.getStr("SideParamValuesEditor.OverOfLimit", limit));
                text = text.substring(0, limit);
            }
            list.set(row, text);
            fireTableRowsUpdated(row, row);
            notifyListener();
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return true;
        }

        public void addRow(String s) {
            list.add(s);
            int i = list.size() - 1;
            fireTableRowsInserted(i, i);
            notifyListener();
        }

        public void delRow(int i) {
            list.remove(i);
            fireTableRowsDeleted(i, i);
            notifyListener();
        }

        /**
         * Copies the given entries into the existing list, so the caller's list is not shared, and
         * fires no outer notification.
         */
        public void setParams(List<String> list) {
            this.list.clear();
            this.list.addAll(list);
            fireTableDataChanged();
        }

        /**
         * Returns the live list, not a copy; panelToCfg copies it before storing.
         */
        public List<String> getParams() {
            return list;
        }
    }
}
