/*
 * Holds the attribute params of one query as a one-column table model whose cell value is the
 * LdapSyncParam itself. Adding and removing fire a full data change, and name edits go through
 * updateSelectedParam, which notifies the optional callback.
 */
package com.zennenia.tc.param.extdbsyncV2;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class LdapSingleQueryTableModel extends AbstractTableModel {
	private Vector<LdapSyncParam> syncParamList = new Vector<>();
	protected final ActionCallback callback;

	public LdapSingleQueryTableModel(ActionCallback cb) {
		callback = cb;
	}

	public LdapSyncParam getAt(int index) {
		return syncParamList.get(index);
	}

	public void addParam(LdapSyncParam param) {
		// Vector.add always returns true, so every add fires the event.
		if (syncParamList.add(param)) {
			fireTableDataChanged();
		}
	}

	public void removeParam(int index) {
		// An index out of range, e.g. -1 with no selection, is ignored and fires no event.
		try {
			syncParamList.remove(index);
			fireTableDataChanged();
		} catch (IndexOutOfBoundsException ignored) {
		}
	}

	public void removeParam(LdapSyncParam param) {
		if (syncParamList.remove(param)) {
			fireTableDataChanged();
		}
	}

	public void setSyncParams(Vector<LdapSyncParam> syncParams) {
		// Keeps the caller's vector itself, so later changes made through either reference are
		// shared.
		syncParamList = syncParams;
		fireTableDataChanged();
	}

	/**
	 * An index out of range returns early, so the callback fires only when a name was actually
	 * set.
	 */
	public void updateSelectedParam(int selected, String attributeName) {
		try {
			getAt(selected).setAttributeName(attributeName);
		} catch (IndexOutOfBoundsException ex) {
			return;
		}
		if (callback != null) {
			callback.onAction();
		}
	}

	@Override
	public final int getRowCount() {
		return syncParamList.size();
	}

	@Override
	public final int getColumnCount() {
		return 1;
	}

	@Override
	public final Object getValueAt(int row, int column) {
		return syncParamList.get(row);
	}
}
