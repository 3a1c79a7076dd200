/*
 * Single-method callback; onChanged takes no arguments, so listeners get no details of the change.
 */
package com.zennenia.tc.tools;

public interface PassChangeListener
{
	//-----------------------------------------------------------------------
	public abstract void onChanged();
	//-----------------------------------------------------------------------
}
