/*
 * Lets the user build a list of alarms in a dialog. The left panel holds a tree of every alarm
 * from the database holder, and the right panel holds a one-column table backed directly by the
 * caller's list. Button handlers add tree picks, their direct children or all alarms, skipping ids
 * already present, or remove table rows. Each handler then re-sorts the list and refreshes the
 * table. Changes go straight into the caller's list, okResult only records whether OK closed the
 * dialog, and the tree listeners are detached whenever the dialog closes.
 */
package com.zennenia.tc.alarm;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.monitoring.templateblocks.AlarmNumberComparators;
import com.zennenia.tc.ui.ToolButton;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;

public class AlarmChooserFrameAlmMat extends TCDialog {

    /**
     * Source of all alarms, filled from Database in initFrame and read again by select-all and
     * select-children.
     */
    AlarmHolder holder;
    JTable alarmTable;
    AbstractTableModel alarmTableModel;
    AlarmTree tree1;
    protected ToolButton selectButton;
    protected ToolButton deselectButton;
    protected ToolButton selectChildrenButton;
    protected JButton cleanButton;
    protected JButton sSelectAllButton;
    /**
     * Caller-owned list that is edited in place and kept sorted; the table model reads rows from
     * it by index, so each change must be followed by fireTableDataChanged.
     */
    private final List<Alarm> selection;
    private boolean okResult;

    private class AlarmTableModel extends AbstractTableModel {
        public AlarmTableModel() {
        }

        public int getRowCount() {
            return selection.size();
        }

        public int getColumnCount() {
            return 1;
        }

        /**
         * Shows "number:name", or only the name when the number is empty; row indexes map
         * one-to-one onto positions in selection.
         */
        public Object getValueAt(int row, int column) {
            Alarm alarm = selection.get(row);
            if (!alarm.getNumber().isEmpty()) {
                return alarm.getNumber() + ":" + alarm.getName();
            }
            return alarm.getName();
        }
    }

    protected AlarmChooserFrameAlmMat(JFrame owner, String title, List<Alarm> selection) {

        super(owner, title);
        this.selection = selection;
        initFrame(true);
    }

