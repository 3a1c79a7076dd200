/*
 * Callback receiving a CordEditor and its new pixel count after a change.
 */
package com.zennenia.tc;

public interface CordValueChangeListener
{
	public void onValueChange(CordEditor xSource, int iValue);
}
