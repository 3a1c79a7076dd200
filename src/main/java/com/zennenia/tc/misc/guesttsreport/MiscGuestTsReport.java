/*
 * Builds a spreadsheet of guest card visits. It loads available guest cards that match the
 * employee filter, collects their IN and OUT passes through the configured access points from the
 * event log, and loads the guest bindings (person, comment, company rules) active around the
 * report period. execute checks the parameters and calls start(); generateReport does the work,
 * reading the parameter panel stored in a field. For each card, passes and bindings are sorted by
 * time and walked together so each entry is paired with the next exit. The rows are grouped into
 * sections by the card name stripped of trailing digits and spaces, then sorted and written with
 * hours, intervals and a section total.
 */
package com.zennenia.tc.misc.guesttsreport;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.logdb.LogEventAdapter;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.users.ActiveUser;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

/**
 * Guest time sheet report.
 */
public class MiscGuestTsReport extends Report {
  /**
   * Parameters of the current run; execute sets this before start(), generateReport reads it
   * throughout, and execute sets it back to null afterwards.
   */
  private MiscGuestTsReportParamPanel reportParamPanel = null;

  ///////////////////////////////////////////////////////////////////////////////////////////////

  private class Pass implements Comparable<Pass> {
    /**
     * One IN or OUT passage of a card taken from the log parser: its time, direction and the
     * access point (device) number reported for it.
     */
    public Date time;
    public LogEventDispatcher.Direction2 dir;
    public int ap;

    @Override
    public int compareTo(Pass o) {
      // Orders passes by time so generateReport can walk them in time order; a null time on either
      // side makes the pair compare equal.
      if (time == null || o == null || o.time == null) return 0;
      return time.compareTo(o.time);
    }

    @Override
    public String toString() {
      return "Pass[time="+time+",dir="+dir+",ap="+ap+"]";
    }
  }

  /**
   * Time range during which a card was issued to a guest, with the guest's name, comment and
   * comma-joined company (access rule) names; date2 null means the binding is still open.
   */
  private class Binding implements Comparable<Binding> {
    public Date date1;
    public Date date2;
    public String companyName;
    public String personName;
    public String comment;
    /**
     * True when the binding passes the company filter: any of its named rules is in the selected
     * set, no set is given, or it has no company name at all.
     */
    public boolean companyNameFiltered;

    @Override
    public int compareTo(Binding o) {
      // Bindings are sorted by start time; generateReport relies on this order to move through
      // them with a single forward index.
      if (date1 == null || o == null || o.date1 == null) return 0;
      return date1.compareTo(o.date1);
    }

    @Override
    public String toString() {
      return "Binding[date1="+date1+",date2="+date2+",companyName="+companyName+",personName="+personName+",comment="+comment+",companyNameFiltered="+companyNameFiltered+"]";
    }
  }

  /**
   * Everything gathered for one guest card: its name, the passes read from the log and the
   * bindings loaded from the database.
   */
  private class CardData {
    public String name;
    public ArrayList<Pass> passes = new ArrayList<>();
    public ArrayList<Binding> bindings = new ArrayList<>();

    //Returns card name without trailing numbers and spaces
    public String getTsName() {
      // Null or empty names are returned unchanged.
      if (name == null || name.length() < 1) return name;
      // Walks back from the last character past digits and spaces, so "Guest 12" gives "Guest" and
      // "Visitor 3 4" gives "Visitor"; a name made only of digits and spaces gives an empty
      // string.
      int trimPos = name.length()-1;
      while (trimPos >= 0 && (name.charAt(trimPos) == ' ' || name.charAt(trimPos) >= '0' && name.charAt(trimPos) <= '9')) trimPos--;
      return name.substring(0, trimPos + 1);
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("CardData. name=["+name+"]\n");
      sb.append("  passes\n");
      for (Pass x : passes) sb.append("    ").append(x.toString()).append("\n");
      sb.append("  bindings\n");
      for (Binding x : bindings) sb.append("    ").append(x.toString()).append("\n");
      return sb.toString();
    }
  }

  /**
   * One output line: entry time and access point, then exit time and access point; date1 or date2
   * stays null for an entry without exit or an exit without entry.
   */
  private class ReportRow {
    public String companyName;
    public String cardName;
    public String personName;
    public String comment;
    public Date date1;
    public int ap1;
    public Date date2;
    public int ap2;
  }

  /**
   * Rows of one report section, keyed in generateReport by the name returned from getTsName.
   */
  private class TsReportRows {
    public ArrayList<ReportRow> rows = new ArrayList<>();
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////

