/*
 * Edits a Vector of DayTimeRange as a two-column table of start and end times, typed as HH:MM in
 * masked fields. The vector is changed in place: DataModel writes cell edits into its ranges, the
 * + and - buttons add and remove elements, and each of these changes notifies the Notifier
 * listeners. updateControlsState keeps the buttons in line with the enabled state, the presence of
 * data, MAX_INTERVALS and the row selection, and runs after data changes and selection changes.
 * Before setData, or with null data, the table is empty and both buttons are disabled.
 */
package com.zennenia.tc.rules;

import com.zennenia.tc.Common;
import com.zennenia.tc.FlexibleTextField;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.validation.DayTimeFieldValidator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.text.MaskFormatter;

public class RangesSetEditor extends JPanel implements Notifier {
    /** Maximum number of ranges intervals */
    final static public int MAX_INTERVALS = 256;

    /** Column model with time editors for both columns */
    protected class ColumnModel extends DefaultTableColumnModel {
        /** Text fields for column editing */
        protected FlexibleTextField   xCellField1, xCellField2;
        /**
         * One validator for each of the two cell fields.
         */
        protected DayTimeFieldValidator cellValidator1, cellValidator2;

        /** Initialize component */
        public ColumnModel() {
            MaskFormatter xTimeFormatter1 = null, xTimeFormatter2 = null;
            try {
                // The mask takes four digits around a fixed colon; the placeholder '0' makes
                // unfilled positions show as zeros, so an untouched field reads 00:00.
                xTimeFormatter1 = new MaskFormatter("##:##");
                xTimeFormatter2 = new MaskFormatter("##:##");
                xTimeFormatter1.setPlaceholderCharacter('0');
                xTimeFormatter2.setPlaceholderCharacter('0');
            } catch (Exception e) {
                // Failure is reported through Common.fatalError with the panel's main window as
                // owner.
                Common.fatalError(MainWindow.get(), "During MaskFormatter creation: " + e);
            }

            xCellField1 = new FlexibleTextField (xTimeFormatter1);
            xCellField2 = new FlexibleTextField (xTimeFormatter2);

            xCellField1.setCycleSelectionMode (true);
            xCellField1.setGainedFocusSelectionMode (true);
            xCellField2.setCycleSelectionMode (true);
            xCellField2.setGainedFocusSelectionMode (true);

            cellValidator1 = new DayTimeFieldValidator();
            cellValidator1.bindTo(xCellField1);

            cellValidator2 = new DayTimeFieldValidator();
            cellValidator2.bindTo(xCellField2);

            final DefaultCellEditor xCellEditor1 = new DefaultCellEditor(xCellField1);
            final DefaultCellEditor xCellEditor2 = new DefaultCellEditor(xCellField2);

            // Model index 0, width 50 and a null renderer, so the table's default renderer draws
            // the cells while the masked field edits them.
            TableColumn xColumn = new TableColumn(0, 50, null, xCellEditor1);
            xColumn.setHeaderValue(Common.getStr("rules.time1"));
            addColumn(xColumn);

            xColumn = new TableColumn(1, 50, null, xCellEditor2);
            xColumn.setHeaderValue(Common.getStr("rules.time2"));
            addColumn(xColumn);
        } // End of RangesSetEditor.ColumnModel.ColumnModel ()
    } // End of class RangesSetEditor.ColumnModel

    /** Data model for table */
    protected class DataModel extends AbstractTableModel {
        /** Return row count */
        @Override
        public int getRowCount() {
            if (data == null) return 0;
            return data.size();
        } // End of RangesSetEditor.DataModel.getRowCount ()

        /** Return column count */
        @Override
        public int getColumnCount() {
            return 2;
        } // End of RangesSetEditor.DataModel.getColumnCount ()

        @Override
        public Object getValueAt(int row, int column) {
            if (data == null)
                return "";
            // Column 0 reads the first time with getStr and column 1 the second with getStrRight,
            // matching the setters that setValueAt uses, so a value survives a round trip through
            // the editor.
            if (column == 0)
                return data.get (row).get1 ().getStr ();
            return data.get (row).get2 ().getStrRight ();
        } // End of RangesSetEditor.DataModel.getValueAt ()

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return true;
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            if (data == null) return;

            if (columnIndex == 0)
                data.get(rowIndex).get1().setStr(aValue.toString());
            else
                data.get(rowIndex).get2().setStrRight(aValue.toString());