    /**
     * Every component is placed with fixed pixel bounds because the layout is null. When
     * isAllowCancel is false, no Cancel button is made and OK moves to its slot at x 620. The
     * incoming list is sorted first so the table opens in order.
     */
    protected void initFrame(boolean isAllowCancel) {
        setSize(770, 625);
        center();
        setLayout(null);
        sortAlarmIds(selection);
        holder = Database.getAlarmDataHolder();
        JPanel panel1 = new JPanel();
        panel1.setBorder(new TitledBorder(new EtchedBorder(),
                        Common.getStr("Alarm.Chooser.All")));
        panel1.setBounds(10, 10, 335, 530);
        panel1.setLayout(null);
        add(panel1);


        tree1 = new AlarmTree(holder, true);
        tree1.setBounds(10, 20, 315, 500);
        tree1.setMultiplySelectionAllowed(true);
        panel1.add(tree1);

        JPanel panel2 = new JPanel();
        panel2.setBorder(new TitledBorder(new EtchedBorder(),
                        Common.getStr("Alarm.Chooser.Selected")));
        panel2.setBounds(415, 10, 335, 530);
        panel2.setLayout(null);
        add(panel2);


        alarmTableModel = new AlarmTableModel();
        alarmTable = new JTable(alarmTableModel);
        alarmTable.setTableHeader(null);
        JScrollPane jscrlp = new JScrollPane(alarmTable);
        jscrlp.setBounds(10, 20, 315, 500);
        panel2.add(jscrlp);

        selectButton = new ToolButton("move-right-double");
        selectButton.setToolTipText(Common.getStr(
                "MonitoringV3.ViewEditor.ItemProperties.AlarmMatrix.AlarmChoser.selectAlarmButton.ToolTip"));
        selectButton.setBounds(355, 200, 50, 30);
        add(selectButton);
        selectButton.addActionListener(e -> onSelectClick());

        selectChildrenButton = new ToolButton("move-right-double");
        selectChildrenButton.setToolTipText(Common.getStr(
                "MonitoringV3.ViewEditor.ItemProperties.AlarmMatrix.AlarmChoser.selectDescendantsAlarmButton.ToolTip"));
        selectChildrenButton.setBounds(355, 240, 50, 30);
        add(selectChildrenButton);
        selectChildrenButton.addActionListener(e -> onSelectChildrenClick());

        deselectButton = new ToolButton("move-left-double");
        deselectButton.setToolTipText(Common.getStr(
                "MonitoringV3.ViewEditor.ItemProperties.AlarmMatrix.AlarmChoser.deselectAlarmButton.ToolTip"));
        deselectButton.setBounds(355, 280, 50, 30);
        add(deselectButton);
        deselectButton.addActionListener(e -> onDeselectClick());


        JButton okButton = new JButton(Common.getStr("personal.Chooser.Ok"));
        okButton.setBounds(isAllowCancel ? 490 : 620, 550, 120, 30);
        add(okButton);
        okButton.addActionListener(e -> {
                    okResult = true;
                    removeListeners();
                    dispose();
                }
        );

        if (isAllowCancel) {
            JButton cancelButton =
                    new JButton(Common.getStr("personal.Chooser.Cancel"));
            cancelButton.setBounds(620, 550, 120, 30);
            add(cancelButton);
            cancelButton.addActionListener(e -> {
                        okResult = false;
                        removeListeners();
                        dispose();
                    }
            );
        }

        cleanButton = new JButton(Common.getStr("DevChooser.SelectNone"));
        cleanButton.setBounds(140, 550, 120, 30);
        add(cleanButton);
        cleanButton.addActionListener(e -> onCleanClick());

        sSelectAllButton = new JButton(Common.getStr("DevChooser.SelectAll"));
        sSelectAllButton.setBounds(10, 550, 120, 30);
        add(sSelectAllButton);
        sSelectAllButton.addActionListener(e -> onSelectAllClick());

        // Closing through the window frame also detaches the tree listeners and leaves okResult
        // false.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                removeListeners();
            }
        });
    }

    /**
     * Detaches the tree's entity listeners and its holder change listener; it is called on OK, on
     * Cancel and on window close.
     */
    private void removeListeners() {
        tree1.getEntityListeners().forEach(tree1::removeEntityListener);
        tree1.removeChangeListenerDataHolder();
    }

    /**
     * Builds and shows the dialog, then reads okResult once setVisible returns; the list passed in
     * holds the edits whichever button was pressed.
     */
    public static boolean execute(JFrame owner, String title, List<Alarm> selection) {
        AlarmChooserFrameAlmMat instance =
                new AlarmChooserFrameAlmMat(owner, title, selection);
        instance.setVisible(true);
        return instance.isOkResult();
    }

    /**
     * Linear scan by id, so each check costs O(n) and duplicates are judged by id, not by object
     * identity.
     */
    protected boolean isAlarmIdSelected(Integer alarmId) {
        for (Alarm alarm : selection) {
            if (alarmId.intValue() == alarm.getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the tree's multi-selection, skipping ids already listed; a null selection does nothing.
     */
    protected void onSelectClick() {
        Alarm[] items = tree1.getSelectionMultiply();
        if (items == null) {
            return;
        }
        for (Alarm item : items) {
            if (!isAlarmIdSelected(item.getId())) {
                selection.add(item);
            }
        }
        sortAlarmIds(selection);
        alarmTableModel.fireTableDataChanged();
    }


    protected void onDeselectClick() {
        int[] selectedRows = alarmTable.getSelectedRows();
        if (selectedRows == null || selectedRows.length == 0) {
            return;
        }
        int maxRow = selectedRows[0];
        // Rows are removed from the last index down so earlier removals do not shift rows still
        // waiting to be removed; the int index makes this call List.remove(int), not
        // remove(Object).
        for (int i = selectedRows.length - 1; i >= 0; i--) {
            int row = selectedRows[i];
            selection.remove(row);
            if (row > maxRow) {
                maxRow = row;
            }
        }
        sortAlarmIds(selection);
        alarmTableModel.fireTableDataChanged();
        // The cursor goes to the old highest removed row, or to the new last row if that index is
        // past the end. Example: with six rows and rows 2 and 4 selected, row 4 then row 2 go,
        // four rows remain, maxRow 4 is past the end, so row 3 is selected.
        if (maxRow >= alarmTable.getRowCount() && alarmTable.getRowCount() > 0) {
            alarmTable.setRowSelectionInterval(alarmTable.getRowCount() - 1,
                            alarmTable.getRowCount() - 1);
        } else if (alarmTable.getRowCount() > 0) {
            alarmTable.setRowSelectionInterval(maxRow, maxRow);
        }
    }

    
    public boolean isOkResult() {
        return okResult;
    }

    /**
     * Helper function for checking alarm numbers
     * For deciding whether this is {@code Integer} or {@code String alarm number}
     * and sorting accordingly
     *
     * @param s {@code String} value
     * @return {@code boolean}
     */
    private boolean isInteger(String s) {
        // Accepts any text Integer.parseInt accepts, so "+5" and "-3" count as integers, while ""
        // and values past the int range such as "3000000000" fall into the string group.
        try {
            Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * Sorting alarm numbers by provided comparators
     *
     * @param selectedAlarms {@code List<Alarm>}
     */
    void sortAlarmIds(List<Alarm> selectedAlarms) {
        // Null entries are dropped, and the integer group always ends up ahead of the string
        // group, each ordered by its own comparator. Example: numbers "12", "B" and "3" split into
        // ints ["12","3"] and strings ["B"], and the list is rebuilt as the sorted ints followed
        // by "B".
        ArrayList<Alarm> alarmsNumberInt = new ArrayList<>();
        ArrayList<Alarm> alarmsNumberString = new ArrayList<>();
        for (int n = 0; n < selectedAlarms.size(); n++) {
            if (selectedAlarms.get(n) == null) {
                continue;
            }
            if (isInteger(selectedAlarms.get(n).getNumber())) {
                alarmsNumberInt.add(selectedAlarms.get(n));
            } else {
                alarmsNumberString.add(selectedAlarms.get(n));
            }
        }
        Collections.sort(alarmsNumberInt, new AlarmNumberComparators.AlarmNumberIntComparator());
        Collections.sort(alarmsNumberString, new AlarmNumberComparators.AlarmNumberStringComparator());
        // The same list object is cleared and refilled, so the caller and the table model keep
        // seeing it.
        selectedAlarms.clear();
        selectedAlarms.addAll(alarmsNumberInt);
        selectedAlarms.addAll(alarmsNumberString);
    }

    /**
     * Empties the list; the sort on an empty list leaves it empty.
     */
    void onCleanClick() {
        selection.clear();
        sortAlarmIds(selection);
        alarmTableModel.fireTableDataChanged();
    }

    /**
     * Appends every alarm from the holder whose id is not already present.
     */
    void onSelectAllClick() {
        for (Alarm alarm : holder.getData()) {
            if (!isAlarmIdSelected(alarm.getId())) {
                selection.add(alarm);
            }
        }
        sortAlarmIds(selection);
        alarmTableModel.fireTableDataChanged();
    }

    /**
     * Adds only the direct children of each picked alarm, meaning those whose parent id equals its
     * id, and not the picked alarms themselves or deeper descendants.
     */
    void onSelectChildrenClick() {
        Alarm[] selectedItems = tree1.getSelectionMultiply();
        if (selectedItems == null) {
            return;
        }
        Vector<Alarm> alarms = holder.getData();
        // Holds the Vector's lock for the whole nested scan, which runs picked count times alarm
        // count.
        synchronized (alarms) {
            for (Alarm selectedItem : selectedItems) {
                for (Alarm alarm : alarms) {
                    if (selectedItem.getId() == alarm.getParentId()) {
                        if (!isAlarmIdSelected(alarm.getId())) {
                            selection.add(alarm);
                        }
                    }
                }
            }
        }
        sortAlarmIds(selection);
        alarmTableModel.fireTableDataChanged();
    }
}
