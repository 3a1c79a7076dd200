/*
 * Declares the callback contract for log events: system start, stop and reload, device state, key
 * reads, passes allowed or denied, fire-unlock and door-hold intervals, box open and close, plate
 * numbers and free text. Each event carries a Date, and most carry a device number. Nested enums
 * turn raw integer codes into typed values through getByCode, and getByDirection1 and getByReason1
 * convert the older LogEventDispatcher enums. Unknown input falls back to a default constant
 * instead of throwing. All event methods from on2DeviceStateChange onward declare throws
 * Exception, so callers must handle failures from implementations; isOverLimit and the first three
 * events do not.
 */
package com.zennenia.tc.logdb;

import com.zennenia.tc.Common;

import java.util.Date;

public interface LogEventDispatcher2 {

  boolean isOverLimit();

  void on2SystemStarted(Date xDate);

  void on2SystemStopped(Date xDate);

  void on2DbReloaded(Date xDate);

  /**
   * This callback and the next two take LogEventDispatcher enums; Direction2.getByDirection1 and
   * DenyReason2.getByReason1 bridge them to the newer types.
   */
  void on2DeviceStateChange(Date xDate, int iDev, LogEventDispatcher.DevState eNewState, LogEventDispatcher.DevStateExt eNewStateExt) throws Exception;

  void on2KeyDetected(Date xDate, int iDev, byte[] bKey, int iEmp, LogEventDispatcher.Direction eDir, boolean bIsAllowed, LogEventDispatcher.Reason eReason) throws Exception;

  void on2PassDetected(Date xDate, int iDev, byte[] bKey, int iEmp, int iRule, LogEventDispatcher.Direction eDir) throws Exception;

  void on2Trace(Date xDate, int iDev, int iTraceId0, int iTraceId1, int iFw, int iUnit, int iSrc, int iDescr) throws Exception;

  void on2PassDetected2(Date xDate, int iDev, Direction2 eDirection, PassReason2 eReason, int iEmp, byte[] bKey) throws Exception;

  void on2PassDeny2(Date xDate, int iDev, Direction2 eDirection, DenyReason2 eReason, int iEmp, byte[] bKey) throws Exception;

  void on2FireUnlockBegin(Date xDate, int iDev) throws Exception;

  void on2FireUnlockEnd(Date xDate, int iDev) throws Exception;

  void on2BoxOpened(Date xDate, int iDev, int iForwardCount) throws Exception;

  void on2BoxClosed(Date xDate, int iDev, int iForwardCount) throws Exception;

  void on2ApOnlineStatus(Date xDate, int iDev, boolean bOnline) throws Exception;

  void on2DevAction(Date xDate, int iDev, Direction2 eDirection, DevAction eDevAction, int iEmp, byte[] bKey) throws Exception;

  void on2PassAllowed(Date xDate, int iDev, Direction2 eDirection, int iEmp, byte[] bKey) throws Exception;

  void on2DoorHoldBegin(Date xDate, int iDev) throws Exception;

  void on2DoorHoldEnd(Date xDate, int iDev) throws Exception;

  void on2NumberDetected(Date xDate, int iDev, Direction2 eDir, int iLprDirCode, String sNumber) throws Exception;

  void on2MngStateChanged(Date xDate, int iDev, int iOldState, int iNewState) throws Exception;

  void on2Text(Date xDate, int iDev, String sText, boolean bAtt) throws Exception;

  /**
   * Each constant overrides toString with a fixed label and implements the abstract toReportStr,
   * so a new constant must supply toReportStr or the enum will not compile.
   */
  enum Direction2 {
    N {
      @Override
      public final String toString()
        { return "n/a"; }

      @Override
      public String toReportStr()
      {
        // Report text comes from Common.getStr under a key in the report.fw.dir family, one key
        // per constant.
        return Common.getStr("report.fw.dir.n");
      }
    },
    OUT {
      @Override
      public final String toString()
        { return "out"; }

      @Override
      public String toReportStr()
      {
        return Common.getStr("report.fw.dir.out");
      }
    },
    IN {
      @Override
      public final String toString()
        { return "in"; }

      @Override
      public String toReportStr()
      {
        return Common.getStr("report.fw.dir.in");
      }
    },
    X {
      @Override
      public final String toString()
        { return "unknown"; }

      @Override
      public String toReportStr()
      {
        return Common.getStr("report.fw.dir.x");
      }
    },
;
    /**
     * Codes 0 to 3 follow declaration order. Any other value, for example 7 or -1, returns N, so
     * an out-of-range code cannot be told apart from code 0.
     */
    public static Direction2 getByCode(int iCode)
    {
      if (iCode==0x0)
        return N;
      if (iCode==0x1)
        return OUT;
      if (iCode==0x2)
        return IN;
      if (iCode==0x3)
        return X;
      return N;
    }

    /**
     * Only OUT and IN carry over. Every other older direction value, and null (the == tests simply
     * fail), becomes N.
     */
    public static Direction2 getByDirection1(LogEventDispatcher.Direction eDir)
    {
      if (eDir==LogEventDispatcher.Direction.DIRECTION_OUT)
        return OUT;
      if (eDir==LogEventDispatcher.Direction.DIRECTION_IN)
        return IN;
      return N;
    }

    public abstract String toReportStr();
  }

