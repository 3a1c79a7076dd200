/*
 * Holds one day of an access rule as lists of minute ranges and converts it to and from a
 * 1440-byte array, one byte per minute of the day, each byte a bitmask of the flag constants.
 * parseBinData scans the array with nextRange and fills the lists for the given rule type.
 * getBinData writes the same lists back through the addFlag overloads, using the same flag
 * meanings. NORMAL rules use in, out, work and break data, while MNGSTATE rules reuse the IN and
 * OUT bits to mark unlocked, locked and normal minutes. Floating breaks are kept as counts of
 * flagged minutes rather than as positions.
 */
package com.zennenia.tc.rules;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.entities.AccessRule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;
import java.util.Vector;
import java.util.stream.Stream;

public class DayRule implements Serializable, Comparable<DayRule> {
    /**
     * Bits OR-ed into a minute's byte, and several can be set at once: 0x05 is IN_FLAG plus
     * WRK_FLAG. In MNGSTATE data, IN alone means unlocked, OUT alone means locked and both
     * together mean normal.
     */
    public static final byte IN_FLAG = 0x1;
    public static final byte OUT_FLAG = 0x2;
    public static final byte WRK_FLAG = 0x4;
    public static final byte BREAK_FLAG = 0x8;
    public static final byte BREAKMAX_FLAG = 0x10;
    public static final byte BREAKNUM_FLAG = 0x20;

    protected Date date = null;
    /**
     * Each list holds inclusive minute ranges within 0..1439 and is rebuilt by parseBinData. in,
     * out, workArray and breakArray serve NORMAL rules; unlocked, locked and normal serve MNGSTATE
     * rules.
     */
    protected Vector<DayTimeRange> in = new Vector<>();
    protected Vector<DayTimeRange> out = new Vector<>();
    protected Vector<DayTimeRange> workArray = new Vector<>();
    protected Vector<DayTimeRange> breakArray = new Vector<>();
    /**
     * Used in FLOATING absence mode instead of breakArray: a total duration, a maximum single
     * duration and a number of breaks, each encoded as a count of flagged minutes.
     */
    protected DayTimeFloating breakDayTimeFloating = new DayTimeFloating();
    protected Vector<DayTimeRange> unlocked = new Vector<>();
    protected Vector<DayTimeRange> locked = new Vector<>();
    protected Vector<DayTimeRange> normal = new Vector<>();

    public Date getDate() {
        return date;
    }

    public void setDate(Date xDate) {
        // Because the truncated value is stored, compareTo, equals and hashCode work on what
        // Common.truncDate returns, not on the raw argument.
        this.date = Common.truncDate(xDate);
    }

    public DayTimeRange getWorkingDay() {
        // With an empty list this returns a fresh DayTimeRange that is not stored in the rule, so
        // changes to it are lost; otherwise it returns the first stored range itself.
        return ((workArray != null) && (workArray.size() > 0)) ? workArray.get(0) : new DayTimeRange();
    }

    public DayTimeRange getBreak() {
        return ((breakArray != null) && (breakArray.size() > 0)) ? breakArray.get(0) : new DayTimeRange();
    }

    /**
     * Returns the live vector, not a copy, so anything that modifies it modifies this rule.
     */
    public Vector<DayTimeRange> getWorkArray() {
        return workArray;
    }

    public Vector<DayTimeRange> getBreakArray() {
        return breakArray;
    }

    public DayTimeFloating getBreakDayTimeFloating() {
        return breakDayTimeFloating;
    }

    public Vector<DayTimeRange> getIn() {
        return in;
    }

    public Vector<DayTimeRange> getOut() {
        return out;
    }

    public Vector<DayTimeRange> getUnlocked() {
        return unlocked;
    }

    public Vector<DayTimeRange> getLocked() {
        return locked;
    }

    public Vector<DayTimeRange> getNormal() {
        return normal;
    }

