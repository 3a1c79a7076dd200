/*
 * Wraps another presence manager and forwards most calls to it. Before each forwarded call it
 * writes a line naming the method and its arguments. getRecord instead delegates first and then
 * logs the record it got back. setUseOD and setTimeCountMode do nothing in this wrapper.
 */
package com.zennenia.tc.reports.fw;

import com.zennenia.tc.Common;
import com.zennenia.tc.logdb.LogEventDispatcher;

import java.util.Date;
import java.util.HashSet;

public class LoggedEmpPresenceManagerForReporterWithoutDialog
    implements EmpPresenceManagerForReporterWithoutDialog {

  /**
   * Set to true in the constructor and never changed in this class, so every forwarded call is
   * logged.
   */
  private boolean logState;

  /**
   * The manager that receives every forwarded call and produces every result.
   */
  private EmpPresenceManagerForReporterWithoutDialog impl;

  public LoggedEmpPresenceManagerForReporterWithoutDialog(
      EmpPresenceManagerForReporterWithoutDialog impl) {
    this.logState = true;
    this.impl = impl;
  }

  /**
   * Writes each message twice: to standard output and through Common.log.
   */
  private void log(String sStr) {
    System.out.println(sStr);
    Common.log(sStr);
  }

  @Override
  public void setUseOD(boolean bValue) {
    // not forwarded to the wrapped manager
  }

  @Override
  public EmpPresenceRecord getRecord(int index) {
    // Delegates before logging so the logged line can show the record returned for this index.
    EmpPresenceRecord xRec = impl.getRecord(index);
    if (logState) {
      log("EmpPresenceManager.getRecord(" + index + ") -> " + xRec);
    }
    return xRec;
  }

  @Override
  public void setRecordFactory(EmpPresenceRecordFactory xFactory) {
    if (logState) {
      log("EmpPresenceManager.setRecordFactory(" + xFactory + ")");
    }
    impl.setRecordFactory(xFactory);
  }

  @Override
  public void setPeriod(Date lDateBeg, Date lDateEnd, Date lLogBeg, Date lLogEnd) {
    if (logState) {
      log("EmpPresenceManager.setPeriod(). date=[" + lDateBeg + "," + lDateEnd + "], log=["
          + lLogBeg + "," + lLogEnd + "]");
    }
    impl.setPeriod(lDateBeg, lDateEnd, lLogBeg, lLogEnd);
  }

  @Override
  public void setPersonalSelection(HashSet<Integer> xEmpSet) {
    if (logState) {
      log("EmpPresenceManager.setPersonalSelection(). xEmpSet=" + xEmpSet);
    }
    impl.setPersonalSelection(xEmpSet);
  }

  @Override
  public void setTimeCountMode(ReporterWithoutDialog.TimeCountMode mode) {
    // not forwarded to the wrapped manager
  }

  @Override
  public void onParseBegin() {
    if (logState) {
      log("EmpPresenceManager.onParseBegin()");
    }
    impl.onParseBegin();
  }

  @Override
  public void onParseEnd() {
    if (logState) {
      log("EmpPresenceManager.onParseEnd()");
    }
    impl.onParseEnd();
  }

  @Override
  public void onDayBegin(Date lDay) {
    if (logState) {
      log("EmpPresenceManager.onDayBegin(" + lDay + ")");
    }
    impl.onDayBegin(lDay);
  }

  @Override
  public void onDayEnd() {
    if (logState) {
      log("EmpPresenceManager.onDayEnd()");
    }
    impl.onDayEnd();
  }

  @Override
  public void onPassDetected(Date lDate, int iEmp, LogEventDispatcher.Direction2 eDir, int iDev) {
    if (logState) {
      // All four pass arguments go into one line so a single detected pass can be read from the
      // log as a unit.
      log("EmpPresenceManager.onPassDetected(). lDate=" + lDate + ", " + "iEmp=" + iEmp + ", eDir="
          + eDir + ", iDev=" + iDev);
    }
    impl.onPassDetected(lDate, iEmp, eDir, iDev);
  }

}
