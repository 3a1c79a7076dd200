/*
 * Callback interface with one no-argument method; the call carries no details of what changed.
 */
package com.zennenia.tc.AD;

public interface DomainItemChangeListener
{
	public void onChanged( );
}
