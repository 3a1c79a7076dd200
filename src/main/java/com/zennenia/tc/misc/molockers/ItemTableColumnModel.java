/*
 * Defines the nine columns of the lockers table, each built by createTableColumnSpecified with a
 * shared renderer and an editor chosen by component type. The renderer paints a cell red when its
 * column's validator rejects the value, and paints rows flagged as doublets in the data holder
 * yellow unless the cell is already red. The editors are validated text fields for id, IP and
 * port, editable number lists for branch and locker, the locker-type enum values, and the group
 * list. The group list is taken from a device side parameter and replaced whenever the
 * side-parameter definitions change. The status column has no editor; it is only checked against
 * the localized crash text.
 */
package com.zennenia.tc.misc.molockers;

import com.zennenia.tc.Common;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.tools.validation.AbstractTextFieldValidator;
import com.zennenia.tc.tools.validation.IntValueTextFieldValidator;
import com.zennenia.tc.tools.validation.PortValueTextFieldValidator;
import com.zennenia.tc.tools.validation.WindowsHostValueValidator;

import java.awt.Color;
import java.awt.Component;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

class ItemTableColumnModel extends DefaultTableColumnModel
{
    /**
     * These are model column indexes starting at 1, so model column 0 gets no column here.
     * COLUMN_COUNT equals the last index, and the constructor loops from 1 to COLUMN_COUNT
     * inclusive.
     */
    public final static int COLUMN_ID = 1;
    public final static int COLUMN_IP = 2;
    public final static int COLUMN_PORT = 3;
    public final static int COLUMN_BRANCH = 4;
    public final static int COLUMN_CFP = 5;
    public final static int COLUMN_LOCKER = 6;
    public final static int COLUMN_TYPE = 7;
    public final static int COLUMN_GROUP = 8;
    public final static int COLUMN_STATUS = 9;

    public final static int COLUMN_COUNT = COLUMN_STATUS;

    public ItemTableColumnModel()
    {
        // There are nine widths, one per column, read as colWidth[i-1] because the column indexes
        // start at 1.
        final int[] colWidth = {55, 105, 30, 55, 55, 70, 45, 45, 190};

        for (int i = 1; i <= COLUMN_COUNT; ++i) {
            TableColumn xColumn = null;

            if (i == COLUMN_ID) {
                xColumn = createTableColumnSpecified(i, colWidth[i-1], new TextFieldWithContextMenu(), new IntValueTextFieldValidator());
            } else if (i == COLUMN_IP) {
                xColumn = createTableColumnSpecified(i, colWidth[i-1], new TextFieldWithContextMenu(), new WindowsHostValueValidator());
            } else if (i == COLUMN_PORT) {
                xColumn = createTableColumnSpecified(i, colWidth[i-1], new TextFieldWithContextMenu(), new PortValueTextFieldValidator());
            } else if (i == COLUMN_BRANCH) {
                // The list offers the integers 0 to 16 and is editable, so other values can still
                // be typed in.
                FilterableComboBox xCombo = new FilterableComboBox();
                for (int iBranchNumber = 0; iBranchNumber <= 16; iBranchNumber++) {
                    xCombo.addItem(iBranchNumber);
                }
                xCombo.setEditable(true);
                xColumn = createTableColumnSpecified(i, colWidth[i-1], xCombo, null);
            } else if (i == COLUMN_CFP) {
                xColumn = createTableColumnSpecified(i, colWidth[i-1], new TextFieldWithContextMenu(), null);
            } else if (i == COLUMN_LOCKER) {
                FilterableComboBox xCombo = new FilterableComboBox();
                for (int iLockerNumber = 0; iLockerNumber <= 64; ++iLockerNumber) {
                    xCombo.addItem(iLockerNumber);
                }
                xCombo.setEditable(true);
                xColumn = createTableColumnSpecified(i, colWidth[i-1], xCombo, null);
            } else if (i == COLUMN_TYPE) {
                xColumn = createTableColumnSpecified(i, colWidth[i-1], new FilterableComboBox(MOLockersDataHolder.MOLockerType.values()), null);
            } else if (i == COLUMN_GROUP) {
                // The group choices are the options of the device side parameter with the
                // localized group name. If that parameter is missing or has no options, the list
                // is empty.
                int idx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.DEVICE, Common.getStr("MiscMOLockers.SideParam.Group"));
                SideParamType params = SideParamTypesHolder.get().getParamByIdx(SideParamType.TableId.DEVICE, idx);
                FilterableComboBox groups;
                if (params == null || params.getParams().isEmpty()) {
                    groups = new FilterableComboBox(new Vector());
                } else {
                    groups = new FilterableComboBox(new Vector<>(params.getParams()));
                }
                // Each change looks the parameter up again by name, since its index may move, and
                // swaps in a new model. A new listener is added every time this column model is
                // constructed.
                SideParamTypesHolder.get().addChangeListener(e -> {
                    int groupIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.DEVICE, Common.getStr("MiscMOLockers.SideParam.Group"));
                    SideParamType newParams = SideParamTypesHolder.get().getParamByIdx(SideParamType.TableId.DEVICE, groupIdx);
                    if (newParams == null || newParams.getParams().isEmpty()) {
                        groups.setModel(new DefaultComboBoxModel(new Vector()));
                    } else {
                        groups.setModel(new DefaultComboBoxModel(new Vector<>(newParams.getParams())));
                    }
                });
                xColumn = createTableColumnSpecified(i, colWidth[i-1], groups, null);
            } else {
                // Only the status column reaches this branch. A null component means no editor is
                // created for it, and CrashValidator makes its renderer paint the crash status
                // red.
                xColumn = createTableColumnSpecified(i, colWidth[i-1], null, new CrashValidator());
            }

