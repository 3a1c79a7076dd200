package com.zennenia.tc.AD;

/**
 * Interface for domain list change event processing.
 */
public interface DomainListChangeListener 
{
	/**
	 * Called when the set of domains in a list changes.
	 */
	public void onListChanged( );
}
