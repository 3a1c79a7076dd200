package com.zennenia.tc.AD;

/**
 * Interface for domain list selection event processing.
 */
public interface DomainListSelectionListener 
{
	/**
	 * Receives the index of the newly selected domain in the list.
	 */
	public void selectionChanged( int iIdx );
}
