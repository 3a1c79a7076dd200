/*
 * Turns pass events from the log database into per-employee daily summaries of first in, last out
 * and worked time over a date range. The constructor creates one empty bucket per calendar day.
 * prepareData first fills the buckets through the log parser callback, then folds each bucket into
 * a DayPassEvent for every employee in the set. getDayPassEvent reads those results, so
 * prepareData must run first. Both maps key days by an index counted from the truncated start
 * date.
 */
package com.zennenia.tc.reports.nu2.workuniversallitereport;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.repository.DeviceRepository;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.logdb.LogEventAdapter;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.workuniversal.LogLine;
import com.zennenia.tc.reports.workuniversal.PassInfo;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.tools.DateUtils;

import java.sql.SQLException;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.NullMarked;

@NullMarked
public class WorkUniversalLiteParser {
  /**
   * Passes of other employees are dropped in the callback, and summaries are built only for these
   * ids.
   */
  private final Set<Integer> empSet;
  /**
   * Day index to that day's log lines, in the order they were added.
   */
  private final HashMap<Integer, Vector<LogLine>> logLinesByDays = new HashMap<>();
  /**
   * Employee id to day index to that day's summary.
   */
  private final Map<Integer, Map<Integer, DayPassEvent>> dayPassHolder = new HashMap<>();
  private final Date startDate;
  private final Date endDate;
  private LogEventAdapter logEventAdapter;

  private final DeviceRepository deviceRepository;

  public WorkUniversalLiteParser(Date startDate, Date endDate, Set<Integer> empSet) {
    this.empSet = empSet;
    this.startDate = startDate;
    this.endDate = endDate;
    deviceRepository = RepositoryProvider.getInstance().getRepository(DeviceRepository.class);
    initLogEventAdapter();
    // The adapter only files passes into days already present as keys, so the buckets must exist
    // before parsing.
    initLogLinesByDays();
  }

  private void initLogEventAdapter() {
    logEventAdapter = new LogEventAdapter() {
      @Override
      public void on2PassDetected2(Date date, long frameTs, int iDev, LogEventDispatcher.Direction2 eDirection,
          int eReason, int alkoValue, int iEmp, byte[] bKey) {
        if (!empSet.contains(iEmp)) {
          return;
        }

        Calendar calLog = Common.createCalendar();
        calLog.setTime(date);

        // Rebuilds each bucket's date from the truncated start and compares year, month and day; a
        // pass outside the range matches none and is discarded.
        for (int dayIndex : logLinesByDays.keySet()) {
          Calendar calDay = Common.createCalendar();
          calDay.setTime(Common.truncDate(startDate));
          calDay.add(Calendar.DAY_OF_MONTH, dayIndex);

          if (calDay.get(Calendar.YEAR) == calLog.get(Calendar.YEAR) && calDay.get(Calendar.MONTH) == calLog.get(Calendar.MONTH) && calDay.get(Calendar.DAY_OF_MONTH) == calLog.get(Calendar.DAY_OF_MONTH)) {
            logLinesByDays.get(dayIndex).add(new LogLine(iEmp, date, new PassInfo(iDev, eDirection, eReason, bKey)));
            break;
          }
        }
      }
    };
  }

  private void initLogLinesByDays() {
    logLinesByDays.clear();
    // Whole days between the truncated dates plus one, so both ends count: the same day gives 1
    // bucket, an end two days later gives 3.
    int totalDays = (int) TimeUnit.DAYS.convert(Common.truncDate(endDate).getTime() - Common.truncDate(startDate).getTime(), TimeUnit.MILLISECONDS) + 1;
    for (int dayIndex = 0; dayIndex < totalDays; dayIndex++) {
      logLinesByDays.put(dayIndex, new Vector<>());
    }
  }

  public void prepareData() throws SQLException, DbLogParser.DbLogParserException, ReportingException {
    parseDataFromDb();
    buildDayPassHolder();
  }