  @Override
  public ReportParamPanel createReportParamPanel() {
    return new MiscGuestTsReportParamPanel();
  }

  @Override
  public void execute(ReportParamPanel xReportParamPanel) {
    // Any other panel type is reported as an internal error and the report does not run.
    if (!(xReportParamPanel instanceof MiscGuestTsReportParamPanel)) {
      Common.error(MainWindow.get(), Common.getStr("Common.genericInternalError"));
      return;
    }
    reportParamPanel = (MiscGuestTsReportParamPanel)xReportParamPanel;
    // Both ends must be set and the start must not be later than the end; equal datetimes are
    // accepted.
    if (reportParamPanel.getDatetime1() == null ||
        reportParamPanel.getDatetime2() == null ||
        reportParamPanel.getDatetime1().after(reportParamPanel.getDatetime2())) {
      Common.info(MainWindow.get(), Common.getStr("ReportsTab.WrongPeriod"));
      return; //to params panel
    }

    // The access points come from the global MISC_GUESTTSAPS setting, not from the panel; an empty
    // mask stops the report here, and generateReport parses the same setting again.
    ApMask reportApMask = new ApMask();
    reportApMask.parseString(Globals.get().getString("MISC_GUESTTSAPS"));
    if (reportApMask.getCount() < 1) {
      Common.info(MainWindow.get(), Common.getStr("MiscGuestTsReport.ApNotSelected"));
      return; //to params panel
    }

    // Progress, cancel and log settings are applied before start(); the panel is already stored in
    // the field so generateReport can read it.
    setProgressValue(0.0);
    setCancelable(true, null);
    setTextFieldVisible(true);
    clearLog();
    setCloseAfterCompletion(true);
    start();

    reportParamPanel = null;

    xlsFree();
    return; //to params panel
  }

  /**
   * Decides whether a row is kept, using only the period start: a row is kept if its exit is on or
   * after that start, or, when it has no exit, if its entry is on or after it. With a period
   * starting March 1, an open entry from February 20 is dropped, while a visit from February 28 to
   * March 1 is kept. A row with neither time is dropped.
   */
  private boolean isRowFilteredByTime(ReportRow rr, Date reportPeriodDate1) {
    if (rr == null || reportPeriodDate1 == null) return false;
    if (rr.date2 == null) {
      if (rr.date1 == null) return false;
      return !rr.date1.before(reportPeriodDate1);
    }
    // The exit alone decides here, so an entry before the period start does not exclude a row that
    // ends inside the period.
    if (rr.date2.before(reportPeriodDate1)) return false;
    return true;
  }

