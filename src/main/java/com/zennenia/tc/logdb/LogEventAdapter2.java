/*
 * Gives a LogEventDispatcher2 implementation in which every event callback ignores its arguments
 * and returns at once, and isOverLimit always reports false. A subclass can override only the
 * events it cares about and inherit empty bodies for the rest. None of these overrides declare the
 * checked exceptions the interface allows, so code calling through this class need not catch them,
 * and a subclass override may not throw a checked exception.
 */
package com.zennenia.tc.logdb;

import java.util.Date;

public class LogEventAdapter2 implements LogEventDispatcher2 {
  /**
   * Constant false; a subclass that tracks some limit has to override this to report it.
   */
  @Override
  public boolean isOverLimit()
  {
    return false;
  }

  @Override
  public void on2SystemStarted(Date xDate)
  {

  }

  @Override
  public void on2SystemStopped(Date xDate)
  {

  }

  @Override
  public void on2DbReloaded(Date xDate)
  {

  }

  /**
   * Takes the older LogEventDispatcher enums, unlike the later callbacks that use Direction2 and
   * its sibling enums.
   */
  @Override
  public void on2DeviceStateChange(Date xDate, int iDev, LogEventDispatcher.DevState eNewState, LogEventDispatcher.DevStateExt eNewStateExt)
  {

  }

  /**
   * The key bytes are neither read nor kept here.
   */
  @Override
  public void on2KeyDetected(Date xDate, int iDev, byte[] bKey, int iEmp, LogEventDispatcher.Direction eDir, boolean bIsAllowed, LogEventDispatcher.Reason eReason)
  {

  }

  @Override
  public void on2PassDetected(Date xDate, int iDev, byte[] bKey, int iEmp, int iRule, LogEventDispatcher.Direction eDir)
  {

  }

  @Override
  public void on2Trace(Date xDate, int iDev, int iTraceId0, int iTraceId1, int iFw, int iUnit, int iSrc, int iDescr)
  {

  }

  @Override
  public void on2PassDetected2(Date xDate, int iDev, Direction2 eDirection, PassReason2 eReason, int iEmp, byte[] bKey)
  {

  }

  @Override
  public void on2PassDeny2(Date xDate, int iDev, Direction2 eDirection, DenyReason2 eReason, int iEmp, byte[] bKey)
  {

  }

  @Override
  public void on2FireUnlockBegin(Date xDate, int iDev)
  {

  }

  @Override
  public void on2FireUnlockEnd(Date xDate, int iDev)
  {

  }

  @Override
  public void on2BoxOpened(Date xDate, int iDev, int iForwardCount)
  {

  }

  @Override
  public void on2BoxClosed(Date xDate, int iDev, int iForwardCount)
  {

  }

  @Override
  public void on2ApOnlineStatus(Date xDate, int iDev, boolean bOnline)
  {

  }

  @Override
  public void on2DevAction(Date xDate, int iDev, Direction2 eDirection, DevAction eDevAction, int iEmp, byte[] bKey)
  {

  }

  @Override
  public void on2PassAllowed(Date xDate, int iDev, Direction2 eDirection, int iEmp, byte[] bKey)
  {

  }

  @Override
  public void on2DoorHoldBegin(Date xDate, int iDev)
  {

  }

  @Override
  public void on2DoorHoldEnd(Date xDate, int iDev)
  {

  }

  @Override
  public void on2NumberDetected(Date xDate, int iDev, Direction2 eDir, int iLprDirCode, String sNumber)
  {

  }

  @Override
  public void on2MngStateChanged(Date xDate, int iDev, int iOldState, int iNewState)
  {

  }

  @Override
  public void on2Text(Date xDate, int iDev, String sText, boolean bAtt)
  {

  }
}
