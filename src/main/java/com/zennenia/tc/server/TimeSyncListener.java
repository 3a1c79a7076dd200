/*
 * Declares two argument-free callbacks that implementers supply, one for state changes and one for
 * each sync.
 */
package com.zennenia.tc.server;

public interface TimeSyncListener {
	public void onTimeSyncStateChanged();
	public void onTimeSync();
}
