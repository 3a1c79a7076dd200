/*
 * A Swing form that edits one SideParamType: its name, value type, read-only flag, three relation
 * flags shown only for personal-table types, and, for enum types, an ordered list of entries in a
 * one-column table. set copies a type into the controls while notifications are suppressed.
 * validatePanel checks the current input and shows a message for the first problem it finds.
 * panelToCfg then writes the controls back into that same object, which is held by reference. User
 * edits to the controls and to the entry table call the constructor's listener with a null event;
 * the inner Model owns the entry list and reports through the same path.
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

    /**
     * Receives stateChanged(null) for each reported change; nothing is sent while suppress is
     * true.
     */
    private final ChangeListener listener;
    private final JTextField nameField;
    private final FilterableComboBox typeCombo;
    private final JCheckBox readonlyCheck;
    private final JCheckBox empRelatedCheck;
    private final JCheckBox carRelatedCheck;
    private final JCheckBox guestRelatedCheck;
    private final JPanel enumPanel;
    private final ToolButton enumAddButton;
    private final ToolButton enumDeleteButton;
    private final ToolButton enumUpButton;
    private final ToolButton enumDownButton;
    private final JTable enumTable;
    private final AbstractTextFieldValidator nameFieldValidator;

    private final Model model;
    /**
     * The object being edited, shared with the caller; null until set gets a non-null type, and
     * while null validatePanel returns false and updateControlState and panelToCfg do nothing.
     */
    private SideParamType type;
    /**
     * True only while set is filling the controls, so programmatic updates are not reported as
     * user edits.
     */
    private boolean suppress;

    public SideParamTypeEditor(ChangeListener listener) {
        this.listener = listener;
        setLayout(new GridBagLayout());
        JLabel nameLabel = new JLabel(Common.getStr("SideParamTypeEditor.NameLabel"));
        nameField = new TextFieldWithContextMenu();
        nameField.setPreferredSize(new Dimension(0, 20));
        // The document listener fires for every insert and remove, including the setText in set,
        // which is why set raises suppress first.
        nameField.getDocument().addDocumentListener(new Common.DocumentListenerAdapter(e -> notifyListener()));
        nameFieldValidator = new AbstractTextFieldValidator() {
            @Override
            public boolean validate(String value) {
                // Accepts 1 to 199 characters of the untrimmed text; panelToCfg stores the trimmed
                // text.
                return !value.isEmpty() && value.length() < 200;
            }
        };
        nameFieldValidator.bindTo(nameField);
        JLabel typeLabel = new JLabel(Common.getStr("SideParamTypeEditor.TypeLabel"));
        typeCombo = new FilterableComboBox();
        // Every Type constant is offered, in declaration order.
        for (SideParamType.Type type : SideParamType.Type.values()) {
            typeCombo.addItem(type);
        }
        typeCombo.setPreferredSize(new Dimension(0, 20));
        readonlyCheck = new JCheckBox(Common.getStr("SideParamTypeEditor.ReadonlyCheck"));
        readonlyCheck.addActionListener(e -> notifyListener());
        empRelatedCheck = new JCheckBox(Common.getStr("SideParamTypeEditor.EmpRelatedCheck"));
        carRelatedCheck = new JCheckBox(Common.getStr("SideParamTypeEditor.CarRelatedCheck"));
        guestRelatedCheck = new JCheckBox(Common.getStr("SideParamTypeEditor.GuestRelatedCheck"));
        empRelatedCheck.addActionListener(e -> notifyListener());
        carRelatedCheck.addActionListener(e -> notifyListener());
        guestRelatedCheck.addActionListener(e -> notifyListener());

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
        // Recomputes the buttons on each selection change. Delete needs a selected row and a type
        // that is not global (or no type yet), Up needs a row above, and Down needs a row below.
        // For example, with 3 rows and row 2 selected, Up is on and Down is off.
        enumTable.getSelectionModel().addListSelectionListener(e -> {
            enumAddButton.setEnabled(true);
            enumDeleteButton.setEnabled(enumTable.getSelectedRow() >= 0 && (type == null || !type.isGlobal()));
            enumUpButton.setEnabled(enumTable.getSelectedRow() > 0);
            enumDownButton.setEnabled(enumTable.getSelectedRow() >= 0 && enumTable.getSelectedRow() < enumTable.getRowCount() - 1);
        });
        JScrollPane enumScroll = new JScrollPane(enumTable);
        // Changing the item fires DESELECTED for the old item and SELECTED for the new one; only
        // SELECTED is handled, so one change gives one notification. The entry panel is shown only
        // for ENUM.
        typeCombo.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.DESELECTED) {
                return;
            }
            enumPanel.setVisible(e.getItem() == SideParamType.Type.ENUM);
            notifyListener();
        });
        enumAddButton.addActionListener(e -> {
            // The default text is built from a resource with the new 1-based count; with 2 rows,
            // the added row gets 3.
            model.addRow(Common.getStr("SideParamTypeEditor.EnumEntry", model.getRowCount() + 1));
            // Adding a row leaves the selection unchanged, so the selection listener does not run;
            // this enables Down because the selected row now has a row below it.
            if (enumTable.getSelectedRow() > -1 && model.getRowCount() > 1) {
                enumDownButton.setEnabled(true);
            }
            notifyListener();
        });
        enumDeleteButton.addActionListener(e -> {
            int i = enumTable.getSelectedRow();
            if (i < 0) {
                return;
            }
            // Ends any open cell edit before its row is removed from the list.
            if (enumTable.getCellEditor() != null) {
                enumTable.getCellEditor().stopCellEditing();
            }
            model.delRow(i);
            notifyListener();
        });
        enumUpButton.addActionListener(e -> {
            int i = enumTable.getSelectedRow();
            if (i <= 0) {
                return;
            }
            // Swaps the entries directly in the model's list; fireTableDataChanged repaints both
            // rows, and changeSelection moves the selection with the entry, which runs the
            // selection listener to refresh the buttons.
            Collections.swap(model.list, i, i - 1);
            model.fireTableDataChanged();
            enumTable.changeSelection(i - 1, 0, false, false);
            notifyListener();
        });
        enumDownButton.addActionListener(e -> {
            int i = enumTable.getSelectedRow();
            // The last row cannot move down; i + 1 would be past the end of the list.
            if (i < 0 || i == enumTable.getRowCount() - 1) {
                return;
            }
            Collections.swap(model.list, i, i + 1);
            model.fireTableDataChanged();
            enumTable.changeSelection(i + 1, 0, false, false);
            notifyListener();
        });
        enumPanel.add(enumLabel, new GridBagConstraints(0, 0, 4, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        enumPanel.add(enumAddButton, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
        enumPanel.add(enumDeleteButton, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        enumPanel.add(enumUpButton, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        // The 250-pixel right inset and the filler panel with weight 1.0 in column 4 keep the four
        // buttons packed to the left.
        enumPanel.add(enumDownButton, new GridBagConstraints(3, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 250), 0, 0));
        enumPanel.add(new JPanel(), new GridBagConstraints(4, 1, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // The table spans all five columns and takes all extra space in the enum panel.
        enumPanel.add(enumScroll, new GridBagConstraints(0, 2, 5, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));

        add(nameLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        add(nameField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        add(typeLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        add(typeCombo, new GridBagConstraints(1, 1, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        add(readonlyCheck, new GridBagConstraints(0, 2, 2, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        add(empRelatedCheck, new GridBagConstraints(0, 3, 2, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        add(carRelatedCheck, new GridBagConstraints(0, 4, 2, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        add(guestRelatedCheck, new GridBagConstraints(0, 5, 2, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        add(enumPanel, new GridBagConstraints(0, 6, 2, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        // The relation boxes stay hidden until set loads a personal-table type. Delete, Up and
        // Down stay off until a row is selected.
        empRelatedCheck.setVisible(false);
        carRelatedCheck.setVisible(false);
        guestRelatedCheck.setVisible(false);
        enumDeleteButton.setEnabled(false);
        enumUpButton.setEnabled(false);
        enumDownButton.setEnabled(false);
    }

    /**
     * Loads a type into the controls and keeps a reference to it; a null argument is ignored and
     * the previous type stays. For non-enum types the table is cleared, and an enum type with null
     * params shows an empty table. setParams copies the entries into the model's own list, so
     * table edits do not reach the type until panelToCfg. Relation boxes are filled only for
     * personal-table types; for other tables they are only hidden. updateControlState runs last to
     * lock the controls of global types.
     */
    public void set(SideParamType sideParamType) {
        if (sideParamType == null) {
            return;
        }
        suppress = true;
        type = sideParamType;
        nameField.setText(type.getName());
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
            model.setParams(new ArrayList<>());
        } else {
            ArrayList<String> params = type.getParams();
            if (params == null) {
                params = new ArrayList<>();
            }
            enumPanel.setVisible(true);
            model.setParams(params);
        }

        updateControlState();
        suppress = false;
    }

    /**
     * Returns false when no type is loaded; otherwise it checks the name, then, for personal
     * tables, that at least one relation is ticked. If the combo (not the stored type) shows ENUM,
     * it also checks that the list is non-empty, that no entry is empty, and that no two entries
     * are equal. Duplicates are compared pair by pair with exact, case-sensitive equals:
     * ["a","b","a"] fails at i=0, j=2. Only the first failure is reported.
     */
    boolean validatePanel() {
        if (type == null) {
            return false;
        }
        if (!nameFieldValidator.validate()) {
            Common.info(this, Common.getStr("SideParamTypeEditor.Info.InvalidName"));
            return false;
        }
        if (type.getTableId() == SideParamType.TableId.PERSONAL) {
            if (!empRelatedCheck.isSelected() &&
                    !carRelatedCheck.isSelected() &&
                    !guestRelatedCheck.isSelected()) {
                Common.info(this, Common.getStr("SideParamTypeEditor.Info.InvalidPersonalRelations"));
                return false;
            }
        }
        if (typeCombo.getSelectedItem() == SideParamType.Type.ENUM) {
            // Commits the cell being typed into, so its value is included in the checks below.
            if (enumTable.getCellEditor() != null) {
                enumTable.getCellEditor().stopCellEditing();
            }
            if (model.getRowCount() < 1) {
                Common.info(this, Common.getStr("SideParamTypeEditor.Info.EmptyEnum"));
                return false;
            }
            for (int i = 0; i < model.getRowCount(); i++) {
                String s = (String) model.getValueAt(i, 0);
                if (s == null || s.isEmpty()) {
                    Common.info(this, Common.getStr("SideParamTypeEditor.Info.EmptyEnumEntry"));
                    return false;
                }
            }

            for (int i = 0; i < model.getRowCount() - 1; i++) {
                String s1 = (String) model.getValueAt(i, 0);
                for (int j = i + 1; j < model.getRowCount(); j++) {
                    String s2 = (String) model.getValueAt(j, 0);
                    if (s1 != null && s1.equals(s2)) {
                        Common.info(this, Common.getStr("SideParamTypeEditor.Info.DuplicatedEnumEntry"));
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Global types lock the name, the type combo, the employee relation box and Delete. The
     * read-only box and the other two relation boxes stay enabled.
     */
    public void updateControlState() {
        if (type == null) {
            return;
        }
        nameField.setEditable(!type.isGlobal());
        typeCombo.setEnabled(!type.isGlobal());
        empRelatedCheck.setEnabled(!type.isGlobal());
        // The selection listener also keeps Delete off for global types whenever the selection
        // changes.
        enumDeleteButton.setEnabled(!type.isGlobal());
    }

    /**
     * Writes the controls back into the held type, with the name trimmed. Relation flags are
     * written only for personal tables. Params are written only when the chosen type is ENUM, so a
     * type switched away from ENUM keeps its old params. The list is copied, so later table edits
     * do not change the stored params.
     */
    public void panelToCfg() {
        if (type == null) {
            return;
        }
        type.setName(nameField.getText().trim());
        type.setType((SideParamType.Type) typeCombo.getSelectedItem());
        type.setReadOnly(readonlyCheck.isSelected());
        if (type.getTableId() == SideParamType.TableId.PERSONAL) {
            type.setEmpRelated(empRelatedCheck.isSelected());
            type.setCarRelated(carRelatedCheck.isSelected());
            type.setGuestRelated(guestRelatedCheck.isSelected());
        }
        if (type.getType() == SideParamType.Type.ENUM) {
            List<String> params = model.getParams();
            if (params != null) {
                type.setParams(new ArrayList<>(params));
            }
        }
    }

    /**
     * Passes a null event, so listeners cannot read a source from it.
     */
    private void notifyListener() {
        if (!suppress) {
            listener.stateChanged(null);
        }
    }

    /**
     * A one-column table over a LinkedList of entry strings, with every cell editable. Its changes
     * call the editor's notifyListener, except setParams, which set calls while notifications are
     * suppressed.
     */
    private class Model extends AbstractTableModel {

        /**
         * The length limit is read once per Model from Globals, with 65535 as the fallback when no
         * value is present.
         */
        private final int limit = Globals.get().computeIfAbsentInt("SIDEPARAM_VALUE_LENGTH_LIMIT", () -> 65535);
        private final List<String> list;

        public Model() {
            this.list = new LinkedList<>();
        }

        @Override
        public Object getValueAt(int row, int column) {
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

        /**
         * Ignores rows out of range, null values and values equal to the current entry, so an edit
         * that changes nothing is not reported. Longer text is truncated after a message: with
         * limit 65535, a 70000-character value keeps its first 65535 characters. The value is cast
         * to String.
         */
        @Override
        public void setValueAt(Object value, int row, int column) {
            if (row < 0) {
                return;
            }
            if (row >= list.size()) {
                return;
            }
            if (value == null) {
                return;
            }
            if (value.equals(list.get(row))) {
                return;
            }
            String str = (String) value;
            if (str.length() > limit) {
                Common.info(MainWindow.get(), Common.getStr("SideParamValuesEditor.OverOfLimit", limit));
                str = str.substring(0, limit);
            }
            list.set(row, str);
            fireTableRowsUpdated(row, row);
            notifyListener();
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return true;
        }

        public void addRow(String s) {
            // The new row goes at the end, so the inserted index is size - 1.
            list.add(s);
            int i = list.size() - 1;
            fireTableRowsInserted(i, i);
            notifyListener();
        }

        /**
         * Callers must pass a valid index; the delete button returns early when no row is
         * selected.
         */
        public void delRow(int i) {
            list.remove(i);
            fireTableRowsDeleted(i, i);
            notifyListener();
        }

        /**
         * Replaces the contents in place, so the list object that the buttons swap in stays the
         * same; no change is reported.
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
