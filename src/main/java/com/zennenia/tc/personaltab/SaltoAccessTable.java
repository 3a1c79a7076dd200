/*
 * Shows a two-column table that pairs each access entity's name with an access state, which the
 * user picks from a combo box editor. setData fills accessStates in step with accessEntities from
 * a map keyed by extId. setTimeZoneColumn builds the editor and the label-to-state map that
 * setValueAt reads. getUpdatedData turns the edited states back into an extId-to-state map. States
 * are -2 for DoNotChange, -1 for NoAccess, 0 for Anytime, and positive values for time zone ids;
 * call setDontCareMod before setData and setTimeZoneColumn so that the -2 option is offered and
 * preselected.
 */
package com.zennenia.tc.personaltab;

import com.zennenia.tc.Common;
import com.zennenia.tc.personaltab.SaltoAccessEditor.SaltoAccessEntity;
import com.zennenia.tc.personaltab.SaltoAccessEditor.SaltoTimeZone;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.Notifier;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.DefaultCellEditor;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class SaltoAccessTable extends JPanel implements Notifier {
    
    protected String title;
    protected String entityName;
    protected boolean isDoNotChangeEnabled;
    protected boolean dontCareMod;
    
    protected JTable accessTable;
    /**
     * accessEntities and accessStates are parallel lists: index r in each describes table row r,
     * and setData rebuilds both together.
     */
    protected ArrayList<SaltoAccessEntity> accessEntities = new ArrayList();
    protected ArrayList<Integer> accessStates = new ArrayList();
    
    protected ArrayList<SaltoTimeZone> timeZones = new ArrayList();
    /**
     * Maps each combo box label to the state it stands for, so a label has to match character for
     * character when setValueAt looks it up.
     */
    protected HashMap<String,Integer> comboBoxItemsHashMap = new HashMap();
    
    private class AccessTableModel extends AbstractTableModel {

        @Override
        public int getRowCount() {
            return accessEntities.size();
        }


        @Override
        public int getColumnCount() {
            return 2;
        }
        
        @Override
        public boolean isCellEditable(int row, int column) {
          // Only the access column can be edited; entity names are read-only.
          if (column == 1) return true;
          else return false;
        }
        
        @Override
        public String getColumnName(int column) {
            if (column == 0) {
                return entityName;
            } else {
                return Common.getStr("SaltoShipAccessEditor.Access.TimeZine");
            }
        }

        @Override
        public Object getValueAt(int r, int c) {
            if (c == 1) {
                // Turns the stored state back into a label; a positive state N is read as position
                // N-1 in timeZones, so state 3 shows timeZones.get(2).name followed by " (3)".
                int timeZone = accessStates.get(r);
                if (timeZone == -2) {
                    return Common.getStr("SaltoShipAccessEditor.Access.DoNotChange");
                } else if (timeZone == -1) {
                    return Common.getStr("SaltoShipAccessEditor.Access.NoAccess");
                } else if (timeZone == 0) {
                    return Common.getStr("SaltoShipAccessEditor.Access.Anytime");
                } else {
                    return (timeZones.get(timeZone-1).name + " (" + timeZone + ")");
                }
            } else {
                return accessEntities.get(r).name;
            }
        }
        
        @Override
        public void setValueAt(Object value, int row, int col) {
            // The chosen label is mapped back to its state, and that state is written to every
            // selected row, not just the edited cell, so one choice applies to the whole multi-row
            // selection.
            int state = comboBoxItemsHashMap.get(value);
            for (int r: accessTable.getSelectedRows()){
                accessStates.set(r, state);
            }
            // Repaints so that the other selected rows, which the editor did not touch, show their
            // new state too.
            accessTable.repaint();
            notifyNotifierListeners();
        }
        
    }
    
    /**
     * Rebuilds the access column editor from scratch. Its options are DoNotChange (only in
     * dont-care mode), then NoAccess, Anytime, then one "name (id)" label per zone; a zone with id
     * 5 named Day gives the label "Day (5)", which maps to state 5. The table must already exist,
     * and dontCareMod must be set first.
     */
    public void setTimeZoneColumn(ArrayList<SaltoTimeZone> aTimeZones) {
        this.timeZones = aTimeZones;
        // Cleared so that labels from an earlier zone list no longer map to states.
        comboBoxItemsHashMap.clear();
        TableColumn column = accessTable.getColumnModel().getColumn(1);
        FilterableComboBox comboBox = new FilterableComboBox();
        if (dontCareMod) {
                comboBox.addItem(Common.getStr("SaltoShipAccessEditor.Access.DoNotChange"));
                comboBoxItemsHashMap.put(Common.getStr("SaltoShipAccessEditor.Access.DoNotChange"),-2);
            }
        comboBox.addItem(Common.getStr("SaltoShipAccessEditor.Access.NoAccess"));
            comboBoxItemsHashMap.put(Common.getStr("SaltoShipAccessEditor.Access.NoAccess"),-1);
        comboBox.addItem(Common.getStr("SaltoShipAccessEditor.Access.Anytime"));
            comboBoxItemsHashMap.put(Common.getStr("SaltoShipAccessEditor.Access.Anytime"),0);
        for (SaltoTimeZone timeZone : aTimeZones) {
            comboBox.addItem(timeZone.name + " " + "(" + timeZone.id + ")");
            comboBoxItemsHashMap.put(timeZone.name + " " + "(" + timeZone.id + ")",timeZone.id);
        }
        column.setCellEditor(new DefaultCellEditor(comboBox));
        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
        column.setCellRenderer(renderer);
    }
    
    public SaltoAccessTable(String title, String entityName) {
        this.title = title;
        this.entityName = entityName;
        isDoNotChangeEnabled = false;
        dontCareMod = false;
        setBorder(new TitledBorder(new EtchedBorder(), title));
        setLayout(new BorderLayout());
            accessTable = new JTable(new AccessTableModel()) {

                @Override
                public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend) {
                    boolean isRowINselected = false;
                    for (int i : accessTable.getSelectedRows()) {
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
            // Column order is fixed because the code addresses the access column by view index 1.
            accessTable.getTableHeader().setReorderingAllowed(false);
            accessTable.setRowHeight(20);
            accessTable.repaint();  
        JScrollPane jscrlp = new JScrollPane(accessTable);
        add(jscrlp, BorderLayout.CENTER);  
    }
    
    public void setDoNotChange(boolean state) {
        isDoNotChangeEnabled = state;
    }
    
    /**
     * Each entity's extId is looked up in aAccessibleDoors. In dont-care mode every row starts at
     * -2 whatever the map holds; otherwise a found value is used and a missing one becomes -1.
     * With map {A:0} and entities A and B, the states are 0 and -1.
     */
    public void setData(ArrayList<SaltoAccessEntity> aAccessEntities, HashMap<String, Integer> aAccessibleDoors) {
        accessStates.clear();
        for (SaltoAccessEntity ae: aAccessEntities) {
            Integer timeZone = aAccessibleDoors.get(ae.extId);
            if (dontCareMod) {
                accessStates.add(-2);
            } else if (timeZone != null) {
                accessStates.add(timeZone);
            } else {
                accessStates.add(-1);
            }
        }
        // The list is stored as passed, after the states are built, so the row count and the
        // states agree when the model reloads.
        accessEntities = aAccessEntities;
        ((AbstractTableModel) accessTable.getModel()).fireTableDataChanged();
    }
    
    /**
     * Builds a new map. A -2 row copies that entity's entry from aCurrentAccessibleDoors when one
     * exists, so DoNotChange keeps the current value; -1 rows are left out; 0 and above are put in
     * as they are. States -2, -1, 4 for A, B, C with current {A:7} give {A:7, C:4}.
     */
    public HashMap<String, Integer> getUpdatedData(HashMap<String, Integer> aCurrentAccessibleDoors) {
        HashMap<String, Integer> aAccessibleDoors = new HashMap<>();
        for (int i=0; i< accessStates.size();i++) {
            int state = accessStates.get(i);
            if (state == -2 && aCurrentAccessibleDoors.containsKey(accessEntities.get(i).extId)) {
                aAccessibleDoors.put(accessEntities.get(i).extId, aCurrentAccessibleDoors.get(accessEntities.get(i).extId));
            } else if (state > -1) {
                aAccessibleDoors.put(accessEntities.get(i).extId, state);
            }
        }
        return aAccessibleDoors;
    }
    
    public void setDontCareMod(boolean state) {
        dontCareMod = state;
    }
    
    private boolean isEditable = true;
    /**
     * Disabling the table blocks selection as well as editing.
     */
    public void setEditable(boolean state) {
        isEditable = state;
        accessTable.setEnabled(state);
    }             

    /**
     * Returns the live list, not a copy, so changes made by the caller change what the table
     * shows.
     */
    public ArrayList<Integer> getAccessStates() {
        return accessStates;
    }
    
}