            xColumn.setHeaderValue(Common.getStr("MiscMOLockersTableColumnModel.col."+i));
            xColumn.setPreferredWidth(colWidth[i-1]);
            addColumn(xColumn);
        }
    }

    /**
     * validate returns false exactly when the value equals the localized crash status text; every
     * other value passes.
     */
    public class CrashValidator extends AbstractTextFieldValidator {
        @Override
        public boolean validate(final String value) {
            return !Common.getStr("MiscMOLockers.Status.Crash").equals(value);
        }
    }

    /**
     * The editor comes from the component type: a text field, a combo box or a check box. Any
     * other component, or null, leaves the column without an editor. When a validator is given,
     * the renderer calls value.toString() on every cell it draws.
     */
    private static TableColumn createTableColumnSpecified(int iIndex, int iWidth, final JComponent xComponent, final AbstractTextFieldValidator xValidator)
    {
        DefaultTableCellRenderer xCellRenderer = new DefaultTableCellRenderer() {
            @Override public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                Component xComponent = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                if (xValidator != null && !xValidator.validate(value.toString())) {
                    // This compares the view column index passed to the renderer with the model
                    // constant COLUMN_GROUP.
                    if (column == COLUMN_GROUP) {
                        xComponent.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
                        if (!isSelected) {
                            xComponent.setBackground(table.getBackground());
                        } else {
                            xComponent.setBackground(table.getSelectionBackground());
                        }
                    } else {
                        xComponent.setBackground(Color.RED);
                    }
                } else {
                    if (!isSelected) {
                        if (column == COLUMN_GROUP) {
                            xComponent.setForeground(table.getForeground());
                        }
                        xComponent.setBackground(table.getBackground());
                    } else {
                        if (column == COLUMN_GROUP) {
                            xComponent.setForeground(table.getSelectionForeground());
                        }
                        xComponent.setBackground(table.getSelectionBackground());
                    }
                }
                // highlight line with doublets (bg yellow)
                if (!isSelected && MOLockersDataHolder.get().getItem(row).isDoublet) {
                    // This is a reference comparison that matches the Color.RED set above. It
                    // keeps a validation error visible over the doublet highlight.
                    if (xComponent.getBackground() != Color.RED) {
                        xComponent.setBackground(Color.YELLOW);
                    }
                }
                return xComponent;
            }
        };

        DefaultCellEditor xCellEditor = null;

        if (xComponent instanceof JTextField) {
            xCellEditor = new DefaultCellEditor((JTextField) xComponent);
        } else if (xComponent instanceof JComboBox) {
            xCellEditor = new DefaultCellEditor((JComboBox) xComponent);
        } else if (xComponent instanceof JCheckBox) {
            xCellEditor = new DefaultCellEditor((JCheckBox) xComponent);
        }

        if (xCellEditor != null) {
            xCellEditor.getComponent().setFont(xCellEditor.getComponent().getFont().deriveFont(15.59f));
        }
        return new TableColumn(iIndex, iWidth, xCellRenderer, xCellEditor);
    }
}
