/*
 * Callback interface with one no-argument method; the call passes no details of the update.
 */
package com.zennenia.tc.AD;

public interface DomainDataHolderListener 
{
	public void onDomainDataHolderUpdated( );
}
