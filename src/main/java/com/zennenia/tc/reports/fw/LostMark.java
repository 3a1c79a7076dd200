/*
 * Represents a missing pass mark in the inward or outward direction, with a reason that can add a
 * suffix to its text. Both the short code and the description are built from localized strings,
 * chosen by direction, description mode and reason.
 */
package com.zennenia.tc.reports.fw;

import com.zennenia.tc.Common;

public class LostMark extends AbnormalSituation {

  public enum Reason {
    DOUBLE_MARK,
    THRESHOLD2,
    UNIMPORTANT
  }

  /**
   * A null reason behaves like THRESHOLD2 in getDesc, because only UNIMPORTANT suppresses the
   * suffix and only DOUBLE_MARK picks the other suffix text.
   */
  protected Reason reason;

  public LostMark(Direction eDir, Reason eReason) {
    super(eDir);
    this.reason = eReason;
  }

  @Override
  public final Type getType() {
    return Type.LOST_MARK;
  }

  @Override
  public final String getCode() {
    // Any direction other than IN gets the outward code.
    if (dir == Direction.IN) {
      return Common.getStr("reports.lostMark.in.code");
    } else {
      return Common.getStr("reports.lostMark.out.code");
    }
  }

  @Override
  public String getDesc(DescMode eMode) {
    StringBuilder xBuilder = new StringBuilder(128);
    if (dir == Direction.IN) {
      // Any mode other than DEFAULT falls to the autopark wording.
      if (eMode == DescMode.DEFAULT) {
        xBuilder.append(Common.getStr("reports.lostMark.in.desc.default"));
      } else {
        xBuilder.append(Common.getStr("reports.lostMark.in.desc.autopark"));
      }
    } else {
      if (eMode == DescMode.DEFAULT) {
        xBuilder.append(Common.getStr("reports.lostMark.out.desc.default"));
      } else {
        xBuilder.append(Common.getStr("reports.lostMark.out.desc.autopark"));
      }
    }
    // Example: an OUT mark in DEFAULT mode with reason DOUBLE_MARK yields the outward default
    // text, then a space and the double-mark text in parentheses; with UNIMPORTANT only the
    // outward text remains.
    if (reason != Reason.UNIMPORTANT) {
      xBuilder.append(" (");
      if (reason == Reason.DOUBLE_MARK) {
        xBuilder.append(Common.getStr("reports.lostMark.reason.doubleMark"));
      } else {
        xBuilder.append(Common.getStr("reports.lostMark.reason.threshold2"));
      }
      xBuilder.append(")");
    }
    return xBuilder.toString();
  }
}
