/*
 * Shows guest application overview rows in a five-column Swing table with custom renderers. The
 * inner table model maps each GuestApplOverviewData row to names, creator, period begin, period
 * end and status. The column model holds one TableColumn per field, each with its own renderer.
 * Switching to the black-list type drops the period and status columns, and switching back
 * restores them. Every renderer, unless the row is selected, calls underlineIfAgreed, which looks
 * the row up in the same model and uses the success color when the application is fully agreed.
 */
package com.zennenia.tc.guestappltab;

import com.zennenia.tc.Common;
import com.zennenia.tc.guestappltab.GuestApplOverviewData.Type;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.Component;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

public class GuestApplTable extends JTable {
	private class GuestApplTableModel extends AbstractTableModel {
		/**
		 * Held by reference, so later changes to the caller's list show up after dataChanged.
		 */
		private ArrayList<GuestApplOverviewData> data;

		public GuestApplTableModel(ArrayList<GuestApplOverviewData> data) {
			this.data = data;
		}

		public void setData(ArrayList<GuestApplOverviewData> data) {
			this.data = data;
			fireTableDataChanged();
		}

		@Override
		public int getRowCount() {
			return data.size();
		}

		@Override
		public int getColumnCount() {
			return 5;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			// Out-of-range rows or columns and null entries give null, which every renderer turns
			// into its empty or fallback text.
			if (rowIndex < 0 || rowIndex >= getRowCount()) {
				return null;
			}
			if (columnIndex < 0 || columnIndex >= getColumnCount()) {
				return null;
			}

			GuestApplOverviewData d = data.get(rowIndex);
			if (d == null) {
				return null;
			}

			switch (columnIndex) {
			case 0:
				return d.getGuestNames();

			case 1:
				// Prefers the stored creator name; when it is null or empty, falls back to the
				// login cached for the owner id in the panel's shared user list.
				if (d.getCreatedBy() != null && !d.getCreatedBy().isEmpty()) {
					return d.getCreatedBy();
				} else {
					return GuestApplTabPanel.usersList.getCachedUserLogin(d.getOwnerId());
				}

			case 2:
				return d.getPeriodBegin();

			case 3:
				return d.getPeriodEnd();

			case 4:
				// A null status becomes an empty string, which the status renderer shows as blank
				// because it only prints ApplStatus values.
				return d.getStatus() != null ? d.getStatus() : "";
			}
			return null;
		}

		/**
		 * Bounds-checked lookup used by underlineIfAgreed, which passes view rows as model rows;
		 * that holds because the table has no row sorter.
		 */
		private GuestApplOverviewData getApplAt(int index) {
			if (index < 0 || index >= data.size()) {
				return null;
			}
			return data.get(index);
		}
	}

	private class GuestApplTableColumnModel extends DefaultTableColumnModel {
		private TableColumn visitersColumn;
		private TableColumn ownerColumn;
		private TableColumn periodBeginColumn;
		private TableColumn periodEndColumn;
		private TableColumn statusApplColumn;

		/**
		 * Model indices 0 to 4 match the switch in getValueAt, and each column starts 100 pixels
		 * wide.
		 */
		public GuestApplTableColumnModel() {
			visitersColumn = new TableColumn(0, 100, new GuestApplTableVisitersColumnRenderer(), null);
			visitersColumn.setHeaderValue(Common.getStr("GuestAppl.Table.VisitersColumn"));

			ownerColumn = new TableColumn(1, 100, new GuestApplTableOwnerColumnRenderer(), null);
			ownerColumn.setHeaderValue(Common.getStr("GuestAppl.Table.OwnerColumn"));

			periodBeginColumn = new TableColumn(2, 100, new GuestApplTablePeriodColumnRenderer(), null);
			periodBeginColumn.setHeaderValue(Common.getStr("GuestAppl.Table.PeriodBeginColumn"));

			periodEndColumn = new TableColumn(3, 100, new GuestApplTablePeriodColumnRenderer(), null);
			periodEndColumn.setHeaderValue(Common.getStr("GuestAppl.Table.PeriodEndColumn"));

			statusApplColumn = new TableColumn(4, 100, new GuestApplTableStatusRenderer(), null);
			statusApplColumn.setHeaderValue(Common.getStr("GuestAppl.Table.Status"));

			addColumn(visitersColumn);
			addColumn(ownerColumn);
			addColumn(periodBeginColumn);
			addColumn(periodEndColumn);
			addColumn(statusApplColumn);
		}

		/**
		 * Removing and then re-adding the three columns keeps them after the owner column, in
		 * begin, end, status order. Removing a column that is not present leaves the model
		 * unchanged, so the same steps work from either type.
		 */
		public void update() {
			removeColumn(periodBeginColumn);
			removeColumn(periodEndColumn);
			removeColumn(statusApplColumn);
			if (type == Type.APPLICATION) {
				addColumn(periodBeginColumn);
				addColumn(periodEndColumn);
				addColumn(statusApplColumn);
			}
		}
	}

