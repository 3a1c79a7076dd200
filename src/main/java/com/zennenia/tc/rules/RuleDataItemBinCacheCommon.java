/*
 * Serialises an AccessRule into a version 4, 5 or 6 byte record. The record holds a fixed header,
 * a 16-bit interval count, a pointer per regular day and per dated special day, and a table of
 * 4-byte interval records ending with an end marker. Each day's in and out ranges become one
 * sorted Interval list. Days with identical lists share a single copy in the table, and a day
 * points at the index of its list's first record. Empty days point at the end marker.
 */
package com.zennenia.tc.rules;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.entities.AccessRule;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collections;
import java.util.Vector;

public class RuleDataItemBinCacheCommon {
 
  /**
   * Compares by start time only, with an out interval sorting before an in interval that has the
   * same start. equals compares both ends and the direction, so two days match only when their
   * ranges are identical.
   */
  static class Interval implements Comparable<Interval> {
    public DayTimeRange range; // time1, time2
    public boolean in; // or out (boolean)
    @Override
    public int compareTo(Interval o) {
      // Times are minutes from midnight, as the /60 split when encoding shows. For example, starts
      // of 480 and 600 give -120, so the 08:00 range sorts first.
      int r = range.get1().get() - o.range.get1().get();
      if (r == 0) {
        boolean in1 = this.in;
        boolean in2 = o.in;
        if (in1) return in2 ? 0 : 1;
        else return in2 ? -1 : 0;
      } else {
        return r;
      }
    }
    @Override
    public boolean equals(Object obj) {
      Interval o = (Interval) obj;
      return o.range.get1().get()==this.range.get1().get() && o.range.get2().get()==this.range.get2().get() && o.in==this.in;
    }
  }
  
  /**
   * Collects the in ranges first, then the out ranges, and sorts them. Collections.sort is stable,
   * so entries that compare equal keep this order.
   */
  private static Vector<Interval> dayRuleToIntervals(DayRule xDayRule) {
    Vector<Interval> r = new Vector<Interval>();
    Vector<DayTimeRange> xRanges = xDayRule.getIn();
    for (DayTimeRange xDayTimeRange : xRanges) {
      Interval xInterval = new Interval();
      xInterval.range = xDayTimeRange;
      xInterval.in = true;
      r.add(xInterval);
    }
    xRanges = xDayRule.getOut();
    for (DayTimeRange xDayTimeRange : xRanges) {
      Interval xInterval = new Interval();
      xInterval.range = xDayTimeRange;
      xInterval.in = false;
      r.add(xInterval);
    }
    Collections.sort(r);
    return r;
  }

  /**
   * Runs a linear search using Vector.equals, which compares the lists element by element with
   * Interval.equals. It returns -1 when no stored list matches.
   */
  private static int findIntervalList(Vector<Vector<Interval>> xIntervalLists, Vector<Interval> xIntervals) {
    int idx = 0;
    for (Vector<Interval> xIntervalsCond : xIntervalLists) {
      if (xIntervalsCond.equals(xIntervals)) return idx;
      idx++;
    }
    return -1;
  }

  /**
   * Sums the sizes of the lists before idx, which gives the record index of list idx's first
   * interval. For example, with sizes 3 and 2, idx 1 gives 3. Passing an idx past the end sums all
   * the lists.
   */
  private static int getIntervalListOffset(Vector<Vector<Interval>> xIntervalLists, int idx) {
    int r = 0;
    for (int i=0; i<xIntervalLists.size() && i<idx; i++) {
      r += xIntervalLists.get(i).size();
    }
    return r;
  }

