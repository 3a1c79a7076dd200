/*
 * Single no-argument callback for cell-change notification; it passes no details of which cell
 * changed.
 */
package com.zennenia.tc.misc.mes.workstations.autotab;

public interface MaterialsTableCellEditorListener {
	public void cellChanged();
}