  private void parseDataFromDb() throws SQLException, DbLogParser.DbLogParserException, ReportingException {

    List<Integer> devicesIdList = deviceRepository.getDevicesId();
    // Masks every device id from the repository so passes at any device are fetched.
    ApMask apMask = new ApMask();
    for (Integer deviceId : devicesIdList) {
      apMask.set(deviceId);
    }

    long millisDiff = endDate.getTime() - startDate.getTime();
    int iDaysCount = (int) TimeUnit.DAYS.convert(millisDiff, TimeUnit.MILLISECONDS) + 1;

    Calendar cal = Common.createCalendar();
    cal.setTime(Common.truncDate(startDate));

    // One marker line per day without employee and pass info
    for (int dayNumber = 0; dayNumber < iDaysCount; dayNumber++) {
      Date day = DateUtils.addDaysToDate(cal.getTime(), dayNumber);
      // Markers carry employee 0 and no pass info, so logToDayPassEvent skips them.
      addLogLine(dayNumber, new LogLine(0, day, null));
    }

    DbLogParser xDbLogParser = new DbLogParser();
    xDbLogParser.setDateRange(startDate, endDate);
    xDbLogParser.setFetchEmpIdSet(empSet);
    xDbLogParser.setFetchEmpId0(false);
    xDbLogParser.setFetchApIdSet(apMask);
    xDbLogParser.setFetchApId0(false);
    xDbLogParser.setEventDispatcher2(logEventAdapter);
    xDbLogParser.parse();
  }

  private void addLogLine(int iDayNumber, LogLine xLogLine) {
    // Creates a missing bucket so the add below has a list to append to.
    logLinesByDays.computeIfAbsent(iDayNumber, k -> new Vector<>());
    logLinesByDays.get(iDayNumber).add(xLogLine);
  }

  private void buildDayPassHolder() {
    dayPassHolder.clear();
    for (Map.Entry<Integer, Vector<LogLine>> dayEntry : logLinesByDays.entrySet()) {
      int day = dayEntry.getKey();
      Vector<LogLine> dayLogs = dayEntry.getValue();
      // Every employee gets an entry for every day, holding empty strings when there were no
      // passes.
      for (int empId : empSet) {
        DayPassEvent event = logToDayPassEvent(dayLogs, empId);
        dayPassHolder.computeIfAbsent(empId, k -> new HashMap<>()).put(day, event);
      }
    }
  }

  // Pairs IN/OUT passes of one employee into intervals: first IN, last OUT and summed time
  private DayPassEvent logToDayPassEvent(Vector<LogLine> dayLogs, int empId) {
    Integer firstIn = null;
    Integer lastOut = null;
    Integer currentIn = null;
    Integer currentOut = null;
    boolean hasInterval = false;
    int totalSeconds = 0;
    // Pairs passes in vector order: a repeated IN while an interval is open is ignored, a repeated
    // OUT moves its end to the newer OUT, and an OUT with no open IN only sets the last out time.
    for (LogLine log : dayLogs) {
      if (log.empId == empId && log.passInfo != null) {
        LocalTime time = log.date.toInstant().atZone(ZoneId.systemDefault()).toLocalTime();
        int second = time.toSecondOfDay();

        if (log.passInfo.direction == LogEventDispatcher.Direction2.IN) {
          if (firstIn == null) {
            firstIn = second;
          }
          if (currentIn == null) {
            currentIn = second;
          } else if (currentOut != null) {
            hasInterval = true;
            totalSeconds += currentOut - currentIn;
            lastOut = currentOut;
            currentIn = second;
            currentOut = null;
          }
        } else if (log.passInfo.direction == LogEventDispatcher.Direction2.OUT) {
          lastOut = second;
          if (currentIn != null) {
            currentOut = second;
          }
        }
      }
    }
    // Closes the last interval; a trailing IN without an OUT adds nothing.
    if (currentIn != null && currentOut != null) {
      hasInterval = true;
      totalSeconds += currentOut - currentIn;
      lastOut = currentOut;
    }
    // Integer division drops leftover seconds; missing values become empty strings.
    String inTime = (firstIn != null) ? DateUtils.minutesIntToString(firstIn / 60) : "";
    String outTime = (lastOut != null) ? DateUtils.minutesIntToString(lastOut / 60) : "";
    String totalTime = hasInterval ? DateUtils.minutesIntToString(totalSeconds / 60) : "";
    return new DayPassEvent(inTime, outTime, totalTime);
  }

  /**
   * Day is the index counted from the truncated start date.
   */
  public DayPassEvent getDayPassEvent(int day, int empId) {
    Map<Integer, DayPassEvent> dayMap = dayPassHolder.get(empId);
    return dayMap.get(day);
  }
}
