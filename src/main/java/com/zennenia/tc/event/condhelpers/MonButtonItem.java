/*
 * Holds one monitor button choice as a frame ID, view name, button ID and button text, all fixed
 * at construction. Two items are equal when both IDs match, whatever their names.
 */
package com.zennenia.tc.event.condhelpers;

import com.zennenia.tc.Common;

public class MonButtonItem
{
  public final int monFrameID;
  public final int buttonItemID;
  public final String monView;
  public final String buttonItem;

  @Override
  public String toString()
  {
    // IDs 0 and 0 mark the placeholder entry, which is shown with a localized not-specified text
    // in place of the view and button names.
    if(monFrameID==0&&buttonItemID==0)
      return Common.getStr("CondOnMonButton.NotSpecified");
    return monView+": "+buttonItem;
  }

  public MonButtonItem(int iMonFrameID,String sMonView,int iButtonItemID,String sButtonItem)
  {
    monFrameID=iMonFrameID;
    buttonItemID=iButtonItemID;
    monView=sMonView;
    buttonItem=sButtonItem;
  }

  @Override
  public boolean equals(Object o)
  {
    if(o==null)
      return false;
    if((o instanceof MonButtonItem)==false)
      return false;
    MonButtonItem oImpl=(MonButtonItem)o;
    if(monFrameID!=oImpl.monFrameID)
      return false;
    if(buttonItemID!=oImpl.buttonItemID)
      return false;
    return true;
  }

  public int getButtonItemID()
  {
    return buttonItemID;
  }
}
