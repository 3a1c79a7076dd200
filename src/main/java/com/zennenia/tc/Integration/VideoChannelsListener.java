package com.zennenia.tc.Integration;

/**
 * Implemented by views that rebuild from getData() when the manager's list changes.
 */
public interface VideoChannelsListener
{
	// Вызывается если VideoChannelsManager предоставил обновленный список.
	public void onVideoChannelsDataUpdated();
}
