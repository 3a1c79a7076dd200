/*
 * Plain holder for the pass details that a LogLine carries as passInfo: dev, a direction, a reason
 * code and the key bytes, all public and set by the constructor.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.logdb.LogEventDispatcher;

public class PassInfo
{
  public int dev;
  public LogEventDispatcher.Direction2 direction;
  public int reason;
  public byte[] key;
  
  public PassInfo(int dev, LogEventDispatcher.Direction2 direction, int reason, byte[] key)
  {
    this.dev = dev;
    this.direction = direction;
    this.reason = reason;
    this.key = key;
  }
}
