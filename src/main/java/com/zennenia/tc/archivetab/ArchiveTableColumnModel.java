/*
 * Defines the archive table's columns and keeps the visible set in step with three global
 * settings. The constructor builds one TableColumn per enum constant, using the constant's ordinal
 * as the model index. reAddColumns then shows only the enabled columns. The Globals listener calls
 * reAddColumns again whenever one of the three column switches changes, so a column that is shown
 * again returns to its enum position rather than being appended at the end.
 */
package com.zennenia.tc.archivetab;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.tools.editor.EntityNotifier;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

class ArchiveTableColumnModel extends DefaultTableColumnModel implements EntityNotifier.Callback<String> {
	
	public enum Column {
		COLUMN_TIME {
			@Override
			int getWidth() { return 170; }
		},
		COLUMN_AP,
		COLUMN_DIR {
			@Override
			int getWidth() { return 50; }
		},
		COLUMN_TEXT {
			@Override
			int getWidth() { return 350; }
		},
		COLUMN_DEP {
			@Override
			boolean isEnabled() { return Globals.get().getInt("ARCHIVE_COL_DEP") > 0; }
		},
		COLUMN_EMP {
			@Override
			int getWidth() { return 500; }
		},
		COLUMN_CODEKEY {
			@Override
			int getWidth() { return 50; }
			@Override
			boolean isEnabled() { return Globals.get().getInt("ARCHIVE_COL_CODEKEY") > 0; }
		},
		COLUMN_CODEKEY_DESC {
			@Override
			boolean isEnabled() { return Globals.get().getInt("ARCHIVE_COL_CODEKEY_DESC") > 0; }
		};
		
		/**
		 * A width of 200 applies to every constant that does not override it, which here means
		 * COLUMN_AP, COLUMN_DEP and COLUMN_CODEKEY_DESC.
		 */
		int getWidth() {
			return 200;
		}
		
		boolean isEnabled() { return true; }
		
		@Override
		public String toString() {
			return Common.getStr("ArchiveTab.LogPanel.Table.col." + name());
		}
	}
	
	private final TableColumn[] columns = new TableColumn[Column.values().length];
	
	public ArchiveTableColumnModel() {
		for( Column value : Column.values() ) {
			TableColumn column = new TableColumn(value.ordinal(), value.getWidth());
			column.setPreferredWidth(value.getWidth());
			column.setHeaderValue(value);
			this.columns[value.ordinal()] = column;
		}
		
		reAddColumns();
		
		Globals.get().addEntityListener(this);
	}
	
	/**
	 * Removes every column first (DefaultTableColumnModel ignores a column it does not hold), then
	 * adds back the enabled ones, so the result always follows enum order whatever was visible
	 * before.
	 */
	private void reAddColumns() {
		for( TableColumn c : this.columns ) {
			removeColumn(c);
		}
		
		for( TableColumn c : columns ) {
			if( Column.values()[ c.getModelIndex() ].isEnabled() ) {
				addColumn( c );
			}
		}
	}
	
	@Override
	public void call(String param) {
		if( "ARCHIVE_COL_DEP".equals(param) ||
				"ARCHIVE_COL_CODEKEY".equals(param) ||
				"ARCHIVE_COL_CODEKEY_DESC".equals(param)) {
			reAddColumns();
		}
	}
}
