/*
 * Receives callbacks when one module's status changes or all status data changes.
 */
package com.zennenia.tc.StatusManager;

public interface StatusManagerChangeListener 
{
	void onModuleStateChanged(StatusManagerDataHolder.StatusEntity se);
	void onGlobalDataChange();
}
