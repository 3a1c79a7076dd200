/*
 * Builds per-employee, per-day work-time figures for a date span and renders a small HTML summary
 * for one employee. load widens the requested span by one day on each side and creates one
 * EmpDayData per employee per day, holding the rule's work and break intervals. It then replays
 * perimeter pass events from the log database: onPass pairs each IN pass with the next pass and
 * hands the span to addPresence, which writes presence intervals. Finally load derives the
 * durations per day from IntRange intersections, handling work intervals that cross midnight.
 * getData and getMonExitText read the data, date1ext and empToLastPass state that load fills, so
 * load must run first.
 */
package com.zennenia.tc.misc.leroy;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.logdb.LogEventAdapter;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.reports.fw.DeviceOverviewData;
import com.zennenia.tc.rules.DayRule;
import com.zennenia.tc.rules.DayTimeRange;
import com.zennenia.tc.rules.RuleCache;
import com.zennenia.tc.rules.RuleDataItem;
import com.zennenia.tc.rules.RuleIdCache;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

class DataProvider {
  /**
   * Read once at class load; any configured value above zero turns on log output for every
   * instance.
   */
  public static boolean debug = Configuration.get().getValueInt("LeroyDebug") > 0;
  /**
   * Start of the loaded span: date1 truncated to midnight minus one day. Day index 0 in each
   * employee's list is this date.
   */
  private Date date1ext;
  private Date date2ext;
  /**
   * Employee id to a list with one entry per calendar day from date1ext through date2ext
   * inclusive, so a list index is the day offset from date1ext.
   */
  private Map<Integer, List<EmpDayData>> data;
  /**
   * Most recent pass seen for each employee during the log replay; it is filled only while load
   * runs and is set to null afterwards.
   */
  private Map<Integer, Pass> empToLastPass;

  /**
   * Minute-of-day figures for one employee and one day; intervals use 0..1439 with both ends
   * inclusive. The arrays stay null when no rule applies or no presence was recorded, and the
   * durations stay 0 until load computes them.
   */
  public static class EmpDayData {
    //----- Various durations in minutes -----
    public int wtDuration; // work time
    public int presenceDuration; // presence available at work
    public int breakDuration;
    public int absenceDuration;
    public int violationDuration;

    //----- Intervals in minutes of the day -----
    public ArrayList<IntRange> wtArr;
    public ArrayList<IntRange> breakArr;
    public ArrayList<IntRange> presenceArr;

    //----- Constructor -----
    public EmpDayData() {
    }