    /**
     * Sets bFlag on every minute from i1 to i2 inclusive, after clamping both to 0..1439. An i2
     * below i1 marks nothing: i1=0, i2=-1 leaves the array untouched.
     */
    protected void addFlag(byte[] bData, int i1, int i2, byte bFlag) {
        // flag from interval
        if (i1 < 0) i1 = 0;
        if (i2 > (1440 - 1)) i2 = 1440 - 1;

        if (i1 < bData.length && i2 < bData.length)
            for (int i = i1; i <= i2; i++)
                bData[i] |= bFlag;
    }

    /**
     * A range whose two ends are both 0 writes nothing, so the single minute 0..0 cannot be
     * encoded through this overload.
     */
    protected void addFlag(byte[] bData, DayTimeRange xRange, byte bFlag) {
        // flag from DayTimeRange
        if ((xRange.get1().get() != 0) || (xRange.get2().get() != 0))
            addFlag(bData, xRange.get1().get(), xRange.get2().get(), bFlag);
    }

    /**
     * Marks the first singleInteger+1 minutes, starting at minute 0; a value of 1439 or more fills
     * the whole day.
     */
    protected void addFlag(byte[] bData, int singleInteger, byte bFlag) {
        // flag from single integer (floating break values)
        addFlag(bData, 0, singleInteger, bFlag);
    }

    protected DayTimeRange nextRange(byte[] bData, byte bFlag, int iStartWith) {
        return nextRange(bData, bFlag, (byte) 0, iStartWith);
    }

    /**
     * Finds the first run at or after iStartWith in which every bit of bFlag is set and, when
     * bIgnoreFlag is non-zero, not every bit of bIgnoreFlag is set. It returns the run's inclusive
     * start and end, or null when no minute matches. With IN_FLAG on minutes 480..1020 and
     * iStartWith 0 the result is 480..1020; callers then resume at 1021.
     */
    protected DayTimeRange nextRange(byte[] bData, byte bFlag, byte bIgnoreFlag, int iStartWith) {
        DayTimeRange xRes = new DayTimeRange();
        boolean bOverRange = false;

        for (int iPos = iStartWith; iPos < bData.length; iPos++) {
            boolean b = ((bData[iPos] & bFlag) == bFlag) && ((bIgnoreFlag == 0) || ((bData[iPos] & bIgnoreFlag) != bIgnoreFlag));
            if (bOverRange) {
                if (!b) {
                    xRes.set2(iPos - 1);
                    return xRes;
                }
            } else if (b) {
                xRes.set1(iPos);
                bOverRange = true;
            }
        }

        if (bOverRange) { // range lasts until the end of the day
            xRes.set2(bData.length - 1);
            return xRes;
        } else
            return null;
    }

    /**
     * Counts the minutes that carry every bit of bFlag, wherever they lie, which reverses the
     * single-integer addFlag: 30 break-flagged minutes give 30.
     */
    protected int singleInteger(byte[] bData, byte bFlag) {
        // number of flags (floating break values)
        ArrayList<Byte> xData = new ArrayList<>();
        for (byte b : bData)
            xData.add(b);
        Stream<Byte> xBytesStream = xData.stream();
        return (int) xBytesStream.filter(B -> (B & bFlag) == bFlag).count();
    }

    public boolean parseBinData(byte[] bData, AccessRule.Type eRuleType) {
        return parseBinData(bData, eRuleType, AccessRule.AbsenceMode.FIXED);
    }

    // For the rules tab's RuleDataItem: its rule types carry the same names.
    public boolean parseBinData(byte[] bData, RuleDataItem.Type eRuleType) {
        // valueOf throws IllegalArgumentException if a name has no matching AccessRule.Type.
        return parseBinData(bData, AccessRule.Type.valueOf(eRuleType.name()));
    }

