/*
 * Base Swing panel for editing a store configuration. Subclasses implement validation and saving,
 * and call notifyChangeListener after edits; that call reaches the single registered listener, if
 * there is one.
 */
package com.zennenia.tc.security.ui;

import javax.swing.JPanel;

public abstract class AbstractStoreConfigPanel extends JPanel {	
	
	public static interface StoreConfigurationChangedListener {
		void configurationChanged();
	}

	private StoreConfigurationChangedListener changeListener;

	public AbstractStoreConfigPanel() {
	}
	
	/**
	 * Replaces any earlier listener, and null removes it.
	 */
	public void setChangeListener(StoreConfigurationChangedListener changeListener) {
		this.changeListener = changeListener;
	}
	
	public abstract void checkParameters() throws Exception;
	
	public abstract void saveConfiguration();
	
	protected void notifyChangeListener() {
		if (changeListener != null) {
			changeListener.configurationChanged();
		}
	}
	
}
