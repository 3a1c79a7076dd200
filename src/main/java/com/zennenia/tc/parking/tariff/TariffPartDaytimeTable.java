/*
 * Shows a list of daytime intervals as a two-column Swing table whose cells hold minutes since
 * midnight, rendered and edited as HH:mm text. The model reads and writes the current DaytimeList
 * directly, so edits change the caller's objects in place. Each committed cell edit goes through
 * setValueAt, which then calls every registered listener's onDataChanged. setData swaps in a new
 * list, and updateData redraws after the list was changed elsewhere.
 */
package com.zennenia.tc.parking.tariff;

import com.zennenia.tc.Common;
import com.zennenia.tc.FlexibleTextField;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.parking.tariff.TariffPartDaytimeHolder.Daytime;
import com.zennenia.tc.parking.tariff.TariffPartDaytimeHolder.DaytimeList;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EventObject;
import java.util.GregorianCalendar;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.text.MaskFormatter;

public class TariffPartDaytimeTable extends JTable
{
	/**
	 * Callback for owners that need to know a begin or end value was edited; it carries no detail
	 * about which row or column changed.
	 */
	public interface TariffPartDayTimeIntervalTableListener
	{
		public void onDataChanged();
	}
	
	private DaytimeList data = new DaytimeList();
	private DaytimeTableModel model = new DaytimeTableModel();
	private DaytimeTableColumnModel columnModel = new DaytimeTableColumnModel();
	private ArrayList<TariffPartDayTimeIntervalTableListener> listeners = new ArrayList<>();
	/**
	 * Mask of four digits around a colon, with unfilled positions shown as 0; it is built once for
	 * the class, and a creation failure is reported as fatal.
	 */
	private static MaskFormatter formatter;
	
	static {
		
		try {
			formatter = new MaskFormatter("##:##");
			formatter.setPlaceholderCharacter('0');
		} catch ( Exception ex ) {
			Common.fatalError(MainWindow.get(), "Exception during MaskFormatter creation: " + ex);
		}
	}
	
	private class DaytimeTableModel extends AbstractTableModel
	{
		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			return true;
		}
		
		@Override
		public int getRowCount()
		{
			// setData accepts null, so an absent list shows as an empty table instead of failing.
			if ( data == null ) {
				return 0;
			}
			return data.size();
		}

		@Override
		public int getColumnCount()
		{
			return 2;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			if ( rowIndex < 0 || rowIndex >= getRowCount() || columnIndex < 0 || columnIndex >= 2 )  {
				return null;
			}
			Daytime d = data.get(rowIndex);
			if ( columnIndex == 0 ) {
				return d.getBegin();
			} else if ( columnIndex == 1 ) {
				return d.getEnd();
			}	
			return null;
		}
		