    public boolean parseBinData(byte[] bData, AccessRule.Type eRuleType, AccessRule.AbsenceMode eAbsenceMode) {
        // A wrong length returns false before anything is cleared, so the previous lists stay
        // intact.
        if (bData.length != 1440) return false;

        // Every list is cleared whatever the type, so parsing a NORMAL rule leaves the MNGSTATE
        // lists empty and vice versa. A type other than these two leaves everything empty but
        // still returns true.
        in.clear();
        out.clear();
        workArray.clear();
        breakArray.clear();
        breakDayTimeFloating.clear();
        unlocked.clear();
        locked.clear();
        normal.clear();

        if (AccessRule.Type.NORMAL.equals(eRuleType)) {
            // in
            int i = 0;
            DayTimeRange x;
            while ((x = nextRange(bData, IN_FLAG, i)) != null) {
                in.add(x);
                // Resuming one past the found end stops a run from being returned twice, and the
                // loop ends once nextRange returns null.
                i = x.get2().get() + 1;
            }
            // out
            i = 0;
            while ((x = nextRange(bData, OUT_FLAG, i)) != null) {
                out.add(x);
                i = x.get2().get() + 1;
            }
            // work time
            i = 0;
            while ((x = nextRange(bData, WRK_FLAG, i)) != null) {
                workArray.add(x);
                i = x.get2().get() + 1;
            }
            // breaks
            if (AccessRule.AbsenceMode.FIXED.equals(eAbsenceMode)) {
                i = 0;
                while ((x = nextRange(bData, BREAK_FLAG, i)) != null) {
                    breakArray.add(x);
                    i = x.get2().get() + 1;
                }
            } else if (AccessRule.AbsenceMode.FLOATING.equals(eAbsenceMode)) {
                breakDayTimeFloating.setDurationsTotal(singleInteger(bData, BREAK_FLAG));
                breakDayTimeFloating.setDurationMax(singleInteger(bData, BREAKMAX_FLAG));
                breakDayTimeFloating.setNumber(singleInteger(bData, BREAKNUM_FLAG));
            }
        } else
            // mngstate
            if (AccessRule.Type.MNGSTATE.equals(eRuleType)) {
                // unlocked
                int i = 0;
                DayTimeRange x;
                // IN without OUT gives unlocked minutes and OUT without IN gives locked ones.
                // Minutes with both bits go to the normal list below, so the three lists never
                // overlap.
                while ((x = nextRange(bData, IN_FLAG, OUT_FLAG, i)) != null) {
                    unlocked.add(x);
                    i = x.get2().get() + 1;
                }
                // locked
                i = 0;
                while ((x = nextRange(bData, OUT_FLAG, IN_FLAG, i)) != null) {
                    locked.add(x);
                    i = x.get2().get() + 1;
                }
                // normal
                i = 0;
                while ((x = nextRange(bData, (byte) 0b00000011, i)) != null) {
                    normal.add(x);
                    i = x.get2().get() + 1;
                }
            }

        return true;
    }

    public byte[] getBinData(AccessRule.Type eRuleType) {
        return getBinData(eRuleType, AccessRule.AbsenceMode.FIXED);
    }

    public byte[] getBinData(RuleDataItem.Type eRuleType) {
        return getBinData(AccessRule.Type.valueOf(eRuleType.name()));
    }

