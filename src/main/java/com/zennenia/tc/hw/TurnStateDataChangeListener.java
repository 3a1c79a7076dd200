/*
 * Callbacks for AP state or hardware-config changes across an ApMask, and per-AP variable updates.
 */
package com.zennenia.tc.hw;

import com.zennenia.tc.server.ApMask;

public interface TurnStateDataChangeListener
{
	public void onApStateChanged(ApMask xMask);
	public void onApHwConfChanged(ApMask xMask);
	public void onApVarsUpdated(int iAp);	
}