	private class GuestApplTableVisitersColumnRenderer extends DefaultTableCellRenderer {

		@SuppressWarnings("unchecked")
		@Override
		protected void setValue(Object value) {
			String text = "";

			// Expects the list of guest names from column 0; any other value gives an empty cell.
			if (value == null || !(value instanceof ArrayList)) {
				setText(text);
				return;
			}

			ArrayList<String> visiters = (ArrayList<String>) value;

			StringBuilder sb = new StringBuilder();
			// Empty names are skipped and the rest are joined with commas, e.g. [Ann, "", Bob]
			// becomes "Ann, Bob". The joined text is also the tooltip, and a list with only empty
			// names gives no tooltip.
			for (int i = 0; i < visiters.size(); i++) {
				if (!visiters.get(i).isEmpty()) {
					if (sb.length() != 0) {
						sb.append(", ");
					}
					sb.append(visiters.get(i));
				}
			}
			setText(sb.toString());
			setToolTipText(!sb.toString().isEmpty() ? sb.toString() : null);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			JLabel xL = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			if (xL != null && !isSelected) {
				underlineIfAgreed(xL, row);
			}
			return xL;
		}
	}

	private class GuestApplTableStatusRenderer extends DefaultTableCellRenderer {

		@Override
		protected void setValue(Object value) {
			if (value != null && value instanceof GuestApplOverviewData.ApplStatus) {
				setText(value.toString());

			} else {
				setText("");
			}
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			JLabel xL = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			if (xL != null && !isSelected) {
				underlineIfAgreed(xL, row);
			}
			return xL;
		}
	}

	private class GuestApplTablePeriodColumnRenderer extends DefaultTableCellRenderer {

		@Override
		protected void setValue(Object value) {
			String text = "";

			if (value == null) {
				setText(text);
				return;
			}

			// Values from columns 2 and 3 are cast to Date and shown as year-month-day with
			// 24-hour time to the second.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			setText(sdf.format((Date) value));
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			JLabel xL = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			if (xL != null && !isSelected) {
				underlineIfAgreed(xL, row);
			}
			return xL;
		}
	}

	private class GuestApplTableOwnerColumnRenderer extends DefaultTableCellRenderer {

		@Override
		protected void setValue(Object value) {
			// Null or empty values show the localized not-specified text instead of a blank cell.
			if (value != null && !value.toString().isEmpty()) {
				setText(value.toString());

			} else {
				setText(Common.getStr("GuestAppl.Editor.Owner.NotSpecified"));
			}
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			JLabel xL = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			if (xL != null && !isSelected) {
				underlineIfAgreed(xL, row);
			}
			return xL;
		}
	}

	/**
	 * Selected rows skip this call so the selection colors stay. Otherwise the foreground is reset
	 * to the theme font color, which is needed because a DefaultTableCellRenderer reuses one
	 * component for every cell.
	 */
	private void underlineIfAgreed(JLabel label, int row) {
		GuestApplOverviewData appl = tableModel.getApplAt(row);
		if (appl != null && appl.isAgreedCompletely) {
			label.setForeground(ColorHandler.ForegroundColor.SUCCESS.getColor());
		} else {
			label.setForeground(ColorHandler.ForegroundColor.THEME_FONT.getColor());
		}
	}

	private Type type = Type.APPLICATION;
	private GuestApplTableModel tableModel;
	private GuestApplTableColumnModel tableColumnModel;

	public GuestApplTable() {
		this(new ArrayList<>());
	}

	public GuestApplTable(ArrayList<GuestApplOverviewData> data) {
		tableModel = new GuestApplTableModel(data);
		tableColumnModel = new GuestApplTableColumnModel();

		setModel(tableModel);
		setColumnModel(tableColumnModel);

		// setData and dataChanged only fire data-changed events, which do not rebuild columns, so
		// the custom column model stays in place despite this flag.
		setAutoCreateColumnsFromModel(true);
		setAutoCreateRowSorter(false);
		// With no sorter, view row numbers equal model indices, which getApplAt relies on.
		setRowSorter(null);
	}

	public void toApplicationType() {
		// Returns early when the type is unchanged, so the columns are rebuilt only on a real
		// switch.
		if (type == Type.APPLICATION) {
			return;
		}
		type = Type.APPLICATION;
		tableColumnModel.update();
	}

	public void toBlackListType() {
		if (type == Type.BLACK_LIST) {
			return;
		}
		type = Type.BLACK_LIST;
		tableColumnModel.update();
	}

	public void setData(ArrayList<GuestApplOverviewData> data) {
		tableModel.setData(data);
	}

	public void dataChanged() {
		tableModel.fireTableDataChanged();
	}
}