    public byte[] getBinData(AccessRule.Type eRuleType, AccessRule.AbsenceMode eAbsenceMode) {
        // Starts from an all-clear day. Each list then ORs in its own flag, so overlapping ranges
        // from different lists combine in one byte.
        byte[] bData = new byte[1440];
        Arrays.fill(bData, (byte) 0);

        if (AccessRule.Type.NORMAL.equals(eRuleType)) {
            // in
            for (int i = 0; i < in.size(); i++)
                addFlag(bData, in.get(i), IN_FLAG);
            // out
            for (int i = 0; i < out.size(); i++)
                addFlag(bData, out.get(i), OUT_FLAG);
            // workinday
            for (int i = 0; i < workArray.size(); i++)
                addFlag(bData, workArray.get(i), WRK_FLAG);
            // breaks
            if (AccessRule.AbsenceMode.FIXED.equals(eAbsenceMode)) {
                for (int i = 0; i < breakArray.size(); i++)
                    addFlag(bData, breakArray.get(i), BREAK_FLAG);
            } else if (AccessRule.AbsenceMode.FLOATING.equals(eAbsenceMode)) {
                // Caps durationMax at durationsTotal and writes the capped value back into
                // breakDayTimeFloating, so encoding changes the stored object.
                if (breakDayTimeFloating.getDurationMax() > breakDayTimeFloating.getDurationsTotal())
                    breakDayTimeFloating.setDurationMax(breakDayTimeFloating.getDurationsTotal());
                // A count of 0 yields an end index of -1 and marks no minute, which singleInteger
                // reads back as 0.
                addFlag(bData, breakDayTimeFloating.getDurationsTotal() - 1, BREAK_FLAG); // minus 1 so exactly that many entries get the flag
                addFlag(bData, breakDayTimeFloating.getDurationMax() - 1, BREAKMAX_FLAG); // minus 1 so exactly that many entries get the flag
                addFlag(bData, breakDayTimeFloating.getNumber() - 1, BREAKNUM_FLAG); // minus 1 so exactly that many entries get the flag
            }
        } else
            // mngstate
            if (AccessRule.Type.MNGSTATE.equals(eRuleType)) {
                // unlocked
                for (int i = 0; i < unlocked.size(); i++)
                    addFlag(bData, unlocked.get(i), IN_FLAG);
                // locked
                for (int i = 0; i < locked.size(); i++)
                    addFlag(bData, locked.get(i), OUT_FLAG);
                // normal
                for (int i = 0; i < normal.size(); i++)
                    addFlag(bData, normal.get(i), (byte) 0b00000011); // IN_FLAG + OUT_FLAG
            }

        // An unlocked range and a locked range written over the same minute set both bits, and
        // parseBinData reads that minute back as normal.
        return bData;
    }

    /**
     * Recreates the date and every range from their values, so editing the copy leaves this rule
     * untouched.
     */
    public DayRule makeCopy() {
        DayRule day = new DayRule();
        if (getDate() != null) day.setDate(new Date(getDate().getTime()));
        for (DayTimeRange dtr : in)
            day.in.add(new DayTimeRange(dtr.get1().get(), dtr.get2().get()));
        for (DayTimeRange dtr : out)
            day.out.add(new DayTimeRange(dtr.get1().get(), dtr.get2().get()));
        for (DayTimeRange dtr : workArray)
            day.workArray.add(new DayTimeRange(dtr.get1().get(), dtr.get2().get()));
        for (DayTimeRange dtr : breakArray)
            day.breakArray.add(new DayTimeRange(dtr.get1().get(), dtr.get2().get()));
        day.breakDayTimeFloating.setDurationsTotal(breakDayTimeFloating.getDurationsTotal());
        day.breakDayTimeFloating.setDurationMax(breakDayTimeFloating.getDurationMax());
        day.breakDayTimeFloating.setNumber(breakDayTimeFloating.getNumber());
        for (DayTimeRange dtr : unlocked)
            day.unlocked.add(new DayTimeRange(dtr.get1().get(), dtr.get2().get()));
        for (DayTimeRange dtr : locked)
            day.locked.add(new DayTimeRange(dtr.get1().get(), dtr.get2().get()));
        for (DayTimeRange dtr : normal)
            day.normal.add(new DayTimeRange(dtr.get1().get(), dtr.get2().get()));
        day.getWorkingDay().set(DayTime.strToMinutes(getWorkingDay().get1().toString()), DayTime.strToMinutes(getWorkingDay().get2().toString()));
        day.getBreak().set(DayTime.strToMinutes(getBreak().get1().toString()), DayTime.strToMinutes(getBreak().get2().toString()));

        return day;
    }