  /**
   * Declaration order is not code order, because INCAR (code 0x80) is declared before REG (code
   * 0x06). So ordinal() must not be used as the wire code.
   */
  enum PassReason2 {
    UNKNOWN {
      @Override
      public final String toString()
        { return "unknown"; }
    },
    UNLOCKED {
      @Override
      public final String toString()
        { return "unlocked"; }
    },
    PANEL {
      @Override
      public final String toString()
        { return "panel"; }
    },
    POLICY {
      @Override
      public final String toString()
        { return "policy"; }
    },
    EXTERNAL {
      @Override
      public final String toString()
        { return "external"; }
    },
    OPENDOOR {
      @Override
      public final String toString()
        { return "opendoor"; }
    },
    INCAR {
      @Override
      public final String toString()
        { return "incar"; }
    },
    REG {
      @Override
      public final String toString()
        { return "reg"; }
    }
;
    /**
     * Example: getByCode(6) returns REG and getByCode(128) returns INCAR. getByCode(7) falls
     * through to UNKNOWN, the same result as code 0.
     */
    public static PassReason2 getByCode(int iCode)
    {
      if (iCode==0x00) return UNKNOWN;
      if (iCode==0x01) return UNLOCKED;
      if (iCode==0x02) return PANEL;
      if (iCode==0x03) return POLICY;
      if (iCode==0x04) return EXTERNAL;
      if (iCode==0x05) return OPENDOOR;
      if (iCode==0x06) return REG;
      if (iCode==0x80) return INCAR;
      return UNKNOWN;
    }
  }

  /**
   * UNKNOWN is declared first but owns no code. Code 0 means WRONGPIN, so for the mapped constants
   * the ordinal is the code plus one.
   */
  enum DenyReason2 {
    UNKNOWN {
      @Override
      public final String toString()
        { return "n/a"; }
    },
    WRONGPIN {
      @Override
      public final String toString()
        { return "wrong pin"; }
    },
    EXPIRED {
      @Override
      public final String toString()
        { return "key has expired"; }
    },
    SYS {
      @Override
      public final String toString()
        { return "system"; }
    },
    UNKNOWNKEY {
      @Override
      public final String toString()
        { return "unknown key"; }
    },
    RULEDENY {
      @Override
      public final String toString()
        { return "rule deny (generic)"; }
    },
    RULEDENYAP {
      @Override
      public final String toString()
        { return "rule deny (no ap access)"; }
    },
    RULEDENYTIME {
      @Override
      public final String toString()
        { return "rule deny (wrong time)"; }
    },
    MASK {
      @Override
      public final String toString()
        { return "mask"; }
    }
;
    /**
     * Codes 0 to 7 map directly; for example, getByCode(3) returns UNKNOWNKEY. Code 8 or any
     * negative code returns UNKNOWN.
     */
    public static DenyReason2 getByCode(int iCode)
    {
      if (iCode==0x0) return WRONGPIN;
      if (iCode==0x1) return EXPIRED;
      if (iCode==0x2) return SYS;
      if (iCode==0x3) return UNKNOWNKEY;
      if (iCode==0x4) return RULEDENY;
      if (iCode==0x5) return RULEDENYAP;
      if (iCode==0x6) return RULEDENYTIME;
      if (iCode==0x7) return MASK;
      return UNKNOWN;
    }

    /**
     * The mapping is many-to-one and cannot be inverted. Both REASON_NO_ALLOWING_RULES and
     * REASON_WRONG_READER become RULEDENY, and REASON_PASSBACK becomes MASK. No older reason
     * yields WRONGPIN, EXPIRED, SYS or RULEDENYTIME, and unlisted reasons or null give UNKNOWN.
     */
    public static DenyReason2 getByReason1(LogEventDispatcher.Reason eReason)
    {
      if (eReason==LogEventDispatcher.Reason.REASON_UNKNOWN_KEY)
        return UNKNOWNKEY;
      if (eReason==LogEventDispatcher.Reason.REASON_NO_DEV_ACCESS)
        return RULEDENYAP;
      if (eReason==LogEventDispatcher.Reason.REASON_NO_ALLOWING_RULES)
        return RULEDENY;
      if (eReason==LogEventDispatcher.Reason.REASON_PASSBACK)
        return MASK;
      if (eReason==LogEventDispatcher.Reason.REASON_WRONG_READER)
        return RULEDENY;
      return UNKNOWN;
    }
  }

  /**
   * Here the code equals the ordinal for all four constants.
   */
  enum DevAction {
    UNKNOWN {
      @Override
      public final String toString()
        { return "n/a"; }
    },
    CLOSE {
      @Override
      public final String toString()
        { return "close"; }
    },
    OPEN {
      @Override
      public final String toString()
        { return "open"; }
    },
    UNKNOWN_MOVE {
      @Override
      public final String toString()
        { return "unknown mode"; }
    }
;
    /**
     * Codes outside 0 to 3 return UNKNOWN, the same as code 0.
     */
    public static DevAction getByCode(int iCode)
    {
      if (iCode==0x0) return UNKNOWN;
      if (iCode==0x1) return CLOSE;
      if (iCode==0x2) return OPEN;
      if (iCode==0x3) return UNKNOWN_MOVE;
      return UNKNOWN;
    }
  }


}
