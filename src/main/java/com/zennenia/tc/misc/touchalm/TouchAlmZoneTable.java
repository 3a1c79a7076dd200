/*
 * Lists alarm lines for touch control: the model holds only line ids and looks up the live Alarm
 * on every cell request. Two renderers show each line's name and state name on the state's colour.
 * A click on a row runs the line's action on behalf of the stored employee, but only when exactly
 * one action applies, and then notifies listeners. The table subscribes to the alarm data holder,
 * so a global change refreshes every row and a state change refreshes only the matching row.
 */
package com.zennenia.tc.misc.touchalm;

import com.zennenia.tc.Common;
import com.zennenia.tc.alarm.Alarm;
import com.zennenia.tc.alarm.AlarmChangeListener;
import com.zennenia.tc.alarm.AlarmLineState;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.tools.editor.Notifier;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class TouchAlmZoneTable extends JTable implements Notifier {
	
	private static final int FONT_SIZE = 24;
	private static final int ROW_HEIGHT = 50;

	/**
	 * Built once per class and shared by both renderers and the table.
	 */
	private static Font font = Common.getDefaultFont().deriveFont((float) FONT_SIZE);
	
	public static class ColumnModel extends DefaultTableColumnModel {

		public static final int COLUMN_NAME = 1;
		public static final int COLUMN_STATE = 2;

		class NameCellRenderer extends JLabel implements TableCellRenderer {

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
					int row, int column) {
				// getValueAt ignores the column, so both columns receive the same Alarm and each
				// renderer picks its own field. Selection and focus are ignored, so a selected row
				// keeps its state colour.
				Alarm alarm = (Alarm) value;
				setText(alarm.getName());
				Color bgColor = alarm.getState().getColor();
				setBackground(bgColor);
				return this;
			}

			public NameCellRenderer() {
				setFont(font);
				setOpaque(true);
			}

		}

		class StateCellRenderer extends JLabel implements TableCellRenderer {

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
					int row, int column) {
				Alarm alarm = (Alarm) value;
				setText(alarm.getState().getStateName());
				setBackground(alarm.getState().getColor());
				return this;
			}

			public StateCellRenderer() {
				setFont(font);
				setOpaque(true);
			}

		}
		

		public ColumnModel() {
		    
			// Preferred widths for the name and state columns.
			int[] w = {500,100};
			
			TableColumn xColumn;

			// Model indices 1 and 2 are only passed to getValueAt, which ignores them.
			xColumn = new TableColumn(COLUMN_NAME, w[0], new NameCellRenderer(), null);
			xColumn.setHeaderValue(Common.getStr("Misc.TouchAlm.Table.Name"));
			xColumn.setPreferredWidth(w[0]);
			addColumn(xColumn);

			xColumn = new TableColumn(COLUMN_STATE, w[1], new StateCellRenderer(), null);
			xColumn.setHeaderValue(Common.getStr("Misc.TouchAlm.Table.State"));
			xColumn.setPreferredWidth(w[1]);
			addColumn(xColumn);

		}
	}

	public static class DataModel extends AbstractTableModel {

		private ArrayList<Integer> data = null;
		
		@Override
		public int getRowCount() {
			// data is read once into a local, so a setData call replacing the list mid-method
			// cannot mix two lists.
			ArrayList<Integer> dataCopy = data;
			if (dataCopy==null) {
				return 0;
			}
			return dataCopy.size();
		}

		@Override
		public int getColumnCount() {
			return 108;
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}

		@Override
		public Object getValueAt(int row, int column) {
			ArrayList<Integer> dataCopy = data;
			if (dataCopy==null) {
				return null;
			}
			// Rows past the end return null instead of throwing.
			if (row >= dataCopy.size()) {
				return null;
			}

			int lineId = dataCopy.get(row);
			Database.get();
			return Database.getAlarmDataHolder().getById(lineId);
		}

		@Override
		public void setValueAt(Object aValue, int row, int column) {
		}

		public void fireGlobalUpdate() {
			fireTableDataChanged();
		}

		public void setData(ArrayList<Integer> value) {
			data = value;
			fireGlobalUpdate();
		}
		
		/**
		 * Returns -1 for a null list or a row out of range, including the -1 that rowAtPoint gives
		 * for a click below the last row.
		 */
		public int getIdByRow(int row) {
			ArrayList<Integer> dataCopy = data;
			if (dataCopy==null) {
				return -1;
			}
			if (row>=0 && row<dataCopy.size()) {
				return dataCopy.get(row);
			}
			return -1;
		}

		public void repaintById(int id) {
			ArrayList<Integer> dataCopy = data;
			if (dataCopy==null) {
				return;
			}
			int row = -1;
			// Stops at the first row holding the id. An id not in the list fires no update.
			for (int i=0;i<dataCopy.size() && row==-1;i++) {
				if (dataCopy.get(i)==id) {
					row = i;
				}
			}
			if (row<0) {
				return;
			}
			fireTableRowsUpdated(row, row);
		}
		
	}
	
	private int empId;
	
	public TouchAlmZoneTable() {
		
		super(new DataModel(), new ColumnModel());

		// -1 until setEmp is called, and is passed as-is to alarmsSetState.
		empId = -1;
		
		setFont(font);
		getTableHeader().setFont(font.deriveFont(Font.BOLD));
		setRowHeight(ROW_HEIGHT);
		
		addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e) {
				int rowNumber = rowAtPoint(e.getPoint());
				onTableClicked(rowNumber);
			}
		});

		Database.get();
		// The listener stays registered with the shared data holder for the table's lifetime.
		Database.getAlarmDataHolder().addChangeListener(new AlarmChangeListener() {
			@Override
			public void onGlobalDataChange() {
				onAlmChangeGlobal();
			}
			@Override
			public void onAlarmLineStateChanged(Alarm line) {
				onAlmChange(line);
			}
		});

	}
	
	public void setData(ArrayList<Integer> value) {
		DataModel m = (DataModel) getModel();
		m.setData(value);
	}

	public void setEmp(int empId) {
		this.empId = empId;
	}
	
	private void onTableClicked(int row) {
		DataModel m = (DataModel) getModel();
		int alarmId = m.getIdByRow(row);
		// Ids of zero or less, including -1 for a click outside any row, are ignored.
		if (alarmId<=0) {
			return;
		}
		Database.get();
		Alarm line = Database.getAlarmDataHolder().getById(alarmId);
		if (line==null) {
			return;
		}

		AlarmLineState[] actions;
		if (line.getState().getCode()==AlarmLineState.BOLID_ALARM) {
			// an alarm offers only the single fixed action BOLID_INACTIVE
			actions = new AlarmLineState[] { new AlarmLineState(AlarmLineState.BOLID_INACTIVE,null) };
		} else {
			// use standard actions for state
			actions = line.getState().getActionsForState();
		}
		
		// if there is one action, do it
		if (actions!=null && actions.length==1) {
			// Zero or several actions do nothing, so ambiguous states are never changed from a
			// single tap.
			Vector<Integer> alarmIdArr = new Vector<>();
			alarmIdArr.add(alarmId);
			Alarm.alarmsSetState(actions[0].getCode(), alarmIdArr, empId);
			// The panel uses this to restart its 10 second countdown.
			notifyNotifierListeners();
		}
		
	}
	
	private void onAlmChangeGlobal() {
		DataModel m = (DataModel) getModel();
		m.fireGlobalUpdate();
	}
	
	private void onAlmChange(Alarm line) {
		DataModel m = (DataModel) getModel();
		m.repaintById(line.getId());
	}
	
}