            // Each committed cell edit is reported to the Notifier listeners.
            notifyNotifierListeners();
        }
    } // End of class RangesSetEditor.DataModel

    /** Ranges set */
    private Vector<DayTimeRange> data;

    /** Table data model */
    private DataModel dataModel;

    /** Add button */
    private JButton addButton;

    /** Delete button */
    private JButton delButton;

    /** Table */
    private JTable table;

    /** Updates state of controls */
    protected void updateControlsState() {
        // Add stays enabled only below the limit: with 255 ranges one more may be added, at 256
        // the button is disabled.
        addButton.setEnabled (isEnabled () && data != null && data.size() < MAX_INTERVALS);
        // Delete needs at least one selected row.
        delButton.setEnabled (isEnabled () && data != null && table.getSelectedRowCount () > 0);
    } // End of RangesSetEditor.updateControlsState ()

    /** Set data to edit */
    public void setData(Vector<DayTimeRange> xData) {
        // Asks the table to end any edit in progress before the vector is swapped, so a pending
        // cell value is settled while the previous data is still in place.
        table.editCellAt (-1, -1);
        data = xData;
        dataModel.fireTableDataChanged ();
        updateControlsState();
    } //  End of RangesSetEditor.setData ()

    /** Handles click to add button */
    protected void onAddClick() {
        if (data == null) return;
        // An open cell edit is committed first so its value lands in its own row before the table
        // is refreshed.
        stopEditing ();
        // A new range covers the whole day.
        data.add (new DayTimeRange ("00:00", "23:59"));
        dataModel.fireTableDataChanged ();
        notifyNotifierListeners ();
        updateControlsState();
        // Selects the new last row; with 3 rows before the add, row 3 is selected, and the
        // selection listener then updates the buttons.
        table.getSelectionModel ().setSelectionInterval (data.size () - 1, data.size () - 1);
    } // End of RangesSetEditor.onAddClick ()

    /** Handles click to delete button */
    protected void onDelClick() {
        if (data == null) return;

        stopEditing ();

        final ListSelectionModel xSelection = table.getSelectionModel ();
        int iSelectAfterDelIndex = -1;

        // Deleting from the end keeps the indices of rows still to be checked unchanged; with rows
        // 1 and 3 of 5 selected, row 3 goes first, then row 1.
        for (int i = data.size () - 1; i >= 0; --i)
            if (xSelection.isSelectedIndex (i)) {
                data.removeElementAt (i);
                // Because the loop runs downward, the lowest deleted index decides: deleting rows
                // 1 and 3 selects row 0, while deleting row 0 gives -1 and nothing is selected.
                iSelectAfterDelIndex = i - 1;
            }

        dataModel.fireTableDataChanged ();
        notifyNotifierListeners ();
        updateControlsState();

        if (iSelectAfterDelIndex >= 0)
            table.getSelectionModel ().setSelectionInterval (iSelectAfterDelIndex, iSelectAfterDelIndex);
    } // End of RangesSetEditor.onDelClick ()

    /** Makes table stop editing current cell */
    public void stopEditing() {
        // Public and callable at any time, but the table is assigned only part way through the
        // constructor.
        if (table == null) return;

        final TableCellEditor tce = table.getCellEditor();
        if (tce != null) tce.stopCellEditing();
    } // End of RangesSetEditor.stopEditing ()

    @Override
    public void setEnabled(boolean isEnabled) {
        // The buttons follow the flag directly here; the interval limit and the selection are
        // applied again at the next updateControlsState call.
        super.setEnabled(isEnabled);
        addButton.setEnabled(isEnabled);
        delButton.setEnabled(isEnabled);
        table.setEnabled(isEnabled);
    }

    public RangesSetEditor(String sTitle) {
        super();

        if (sTitle != null && !sTitle.isEmpty())
            setBorder (new TitledBorder (sTitle));

        setLayout (new BorderLayout ());

        final JPanel xTopPanel = new JPanel ();
        // A 20-pixel strip with no layout manager, holding the two 14-pixel-high buttons at x 5
        // and 60.
        xTopPanel.setPreferredSize (new Dimension (130, 20));
        xTopPanel.setLayout (null);
        xTopPanel.setOpaque (false);
        add (xTopPanel, BorderLayout.NORTH);

        addButton = new JButton ("+");
        addButton.setBounds (5, 2, 50, 14);
        xTopPanel.add (addButton);
        addButton.addActionListener (new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onAddClick();
            }
        });

        delButton = new JButton ("-");
        delButton.setBounds (60, 2, 50, 14);
        xTopPanel.add (delButton);

        delButton.addActionListener (new ActionListener () {
            @Override
            public void actionPerformed (ActionEvent xEvent) {
                onDelClick ();
            }
        });

        // dataModel is kept because setData and the button handlers fire change events through it.
        table = new JTable (dataModel = new DataModel (), new ColumnModel ());

        final JScrollPane xTableScroll = new JScrollPane (table);
        add (xTableScroll, BorderLayout.CENTER);

        final ListSelectionModel rowSM = table.getSelectionModel ();
        rowSM.addListSelectionListener (new ListSelectionListener() {
            @Override
            public void valueChanged (ListSelectionEvent e) {
                // Intermediate events while a selection is still being dragged are skipped; the
                // buttons update once it settles.
                if (e.getValueIsAdjusting())
                    return;

                updateControlsState ();
            }
        });

        // data is still null here, so both buttons start disabled.
        updateControlsState ();
    } //  End of RangesSetEditor.RangesSetEditor ()
}