  /**
   * Returns null when the interval count reaches 0xFFFF. The low nibble of iRuleApMask goes into
   * byte 9 unless powerIdx is 15.
   */
  public static byte[] encodeRule(AccessRule xRule, int iRuleApMask, int formatVer) {
    if (formatVer != 4 && formatVer != 5 && formatVer != 6) Common.fatalErrorNoOwner("ASSERT: formatVer!=4 && formatVer!=5 && formatVer!=6");
    Calendar xCal = Common.createCalendar();

    Vector<Vector<Interval>> xIntervalLists = new Vector<Vector<Interval>>();

    // make header for regular days
    Vector<DayRule> xDays = xRule.getDays();
    // Each regular day gets a big-endian 16-bit record index. 0xFFFF marks an empty day until the
    // end-marker index is known.
    byte[] bRegDaysHdr = new byte[2*xDays.size()];
    for (int iDayIdx=0; iDayIdx<xDays.size(); iDayIdx++) {
      DayRule xDayRule = xDays.get(iDayIdx);
      Vector<Interval> xIntervals = dayRuleToIntervals(xDayRule);
      if (xIntervals.size() == 0) {
        // empty day
        bRegDaysHdr[iDayIdx*2+0] = (byte) 0xFF;
        bRegDaysHdr[iDayIdx*2+1] = (byte) 0xFF;
      } else {
        // Reusing an equal list means days with identical schedules store their intervals only
        // once.
        int iIntervalIdx = findIntervalList(xIntervalLists, xIntervals);
        if (iIntervalIdx == -1) {
          xIntervalLists.add(xIntervals);
          iIntervalIdx = xIntervalLists.size()-1;
        }
        int iIntervalListOffset = getIntervalListOffset(xIntervalLists, iIntervalIdx);
        bRegDaysHdr[iDayIdx*2+0] = (byte) ((iIntervalListOffset>>8) & 0xFF);
        bRegDaysHdr[iDayIdx*2+1] = (byte) ((iIntervalListOffset) & 0xFF);
      }
    }

    // make header for specific days
    xDays = xRule.getSpecDays();
    byte[] bSpecDaysHdr = new byte[5*xDays.size()];
    for (int iDayIdx=0; iDayIdx<xDays.size(); iDayIdx++) {
      DayRule xDayRule = xDays.get(iDayIdx);
      xCal.setTime(xDayRule.getDate());
      int iYear = xCal.get(Calendar.YEAR);
      int iMonth = xCal.get(Calendar.MONTH)+1;
      int iDay = xCal.get(Calendar.DAY_OF_MONTH);
      // The year is stored as an offset from 2000 in one byte, so 2025 becomes 25. One is added to
      // the month because Calendar.MONTH starts at 0.
      bSpecDaysHdr[iDayIdx*5+0] = (byte) (iYear-2000);
      bSpecDaysHdr[iDayIdx*5+1] = (byte) (iMonth);
      bSpecDaysHdr[iDayIdx*5+2] = (byte) (iDay);
      Vector<Interval> xIntervals = dayRuleToIntervals(xDayRule);
      if (xIntervals.size() == 0) {
        // empty day
        bSpecDaysHdr[iDayIdx*5+3] = (byte) 0xFF;
        bSpecDaysHdr[iDayIdx*5+4] = (byte) 0xFF;
      } else {
        int iIntervalIdx = findIntervalList(xIntervalLists, xIntervals);
        if (iIntervalIdx == -1) {
          xIntervalLists.add(xIntervals);
          iIntervalIdx = xIntervalLists.size()-1;
        }
        int iIntervalListOffset = getIntervalListOffset(xIntervalLists, iIntervalIdx);
        bSpecDaysHdr[iDayIdx*5+3] = (byte) ((iIntervalListOffset>>8) & 0xFF);
        bSpecDaysHdr[iDayIdx*5+4] = (byte) ((iIntervalListOffset) & 0xFF);
      }
    }

    // final intervals size
    int iTotalIntervals = getIntervalListOffset(xIntervalLists, 65536)+1;
    // Keeping the count below 0xFFFF means every real offset, at most 0xFFFD, differs from the
    // 0xFFFF empty-day placeholder.
    if (iTotalIntervals>=0x0FFFF) return null;
    // This is the index of the end-marker record. For a count of 6 it is 5, stored as 0x00 0x05.
    byte bTermIdxHi = (byte) (((iTotalIntervals-1)>>8) & 0xFF);
    byte bTermIdxLo = (byte) (((iTotalIntervals-1)   ) & 0xFF);

    // fix empty days
    for (int iDayIdx=0; iDayIdx<xRule.getDays().size(); iDayIdx++) {
      // Empty days now point at the end marker. Only placeholders can still equal 0xFFFF here.
      if (bRegDaysHdr[iDayIdx*2+0] == (byte) 0xFF && bRegDaysHdr[iDayIdx*2+1] == (byte) 0xFF) {
        bRegDaysHdr[iDayIdx*2+0] = bTermIdxHi;
        bRegDaysHdr[iDayIdx*2+1] = bTermIdxLo;
      }
    }
    for (int iDayIdx=0; iDayIdx<xRule.getSpecDays().size(); iDayIdx++) {
      if (bSpecDaysHdr[iDayIdx*5+3] == (byte) 0xFF && bSpecDaysHdr[iDayIdx*5+4] == (byte) 0xFF) {
        bSpecDaysHdr[iDayIdx*5+3] = bTermIdxHi;
        bSpecDaysHdr[iDayIdx*5+4] = bTermIdxLo;
      }
    }

    // allocate result array
    int headerLen = -1;
    // Each header is the 11 shared bytes plus the 2-byte interval count. Version 5 adds 9 escort
    // bytes, and version 6 adds 12 more for the alcohol test.
    if (formatVer == 4) headerLen = 13;
    if (formatVer == 5) headerLen = 22;
    if (formatVer == 6) headerLen = 34;
    if (headerLen < 1) Common.fatalErrorNoOwner("ASSERT: headerLen<1");
    // The length must match exactly what the writes below produce, which the final offset check
    // enforces.
    byte[] r = new byte[headerLen + xRule.getDays().size()*2 + xRule.getSpecDays().size()*5 + iTotalIntervals*4];

    // fill start and end date with zeros for escort rules
    if (xRule.getType() == AccessRule.Type.ESCORT_GROUP) {
      r[0] = 0;
      r[1] = 0;
      r[2] = 0;
      r[3] = 0;
      r[4] = 0;
      r[5] = 0;
    } else {
      // general params part 1
      xCal.setTime(xRule.getStartDate());
      int iYear = xCal.get(Calendar.YEAR);
      int iMonth = xCal.get(Calendar.MONTH)+1;
      int iDay = xCal.get(Calendar.DAY_OF_MONTH);
      r[0] = (byte) (iYear-2000);
      r[1] = (byte) (iMonth);
      r[2] = (byte) (iDay);
      xCal.setTime(xRule.getEndDate());
      iYear = xCal.get(Calendar.YEAR);
      iMonth = xCal.get(Calendar.MONTH)+1;
      iDay = xCal.get(Calendar.DAY_OF_MONTH);
      r[3] = (byte) (iYear-2000);
      r[4] = (byte) (iMonth);
      r[5] = (byte) (iDay);
    }

    // general params part 1, escort part
    int iFlags = xRule.getPowerIdx();
    if (xRule.getType() == AccessRule.Type.ESCORT_GROUP) iFlags = 0;
    // An escort rule with powerIdx below 15 still receives 0x30. For example, powerIdx 3 gives
    // 0x33, while 15 leaves 0x0F.
    if (xRule.getPowerIdx() < 15) iFlags |= 0x30; // single shot mode
    r[6] = (byte) iFlags;
    r[7] = (byte) xRule.getDays().size();
    r[8] = (byte) xRule.getSpecDays().size();

    // general params part 2, mode, features
    int iFlags2 = (xRule.getPowerIdx() == 15 ? 0x0F : iRuleApMask & 0x0F);
    if (xRule.getSpecOpReqA()) iFlags2 |= (1<<4);
    if (xRule.getSpecOpReqB()) iFlags2 |= (1<<5);
    if (xRule.getSpecTwoPassA()) iFlags2 |= (1<<6);
    if (xRule.getSpecTwoPassB()) iFlags2 |= (1<<7);

    // general params part 3, extended mode, "in special days" included
    int iFlags3 = 0;
    // Bits 0-1 hold reader A's code and bits 2-3 hold reader B's code. Bit 5 stays clear.
    iFlags3 |= xRule.getSpecExtReaderA().getRuleV3ExtReaderCode();
    iFlags3 |= xRule.getSpecExtReaderB().getRuleV3ExtReaderCode() << 2;
    if (xRule.getSideParam0()) iFlags3 |= (1<<4);
    if (xRule.getSpecReqPinA()) iFlags3 |= (1<<6);
    if (xRule.getSpecReqPinB()) iFlags3 |= (1<<7);

    r[9] = (byte) iFlags2;
    r[10] = (byte) iFlags3;

    // fill header part for escort rule templates. show rule id flag should be enabled on card.
    int offset = 11;
    if (formatVer >= 5) {
      int ruleId = xRule.getId();
      // The escort rule's id is read only when either escort flag is set, and is 0 otherwise.
      int escordRuleId =  (xRule.getSpecEscortA() || xRule.getSpecEscortB()) ? xRule.getSpecEscortRule().getId() : 0;
      int iFlags4 = 0;
      if (xRule.getSpecEscortA()) iFlags4 |= (1 << 0);
      if (xRule.getSpecEscortB()) iFlags4 |= (1 << 1);
      // Bits 2-3 carry the low two bits of the read action code.
      iFlags4 |= (xRule.getSpecDReadAction().getCode() & 3) << 2;
      // Bit 4 is set when any payment item, plate-plus-card, face, temperature-alert or mask check
      // is active on either side.
      if (xRule.getSpecPayItemA()>0 || xRule.getSpecPayItemB()>0 || xRule.getLprPolicyA() == AccessRule.LprPolicy.LP_PLUS_CARD
       || xRule.getLprPolicyB() == AccessRule.LprPolicy.LP_PLUS_CARD || xRule.getSpecFaceVA() != AccessRule.FaceVPolicy.OFF
       || xRule.getSpecFaceVB() != AccessRule.FaceVPolicy.OFF || xRule.getSpecAlertTempA().compareTo(BigDecimal.ZERO) > 0
       || xRule.getSpecAlertTempB().compareTo(BigDecimal.ZERO) > 0 || xRule.getSpecMaskVA() != AccessRule.MaskVPolicy.OFF
       || xRule.getSpecMaskVB() != AccessRule.MaskVPolicy.OFF) {
        iFlags4 |= (1 << 4);
      }
      if (xRule.getSpecExpTimeCollect()) iFlags4 |= (1 << 5);
      r[offset + 0] = (byte) iFlags4;
      // Both ids are written big-endian, 4 bytes each.
      r[offset + 1] = (byte) ((ruleId >> 24) & 0x0FF);
      r[offset + 2] = (byte) ((ruleId >> 16) & 0x0FF);
      r[offset + 3] = (byte) ((ruleId >>  8) & 0x0FF);
      r[offset + 4] = (byte) ((ruleId      ) & 0x0FF);
      r[offset + 5] = (byte) ((escordRuleId >> 24) & 0x0FF);
      r[offset + 6] = (byte) ((escordRuleId >> 16) & 0x0FF);
      r[offset + 7] = (byte) ((escordRuleId >>  8) & 0x0FF);
      r[offset + 8] = (byte) ((escordRuleId      ) & 0x0FF);
      offset += 9;
    }

    // fill header part for alkotest params.
    if (formatVer >= 6) {
      int alkoMax = xRule.getSpecAlkoMax();
      // The value is capped at 999 and written as a big-endian 16-bit field.
      if (alkoMax > 999) alkoMax = 999;
      // Bit 7 holds the allow flag and bits 0-6 hold the value masked to 127.
      r[offset + 0] = (byte) (((xRule.getSpecAlkoAllowDrugA() ? (1 << 7) : 0) | (xRule.getSpecAlkoProbA() & 127)));
      r[offset + 1] = (byte) (((xRule.getSpecAlkoAllowDrugB() ? (1 << 7) : 0) | (xRule.getSpecAlkoProbB() & 127)));
      r[offset + 2] = (byte) ((alkoMax >> 8) & 0x0FF);
      r[offset + 3] = (byte) ((alkoMax     ) & 0x0FF);
      r[offset + 4] = (byte) (0); // reserved
      r[offset + 5] = (byte) (0); // reserved
      r[offset + 6] = (byte) (0); // reserved
      r[offset + 7] = (byte) (0); // reserved
      r[offset + 8] = (byte) (0); // reserved
      r[offset + 9] = (byte) (0); // reserved
      r[offset +10] = (byte) (0); // reserved
      r[offset +11] = (byte) (0); // reserved
      offset += 12;
    }

    // pointers table
    r[offset++] = (byte) ((iTotalIntervals>>8) & 0xFF);
    r[offset++] = (byte) ((iTotalIntervals   ) & 0xFF);
    System.arraycopy(bRegDaysHdr, 0, r, offset, bRegDaysHdr.length);
    offset += bRegDaysHdr.length;
    System.arraycopy(bSpecDaysHdr, 0, r, offset, bSpecDaysHdr.length);
    offset += bSpecDaysHdr.length;

    // intervals
    boolean bDayMarker = false;
    for (Vector<Interval> xIntervalList : xIntervalLists) {
      for (Interval xInterval : xIntervalList) {
        int iTime1 = xInterval.range.get1().get();
        int iTime2 = xInterval.range.get2().get();
        // The hours and minutes are packed into bits. Byte 0 holds direction in bit 6 and the
        // marker in bit 5. Byte 1 holds hour1 and minute1's bit 5. Byte 2 holds minute1's low 5
        // bits and hour2's top 3 bits. Byte 3 holds hour2's low 2 bits and minute2. For example,
        // 08:30-17:45 gives 0x10, 0xF4, 0x6D.
        int iHour1 = iTime1 / 60;
        int iMinute1 = iTime1 - iHour1*60;
        int iHour2 = iTime2 / 60;
        int iMinute2 = iTime2 - iHour2*60;
        boolean bInDirection = xInterval.in;
        r[offset++] = (byte) (((bInDirection) ? (1<<6) : 0) | ((bDayMarker) ? (1<<5) : 0));
        r[offset++] = (byte) (((iHour1 << 1)&0xFF) | ((iMinute1 >> 5)&1));
        r[offset++] = (byte) (((iMinute1 << 3)&0xF8) | ((iHour2 >> 2)&7));
        r[offset++] = (byte) (((iHour2 << 6)&0xC0) | (iMinute2));
      }
      bDayMarker = !bDayMarker;
    }
    // end marker
    r[offset++] = (byte) (0xC0 | ((bDayMarker) ? (1<<5) : 0));
    r[offset++] = (byte) (0x00);
    r[offset++] = (byte) (0x00);
    r[offset++] = (byte) (0x00);

    // sanity check
    if (offset != r.length) Common.fatalErrorNoOwner("ASSERT: offset!=r.length");

    return r;
  }

}
