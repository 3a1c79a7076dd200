/*
 * Callback interface that receives the source CordEditor and the new integer value.
 */
package com.zennenia.tc.badges.ui;

public interface CordValueChangeListener
{
   public void onValueChange(CordEditor xSource, int iValue);   
}
