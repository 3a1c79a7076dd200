/*
 * Sort orders offered for the archive list. Each one is the comparator that updateFromDb passes to
 * Collections.sort, and toString gives its localized label.
 */
package com.zennenia.tc.archivetab;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;

import java.util.Comparator;

public enum ArchiveTableSortOrder implements Comparator<ArchiveTableDataModel.EventRecord>{
	BY_TIME {
		@Override
		public int compare(ArchiveTableDataModel.EventRecord o1, ArchiveTableDataModel.EventRecord o2) {
			// Ascending by event time.
			return o1.date.compareTo(o2.date);
		}
	},
	BY_EMP {
		@Override
		public int compare(ArchiveTableDataModel.EventRecord o1, ArchiveTableDataModel.EventRecord o2) {
			// Compares employee names from the global personal data holder. Emp 0 or an unknown ID
			// counts as an empty name, so such rows sort before named ones.
			String s1 = "";
			String s2 = "";
			if( o1.emp > 0 ) {
				Database.get();
				PersonalDataItem item = Database.getPersonalDataHolder().getById(o1.emp);
				if( item != null ) {
					s1 = item.name;
				}
			}
			if( o2.emp > 0 ) {
				Database.get();
				PersonalDataItem item = Database.getPersonalDataHolder().getById(o2.emp);
				if( item != null ) {
					s2 = item.name;
				}
			}
			return s1.compareTo(s2);
		}
	};

	@Override
	public abstract int compare(ArchiveTableDataModel.EventRecord o1, ArchiveTableDataModel.EventRecord o2);
	
	
	@Override
	public String toString() {
		return Common.getStr("ArchiveTab.SortOrder." + name());
	}
}
