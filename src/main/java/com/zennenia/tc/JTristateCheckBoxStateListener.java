package com.zennenia.tc;

/**
 * Listener of the state of a JTristateCheckBox.
 */
public interface JTristateCheckBoxStateListener
{
	/**
	 * Called only on a real change of state, with the new state, before the entity listeners.
	 */
	void onStateChanged(JTristateCheckBox.State eNewState);
}