    //----- Public -----
    public int getWtDuration() { return wtDuration; }
    public int getPresenceDuration() { return presenceDuration; }
    public int getBreakDuration() { return breakDuration; }
    public int getAbsenceDuration() { return absenceDuration; }
    public int getViolationDuration() { return violationDuration; }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("EmpDayData").append("\n");
      sb.append("  wtDuration:        ").append(IntRange.formatHHMM(wtDuration)).append("\n");
      sb.append("  presenceDuration:  ").append(IntRange.formatHHMM(presenceDuration)).append("\n");
      sb.append("  breakDuration:     ").append(IntRange.formatHHMM(breakDuration)).append("\n");
      sb.append("  absenceDuration:   ").append(IntRange.formatHHMM(absenceDuration)).append("\n");
      sb.append("  violationDuration: ").append(IntRange.formatHHMM(violationDuration)).append("\n");
      sb.append("  wtArr:             ").append(IntRange.toHHMMString(wtArr)).append("\n");
      sb.append("  breakArr:          ").append(IntRange.toHHMMString(breakArr)).append("\n");
      sb.append("  presenceArr:       ").append(IntRange.toHHMMString(presenceArr)).append("\n");
      return sb.toString();
    }
  }

  /**
   * One pass event; only the time and direction are kept, which is enough to pair an IN pass with
   * the pass that follows it.
   */
  private static class Pass {
    public Date time;
    public LogEventDispatcher.Direction2 dir;
  }

  //------------ Public ------------
  public DataProvider() {
  }

  /**
   * Writes to both standard output and the common log, but only when debug is on.
   */
  public static void log(String s) {
    if (!debug)
      return ;
    System.out.println(s);
    Common.log(s);
  }

  // Creates an ArrayList of IntRange objects from given collection of DayTimeRange objects.
  // The function cares about null value or when given collection object is empty => null.
  private ArrayList<IntRange> createIntIntervalArr(Vector<DayTimeRange> source) {
    if (source == null)
      return null;
    if (source.size() < 1)
      return null;

    ArrayList<IntRange> r = new ArrayList<IntRange>();

    for (DayTimeRange x : source) {
      // Copies both bounds of each rule range into a new IntRange, keeping the rule's order.
      r.add(new IntRange(x.get1().get(), x.get2().get()));
    }
    return r;
  }

  /**
   * Returns false only when the log replay throws. nowLimit, when given, caps open presence and
   * splits the current day's work time into past and future; null treats every day as past.
   * Example: date1 = date2 = the 10th gives three days per employee, the 9th, 10th and 11th.
   */
  public boolean load(Collection<Integer> emps, Date date1, Date date2, Date nowLimit) {
    if (debug)
      log("load(). emps.size()=" + emps.size() + ", date1=" + date1 + ", date2=" + date2 + ", nowLimit=" + nowLimit);

    // The extra day on each side lets shifts that cross midnight borrow from neighbouring days and
    // lets presence that began the day before be recorded.
    date1ext = Common.addDaysToDate(Common.truncDate(date1), -1);
    date2ext = Common.addDaysToDate(Common.truncDate(date2), 1);


    if (debug)
      log("date1ext=" + date1ext + ", date2ext=" + date2ext);

    //----- Pre-cache rules -----
    RuleIdCache ruleIdCache = new RuleIdCache();
    // Loads rule ids for all employees over the extended span before the per-day getRuleId lookups
    // below.
    ruleIdCache.preCacheRules(emps, date1ext, date2ext);

    //----- Cache different rules and create empty data object -----
    RuleCache ruleCache = new RuleCache();
    data = new HashMap<Integer, List<EmpDayData>>();

    for (int empId : emps) {
      List<EmpDayData> empData = new ArrayList<EmpDayData>();
      data.put(empId, empData);

      // Inclusive loop: it runs while curDate is not after date2ext, so both ends of the span get
      // an entry.
      for (Date curDate = date1ext; !date2ext.before(curDate); curDate = Common.addDaysToDate(curDate, 1)) {
        EmpDayData empDayData = new EmpDayData();
        empData.add(empDayData);

        //----- Cache the rule for current emp and current date -----
        int ruleId = ruleIdCache.getRuleId(empId, curDate);
        RuleDataItem rule = null;
        DayRule dayRule = null;

        // A non-positive id means no rule for this day; the day then keeps null work and break
        // arrays.
        if (ruleId > 0)
          rule = ruleCache.get(ruleId);
        if (rule != null)
          dayRule = rule.getDayRuleForDate(curDate);
        if (dayRule != null) {
          //---- For now, just remember the work and break arrays ----
          empDayData.wtArr = createIntIntervalArr(dayRule.getWorkArray());
          empDayData.breakArr = createIntIntervalArr(dayRule.getBreakArray());
        }
        if (debug)
          log("empId=" + empId + ", curDate=" + curDate + " => ruleId=" + ruleId
              + ", wtArr=" + IntRange.toHHMMString(empDayData.wtArr)
              + ", breakArr=" + IntRange.toHHMMString(empDayData.breakArr));
      }
    }

    //----- Get all the logs -----
    empToLastPass = new HashMap<Integer, Pass>();

    try {
      final DbLogParser dbLogParser = new DbLogParser();
      dbLogParser.setDateRange(date1ext, date2ext);
      dbLogParser.setFetchEmpIdSet(emps);
      dbLogParser.setFetchEmpId0(false);
      // Only passes at perimeter access points count; passes without an employee id are excluded
      // here and again in the handler.
      dbLogParser.setFetchApIdSet(new DeviceOverviewData().getPerimiterApMask());
      dbLogParser.setFetchApId0(false);
      dbLogParser.setEventDispatcher2(new LogEventAdapter() {
        @Override
        public void on2PassDetected2(Date time, long frameTs, int dev, LogEventDispatcher.Direction2 direction, int reason, int alkoValue, int empId, byte[] key) {
          if (empId > 0) 
            DataProvider.this.onPass(time, direction, empId);
        }
      });

      // Events reach onPass during parse in the order the parser delivers them, and each pass
      // closes the presence opened by a preceding IN pass.
      dbLogParser.parse();
    } catch (Exception e) {
      // On failure the rule arrays are filled but no durations have been computed.
      Common.logException(e);
      return false;
    }

    //------ Now-adjustment: Assume that all passes at the moment are OUT-passes and the presence continues but not beyond the period limit ----
    for (int empId : empToLastPass.keySet()) {
      Pass lastPass = empToLastPass.get(empId);
      if (lastPass.dir == LogEventDispatcher.Direction2.IN) {
        if (nowLimit == null)
          addPresence(empId, lastPass.time, date2ext);
        else
          if (lastPass.time.before(nowLimit))
            addPresence(empId, lastPass.time, nowLimit);
      }
    }

    //----- Omit the data structure to save some memory -----
    empToLastPass = null;

    //----- Find the index of the day with nowLimit date -----
    int nowDayIndex = -1;

    if (nowLimit != null) {
      // Whole days from date1ext to the midnight of nowLimit; rounding absorbs a daylight-saving
      // hour. Example: date1ext on the 9th and nowLimit on the 10th at 14:30 gives 1. Only a
      // positive index is kept; otherwise nowDayIndex stays -1 and every day counts as past.
      int dayIndex = (int)Math.round((Common.truncDate(nowLimit).getTime() - date1ext.getTime()) / 86400000.0);
      if (dayIndex > 0)
        nowDayIndex = dayIndex;
    }
    if (debug)
      log("nowDayIndex=" + nowDayIndex);

    //----- Calculate durations -----
    for (int empId : data.keySet()) {
      List<EmpDayData> empData = data.get(empId);

      for (int dayIndex = 0; dayIndex < empData.size(); ++dayIndex) {
        EmpDayData empDayData = empData.get(dayIndex);

        int wtValue = 0;
        int wtPastValue = 0;
        int breakValue = 0;
        int presenceValue = 0;

        // A WT-interval starting at midnight that continues the previous day's interval
        // should not be taken into consideration for this day
        boolean ignoreFirstWtInterval = false;

        // A first interval starting at minute 0 right after a previous day that ends at 1439
        // belongs to the previous day's shift, which counts it through the borrowing step below.
        if (empDayData.wtArr != null && empDayData.wtArr.size() > 0 && empDayData.wtArr.get(0).left == 0) {
          EmpDayData prevEmpDayData = dayIndex > 0 ? empData.get(dayIndex-1) : null;

          if (prevEmpDayData != null && prevEmpDayData.wtArr != null && prevEmpDayData.wtArr.size() > 0
              && prevEmpDayData.wtArr.get(prevEmpDayData.wtArr.size()-1).right == 1439)
            ignoreFirstWtInterval = true;
        }
        Collection<IntRange> wtShiftArr = null; // may be null if empDayData has NO work shifts
        if (empDayData.wtArr != null && empDayData.wtArr.size() > 0) {
          wtShiftArr = ignoreFirstWtInterval ? empDayData.wtArr.subList(1, empDayData.wtArr.size()) : empDayData.wtArr;
        }
        Collection<IntRange> wtShiftPastArr = null; // may be null if empDayData has NO work shifts in past
        // Days before the now day count in full, the now day only up to the current minute, and
        // later days not at all, because a null array sums to 0.
        if (nowDayIndex == -1 || dayIndex < nowDayIndex) {
          wtShiftPastArr = wtShiftArr;
        } else if (dayIndex == nowDayIndex) {
          // Example: nowLimit at 10:15 gives [0-615]; a shift [480-1019] then contributes
          // [480-615], which is 136 minutes.
          wtShiftPastArr = IntRange.cross(new IntRange(0, getMinutes(nowLimit)), wtShiftArr);
        }
        if (debug)
          log("empId=" + empId + ", dayIndex=" + dayIndex + ": presenceArr=" + IntRange.toHHMMString(empDayData.presenceArr)
          + ", ignoreFirstWtInterval=" + ignoreFirstWtInterval  + ", wtShiftArr=" + IntRange.toHHMMString(wtShiftArr)
          + ", wtShiftPastArr=" + IntRange.toHHMMString(wtShiftPastArr));

        //----- Add the current day values -----
        wtValue += IntRange.getSumLength(wtShiftArr);
        wtPastValue += IntRange.getSumLength(wtShiftPastArr);
        // Break and presence count only where they fall inside this shift's own work intervals.
        breakValue += IntRange.getSumLength(IntRange.cross(wtShiftArr, empDayData.breakArr));
        presenceValue += IntRange.getSumLength(IntRange.cross(wtShiftArr, empDayData.presenceArr));

        //----- Steal a part of the next day if there is last WT-interval with right bound at midnight -----
        if (   empDayData.wtArr != null && empDayData.wtArr.size() > 0
               && empDayData.wtArr.get(empDayData.wtArr.size()-1).right == 1439
               && dayIndex < empData.size()-1) {

          EmpDayData nextEmpDayData = empData.get(dayIndex+1);

          if (nextEmpDayData.wtArr != null && nextEmpDayData.wtArr.size() > 0
              && nextEmpDayData.wtArr.get(0).left == 0) {
            wtShiftArr = new ArrayList<IntRange>();
            wtShiftArr.add(nextEmpDayData.wtArr.get(0));

            wtShiftPastArr = null;
            // Same past rule as above, evaluated for the next day's index.
            if (nowDayIndex == -1 || dayIndex+1 < nowDayIndex) {
              wtShiftPastArr = wtShiftArr;
            } else if (dayIndex+1 == nowDayIndex) {
              wtShiftPastArr = IntRange.cross(new IntRange(0, getMinutes(nowLimit)), wtShiftArr);
            }
            if (debug)
              log("next day: wtShiftArr=" + IntRange.toHHMMString(wtShiftArr) + ", wtShiftPastArr=" + IntRange.toHHMMString(wtShiftPastArr));

            //----- Add the next day value to the value for current day -----
            wtValue += IntRange.getSumLength(wtShiftArr);
            wtPastValue += IntRange.getSumLength(wtShiftPastArr);
            breakValue += IntRange.getSumLength(IntRange.cross(wtShiftArr, nextEmpDayData.breakArr));
            presenceValue += IntRange.getSumLength(IntRange.cross(wtShiftArr, nextEmpDayData.presenceArr));
          }
        }

        empDayData.wtDuration = wtValue;
        empDayData.presenceDuration = presenceValue;
        empDayData.breakDuration = breakValue;
        // Absence is past work time without presence, clamped at zero. Example: 480 past minutes
        // with 420 present gives 60 absence; with 30 break minutes the violation is 480 - 30 - 420
        // = 30.
        int r = wtPastValue - presenceValue;
        if (r < 0) r = 0;
        empDayData.absenceDuration = r;
        r = wtPastValue - breakValue - presenceValue;
        if (r < 0) r = 0;
        empDayData.violationDuration = r;
        if (debug)
          log("empId=" + empId + ", dayIndex=" + dayIndex + " => wtDuration=" + empDayData.wtDuration + ", presenceDuration=" + empDayData.presenceDuration
              + ", breakDuration=" + empDayData.breakDuration + ", absenceDuration=" + empDayData.absenceDuration + ", violationDuration=" + empDayData.violationDuration);
      }
    }

    return true;
  }

  //------------ Private ------------
  private void onPass(Date time, LogEventDispatcher.Direction2 dir, int empId) {
    if (debug)
      log("onPass. time=" + time + ", dir=" + dir + ", empId=" + empId);
    Pass lastPass = empToLastPass.get(empId);
    Pass curPass = new Pass();
    curPass.time = time;
    curPass.dir = dir;
    empToLastPass.put(empId, curPass);

    if (lastPass == null)
      return ;
    if (lastPass.dir != LogEventDispatcher.Direction2.IN)
      return ;
    addPresence(empId, lastPass.time, time);
  }
  /**
   * Minute of the day, 0..1439, in the calendar from Common.createCalendar; seconds are dropped.
   */
  private int getMinutes(Date time) {
    Calendar c = Common.createCalendar();
    c.setTime(time);
    int h = c.get(Calendar.HOUR_OF_DAY);
    int m = c.get(Calendar.MINUTE);
    return 60 * h + m;
  }

  /**
   * Splits the span over the days it touches: the first day from minute1, middle days whole, and
   * the last day up to minute2. Both ends must lie within the loaded span, otherwise nothing is
   * added; employees that were not loaded are ignored.
   */
  private void addPresence(int empId, Date time1, Date time2) {
    if (debug)
      log("addPresence. empId=" + empId + ", time1=" + time1 + ", time2=" + time2);
    List<EmpDayData> empData = data.get(empId);
    if (empData == null)
      return ;
    int dayIndex1 = (int)Math.round((Common.truncDate(time1).getTime() - date1ext.getTime()) / 86400000.0);
    if (dayIndex1 < 0 || dayIndex1 >= empData.size())
      return ;

    int dayIndex2 = (int)Math.round((Common.truncDate(time2).getTime() - date1ext.getTime()) / 86400000.0);
    if (dayIndex2 < 0 || dayIndex2 >= empData.size())
      return ;

    int minute1 = getMinutes(time1);
    int minute2 = getMinutes(time2);

    if (debug)
      log("dayIndex1=" + dayIndex1 + ", minute1=" + minute1 + ", dayIndex2=" + dayIndex2 + ", minute2=" + minute2);

    for (int dayIndex = dayIndex1; dayIndex <= dayIndex2; ++dayIndex) {
      EmpDayData day = empData.get(dayIndex);
      if (day.presenceArr == null)
        day.presenceArr = new ArrayList<IntRange>();
      int m1 = (dayIndex == dayIndex1 ? minute1 : 0);
      int m2 = (dayIndex == dayIndex2 ? minute2 : 1439);
      // A new piece starting no later than one minute after the last stored interval ends extends
      // that interval to m2 instead of adding a range. Example: last [480-600] and m1 601 becomes
      // [480-m2].
      if (day.presenceArr.size() > 0 && day.presenceArr.get(day.presenceArr.size()-1).right >= m1 - 1)
        day.presenceArr.get(day.presenceArr.size()-1).right = m2;
      else
        day.presenceArr.add(new IntRange(m1, m2));
    }
  }

  //------------ Public ------------
  public EmpDayData getData(int emp, Date date) {
    List<EmpDayData> l = data.get(emp);

    if (l == null)
      return null;
    int dayIndex = (int)Math.round((Common.truncDate(date).getTime() - date1ext.getTime()) / 86400000.0);

    if (dayIndex < 0 || dayIndex >= l.size()) {
      return null;
    }
    return l.get(dayIndex);
  }

  /**
   * Loads a three-day window around now for one employee and picks which day's figures to show. It
   * prefers the day with a work interval containing now, then one within 60 minutes of now, then a
   * neighbouring day whose shift ends or starts within 60 minutes across midnight. With none of
   * these it shows an empty day of zeros.
   */
  public String getMonExitText(int emp, Date now) {
    Common.truncDate(now);
    Date prevDay = Common.addDaysToDate(now, -1);
    Date nextDay = Common.addDaysToDate(now, 1);
    Collection<Integer> emps = new ArrayList<Integer>();
    emps.add(emp);

    if (!load(emps, now, now, now))
      return Common.getStr("Common.genericInternalError");

    //----- Try finding the day to show -----

    //--- Is now a current work day ?
    EmpDayData dayToShow = null;

    EmpDayData prevData = getData(emp, prevDay);
    EmpDayData todayData = getData(emp, now);
    int nowMinute = getMinutes(now);
    EmpDayData nextData = getData(emp, nextDay);

    //--- Will the work interval at midnight show for today ?
    boolean firstWtIntervalFromPrevDay = false; // always false if prevData is null

    // True when today's first interval continues yesterday's last one; that interval is then
    // attributed to yesterday.
    if (   todayData.wtArr != null && todayData.wtArr.size() > 0 && todayData.wtArr.get(0).left == 0
        && prevData != null && prevData.wtArr != null && prevData.wtArr.size() > 0 && prevData.wtArr.get(prevData.wtArr.size()-1).right == 1439)
      firstWtIntervalFromPrevDay = true;

    if (dayToShow == null && todayData.wtArr != null) { // first pass: current day
      for (int i = (firstWtIntervalFromPrevDay) ? 1 : 0; i < todayData.wtArr.size(); ++i) { // skip the interval that belongs to the previous day
        if (todayData.wtArr.get(i).contains(nowMinute))
          dayToShow = todayData;
      }
    }
    if (dayToShow == null && firstWtIntervalFromPrevDay && todayData.wtArr.get(0).contains(nowMinute)) // midnight work interval case (spans two days)
      dayToShow = prevData;

    if (dayToShow == null && todayData.wtArr != null) { // second pass: current day +/- 60 minutes
      for (int i = (firstWtIntervalFromPrevDay) ? 1 : 0; i < todayData.wtArr.size(); ++i) { // skip the interval that belongs to the previous day
        IntRange r = todayData.wtArr.get(i);
        // Widens each interval by an hour on both sides; the bounds may fall outside 0..1439, and
        // contains only compares them.
        r = new IntRange(r.left - 60, r.right + 60);
        if (r.contains(nowMinute))
          dayToShow = todayData;
      }
    }
    if (dayToShow == null && firstWtIntervalFromPrevDay) { // midnight work interval case (spans two days) +/- 60 minutes
      IntRange r = todayData.wtArr.get(0);
      // Only the end is widened; the start stays at midnight because earlier minutes belong to
      // yesterday.
      r = new IntRange(0, r.right + 60);
      if (r.contains(nowMinute))
        dayToShow = prevData;
    }

    if (dayToShow == null && prevData != null && prevData.wtArr != null && prevData.wtArr.size() > 0)
      if (1440 - prevData.wtArr.get(prevData.wtArr.size()-1).right + nowMinute <= 60)
        dayToShow = prevData;
    if (dayToShow == null && nextData != null && nextData.wtArr != null && nextData.wtArr.size() > 0)
      if (1440 - nowMinute + nextData.wtArr.get(0).left <= 60)
        dayToShow = nextData;

    if (dayToShow == null)
      dayToShow = new EmpDayData(); // default empty day

    // Break minutes minus absence minutes, clamped at zero.
    int breakRemain = dayToShow.breakDuration - dayToShow.absenceDuration;
    if (breakRemain < 0) breakRemain = 0;

    // breakRemain may be formatted in red
    String normalFontOpen = "<font size=+2>";
    String normalFontClose = "</font>";
    String redFontOpen = normalFontOpen;
    String redFontClose = normalFontClose;
    // The last row turns red when no break remains on a day that has work time.
    if (breakRemain == 0 && dayToShow.wtDuration > 0) {
      redFontOpen = "<font size=+2 color=red>";
      redFontClose = "</font>";
    }

    // Four rows, each a label and a value formatted as HH:MM.
    return String.format("<html><body><table><tr><td>%s%s%s</td><td>%s%s%s</td></tr><tr><td>%s%s%s</td><td>%s%s%s</td></tr><tr><td>%s%s%s</td><td>%s%s%s</td></tr><tr><td>%s%s%s</td><td>%s%s%s</td></tr></table></body></html>",
        normalFontOpen, Common.getStr("Misc.Leroy.Mon.Wt"), normalFontClose, normalFontOpen, IntRange.formatHHMM(dayToShow.wtDuration), normalFontClose,
        normalFontOpen, Common.getStr("Misc.Leroy.Mon.Break"), normalFontClose, normalFontOpen, IntRange.formatHHMM(dayToShow.breakDuration), normalFontClose,
        normalFontOpen, Common.getStr("Misc.Leroy.Mon.Absence"), normalFontClose, normalFontOpen, IntRange.formatHHMM(dayToShow.absenceDuration), normalFontClose,
        redFontOpen, Common.getStr("Misc.Leroy.Mon.BreakRemain"), redFontClose, redFontOpen, IntRange.formatHHMM(breakRemain), redFontClose);
  }
}
