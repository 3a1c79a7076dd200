/*
 * Polls a sensor through ZKCap.sensorCapture, looping only while setIsActive(true) has been called
 * and cancelCapturing has not. It also holds connection and scanner-name fields behind a private
 * constructor.
 */
package com.zennenia.tc.platform.zk;

import com.zennenia.tc.Common;

public class ZkImpl implements Runnable
{

  private boolean m_isActive = false;
  private static ZkImpl m_xInstance = null;
  private String m_sUSBScannerName;
  private boolean m_isConnected = false;

  private ZkImpl()
  {

  }

  public boolean getUSBReaderConnectionState()
  {
    return m_isConnected;
  }

  public String getConnectedUSBScannerName()
  {
    return m_sUSBScannerName;
  }

  @Override
  public void run() {

  }

  public void setIsActive(boolean isActive)
  {
    this.m_isActive = isActive;
  }

  /**
   * Once set, no shown method clears this flag, so later capture_notInit calls return false at
   * once.
   */
  private boolean m_isCapturingCanceled = false;
  public void cancelCapturing() {
    m_isCapturingCanceled = true;
  }


  // Reads the first four bytes as a little-endian int.
  public static int byte2Int(byte[] b) {
    // Masking with 0xff stops negative bytes from sign-extending; {1, 2, 0, 0} gives 1 + (2 << 8)
    // = 513.
    return (b[0] & 0xff) + ((b[1] & 0xff) << 8) + ((b[2] & 0xff) << 16) + ((b[3] & 0xff) << 24);
  }

  // Polls the sensor until an image is captured, or capturing is stopped or canceled.
  public boolean capture_notInit(int iDevHandle, byte[] imageBuffer, int imageBufferSize){
    int ret;
    while (m_isActive && !m_isCapturingCanceled) {
      ret = ZKCap.sensorCapture(iDevHandle, imageBuffer, imageBufferSize);
      // Any positive result counts as a capture; zero or negative results retry after 30 ms.
      if (ret > 0) {
        return true;
      } else {
        try {
          Thread.sleep(30);
        } catch (InterruptedException xIE) {
          // An interrupt is only logged, so polling continues until a flag changes.
          Common.logException(xIE);
        }
      }
    }
    return false;
  }


}
