package com.zennenia.tc.misc.afp;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.logdb.LogEventAdapter;
import com.zennenia.tc.logdb.LogEventDispatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Today's passes of one card, read from the event log.
 */
@SuppressWarnings("serial")
class AfpPassTableDataModel extends AbstractTableModel {

	private static class PassRow {
		final Date time;
		final int ap;
		final LogEventDispatcher.Direction2 direction;

		PassRow(Date time, int ap, LogEventDispatcher.Direction2 direction) {
			this.time = time;
			this.ap = ap;
			this.direction = direction;
		}
	}

	private List<PassRow> data = new ArrayList<>();

	/**
	 * Reloads the table with the passes of cardId from the start of today until now; a cardId
	 * of 0 or less empties it.
	 */
	public void load(int cardId) {
		// Rows are collected into a new list and swapped in at the end, so the table never sees a
		// half-filled list. If parsing fails, the rows gathered before the failure are still
		// shown.
		List<PassRow> rows = new ArrayList<>();
		if (cardId > 0) {
			Date now = new Date();
			DbLogParser parser = new DbLogParser();
			parser.setDateRange(Common.truncDate(now), now);
			parser.setFetchEmpIdSet(Collections.singleton(cardId));
			parser.setFetchEmpId0(false);
			parser.setEventDispatcher2(new LogEventAdapter() {
				@Override
				public void on2PassDetected2(Date xDate, long frameTs, int iDev, LogEventDispatcher.Direction2 eDirection,
						int eReason, int iSubreason, int iEmp, byte[] bKey) {
					rows.add(new PassRow(xDate, iDev, eDirection));
				}
			});
			try {
				parser.parse();
			} catch (Exception e) {
				Common.logException(e);
			}
		}
		data = rows;
		fireTableDataChanged();
	}

	@Override
	public int getRowCount() {
		return data.size();
	}

	@Override
	public int getColumnCount() {
		// Must cover every column constant in AfpPassTableColumnModel.
		return 3;
	}

	@Override
	public Object getValueAt(int row, int column) {
		PassRow r = data.get(row);
		switch (column) {
			case AfpPassTableColumnModel.COLUMN_TIME:
				return Common.formatDatetime(r.time);
			case AfpPassTableColumnModel.COLUMN_AP:
				HwDataItem ap = Database.getHwDataHolder().getById(r.ap);
				// An access point not found in the holder is shown by its numeric id.
				return ap != null ? ap.getName() : String.valueOf(r.ap);
			case AfpPassTableColumnModel.COLUMN_DIRECTION:
				// A pass with no direction shows an empty cell.
				return r.direction == null ? "" : r.direction.toReportStr();
			default:
				return null;
		}
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return false;
	}
}