  @Override
  protected void generateReport() throws SQLException, DbLogParser.DbLogParserException, ReportingException,
      XlReportWriter.EndRequest, IOException {
    SqlConnection xConnection = null;
    ResultSet xSqlRes = null;

    //Reading card data from server database with simultaneous checking filter
    Date reportPeriodDate1 = reportParamPanel.getDatetime1();
    Date reportPeriodDate2 = reportParamPanel.getDatetime2();
    //Loading one additional month before the report period
    Calendar xCalSrc = Common.createCalendar();
    xCalSrc.setTime(reportPeriodDate1);
    xCalSrc.add(Calendar.MONTH, -1);
    Date extendedPeriodDate1 = xCalSrc.getTime();

    HashMap<Integer, CardData> cardData = new HashMap<>();
    try {
      xConnection = SqlPool.alloc();
      // Only available guest cards are considered, and each one is kept only if the panel's
      // employee filter accepts its ID.
      xSqlRes = xConnection.query("SELECT ID,NAME FROM PERSONAL WHERE TYPE='EMP' AND EMP_TYPE='GUEST' AND STATUS='AVAILABLE'");
      while (xSqlRes.next()) {
        final int id = xSqlRes.getInt("ID");
        final String name = Common.bytesToStr(xSqlRes.getBytes("NAME"));
        if (reportParamPanel.getEmpFilter().isFiltered(id)) {
          CardData x = new CardData();
          x.name = name;
          cardData.put(id, x);
        }
      }
    } finally {
      SqlPool.release(xConnection);
      xConnection = null;
    }

    // With no cards the run ends with a log message and the window stays open; returning here also
    // keeps the ID lists built below from being empty.
    if (cardData.size() < 1) {
      addLogLine(Common.getStr("MiscGuestTsReport.NoCards"));
      setCloseAfterCompletion(false);
      return;
    }

    //Reading log data
    ApMask reportApMask = new ApMask();
    reportApMask.parseString(Globals.get().getString("MISC_GUESTTSAPS"));

    // cardData is set to null later, so it is not effectively final and the anonymous listener
    // needs this final copy.
    final HashMap<Integer, CardData> cardDataRef = cardData;
    DbLogParser xDbLogParser = new DbLogParser();
    // Events are fetched for the extended range, the selected card IDs and the configured access
    // point mask.
    xDbLogParser.setDateRange(extendedPeriodDate1, reportPeriodDate2);
    xDbLogParser.setFetchEmpIdSet(cardData.keySet());
    xDbLogParser.setFetchEmpId0(false);
    xDbLogParser.setFetchApIdSet(reportApMask);
    xDbLogParser.setFetchApId0(false);
    xDbLogParser.setEventDispatcher2(new LogEventAdapter() {
      @Override
      public void on2PassDetected2(Date xDate, long frameTs, int iDev, LogEventDispatcher.Direction2 eDirection, int eReason, int alkoValue, int iEmp, byte[] bKey) {
        // Only IN and OUT directions are recorded; other directions, and events for cards not in
        // the map, are dropped.
        if (eDirection == LogEventDispatcher.Direction2.IN || eDirection == LogEventDispatcher.Direction2.OUT) {
          CardData cd = cardDataRef.get(iEmp);
          if (cd != null) {
            Pass p = new Pass();
            p.time = xDate;
            p.dir = eDirection;
            p.ap = iDev;
            cd.passes.add(p);
          }
        }
      }
    });
    xDbLogParser.parse();

    //Loading guest bindings from server database
    try {
      // Pairs each loaded binding with its card ID, keyed by binding ID, so the company-name query
      // can find the binding each of its rows belongs to.
      class BindingLoadInfo {
        public int cardId;
        public Binding binding;
      }
      HashMap<Integer, BindingLoadInfo> loadInfo = new HashMap<>();

      xConnection = SqlPool.alloc();

      //Binding data without company names (they are filled in another query)
      StringBuilder sb = new StringBuilder();
      // Builds the comma-separated card ID list used in both IN clauses below.
      for (Integer id : cardData.keySet()) {
        if (sb.length() > 0) sb.append(",");
        sb.append(id);
      }
      // Selects normal bindings that overlap the extended range: created no later than the period
      // end, and either still open or finished no earlier than the extended start.
      xSqlRes = xConnection.query(String.format("SELECT ID,CARD_ID,DATECRE,DATEFIN,NAME,COMMENT FROM GUESTBINDINGS " +
        "WHERE TYPE='NORMAL' AND CARD_ID IN (%s) AND DATECRE<='%s' AND (DATEFIN IS NULL OR DATEFIN>='%s')",
        sb.toString(), Common.formatDatetime(reportPeriodDate2), Common.formatDatetime(extendedPeriodDate1)));
      while (xSqlRes.next()) {
        final int bindingId = xSqlRes.getInt("ID");
        BindingLoadInfo bli = new BindingLoadInfo();
        bli.cardId = xSqlRes.getInt("CARD_ID");
        bli.binding = new Binding();
        bli.binding.date1 = xSqlRes.getTimestamp("DATECRE");
        bli.binding.date2 = xSqlRes.getTimestamp("DATEFIN");
        bli.binding.personName = Common.bytesToStr(xSqlRes.getBytes("NAME"));
        bli.binding.comment = Common.bytesToStr(xSqlRes.getBytes("COMMENT"));
        loadInfo.put(bindingId, bli);
      }

      //Company names
      Set<Integer> ruleIdFilterSet = reportParamPanel.getRulesOrgs();

      // Repeats the same binding selection as a subquery; a binding can have several rule rows,
      // and rows whose rule name is null or empty are skipped below.
      String query = String.format("SELECT BINDING_ID,ID,NAME FROM GUESTRULEBINDINGS LEFT JOIN ACCESSRULES ON GUESTRULEBINDINGS.RULE_ID=ACCESSRULES.ID " +
        "WHERE BINDING_ID IN (SELECT ID FROM GUESTBINDINGS WHERE TYPE='NORMAL' AND CARD_ID IN (%s) AND DATECRE<='%s' AND (DATEFIN IS NULL OR DATEFIN>='%s'))",
        sb.toString(), Common.formatDatetime(reportPeriodDate2), Common.formatDatetime(extendedPeriodDate1));
      xSqlRes = xConnection.query(query);
      while (xSqlRes.next()) {
        final int bindingId = xSqlRes.getInt("BINDING_ID");
        final int ruleId = xSqlRes.getInt("ID");
        final String ruleName = Common.bytesToStr(xSqlRes.getBytes("NAME"));
        BindingLoadInfo bli = loadInfo.get(bindingId);
        // Rule names are joined in row order, so rules "A" and "B" give "A, B"; rows for bindings
        // not loaded above are ignored.
        if (bli != null && ruleName != null && ruleName.length() > 0) {
          if (bli.binding.companyName == null) bli.binding.companyName = ruleName;
          else bli.binding.companyName = bli.binding.companyName + ", " + ruleName;
          //Company name filter
          if (!bli.binding.companyNameFiltered) {
            // A null filter set accepts every named rule; otherwise one rule in the set is enough,
            // and once the flag is true it is not reset.
            if (ruleIdFilterSet == null || ruleIdFilterSet.contains(ruleId))
              bli.binding.companyNameFiltered = true; //a single filtered name is enough
          }
        }
      }

      //If no company names, unilaterally set filter to true
      for (BindingLoadInfo bli : loadInfo.values()) {
        // A binding with no usable company name is never excluded by the company filter.
        if (bli.binding.companyName == null) bli.binding.companyNameFiltered = true;
      }

      //Filling card data with bindings
      for (BindingLoadInfo bli : loadInfo.values()) {
        // Bindings are attached to their cards only after both queries, so each one already has
        // its final company name and filter flag.
        CardData cd = cardData.get(bli.cardId);
        if (cd != null) cd.bindings.add(bli.binding);
      }

    } finally {
      SqlPool.release(xConnection);
      xConnection = null;
    }

    //Generating report
    HashMap<String, TsReportRows> rowData = new HashMap<>();
    // Cards whose names differ only in trailing digits and spaces share one section.
    for (CardData cd : cardData.values()) {
      final String tsName = cd.getTsName();
      TsReportRows reportRows = rowData.get(tsName);
      if (reportRows == null) {
        reportRows = new TsReportRows();
        rowData.put(tsName, reportRows);
      }

      // Both lists must be in time order, because the loop below moves through bindings with an
      // index that only advances.
      Collections.sort(cd.passes);
      Collections.sort(cd.bindings);

      Binding currentBinding = null;
      Pass currentInPass = null;

      //Scanning passes and binding
      int bindingsReadPos = 0;
      for (Pass p : cd.passes) {
        //Searching matching binding
        Binding newBinding = null;
        // Skips bindings that ended before this pass; an open binding stops the skipping. The next
        // binding is used only if it started at or before the pass; otherwise the pass has no
        // binding.
        while (bindingsReadPos < cd.bindings.size() &&
          cd.bindings.get(bindingsReadPos).date2 != null &&
          cd.bindings.get(bindingsReadPos).date2.before(p.time)) bindingsReadPos++;
        // With bindings from the 1st to the 10th and from the 15th onward, a pass on the 12th
        // skips the first and finds the second not yet started, so it gets no binding and its row
        // shows "?".
        if (bindingsReadPos < cd.bindings.size() &&
          !cd.bindings.get(bindingsReadPos).date1.after(p.time)) {
          newBinding = cd.bindings.get(bindingsReadPos);
        }

        // An entry is never paired with an exit under a different binding; an open entry is
        // written as a row without exit before the switch.
        if (currentBinding != newBinding) {
          //Binding changed. Closing current pass if not closed
          if (currentInPass != null) {
            //Closing
            if (currentBinding == null || currentBinding.companyNameFiltered) {
              // Rows under a binding are written only if it passed the company filter; rows
              // without a binding are always written, with "?" for company, person and comment.
              ReportRow rr = new ReportRow();
              rr.companyName = currentBinding == null ? "?" : currentBinding.companyName;
              rr.cardName = cd.name;
              rr.personName = currentBinding == null ? "?" : currentBinding.personName;
              rr.comment = currentBinding == null ? "?" : currentBinding.comment;
              rr.date1 = currentInPass.time;
              rr.ap1 = currentInPass.ap;
              rr.date2 = null; //not closed
              rr.ap2 = 0;
              if (isRowFilteredByTime(rr, reportPeriodDate1))
                reportRows.rows.add(rr);
            }
            currentInPass = null;
          }
          //Assigning new binding
          currentBinding = newBinding;
        }

        // A second entry with no exit in between closes the first as a row without exit.
        if (p.dir == LogEventDispatcher.Direction2.IN) {
          if (currentInPass != null) {
            //Closing
            if (currentBinding == null || currentBinding.companyNameFiltered) {
              ReportRow rr = new ReportRow();
              rr.companyName = currentBinding == null ? "?" : currentBinding.companyName;
              rr.cardName = cd.name;
              rr.personName = currentBinding == null ? "?" : currentBinding.personName;
              rr.comment = currentBinding == null ? "?" : currentBinding.comment;
              rr.date1 = currentInPass.time;
              rr.ap1 = currentInPass.ap;
              rr.date2 = null; //not closed
              rr.ap2 = 0;
              if (isRowFilteredByTime(rr, reportPeriodDate1))
                reportRows.rows.add(rr);
            }
            currentInPass = null;
          }
          currentInPass = p;
        } else {
          // An exit pairs with the open entry to form a full row.
          if (currentInPass != null) {
            //Closing
            if (currentBinding == null || currentBinding.companyNameFiltered) {
              ReportRow rr = new ReportRow();
              rr.companyName = currentBinding == null ? "?" : currentBinding.companyName;
              rr.cardName = cd.name;
              rr.personName = currentBinding == null ? "?" : currentBinding.personName;
              rr.comment = currentBinding == null ? "?" : currentBinding.comment;
              rr.date1 = currentInPass.time;
              rr.ap1 = currentInPass.ap;
              rr.date2 = p.time; //closed
              rr.ap2 = p.ap;
              if (isRowFilteredByTime(rr, reportPeriodDate1))
                reportRows.rows.add(rr);
            }
            currentInPass = null;
          } else {
            // An exit with no open entry gives a row holding only the exit time and access point.
            if (currentBinding == null || currentBinding.companyNameFiltered) {
              ReportRow rr = new ReportRow();
              rr.companyName = currentBinding == null ? "?" : currentBinding.companyName;
              rr.cardName = cd.name;
              rr.personName = currentBinding == null ? "?" : currentBinding.personName;
              rr.comment = currentBinding == null ? "?" : currentBinding.comment;
              rr.date1 = null;
              rr.ap1 = 0;
              rr.date2 = p.time;
              rr.ap2 = p.ap;
              if (isRowFilteredByTime(rr, reportPeriodDate1))
                reportRows.rows.add(rr);
            }
          }
        }
      }

      //If pass is not closed at end of period closing it
      if (currentInPass != null) {
        //Closing
        if (currentBinding == null || currentBinding.companyNameFiltered) {
          // The leftover entry goes through the same company and time checks as every other row.
          ReportRow rr = new ReportRow();
          rr.companyName = currentBinding == null ? "?" : currentBinding.companyName;
          rr.cardName = cd.name;
          rr.personName = currentBinding == null ? "?" : currentBinding.personName;
          rr.comment = currentBinding == null ? "?" : currentBinding.comment;
          rr.date1 = currentInPass.time;
          rr.ap1 = currentInPass.ap;
          rr.date2 = null; //not closed
          rr.ap2 = 0;
          if (isRowFilteredByTime(rr, reportPeriodDate1))
            reportRows.rows.add(rr);
        }
        currentInPass = null;
      }
    }

    // The card data is no longer needed; only the grouped rows are used from here on.
    cardData = null;

    //Sorting rows in report sections
    Comparator<ReportRow> rowComparator;
    // Sort by entry time; rows without an entry go last and are ordered by exit among themselves.
    if (reportParamPanel.isSortByArrive()) {
      rowComparator = new Comparator<ReportRow>() {
        @Override
        public int compare(ReportRow o1, ReportRow o2) {
          if (o1.date1 == null && o2.date1 == null) {
            //Both has no date1 - sorting by date2
            if (o1.date2 == null && o2.date2 == null) return 0;
            if (o1.date2 == null && o2.date2 != null) return 1;
            if (o1.date2 != null && o2.date2 == null) return -1;
            return o1.date2.compareTo(o2.date2);
          }
          if (o1.date1 == null && o2.date1 != null) return 1;
          if (o1.date1 != null && o2.date1 == null) return -1;
          return o1.date1.compareTo(o2.date1);
        }
      };
    } else {
      // Otherwise sort by exit time; rows without an exit go last and are ordered by entry among
      // themselves, with rows lacking both times at the very end.
      rowComparator = new Comparator<ReportRow>() {
        @Override
        public int compare(ReportRow o1, ReportRow o2) {
          if (o1.date2 == null && o2.date2 == null) {
            //Both are not ended
            if (o1.date1 == null && o2.date1 == null) return 0;
            if (o1.date1 == null && o2.date1 != null) return 1;
            if (o1.date1 != null && o2.date1 == null) return -1;
            return o1.date1.compareTo(o2.date1);
          }
          if (o1.date2 == null && o2.date2 != null) return 1;
          if (o1.date2 != null && o2.date2 == null) return -1;
          return o1.date2.compareTo(o2.date2);
        }
      };
    }
    for (TsReportRows reportRows : rowData.values())
      Collections.sort(reportRows.rows, rowComparator);

    //Writing to xls
    xlsBegin("misc_guest_ts");

    //Head
    xlsWriter().beginRow("HEAD");
    xlsWriter().setValue("FROM", Common.dateToStr(reportPeriodDate1));
    xlsWriter().setValue("TO", Common.dateToStr(reportPeriodDate2));
    xlsWriter().setValue("WHOCREATED", ActiveUser.getUser().getLogin());
    xlsWriter().setValue("WHENCREATED", Common.dateToStr(new Date()));
    // The interval length from the panel is printed in the header and also divides the hours
    // below.
    xlsWriter().setValue("PERIODVALUE", reportParamPanel.getInterval().toString());
    xlsWriter().endRow();

    //Sections
    ArrayList<String> tsNamesList = new ArrayList<>(rowData.keySet());
    // Sections are written in alphabetical order of their names.
    Collections.sort(tsNamesList);
    for (String tsName : tsNamesList) {
      //Section name
      xlsWriter().beginRow("TSHEAD");
      xlsWriter().setValue("TS", tsName);
      xlsWriter().endRow();

      //Section rows
      TsReportRows reportRows = rowData.get(tsName);
      int sectionTotal = 0;
      for (ReportRow rr : reportRows.rows) {
        // The row template depends on which times exist: ROWFULL for both, ROW1 for entry only,
        // ROW2 for exit only.
        if (rr.date1 != null && rr.date2 != null) xlsWriter().beginRow("ROWFULL");
        else if (rr.date1 != null) xlsWriter().beginRow("ROW1");
        else xlsWriter().beginRow("ROW2");

        xlsWriter().setValue("ORG", rr.companyName == null ? "" : rr.companyName);
        xlsWriter().setValue("CARDNAME", rr.cardName == null ? "" : rr.cardName);
        xlsWriter().setValue("NAME", rr.personName == null ? "" : rr.personName);
        xlsWriter().setValue("COMMENT", rr.comment == null ? "" : rr.comment);
        if (rr.date1 != null) {
          xlsWriter().setValue("DATE1", Common.dateToStrNoTime(rr.date1));
          xlsWriter().setValue("TIME1", Common.timeToStrShort(rr.date1) + " (" + rr.ap1 + ")");
        }
        if (rr.date2 != null) {
          xlsWriter().setValue("DATE2", Common.dateToStrNoTime(rr.date2));
          xlsWriter().setValue("TIME2", Common.timeToStrShort(rr.date2) + " (" + rr.ap2 + ")");
        }
        int totalHours = 0;
        int totalIntervals = 0;
        if (rr.date1 != null && rr.date2 != null) {
          // Hours and intervals are both rounded up, and only rows with both times are counted:
          // 09:00 to 17:30 is 8.5 hours, giving 9; with a 4-hour interval, 9/4 = 2.25 gives 3
          // intervals.
          double msCount = rr.date2.getTime() - rr.date1.getTime();
          double hoursCount = msCount / (60 * 60 * 1000);
          hoursCount = Math.ceil(hoursCount); //round up
          double intervalsCount = hoursCount / reportParamPanel.getInterval().intValue();
          intervalsCount = Math.ceil(intervalsCount); //round up
          totalHours = (int) hoursCount;
          totalIntervals = (int) intervalsCount;
        }
        xlsWriter().setValue("TOTALHOURS", Integer.toString(totalHours));
        xlsWriter().setValue("TOTALINTERVALS", Integer.toString(totalIntervals));
        xlsWriter().endRow();

        // The section total adds up intervals, so rows missing an entry or an exit add nothing.
        sectionTotal += totalIntervals;
      }
      //Section total
      xlsWriter().beginRow("ROWTOTAL");
      xlsWriter().setValue("TITLE", Common.getStr("MiscGuestTsReport.IntervalText", tsName));
      xlsWriter().setValue("VALUE", Integer.toString(sectionTotal));
      xlsWriter().endRow();
    }

    xlsEnd(true);
  }
}
