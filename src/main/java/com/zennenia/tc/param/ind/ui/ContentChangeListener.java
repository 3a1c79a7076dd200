package com.zennenia.tc.param.ind.ui;

/**
 * Interface for a listener to notify about changes in contents (i.e. data) of
 *  an entity
 */
public interface ContentChangeListener {
	/**
	 * Callback being called when some of the entity's contents has been changed
	 */
	public void onContentChanged();
}
