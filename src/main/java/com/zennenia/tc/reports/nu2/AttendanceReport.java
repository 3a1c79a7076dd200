/*
 * Produces a spreadsheet of attendance per employee and per day over a chosen date range. execute
 * checks the date range and the start/end threshold times from the parameter panel, then starts
 * the report. generateReport loads the visible employees as one row each for the first day,
 * repeats that block for every further day, and parses log passes inside the range at perimeter
 * access points. Each pass goes through the log filter into logEventAdapter, which updates the
 * matching row's earliest entry and latest exit. The rows are then flagged against the thresholds,
 * sorted as the panel asks, and written through the spreadsheet writer.
 */
package com.zennenia.tc.reports.nu2;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.logdb.LogEventAdapter;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.logdb.LogFilter;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.personal.EmpSetTools;
import com.zennenia.tc.reports.fw.DeviceOverviewData;
import com.zennenia.tc.reports.fw.PersonalAction;
import com.zennenia.tc.reports.fw.Reporter;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.users.ActiveUser;

import java.io.IOException;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class AttendanceReport extends Report {

  /**
   * Progress uses a 0 to 100 scale. The log parser and the flagging and writing loops each map
   * their fraction of work done into this range.
   */
  public static final double progressMin = 0;
  public static final double progressMax = 100;

  private AttendanceReportParamPanel reportParamPanel=null;

  private HashMap<Integer, String> depToName = new HashMap<Integer, String>();
  /**
   * Rows are stored in day blocks: positions d*empCount up to d*empCount+empCount-1 hold day d,
   * counting from 0, with employees in the same order every day. findRow depends on this layout
   * until sortData reorders the vector.
   */
  private Vector<AttendanceData> data= new Vector<AttendanceData>();
  /**
   * Size of one day block, fixed once personnel loading ends. It is zero when no employee passes
   * the filters.
   */
  private int empCount = 0;

  private Date startDate=null;
  private Date endDate=null;

  ApMask apMask;

  private class AttendanceData {
    public int id = -1;
    public Date date = null;
    public String name = null;
    public String dep = null;
    public Date firstIn = null;
    public Date lastOut = null;
    public String attendance = null;

    /**
     * Shallow copy that shares the Date references. This is sound here because the code only
     * reassigns these fields and never changes a Date in place.
     */
    AttendanceData makeCopy () {
      AttendanceData newAttData = new AttendanceData();
      newAttData.id = id;
      newAttData.name = name;
      newAttData.dep = dep;
      newAttData.date = date;
      newAttData.firstIn = firstIn;
      newAttData.lastOut = lastOut;
      newAttData.attendance = attendance;
      return newAttData;
    }
  }

  Vector<AttendanceData> copy(Vector<AttendanceData> xData) {
    Vector<AttendanceData> data= new Vector<AttendanceData>();
    data.clear();
    for (AttendanceData x: xData){
      data.add(x.makeCopy());
    }
    return data;
  }

  /**
   * Each constant supplies the text appended to a row's attendance column; the two timely
   * constants give an empty string.
   */
  public enum Attendance {

    ABSENT {
      @Override
      public String toReportStr() {
        return Common.getStr("AttendanceReportParamPanel.Check.NoEvent");
      }
    },

    NO_APPEAR {
      @Override
      public String toReportStr() {
        return Common.getStr("AttendanceReportParamPanel.Check.NoIn");
      }
    },

    EARLY_APPEAR {
      @Override
      public String toReportStr() {
        return Common.getStr("AttendanceReportParamPanel.Check.EarlyIn");
      }
    },

    TIMELY_APPEAR {
      @Override
      public String toReportStr() {
        return "";
      }
    },

    LATER_APPEAR {
      @Override
      public String toReportStr() {
        return Common.getStr("AttendanceReportParamPanel.Check.LaterIn");
      }
    },

    NO_LEAVING {
      @Override
      public String toReportStr() {
        return Common.getStr("AttendanceReportParamPanel.Check.NoOut");
      }
    },

    EARLY_LEAVING {
      @Override
      public String toReportStr() {
        return Common.getStr("AttendanceReportParamPanel.Check.EarlyOut");
      }
    },

    TIMELY_LEAVING {
      @Override
      public String toReportStr() {
        return "";
      }
    },

    LATER_LEAVING {
      @Override
      public String toReportStr() {
        return Common.getStr("AttendanceReportParamPanel.Check.LaterOut");
      }
    };

    public abstract String toReportStr();
  }

  public ReportParamPanel createReportParamPanel() {
    return new AttendanceReportParamPanel();
  }

  public void execute(ReportParamPanel xReportParamPanel)
  {
    if (!(xReportParamPanel instanceof AttendanceReportParamPanel)) {
      Common.error(MainWindow.get(),Common.getStr("Common.genericInternalError"));
      return;
    }
    reportParamPanel=(AttendanceReportParamPanel)xReportParamPanel;

    startDate = reportParamPanel.getDatetime1();

    if (startDate==null || reportParamPanel.getDatetime2()==null || reportParamPanel.getDatetime2().before(startDate)) {
      Common.info(MainWindow.get(),Common.getStr("AttendanceReport.IncorrectDateRange"));
      return;
    }
    // endDate is midnight at the start of the day after the chosen end, so the range excludes its
    // upper bound. For example, an end on the 5th runs up to 00:00 on the 6th.
    endDate = Common.truncDate(Common.addDaysToDate(reportParamPanel.getDatetime2(), 1));

    // These thresholds are built on the start day only to check that both times parse and that the
    // end is not before the start. The per-row thresholds are rebuilt later on each row's own
    // date.
    Date threshold1 = Common.createDate(startDate, reportParamPanel.getStartTime(), false);
    Date threshold2 = Common.createDate(startDate, reportParamPanel.getEndTime(), false);

    if (threshold1==null || threshold2==null || threshold2.before(threshold1)) {
      Common.info(MainWindow.get(),Common.getStr("AttendanceReport.IncorrectThreshold"));
      return;
    }

    setProgressValue(progressMin);
    setCancelable(true,null);
    setTextFieldVisible(true);
    clearLog();
    setCloseAfterCompletion(true);
    start();

    reportParamPanel=null;
    xlsFree();
  }

  private void onInitEmp(ResultSet xItem, Set<Integer> xFilterSet) throws ReportingException {
    try {
      int id=xItem.getInt("ID");
      String name = Common.bytesToStr(xItem.getBytes("NAME"));
      String type = xItem.getString("TYPE");
      // A department row only records its name, and only when it falls inside the accessible set.
      // Every row that is not an employee stops at the next check.
      boolean isEmp="EMP".equals(type);
      boolean isDep="DEP".equals(type);
      if (isDep){
        if (xFilterSet!=null && !xFilterSet.contains(id))
          return;
        depToName.put(id, name);
      }
      if (!isEmp)
        return;
      if (!reportParamPanel.getEmpFilter().isFiltered(id))
        return;
      int parentId = xItem.getInt("PARENT_ID");
      if (xFilterSet!=null && !xFilterSet.contains(parentId))
        return;
      AttendanceData x = new AttendanceData();
      x.id=id;
      x.name=name;
      x.date= startDate;
      // Employees directly under the root get an empty department. Because depToName fills in the
      // order rows arrive, an employee whose department was not recorded before it (or at all)
      // gets "???".
      if (parentId == 0)
        x.dep = "";
      else {
        String depName = depToName.get(parentId);
        x.dep = (depName == null) ? "???" : depName;
      }
      data.add(x);
    } catch (Exception e) {
      throw new ReportingException(e.toString());
    }
  }

  protected void generateReport() throws XlReportWriter.EndRequest, ReportingException, IOException {
    try {
      // When the user has a department restriction, only departments in the accessible set, and
      // employees whose parent is in that set, are kept. Null means no restriction.
      final Set<Integer> xFilterSet=(ActiveUser.getUser().isDepRestriction())?ActiveUser.getUser().getAccessableDepSet():null;
      Reporter.doForAllPersonal("ID, NAME, TYPE, PARENT_ID", new PersonalAction() {
        public void onPersonalItem(ResultSet xItem) throws ReportingException {
          onInitEmp(xItem,xFilterSet);
        }
      });
    } catch (ReportingException xE) {
      Common.logException(xE);
      Common.error(MainWindow.get(),Common.getStr("Common.errorAccessingDb"));
      return;
    }
    empCount = data.size();
    int dayNumber = 1;
    long daysCount = Common.getDaysCount(startDate, endDate);

    // temp snapshots the first-day block before the loop, so each pass copies exactly empCount
    // rows rather than the growing vector. Example: with 3 employees and getDaysCount returning 4,
    // three copies dated start+1 to start+3 are added, giving 12 rows.
    Vector<AttendanceData> temp = copy(data);
    if(daysCount>0){
      for (long i = 1; i<daysCount; i++) {
        Vector<AttendanceData> xAttData= copy(temp);
        Date date = Common.addDaysToDate(startDate, dayNumber);
        for (AttendanceData x: xAttData)
          x.date = date;
        dayNumber++;
        data.addAll(xAttData);
      }
    }
    DeviceOverviewData xDeviceOverviewData=new DeviceOverviewData();
    apMask=xDeviceOverviewData.getPerimiterApMask();
    // prepare the log filter
    Set<Integer> xSet=null;
    // The employee set is narrowed only when the panel's filter is active, after passing through
    // EmpSetTools.removeAllParents. Null leaves the log fetch unrestricted by employee.
    if (reportParamPanel.getEmpFilter().isActive()) {
      xSet=new HashSet<Integer>(reportParamPanel.getEmpFilter().getIdSetIfActive());
      EmpSetTools.removeAllParents(xSet);
    }

    LogFilter xLogFilter=new LogFilter();
    xLogFilter.setLogEventDispatcher(logEventAdapter);
    xLogFilter.setEmpIdSet(xSet);
    xLogFilter.setDateBegin(startDate);
    xLogFilter.setDateEnd(endDate);
    xLogFilter.loadFilter("ATTENDANCE_REPORT");
    DbLogParser xDbLogParser=new DbLogParser();
    xDbLogParser.setDateRange(startDate,endDate);
    xDbLogParser.setProgressDialog(this, progressMin, progressMax);
    xDbLogParser.setFetchEmpIdSet(xSet);
    xDbLogParser.setFetchEmpId0(false);
    xDbLogParser.setFetchApIdSet(apMask);
    xDbLogParser.setFetchApId0(false);
    // Parsed events go to the log filter, which forwards them to logEventAdapter. Records with
    // employee id 0 or access point 0 are not fetched, and access points are limited to the
    // perimeter mask.
    xDbLogParser.setEventDispatcher2(xLogFilter);
    try {
      xDbLogParser.parse();
    } catch (Exception xE) {
      Common.logException(xE);
      setTextFieldVisible(true);
      addLogLine(String.format(Common.getStr("report.common.failedToParseLogs"),xE.toString()));
      setCloseAfterCompletion(false);
      return;
    }

    // Flagging and sorting must come after parsing, because findRow relies on the day-block order
    // that sortData rearranges.
    updateAttendanceByPassesInData();

    sortData();
    // output the result
    dumpResult();
  }

  private void sortData() {
    Comparator<AttendanceData> comparator = null;
    if (reportParamPanel.isSortByDate()){
        comparator = new Comparator<AttendanceData>() {
        @Override
        public int compare(AttendanceData x1, AttendanceData x2) {
          // Sorts by date, then department, then name. If both sort options are set, the student
          // comparator below replaces this one; with neither set, rows keep their day-block order.
          int compareByDate = x1.date.compareTo(x2.date);
          int compareByDep = x1.dep.compareTo(x2.dep);
          if (compareByDep == 0) compareByDep = x1.name.compareTo(x2.name);
          if (compareByDate == 0) compareByDate = compareByDep;
          return compareByDate;
        }
      };
    }
    if (reportParamPanel.isSortByStudent()){
        comparator = new Comparator<AttendanceData>() {
        @Override
        public int compare(AttendanceData x1, AttendanceData x2) {
          int compareByDep = x1.dep.compareTo(x2.dep);
          int compareByName = x1.name.compareTo(x2.name);
          if (compareByName == 0) compareByName = x1.date.compareTo(x2.date);
          if (compareByDep == 0) compareByDep = compareByName;
          return compareByDep;
        }
      };
    }
    if (comparator != null) Collections.sort(data, comparator);
  }

  /**
   * Flags are appended in a fixed order, separated by "; ", so a single row can carry both a late
   * entry and an early exit. A row with neither entry nor exit gets only the absent flag when that
   * check is on; otherwise it falls through to the separate no-in and no-out checks. An entry
   * exactly at the start time counts as neither early nor late.
   */
  private void updateAttendanceByPassesInData () {
    Attendance xAttendance = null;
    String time1 = reportParamPanel.getStartTime();
    String time2 = reportParamPanel.getEndTime();
    double percentage;
    int iProcessed=0;
    for (AttendanceData x: data) {
      if (toBeTerminated()) return;
      percentage= (double)iProcessed/data.size();
      setProgressValue(progressMin+(progressMax-progressMin)*percentage);
      iProcessed++;

      // Thresholds are built on the row's own date, so an entry on the 3rd is compared with the
      // start time on the 3rd. Example: with a start of 08:00, a first entry at 07:50 is flagged
      // early and one at 08:10 is flagged late.
      Date startTime = Common.createDate(x.date, time1, false);
      Date endTime = Common.createDate(x.date, time2, false);

      if ((x.firstIn == null) && (x.lastOut == null) && (reportParamPanel.isNoEventCheckSelected())) {
        if (x.attendance == null) x.attendance = Attendance.ABSENT.toReportStr();
        else x.attendance = x.attendance + "; " + Attendance.ABSENT.toReportStr();
        continue;
      }

      if ((x.firstIn == null) && (reportParamPanel.isNoInCheckSelected())) {
        if (x.attendance == null) x.attendance = Attendance.NO_APPEAR.toReportStr();
        else x.attendance = x.attendance + "; " + Attendance.NO_APPEAR.toReportStr();
      }
      if ((x.firstIn != null) && (x.firstIn.before(startTime)) && (reportParamPanel.isEarlyInCheckSelected())) {
        if (x.attendance == null) x.attendance = Attendance.EARLY_APPEAR.toReportStr();
        else x.attendance = x.attendance + "; " + Attendance.EARLY_APPEAR.toReportStr();
      }
      if ((x.firstIn != null) && (x.firstIn.after(startTime)) && (reportParamPanel.isLaterInCheckSelected())) {
        if (x.attendance == null) x.attendance = Attendance.LATER_APPEAR.toReportStr();
        else x.attendance = x.attendance + "; " + Attendance.LATER_APPEAR.toReportStr();
      }
      if ((x.lastOut == null) && (reportParamPanel.isNoOutCheckSelected())) {
        if (x.attendance == null) x.attendance = Attendance.NO_LEAVING.toReportStr();
        else x.attendance = x.attendance + "; " + Attendance.NO_LEAVING.toReportStr();
      }
      if ((x.lastOut != null) && (x.lastOut.before(endTime)) && (reportParamPanel.isEarlyOutCheckSelected())) {
        if (x.attendance == null) x.attendance = Attendance.EARLY_LEAVING.toReportStr();
        else x.attendance = x.attendance + "; " + Attendance.EARLY_LEAVING.toReportStr();
      }
      if ((x.lastOut != null) && (x.lastOut.after(endTime)) && (reportParamPanel.isLaterOutCheckSelected())) {
        if (x.attendance == null) x.attendance = Attendance.LATER_LEAVING.toReportStr();
        else x.attendance = x.attendance + "; " + Attendance.LATER_LEAVING.toReportStr();
      }
      }
  }

  private void dumpResult()
      throws ReportingException, XlReportWriter.EndRequest, IOException
  {
    boolean bSortedMethod = reportParamPanel.isSortByDate();

    xlsBegin("attendance");

    xlsWriter().beginRow("HEAD");
    xlsWriter().setValue("CREATION",Common.dateToStr(new Date()));
    xlsWriter().setValue("TIME1",Common.dateToStrNoTime(startDate));
    // endDate is the day after the chosen end, so one day is subtracted here to print the end date
    // the user selected.
    xlsWriter().setValue("TIME2",Common.dateToStrNoTime(Common.addDaysToDate(endDate, -1)));
    xlsWriter().setValue("START",reportParamPanel.getStartTime());
    xlsWriter().setValue("END",reportParamPanel.getEndTime());
    xlsWriter().endRow();

    // HEAD1/ROW1 are the date-sorted layout and HEAD2/ROW2 are used otherwise; the choice depends
    // only on isSortByDate.
    xlsWriter().beginRow(bSortedMethod?"HEAD1":"HEAD2");
    xlsWriter().endRow();
    double percentage;
    double iProcessed=0;
    for (AttendanceData x: data) {
      if (toBeTerminated()) return;
      percentage= iProcessed/data.size();
      setProgressValue(progressMin+(progressMax-progressMin)*percentage);
      iProcessed++;
      String noInBrackets = Common.getStr("common.noInBrackets");
      xlsWriter().beginRow(bSortedMethod?"ROW1":"ROW2");
      xlsWriter().setValue("DATE",x.date != null ? Common.dateToStrNoTime(x.date) : noInBrackets);
      xlsWriter().setValue("DEP",x.dep);
      xlsWriter().setValue("NAME",x.name);
      xlsWriter().setValue("ATTENDANCE", (x.attendance != null) ? x.attendance : "");
      xlsWriter().setValue("FIRST_IN",x.firstIn != null ? Common.timeToStr(x.firstIn) : noInBrackets);
      xlsWriter().setValue("LAST_OUT",x.lastOut != null ? Common.timeToStr(x.lastOut) : noInBrackets);
      xlsWriter().endRow();
    }

    xlsEnd(true);
  }

  LogEventAdapter logEventAdapter = new LogEventAdapter()
  {
    public void on2PassDetected2(Date xDate, long frameTs, int iDev, LogEventDispatcher.Direction2 eDirection, int eReason, int alkoValue, int iEmp, byte[] bKey)
    {
      // Passes for employees or days not present in data are dropped. IN passes keep the earliest
      // time and OUT passes keep the latest, each tracked independently of the other.
      AttendanceData data = findRow(iEmp, xDate);
      if (data == null) return;
      if (data.firstIn == null) {
        if (eDirection == LogEventDispatcher.Direction2.IN) data.firstIn = xDate;
      } else if (eDirection == LogEventDispatcher.Direction2.IN && data.firstIn.after(xDate)) data.firstIn = xDate;
      if (data.lastOut == null) {
        if (eDirection == LogEventDispatcher.Direction2.OUT) data.lastOut = xDate;
      } else if (eDirection == LogEventDispatcher.Direction2.OUT && data.lastOut.before(xDate)) data.lastOut = xDate;
    }
  };

  private AttendanceData findRow(int iEmp, Date date) {
    if (data == null) return null;
    // Jumps to the start of the day's block, then scans at most empCount rows for the employee id.
    // Running past the end of the vector, as happens for a date beyond the range, returns null.
    int base = getIdxByDay(date);
    if (base == -1) return null;
    for (int i = base; i < base + empCount; i++) {
      if (i >= data.size()) return null;
      if (data.get(i).id == iEmp) return data.get(i);
    }
    return null;
  }

  private int getIdxByDay(Date date) {
    try {
      // Multiplies the day offset from the start by the block size. For example, with 5 employees
      // an event two days after the start gives index 10. Converting through a string makes a
      // value beyond int range throw, which yields -1 and therefore no row.
      long daysCount = Common.getDaysCount(startDate, date)*empCount;
      return Integer.parseInt(Long.toString(daysCount));
    }  catch (Exception x) {
      Common.logException(x);
      return -1;
    }
  }

  /**
   * Enabled by either the configuration flag or the school module licence; one of them is enough.
   */
  public static boolean isReportEnabled() {
    return (Configuration.get().getValueBoolean("EnableAttendanceReport"))
        || (ModuleManager.get().getBool(LicenceField.MODULE_SCHOOL));
  }
}