    /**
     * Shows only the work, fixed-break and floating-break data; the in, out and MNGSTATE lists are
     * left out.
     */
    @Override
    public String toString() {
        boolean isComma;
        StringBuilder xSB = new StringBuilder();
        xSB.append("works(");
        isComma = false;
        for (DayTimeRange dtr : workArray) {
            xSB.append(isComma ? ", " : "");
            isComma = true;
            xSB.append(dtr.toString());
        }
        isComma = false;
        xSB.append("), breaks(");
        for (DayTimeRange dtr : breakArray) {
            xSB.append(isComma ? ", " : "");
            isComma = true;
            xSB.append(dtr.toString());
        }
        xSB.append("), breaks floating(total: " + breakDayTimeFloating.getDurationsTotal());
        xSB.append(", max: " + breakDayTimeFloating.getDurationMax());
        xSB.append(", number: " + breakDayTimeFloating.getNumber());
        xSB.append(")");
        return xSB.toString();
    }

    /**
     * Formats each range as start-end, with the end rendered by getStrRight, and joins them with a
     * comma and a space. An empty list returns specStrIfEmpty as given.
     */
    public static String intervalsToStr(Vector<DayTimeRange> src, String specStrIfEmpty) {
        if (src.isEmpty()) return specStrIfEmpty;
        StringBuilder r = new StringBuilder();
        for (int i = 0; i < src.size(); i++) {
            DayTimeRange range = src.get(i);
            r.append(range.get1().getStr());
            r.append("-");
            r.append(range.get2().getStrRight());
            if (i != (src.size() - 1)) r.append(", ");
        }
        return r.toString();
    }

    public static boolean isDayRuleContainsWorkingTime(DayRule xDayRule) {
        return ((xDayRule != null) && (xDayRule.workArray != null) && (xDayRule.workArray.size() > 0));
    }

    public static boolean isDayRuleContainsBreakTime(DayRule xDayRule) {
        return ((xDayRule != null) && (xDayRule.breakArray != null) && (xDayRule.breakArray.size() > 0));
    }

    /**
     * Returns a new array with BREAK_FLAG cleared on each minute that lacks WRK_FLAG, keeping
     * other bits and leaving the input as it is. 0x08 becomes 0x00 while 0x0C stays; a length
     * other than 1440 gives null.
     */
    public static byte[] removeIncorrectBreaks(byte[] bData) { // removing breaks without works
        if (bData.length != 1440) return null;
        byte[] bNewData = new byte[1440];
        for (int i = 0; i < bData.length; i++) {
            bNewData[i] = bData[i];
            if (((bNewData[i] & BREAK_FLAG) != 0) && ((bNewData[i] & WRK_FLAG) == 0))
                bNewData[i] = (byte) (bNewData[i] & ~BREAK_FLAG);
        }
        return bNewData;
    }

    /**
     * Orders by date only. A missing date on either side counts as equal and the lists play no
     * part, so two rules can compare as 0 without being equal.
     */
    @Override
    public int compareTo(DayRule o) {
        if (this.date == null || o == null || o.getDate() == null)
            return 0;
        if (this.date.before(o.getDate()))
            return -1;
        if (this.date.after(o.getDate()))
            return 1;
        return 0;
    }

    /**
     * Compares the date and all lists, relying on DayTimeRange and DayTimeFloating equality;
     * hashCode below uses the same fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DayRule dayRule = (DayRule) o;
        return Objects.equals(date, dayRule.date) && in.equals(dayRule.in) && out.equals(dayRule.out) && workArray.equals(dayRule.workArray) && breakArray.equals(dayRule.breakArray) && breakDayTimeFloating.equals(dayRule.breakDayTimeFloating) && unlocked.equals(dayRule.unlocked) && locked.equals(dayRule.locked) && normal.equals(dayRule.normal);
    }

    @Override
    public int hashCode() {
        return Objects.hash(date, in, out, workArray, breakArray, breakDayTimeFloating, unlocked, locked, normal);
    }
}
