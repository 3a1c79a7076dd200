/*
 * Callback contract for listeners told when the whole tree structure changes or when a single
 * SmTreeData.Item changes.
 */
package com.zennenia.tc.StatusManager;

public interface SmTreeListener {
	void onTreeStructureChanged();

	void onTreeNodeChanged(SmTreeData.Item item);
}
