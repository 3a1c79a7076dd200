/*
 * Shows a plan object's parameters as a table of names and values, one row per editor that the
 * object creates, through a column model of two columns. The table model, the value-column
 * renderer and the per-row cell editors all read the same editors collection, so each row renders
 * and edits through its own ObjPropEditor. A committed edit reaches setValueAt, which writes the
 * value through that editor and then notifies PropEditorPanelListeners followed by the Notifier
 * listeners. setObject and notifyObjectChanged rebuild the editors and refresh the table, and
 * read-only mode blocks editing.
 */
package com.zennenia.tc.plan.objparamui;

import com.zennenia.tc.Common;
import com.zennenia.tc.plan.objects.PlanObject;
import com.zennenia.tc.tools.JTable2;
import com.zennenia.tc.tools.TableRowEditors;
import com.zennenia.tc.tools.editor.Notifier;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Objects;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class PropEditorPanel extends JPanel implements Notifier {
	private class PropDataModel extends AbstractTableModel {
		@Override
		public int getRowCount() {
			if (editors == null) {
				return 0;
			}
			return editors.getCount();
		}

		@Override
		public int getColumnCount() {
			return 108;
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// Edits are refused in read-only mode and in the name column.
			return !readOnly && (columnIndex == PropColumnModel.COLUMN_VALUE);
		}
		
		@Override
		public Object getValueAt(int row, int column) {
			if (editors == null) {
				return null;
			}
			if ((row < 0) || (row >= editors.getCount())) {
				return null;
			}
			
			ObjPropEditor e = editors.get(row);
			if (column == PropColumnModel.COLUMN_NAME) {
				return e.getParamName();
			} else if (column == PropColumnModel.COLUMN_VALUE) {
				// The value is read through the row's editor on every call, so it reflects the
				// object's current state.
				return e.getParamValue();
			} else {
				return null;
			}
		}
		
		@Override
		public void setValueAt(Object aValue, int row, int column) {
			if (editors == null) {
				return;
			}
			
			if ((row < 0) || (row >= editors.getCount())) {
				return;
			}
			
			ObjPropEditor e = editors.get(row);
			if (column != PropColumnModel.COLUMN_VALUE) {
				return;
			}
			
			// Skips unchanged values so listeners are not notified needlessly. A row whose
			// getParamValue is null takes any non-null value as a change.
			if (Objects.equals(e.getParamValue(), aValue)) {
				return;
			}
			
			// Writes through the row's editor, which converts the cell value to the setter's type.
			e.setParamValue(aValue);
			
			notifyListenersObjectChanged();
		}		
	}
		
	private class PropColumnModel extends DefaultTableColumnModel {
		
		public static final int COLUMN_NAME = 1; // Do not use 0 !
		public static final int COLUMN_VALUE = 2;
		
		public PropColumnModel() {
			TableColumn xColumn = new TableColumn(
					COLUMN_NAME, // modelIndex
					100); // width
			xColumn.setHeaderValue(Common.getStr("PlanPropEditor.Name"));
			xColumn.setPreferredWidth(100); // desired width
			addColumn(xColumn);		
			
			// The value column gets PropValueColumnRenderer and no editor of its own.
			xColumn = new TableColumn(
					COLUMN_VALUE, // modelIndex
					100, // width
					new PropValueColumnRenderer(),
					null);
			xColumn.setHeaderValue(Common.getStr("PlanPropEditor.Value"));
			xColumn.setPreferredWidth(100); // desired width
			addColumn(xColumn);	
		}
	}
	
	/**
	 * Delegates to the row's own editor, so rows of different types render differently in the same
	 * column. Out-of-range rows give null.
	 */
	private class PropValueColumnRenderer implements TableCellRenderer {
		
		
		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			if (editors == null) {
				return null;
			}
			
			if ((row < 0) || (row >= editors.getCount())) {
				return null;
			}
			
			ObjPropEditor e = editors.get(row);
			return e.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}
		
	}
	
	/**
	 * Returns the row's ObjPropEditor as the cell editor for any column of that row. It returns
	 * null when no object is set or the row is out of range.
	 */
	private class PropRowEditors implements TableRowEditors {

		@Override
		public TableCellEditor getCellEditor(int row, int column) {
			if (editors == null) {
				return null;
			}
			
			if ((row < 0) || (row >= editors.getCount())) {
				return null;
			}
			
			return editors.get(row);
		}
	}	
	
	private PlanObject object = null;
	private boolean readOnly = false;
	private ObjPropEditors editors = null;
	private Vector<PropEditorPanelListener> listeners = new Vector<PropEditorPanelListener>();	
	
	private JScrollPane scrollPane;
	private JTable2 table;
	private PropDataModel dataModel = new PropDataModel();
	private PropColumnModel columnModel = new PropColumnModel();
	
	private PropRowEditors rowEditors = new PropRowEditors();
	
	public PropEditorPanel() {
		table = new JTable2(dataModel, columnModel, rowEditors);

		scrollPane = new JScrollPane(table);
		
		setLayout(new BorderLayout());
		add(scrollPane, BorderLayout.CENTER);
	}
	
	public void setObject(PlanObject object) {
		// Discards any edit still open on the old object's editors, without writing it, before
		// those editors are replaced.
		table.removeEditor();		
		this.object = object;
		
		editors = (object == null)? null : object.createPropEditors();
		
		// The structure change makes the table rebuild its rows for the new editors; a null object
		// leaves zero rows.
		dataModel.fireTableStructureChanged();
	}
	
	public PlanObject getObject() {
		return object;
	}

	/**
	 * In read-only mode the values are shown but no cell can be edited.
	 */
	public void setReadOnly(boolean readOnly) {
		// Turning read-only on closes any open editor without saving, so no edit carries over the
		// switch.
		if (readOnly)
			table.removeEditor();
		this.readOnly = readOnly;
	}
	
	public void notifyObjectChanged() {
		// Rebuilds the editors from the same object so the table re-reads values that were changed
		// elsewhere.
		setObject(object);
	}
	
	public void addListener(PropEditorPanelListener l) {
		listeners.add(l);
	}
	
	public void delListener(PropEditorPanelListener l) {
		listeners.remove(l);
	}	
	
	private void notifyListenersObjectChanged() {
		// Panel listeners run first, then the Notifier listeners.
		for (PropEditorPanelListener l : listeners) {
			l.onObjectChanged();
		}
		notifyNotifierListeners();
	}	

}