		@Override
		public void setValueAt(Object value, int rowIndex, int columnIndex) {
			// Out-of-range coordinates return before any change, so listeners hear only about real
			// edits.
			if ( rowIndex < 0 || rowIndex >= getRowCount() || columnIndex < 0 || columnIndex >= 2 )  {
				return;
			}
			Daytime d = data.get(rowIndex);
			if ( columnIndex == 0 ) {
				// The value is the Integer minute count produced by the cell editor, e.g. 90 for
				// 01:30.
				d.setBegin((int) value);
			} else if ( columnIndex == 1 ) {
				d.setEnd((int) value);
			}	else {
				return;
			}
			notifyDataChanged();
		 }

	}
	
	private class DaytimeTableCellRenderer extends DefaultTableCellRenderer
	{
		@Override
		protected void setValue(Object value) {
			if ( value == null ) {
				setText("");
				return;
			}
			// Example: value 90 becomes local midnight plus 90 minutes and prints 01:30; 1440
			// rolls into the next day and prints 00:00.
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			// start at local midnight so the stored minutes format as a time of day
			Calendar c = new GregorianCalendar();
			c.setTimeInMillis(0);
			c.add(Calendar.MILLISECOND, -c.getTimeZone().getOffset(c.getTimeInMillis()));
			c.add(Calendar.MINUTE, (int) value);
			setText(sdf.format(c.getTime()));
		}
	}
	
	private class DaytimeTableCellEditor extends AbstractCellEditor implements TableCellEditor
	{
		private FlexibleTextField field = new FlexibleTextField(formatter);
		
		public DaytimeTableCellEditor() {
			field.setCycleSelectionMode(true);
			field.setGainedFocusSelectionMode(true);
			field.setBorder(null);
			// Losing focus commits the typed value, so clicking elsewhere stores the text instead
			// of leaving the editor open.
			field.addFocusListener(new FocusListener() {
				@Override
				public void focusLost(FocusEvent e) {
					stopCellEditing();
				}
				@Override
				public void focusGained(FocusEvent e) {
				}
			});
		}
		
		
		@Override
		public boolean isCellEditable(EventObject event) {
			// A mouse start needs a double click so single clicks only select; key presses and
			// programmatic starts edit at once.
			if ( event instanceof MouseEvent ) {
				return ((MouseEvent) event).getClickCount() >= 2;
			}
			return true;
		}
		
		@Override
		public Object getCellEditorValue() {
			// Reads the masked text back into minutes: 01:30 parses to hour 1 and minute 30,
			// giving 60 * 1 + 30 = 90. Text that does not parse is logged and commits 0.
			String s = field.getText();
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			Calendar c = new GregorianCalendar();
			try {
				c.setTime(sdf.parse(s));
			} catch (ParseException ex) {
				Common.logException(ex);
				return 0;
			}
			return 60 * c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE);
		}
		
		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			// Uses the same local-midnight arithmetic as the renderer, so the editor opens with
			// the text the cell was showing.
			Calendar c = new GregorianCalendar();
			c.setTimeInMillis(0);
			c.add(Calendar.MILLISECOND, -c.getTimeZone().getOffset(c.getTimeInMillis()));
			c.add(Calendar.MINUTE, (int) value);
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			field.setValue(sdf.format(c.getTime()));
			return field;
		}
	}
	
	private class DaytimeTableColumnModel extends DefaultTableColumnModel
	{
		public DaytimeTableColumnModel()
		{
			// Model index 0 is the begin minute and 1 the end minute; each column gets its own
			// renderer and editor instance.
			TableColumn column = new TableColumn(
					0,
					0,
					new DaytimeTableCellRenderer(),
					new DaytimeTableCellEditor()
			);
			column.setHeaderValue(Common.getStr("Parking.TariffDayTimeTable.Columns.Begin"));
			addColumn(column);
			column = new TableColumn(
				1,
				0,
				new DaytimeTableCellRenderer(),
				new DaytimeTableCellEditor()
			);
			column.setHeaderValue(Common.getStr("Parking.TariffDayTimeTable.Columns.End"));
			addColumn(column);
			
		}
	}
	
	public TariffPartDaytimeTable( )
	{
		setModel(model);
		setColumnModel(columnModel);
		setAutoCreateColumnsFromModel(true);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setAutoCreateRowSorter(false);
		setRowSorter(null);
	}
	
	public void addTableListener(TariffPartDayTimeIntervalTableListener listener)
	{
		listeners.add(listener);
	}
	
	public void removeTableListener(TariffPartDayTimeIntervalTableListener listener)
	{
		listeners.remove(listener);
	}
		
	private void notifyDataChanged()
	{
		for ( TariffPartDayTimeIntervalTableListener l : listeners ) {
			l.onDataChanged();
		}
	}
	
	/**
	 * Keeps the given list by reference and redraws all rows; later edits write into that same
	 * list.
	 */
	public void setData( DaytimeList data )
	{
		this.data = data;
		model.fireTableDataChanged();
	}	
	
	/**
	 * Redraws every row from the current list, for use after its contents were changed outside the
	 * table.
	 */
	public void updateData()
	{
		model.fireTableDataChanged();
	}	
}
