/*
 * Shows a table of access levels with a tri-state membership check box on each row; mouse clicks
 * change the state, and no cell editor is involved. setData fills checkBoxStates in step with
 * accessLevels from a set of member extIds. The mouse listener advances the first selected row's
 * state and copies it to every selected row, and getUpdatedData turns the states back into a set
 * of extIds. In dont-care mode rows start as DONT_CARE and clicks cycle through three states;
 * otherwise clicks toggle between SELECTED and NOT_SELECTED. Call setDontCareMod before setData so
 * the starting states follow it.
 */
package com.zennenia.tc.personaltab;

import com.zennenia.tc.Common;
import com.zennenia.tc.JTristateCheckBox;
import com.zennenia.tc.personaltab.SaltoAccessEditor.SaltoAccessLevel;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class SaltoGroupsTable extends JPanel implements Notifier {
    
    protected String title;
    protected boolean isDoNotChangeEnabled;
    protected boolean dontCareMod;
    
    protected JTable groupTable;
    /**
     * Parallel to accessLevels: index r in each describes table row r.
     */
    protected ArrayList<JTristateCheckBox.State> checkBoxStates = new ArrayList();
    protected ArrayList<SaltoAccessLevel> accessLevels = new ArrayList();
    
    /**
     * One renderer instance draws every membership cell. It ignores the model value and sets its
     * state from checkBoxStates for the row on each call. The fixed theme background means
     * selected rows get no highlight in this column.
     */
    public class TristateCheckBoxRenderer extends JTristateCheckBox implements TableCellRenderer { 
        @Override
        public Component getTableCellRendererComponent(
                                JTable table, Object value,
                                boolean isSelected,
                                boolean hasFocus,
                                int row, int column) {
            setBackground(ColorHandler.BackgroundColor.THEME_DESKTOP.getColor());
            setState(checkBoxStates.get(row));
            return this;
        }
    }
    
    private class GroupTableModel extends AbstractTableModel {

        @Override
        public int getRowCount() {
            return accessLevels.size();
        }


        @Override
        public int getColumnCount() {
            return 2;
        }
        
        @Override
        public String getColumnName(int column) {
            if (column == 0) {
                return Common.getStr("SaltoShipAccessEditor.Access.Group");
            } else {
                return Common.getStr("SaltoShipAccessEditor.Access.Membership");
            }
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            if (columnIndex == 1) {
                // The returned check box is never drawn, because the renderer reads checkBoxStates
                // directly. Since AbstractTableModel leaves cells uneditable, only the mouse
                // listener changes membership.
                return new JTristateCheckBox();
            } else return accessLevels.get(rowIndex).name;
        }
    }
    
    public SaltoGroupsTable(String title) {
        
        this.title = title;
        isDoNotChangeEnabled = false;
        setBorder(new TitledBorder(new EtchedBorder(), title));

        isDoNotChangeEnabled = false;
        dontCareMod = false;
        setBorder(new TitledBorder(new EtchedBorder(), title));
        setLayout(new BorderLayout());
            groupTable = new JTable(new GroupTableModel()) {

                @Override
                public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend) {
                    boolean isRowINselected = false;
                    for (int i : groupTable.getSelectedRows()) {
                        if (i == rowIndex) {
                            isRowINselected = true;
                        }
                    }
                    if (columnIndex != 1) {
                        super.changeSelection(rowIndex, columnIndex, toggle, extend);
                    } else if (columnIndex == 1 && !isRowINselected) {
                        super.changeSelection(rowIndex, columnIndex, toggle, extend);
                    }
                }
            };
      
            groupTable.getTableHeader().setReorderingAllowed(false);
            groupTable.setRowHeight(20);
            groupTable.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent evt) {
                    // Clicks do nothing after setEditable(false).
                    if (!isEditable) return;
                    int col = groupTable.columnAtPoint(evt.getPoint());
                    if (col == 1) {
                        // rows[0], the first entry of getSelectedRows, decides the new state. In
                        // dont-care mode it cycles DONT_CARE to NOT_SELECTED to SELECTED and back
                        // to DONT_CARE. Otherwise SELECTED becomes NOT_SELECTED and any other
                        // state, DONT_CARE included, becomes SELECTED.
                        int[] rows = groupTable.getSelectedRows();
                        if (dontCareMod) {
                            if (checkBoxStates.get(rows[0]) == JTristateCheckBox.State.DONT_CARE) {
                                checkBoxStates.set(rows[0], JTristateCheckBox.State.NOT_SELECTED);
                            } else if (checkBoxStates.get(rows[0]) == JTristateCheckBox.State.NOT_SELECTED) {
                                checkBoxStates.set(rows[0], JTristateCheckBox.State.SELECTED);    
                            } else if (checkBoxStates.get(rows[0]) == JTristateCheckBox.State.SELECTED) {
                                checkBoxStates.set(rows[0], JTristateCheckBox.State.DONT_CARE);
                            }
                        } else {
                            if (checkBoxStates.get(rows[0]) == JTristateCheckBox.State.SELECTED) {
                                checkBoxStates.set(rows[0], JTristateCheckBox.State.NOT_SELECTED);
                            } else {
                                checkBoxStates.set(rows[0], JTristateCheckBox.State.SELECTED);
                            }
                        }
                        // Copies the new state to every selected row. If rows 2 and 5 are selected
                        // and row 2 was SELECTED, both become NOT_SELECTED whatever row 5 held
                        // before.
                        for (int r : rows) {
                            checkBoxStates.set(r, checkBoxStates.get(rows[0]));
                        }
                        notifyNotifierListeners();
                        groupTable.repaint();
                    }
                }
            });
            groupTable.repaint();
        JScrollPane jscrlp = new JScrollPane(groupTable);
        add(jscrlp, BorderLayout.CENTER);
        // The membership column is capped at 70 pixels wide, and its check box is centred.
        TableColumn column = groupTable.getColumnModel().getColumn(1);
        column.setMaxWidth(70);
        TristateCheckBoxRenderer renderer = new TristateCheckBoxRenderer();
        renderer.setHorizontalAlignment(SwingConstants.CENTER);
        column.setCellRenderer(renderer);
    }
    
    public void setDoNotChange(boolean state) {
        isDoNotChangeEnabled = state;
    }
    
    /**
     * In dont-care mode every row starts as DONT_CARE whatever the set holds. Otherwise a group
     * whose extId is in aAccessLevelsMembership is SELECTED and any other is NOT_SELECTED; with
     * set {G1} and groups G1 and G2 the states are SELECTED and NOT_SELECTED. The list is stored
     * as passed, after the states are built.
     */
    public void setData(ArrayList<SaltoAccessLevel> aAccessLevels, HashSet<String> aAccessLevelsMembership) {
        checkBoxStates.clear();
        for (SaltoAccessLevel group: aAccessLevels) {
            if (dontCareMod) {
                checkBoxStates.add(JTristateCheckBox.State.DONT_CARE);
            } else if (aAccessLevelsMembership.contains(group.extId)) {
                checkBoxStates.add(JTristateCheckBox.State.SELECTED);
            }else checkBoxStates.add(JTristateCheckBox.State.NOT_SELECTED); 
        }
        accessLevels = aAccessLevels;
        ((AbstractTableModel) groupTable.getModel()).fireTableDataChanged();
    }
    
    /**
     * SELECTED rows always add their extId, and NOT_SELECTED rows never do. A DONT_CARE row adds
     * its extId only if aCurrentAccessLevels already holds it, so membership stays as it was.
     * States SELECTED, DONT_CARE, DONT_CARE for G1, G2, G3 with current {G2} give {G1, G2}.
     */
    public HashSet<String> getUpdatedData(HashSet<String> aCurrentAccessLevels) {
        HashSet<String> aAccessLevelsMembership = new HashSet<>();
        for (int i=0; i< checkBoxStates.size();i++) {
            JTristateCheckBox.State state = checkBoxStates.get(i);
            if (state == JTristateCheckBox.State.SELECTED) {
                aAccessLevelsMembership.add(accessLevels.get(i).extId);
            } else if (state == JTristateCheckBox.State.DONT_CARE && aCurrentAccessLevels.contains(accessLevels.get(i).extId)) {
                aAccessLevelsMembership.add(accessLevels.get(i).extId);
            }
        }
        return aAccessLevelsMembership;
    }
    
    public void setDontCareMod(boolean state) {
        dontCareMod = state;
    }
    
    private boolean isEditable = true;
    /**
     * Disabling the table blocks selection, and the isEditable flag also stops the mouse listener
     * from changing states.
     */
    public void setEditable(boolean state) {
        isEditable = state;
        groupTable.setEnabled(state);
    }
    
}
