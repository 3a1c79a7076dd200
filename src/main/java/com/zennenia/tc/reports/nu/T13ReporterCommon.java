/*
 * Fills one report with per-day hours or pass counts for each employee. The output goes either to
 * an XlReportWriter template or to an Onec writer, chosen by the Destination passed to the
 * constructor. A caller is expected to call repBegin once, then for each employee repEmpBegin,
 * dumpEmpPresence and repEmpEnd. The empRowInProgress flag, set by repEmpBegin and cleared by
 * repEmpEnd, gates every DEST_1C write. dumpEmpPresence walks the calendar month, takes values
 * from the DayParser and picks a day mark from the employee's day rule and OD items. It writes
 * cells through the repSet* helpers and finally writes half-month and total sums.
 */
package com.zennenia.tc.reports.nu;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.repository.AccessRuleRepo;
import com.zennenia.tc.db.orm.repository.PersonalRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.od.ODItem;
import com.zennenia.tc.od.ODItemsManager;
import com.zennenia.tc.od.ODType;
import com.zennenia.tc.od.ODTypesManager;
import com.zennenia.tc.reports.fw.HoursType;
import com.zennenia.tc.reports.fw.Reporter.Destination;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.onec.EmpNotFoundReportingException;
import com.zennenia.tc.reports.onec.Onec;
import com.zennenia.tc.reports.workuniversal.AbsenceTimeDayParser;
import com.zennenia.tc.reports.workuniversal.ActualWorkTimeWithoutDinnerDayParser;
import com.zennenia.tc.reports.workuniversal.DayParser;
import com.zennenia.tc.reports.workuniversal.OvertimeDayParser;
import com.zennenia.tc.reports.workuniversal.ParamsHolder;
import com.zennenia.tc.reports.workuniversal.PassCountDayParser;
import com.zennenia.tc.reports.workuniversal.RulesOfficialWorkTimeDayParser;
import com.zennenia.tc.reports.workuniversal.RulesWorkTimeDayParser;
import com.zennenia.tc.reports.workuniversal.UndertimeDayParser;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.rules.DayRule;
import com.zennenia.tc.rules.DayTimeRange;
import com.zennenia.tc.rules.RuleIdCache;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.sideparam.SideParamTypesManager;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Vector;

public class T13ReporterCommon{
  
  /**
   * Shared by all instances and obtained once at class load; findApplDayRule uses it to load an
   * AccessRule by the id taken from the rule id cache.
   */
  private static AccessRuleRepo repo = RepositoryProvider.getInstance().getRepository(AccessRuleRepo.class);
  
  /**
   * Milliseconds in one hour, the divisor in timeToHours: 5400000 ms gives 1.5.
   */
  public static final long HOUR = 60l * 60l * 1000l;
  
  /**
   * Read once at class load, so a configuration change needs a restart; with two digits 7.75 hours
   * prints as "7.75", otherwise as "7.8".
   */
  public static final String FORMAT = Configuration.get().getValueBoolean("T13Reporter.Xls.TwoFracDigits") ? "%.2f" : "%.1f";
  
  /**
   * Of these values the shown code only tests EXTRA_TINY, which drops the mark, N, POS, day-total
   * and half-total cells and adds a DEP cell.
   */
  public static enum Form{
    FULL,
    OKUD,
    BG76,
    TINY,
    EXTRA_TINY;
  }

  /**
   * A pair of epoch-millisecond instants, start l1 and end l2; ends built by dayTimeToLong lie one
   * minute past the rule's last minute.
   */
  public static class LongRange{
    public long l1, l2;
    public String toString(){
      return "LongRange[l1=" + Common.formatDatetime(new Date(l1)) + ",l2=" +Common.formatDatetime(new Date(l2)) + "]"; 
    }
  }
  
  protected Date dateBeg = null, dateEnd = null;
  protected DayParser dayParser = null;
  protected Destination dest;
  protected int oneCServerID;
  protected XlReportWriter xlWriter = null;
  protected Form form = Form.FULL;
  /**
   * Ids of the employees to keep in filterEmpListBySelection; also the set whose rules
   * initRuleIdCache pre-caches.
   */
  private HashSet<Integer> personalSelection = null;
  /**
   * Built lazily on the first findApplDayRule call and then reused for the whole report.
   */
  private RuleIdCache ruleIdCache = null;
  protected boolean shortFIO = false;
  /**
   * Sorted and filtered in place by the two methods below; both return at once when it is null.
   */
  protected LinkedList<PersonalDataItem> empSortedData;
  
  /**
   * Orders employees by the name of the record at their parentId, then by their own name; each
   * comparison does a repository lookup for both sides.
   */
  protected void sortEmpListByDepName(){
    if(empSortedData == null) return;
    //sort by department name, then by employee name
    Comparator<PersonalDataItem> comparator = Comparator.comparing((PersonalDataItem o) -> RepositoryProvider.getInstance()
        .getRepository(PersonalRepo.class).get(o.parentId).name).thenComparing(o -> o.name);
    empSortedData.sort(comparator);
  }
  
  /**
   * When the list is non-null, personalSelection must be non-null too; only employees whose id is
   * in it stay.
   */
  protected void filterEmpListBySelection(){
    if(empSortedData == null) return;
    empSortedData.removeIf(data -> !personalSelection.contains(data.id));
  }
  
  public void setShortFIO(boolean b){
    shortFIO = b;
  }
  
  /**
   * With no OD items, the single code comes from string resources for the hours type, with a key
   * that depends on destination. With OD items, it takes the codes of their known types in order.
   * A null type and no items give an empty list, so XL gets an empty cell and DEST_1C an empty
   * vector.
   */
  protected void repSetMark(int iDayOfMonth, HoursType eHoursType, Vector<ODItem> odItems) throws ReportingException{
    Vector<String> v = new Vector<String>();
    if(odItems == null || odItems.size()<=0){
      if(eHoursType != null){//null-code allowed (for absence data item (hours qty value holds))
        String c;
        if(dest == Destination.DEST_XL){
          c = Common.getStr("report.t13.HoursType.Xls."+eHoursType.name());
          v.add(c);
        }
        if(dest == Destination.DEST_1C){
          c = Common.getStr("report.t13.HoursType.Onec."+eHoursType.name());
          v.add(c);
        }
      }
    }else{
      for(ODItem item : odItems){
        ODType t = ODTypesManager.get().getODTypeById(item.getTypeId());
        if(t != null){
          String c = t.getCode();
          // Two OD items of the same type contribute their code only once.
          if(!v.contains(c)) v.add(c);
        }
      }
    }
    // XL gets all codes concatenated in cell "A<day>"; EXTRA_TINY has no mark cells.
    if(dest == Destination.DEST_XL && form != Form.EXTRA_TINY){
  
      //set all marks/descrs concatenated as value
      StringBuilder sb = new StringBuilder();
      for(String c : v){
        sb.append(c);
      }
      xlWriter.setValue("A" + iDayOfMonth, sb.toString());
      
    }
    // Skipped unless repEmpBegin has opened the employee row, so no marks go to the Onec writer
    // outside a row.
    if(dest == Destination.DEST_1C) if(empRowInProgress) onec.setHoursType(iDayOfMonth, v);
  }  
  /**
   * For time values with the global option on, rounds non-negative hours to the nearest half hour:
   * 7.7 gives (7.95/0.5)=15.9, truncated to 15, so 7.5; 7.8 gives 16.1, so 8.0.
   */
  protected void repSetHours(int iDayOfMonth, double dValue, boolean isTimeValue) throws ReportingException{
    if(Globals.get().getInt("MISC_T13ROUND30M") > 0 && isTimeValue){
      dValue = (double)(int)((dValue + 0.25f)/0.5f) * 0.5f;
    }
    switch(dest){
      case DEST_XL:{
        // Pass counts are written as whole numbers; time values use FORMAT.
        xlWriter.setValue("B" + iDayOfMonth,
            isTimeValue ? String.format(FORMAT, dValue) : String.valueOf((long)dValue));
          break;
      }
      case DEST_1C:{
        if(empRowInProgress){
          // For DEST_1C this can round again to one decimal: 7.26 gives 73.1, truncated to 73, so
          // about 7.3.
          if(Configuration.get().getValueBoolean("T13Reporter.Onec.OneFracDigit")){
            dValue = (double)(int)((dValue + 0.05)/0.1) * 0.1;
          }
          onec.setHours(iDayOfMonth, dValue);
        }
        break;
      }
    }    
  }
  /**
   * Unlike repSetHours, the total never gets the half-hour rounding; only the DEST_1C one-decimal
   * rounding applies.
   */
  protected void repSetHoursTotal(double dValue, boolean isTimeValue) throws ReportingException{
    switch(dest){
      case DEST_XL:{
        xlWriter.setValue("HTOTAL", isTimeValue ?
          String.format(FORMAT, dValue) : String.valueOf((long)dValue));
        break;
      }
      case DEST_1C:{
        if(empRowInProgress){
          if(Configuration.get().getValueBoolean("T13Reporter.Onec.OneFracDigit")){
            dValue = (double)(int)((dValue + 0.05)/0.1) * 0.1;
          }
          onec.setTotalHours(dValue);
        }
        break;
      }
    }
  }
  /**
   * The value is the number of days with a non-zero amount, as counted in dumpEmpPresence.
   */
  protected void repSetDaysTotal(int iValue) throws ReportingException{
    switch(dest){
      case DEST_XL:{
        if(form != Form.EXTRA_TINY) xlWriter.setValue("DTOTAL", Integer.toString(iValue));
        break;
      }
      case DEST_1C:{
        if(empRowInProgress) onec.setTotalDays(iValue);
        break;
      }
    }
  }
  
  /**
   * The code treats dateBeg as the day before the first reported day: headers and the Onec report
   * start at dateBeg plus one day. onecArg is used only on DEST_1C paths.
   */
  public T13ReporterCommon(XlReportWriter xXlsWriter, DayParser xDayParser, Date xDateBeg, Date xDateEnd, Destination eDest, HashSet<Integer> xPersonalSelection, Form eForm, int i1CServerID, Onec onecArg){
    xlWriter = xXlsWriter;
    dayParser = xDayParser;
    dateBeg = xDateBeg;
    dateEnd = xDateEnd;
    dest = eDest;
    personalSelection = xPersonalSelection;
    form = eForm;
    oneCServerID = i1CServerID;
    onec = onecArg;
  }  
  
  /**
   * Converts milliseconds to fractional hours, e.g. 27000000 ms gives 7.5.
   */
  protected final double timeToHours(long lTime){
    return (double)lTime/HOUR;
  }
  protected final String timeToHoursStr(long lTime){
    return String.format(FORMAT, this.timeToHours(lTime));
  }

  //---- EMPS HOURS DATA EXTRACT FUNCTIONS ----------------------------------
  protected void repBegin() throws ReportingException, XlReportWriter.EndRequest{
    // Writes the header once before any employee row; for DEST_1C it only opens the Onec report
    // over the same date range.
    switch(dest){
      case DEST_XL:{
        // Enables SIDE1 to SIDE5 only up to the count of configured side params. That count
        // includes params skipped as undefined below, so an enabled column can stay empty.
        for(int iSideParamIndex=1;iSideParamIndex<=5;iSideParamIndex++) xlWriter.setColumnState("SIDE" + iSideParamIndex, iSideParamIndex <= ParamsHolder.get().getSideParamsIdx().size());
        //write report title fields
        xlWriter.beginRow("HEAD");
        xlWriter.setValue("CREATIONDATE", Common.dateToStrNoTime(new Date()));
        // Shifted by one day to match the first day that dumpEmpPresence fills with data.
        xlWriter.setValue("FROMDATE", Common.dateToStrNoTime(Common.addDaysToDate(dateBeg, 1)));
        xlWriter.setValue("TILLDATE", Common.dateToStrNoTime(dateEnd));      
        //1:Hours; 2:Passes;
        boolean isTimeValue = !(dayParser instanceof PassCountDayParser);
        xlWriter.setValue("VALUENAME", isTimeValue ? Common.getStr("ReportTemplate.t13.hours") : Common.getStr("ReportTemplate.t13.passes"));
        
        SimpleDateFormat dateFormat;
        String s;

        // "d LLLL" gives the day plus the standalone month name in the report locale; "yy" below
        // gives a two-digit year.
        dateFormat = new SimpleDateFormat("d LLLL", Common.getLocale());
        s = dateFormat.format(dateEnd);
        xlWriter.setValue("OKUD_TILLDAY", s);

        dateFormat = new SimpleDateFormat("yy", Common.getLocale());
        s = dateFormat.format(dateEnd);
        xlWriter.setValue("OKUD_TILLYY", s);
        
        {
          //write side parameters header fields
          int iSideParamIdxIndex=1;
          SideParamTypesManager xMng = new SideParamTypesManager(SideParamType.TableId.PERSONAL);
          SideParamType xSP;
          for(int iSideParamIdx : ParamsHolder.get().getSideParamsIdx()){
            xSP = xMng.getSideParam(iSideParamIdx);
            if(xSP == null) continue;//skip side params that are no longer defined
            xlWriter.setValue("SIDE" + iSideParamIdxIndex, xSP.getName());
            iSideParamIdxIndex++;
          }
        }
        xlWriter.endRow();
        break;
      }
      case DEST_1C:{
        onec.beginReport(Common.addDaysToDate(dateBeg, 1), dateEnd);
        break;
      }
    }    
  }
  /**
   * For XL this opens a "ROW" and fills identity cells and side params; for DEST_1C it asks the
   * Onec writer to open the employee. If either throws, the flag at the end is not set.
   */
  protected void repEmpBegin(PersonalDataItem xData, int iCount) throws EmpNotFoundReportingException, SQLException, ReportingException, XlReportWriter.EndRequest{
    switch(dest){
      case DEST_XL:{
        xlWriter.beginRow("ROW");
        if(form != Form.EXTRA_TINY){
          xlWriter.setValue("N", Integer.toString(iCount));
          xlWriter.setValue("POS", xData.position);
        }
        if(form == Form.EXTRA_TINY){
          // A parentId of 0 gives an empty department cell; otherwise the name comes from the
          // parent record.
          final String depColumnValue = xData.parentId != 0 ?
              Database.getPersonalDataHolder().getById(xData.parentId).name : "";
          xlWriter.setValue("DEP", depColumnValue);
        }
        final String fioColumnValue;
        {
          final String fio;
          if(shortFIO){
            fio = Common.shortFIO(xData.name);
          }else{
            fio = xData.name;
          }
          final String pos;
          // The position is appended as ", position" only when enabled and non-empty, so the FIO
          // cell never ends in a bare comma.
          if(ParamsHolder.get().isPosDataShow() && xData.position != null && !xData.position.isEmpty()){
            pos = ", " + xData.position;
          }else{
            pos = "";
          }
          fioColumnValue = fio + pos;
        }
        xlWriter.setValue("FIO", fioColumnValue);
        xlWriter.setValue("TNUM", xData.number);
        try{
          fillSideParams(xData.id);
        }catch(SQLException xSQLE){
          throw xSQLE;
        }catch(ReportingException xRE){
          throw xRE;
        }
        break;
      }
      case DEST_1C:{
        try{
          onec.beginEmp(xData.number, xData.name);
        }catch(EmpNotFoundReportingException e){
          throw e;
        }catch(ReportingException e){
          throw e;
        }
        break;
      }
    }
    // Set only after the destination accepted the row; DEST_1C writes check it.
    empRowInProgress = true;
  }
  /**
   * XL always closes the row; the Onec writer is closed only if a row is open, and the flag is
   * cleared either way.
   */
  protected void repEmpEnd() throws ReportingException{
    switch(dest){
      case DEST_XL:
        xlWriter.endRow();
        break;
      case DEST_1C:
        if(empRowInProgress) onec.endEmp();
        break;
    }
    empRowInProgress = false;
  }

  /**
   * Fills every day cell of the month of the first reported day. Parser index 0 is dateBeg itself
   * and is never written as data. For dateBeg on the 9th of a 30-day month with dateEnd the 30th,
   * days 1 to 9 get "X" and days 10 to 30 get parser indexes 1 to 21. Cells after the end day get
   * "X" too.
   */
  protected void dumpEmpPresence(int iEmp) throws ReportingException{
    int iFirstDay = 0, iLastDay = 0, iCurDay = 1, iCurDayCounter = 0, iMonth = 0;
    long lCurDay = 0l;
    Calendar xCal = Common.createCalendar();
    xCal.setTime(dateEnd);
    iLastDay = xCal.get(Calendar.DAY_OF_MONTH);
    xCal.setTime(dateBeg);
    Date xDateAfterFirst = Common.addDaysToDate(dateBeg, 1);
    Calendar xCalAfterFirst = Common.createCalendar();
    xCalAfterFirst.setTime(xDateAfterFirst);
    // When dateBeg is the last day of a month, iFirstDay 0 marks that the month to fill is the
    // next one.
    if(xCalAfterFirst.get(Calendar.MONTH) == xCal.get(Calendar.MONTH)){
      iFirstDay = xCal.get(Calendar.DAY_OF_MONTH);
      iMonth = xCal.get(Calendar.MONTH);
      xCal.set(Calendar.DAY_OF_MONTH, 1);//start from the first day of the month
      lCurDay = xCal.getTime().getTime();
    }else{
      iFirstDay = 0;//no PERIOD_BEGIN mark on current xls sheet
      iMonth = xCalAfterFirst.get(Calendar.MONTH);
      lCurDay = xCal.getTime().getTime();
    }
    long lHalf1Total = 0l, lHalf2Total = 0l, lTotal = 0l;
    int iHalf1Total = 0, iHalf2Total = 0, iTotal = 0;
    boolean isTimeValue = !(dayParser instanceof PassCountDayParser);
    // The loop ends when the day-of-month set past the month end rolls into the next month. In the
    // iFirstDay 0 case, the first pass handles dateBeg and writes "X" to day 1, which the next
    // pass overwrites with data.
    while(xCal.get(Calendar.MONTH) == iMonth || iFirstDay == 0){
      if(iCurDay >= iFirstDay && iCurDay<= iLastDay){
        int iWorkTimeM = dayParser.getIntegerData(iEmp, iCurDayCounter);
        if(iCurDayCounter > 0){
          // Time parsers return minutes, converted here to milliseconds; pass counts are used as
          // they are.
          long lWrkTime = isTimeValue ? iWorkTimeM * 60 * 1000 : iWorkTimeM;
          repSetHours(iCurDay, isTimeValue ? timeToHours(lWrkTime) : lWrkTime, isTimeValue);
          // Days 1 to 15 go to the first half, 16 onward to the second; only non-zero days are
          // counted.
          if(iCurDay < 16) {
            lHalf1Total += lWrkTime;
            if(lWrkTime != 0l) iHalf1Total++;
          }else{ 
            lHalf2Total += lWrkTime;
            if(lWrkTime != 0l) iHalf2Total++;
          } 
          lTotal += lWrkTime;
          if(lWrkTime != 0l) iTotal++;
          
          //set dayType according to rules and worktime
          HoursType eMark = null;
          // Default mark: N for zero, YA for a non-zero amount; the rule check below may replace
          // it with V.
          if(lWrkTime == 0l){
            eMark = HoursType.N;
          }else{
            eMark = HoursType.YA;
          }
          if(dayParser instanceof RulesOfficialWorkTimeDayParser ||
             dayParser instanceof ActualWorkTimeWithoutDinnerDayParser ||
             dayParser instanceof RulesWorkTimeDayParser ||
             dayParser instanceof AbsenceTimeDayParser ||
             dayParser instanceof OvertimeDayParser ||
             dayParser instanceof UndertimeDayParser){
            
            //calc mark according to day rules            
            DayRule xDayRule = null;
            ArrayList<LongRange> xWorktimeRanges = null;
            
            xDayRule = findApplDayRule(iEmp, xCal.getTime());
            if(xDayRule != null){
              // With the actual-worktime parser the whole day is worktime, so V results only when
              // breaks cover the full day.
              xWorktimeRanges = this.dayRuleToWorkTimeRanges(xDayRule, lCurDay, dayParser instanceof ActualWorkTimeWithoutDinnerDayParser);          
              //if no any WT range exist on current day, set Holidays mark
              if(xWorktimeRanges == null || xWorktimeRanges.size() < 1){
                eMark = HoursType.V;
              }
            }
          }else if(dayParser instanceof PassCountDayParser){
            eMark = null;//no mark in pass count mode
          }
          HashSet<Integer> xSet = new HashSet<Integer>();
          xSet.add(iEmp);
          Vector<ODItem> odItems = null;
          if(!(dayParser instanceof PassCountDayParser)){
           if(ParamsHolder.get().isODUsed()){
             // OD items are looked up only for time values and only when OD use is on. Any items
             // left after priority filtering replace the hours mark in repSetMark.
             odItems = ODItemsManager.get().getOdItemsByEmpsId(xSet, xCal.getTime(), Common.addDaysToDate(new Date(lCurDay-1), 1));
             filterOdByPriority(odItems);
           }
          }
          repSetMark(iCurDay, eMark, odItems);
        }else{
          repSetHoursEmpty(iCurDay);
          repSetMarkEmpty(iCurDay);
        }
        iCurDayCounter++;
      }else{
        repSetHoursEmpty(iCurDay);
        repSetMarkEmpty(iCurDay);
      }
      // lCurDay is advanced to the day after the one just handled, before xCal moves to that day.
      lCurDay = Common.addDaysToDate(xCal.getTime(), 1).getTime();
      if(iFirstDay == 0){
        iFirstDay = 1;
        iCurDay = 1;
        xCal.setTime(Common.addDaysToDate(xCal.getTime(), 1));
      }else{
        iCurDay++;
        xCal.set(Calendar.DAY_OF_MONTH, iCurDay);
      }
    }
    // Half-month sums are XL-only; the day and hour totals below go to both destinations.
    if(dest == Destination.DEST_XL && form != Form.EXTRA_TINY){
      xlWriter.setValue("DHALF1", Integer.toString(iHalf1Total));
      xlWriter.setValue("DHALF2", Integer.toString(iHalf2Total));
      xlWriter.setValue("HHALF1",
          isTimeValue ? timeToHoursStr(lHalf1Total) : String.valueOf(lHalf1Total));
      xlWriter.setValue("HHALF2",	isTimeValue ? timeToHoursStr(lHalf2Total) : String.valueOf(lHalf2Total));
    }
    repSetDaysTotal(iTotal);
    repSetHoursTotal(isTimeValue ? timeToHours(lTotal) : lTotal, isTimeValue);
  }
  
  /**
   * Keeps only the OD items with the lowest priority number, ties included. Items whose type is
   * unknown are neither counted nor removed. Priorities 2, 1, 1 keep both items with 1.
   */
  private static void filterOdByPriority(Vector<ODItem> items){
    int topPriority = -1;
    for(int i=items.size()-1; i >= 0; i--){
      ODItem item = items.get(i);
      ODType type = ODTypesManager.get().getODTypeById(item.getTypeId());
      if(type != null){
        int priority = type.getPriority();
        if(topPriority == -1 || topPriority > priority){
          topPriority = priority;
        }
      }
    }
    // Iterates backward so removeElementAt does not shift the indexes still to be visited.
    for(int i=items.size()-1; i >= 0; i--){
      ODItem item = items.get(i);
      ODType type = ODTypesManager.get().getODTypeById(item.getTypeId());
      if(type != null){
        int priority = type.getPriority();
        if(priority > topPriority) items.removeElementAt(i);
      }
    }
  }
  
  /**
   * Pre-caches rules for the selected employees from the day before dateBeg through dateEnd on
   * first use only.
   */
  private void initRuleIdCache(){
    if(ruleIdCache == null){
      ruleIdCache = new RuleIdCache();
      Calendar calBeg = Common.createCalendar();
      calBeg.setTime(dateBeg);
      calBeg.add(Calendar.DAY_OF_MONTH, -1);
      ruleIdCache.preCacheRules(personalSelection, calBeg.getTime(), dateEnd);
    }
  }
  /**
   * Returns null when the cache has no rule id (negative) or the repository has no such rule;
   * otherwise the rule's day rule for that date.
   */
  private DayRule findApplDayRule(int iEmpId, Date xDate){
    initRuleIdCache();
    int ruleId = ruleIdCache.getRuleId(iEmpId, xDate);    
    if(ruleId < 0){
      return null;
    }else{     
      AccessRule rule = repo.getAccessRule(ruleId);
      if(rule == null){
        return null;
      }else{
        return rule.getDayRuleForDate(xDate);
      }
    }
  }
  /**
   * Turns a day rule into absolute worktime ranges on lCurDay, then subtracts its breaks. Work
   * from minute 540 to 1079 with a break from 780 to 839 becomes 9:00 to 18:00 and 14:00 to 18:00
   * minus 13:00 to 14:00. That gives two ranges, 9:00 to 13:00 and 14:00 to 18:00.
   */
  private ArrayList<LongRange> dayRuleToWorkTimeRanges(DayRule xDayRule, long lCurDay, boolean allDayWorktime){
    
    ArrayList<LongRange> result = new ArrayList<LongRange>();
    if(allDayWorktime){
      LongRange lr = new LongRange();
      lr.l1 = this.dayTimeToLong(0, lCurDay, false);
      // 24*60-1 is minute 23:59, plus one minute, so the range ends at 0:00 of the next day.
      lr.l2 = this.dayTimeToLong(24*60-1, lCurDay, true);
      result.add(lr);
    }else{
      for(DayTimeRange range : xDayRule.getWorkArray()){
        LongRange lr = new LongRange();
        lr.l1 = this.dayTimeToLong(range.get1().get(), lCurDay, false);
        lr.l2 = this.dayTimeToLong(range.get2().get(), lCurDay, true);
        result.add(lr);
      }
    }

    ArrayList<LongRange> breaks = new ArrayList<LongRange>();
    for(DayTimeRange range : xDayRule.getBreakArray()){
      LongRange lr = new LongRange();
      lr.l1 = this.dayTimeToLong(range.get1().get(), lCurDay, false);
      lr.l2 = this.dayTimeToLong(range.get2().get(), lCurDay, true);
      breaks.add(lr);
    }
    
    for(LongRange exclude:breaks){
      // Walks backward so removals at i and insertions at i+1 leave the unvisited lower indexes in
      // place.
      for(int i=result.size()-1; i>=0; i--){
        LongRange source = result.get(i);
        // Ranges that only touch, with an end equal to a start, do not overlap and are left
        // unchanged.
        if(!(exclude.l2 <= source.l1 || exclude.l1 >= source.l2)){
          if(exclude.l1 <= source.l1 && exclude.l2 >= source.l2){
            //cover source. just remove source
            result.remove(i);
          }else if(exclude.l1 <= source.l1 && exclude.l2 < source.l2){        
            //partial start cover. just move source.l1 to exclude.l2
            source.l1 = exclude.l2;
          }else if(exclude.l1 > source.l1 && exclude.l2 >= source.l2){
            //partial finish cover. just move source.l2 to exclude.l1
            source.l2 = exclude.l1;
          }else if(exclude.l1 > source.l1 && exclude.l2 < source.l2){          
            //partial middle cover. create new worktime range that goes after exclude.l2
            LongRange lr = new LongRange();
            lr.l1 = exclude.l2;
            lr.l2 = source.l2;
            //set source.l2 to exclude.l1, so first source will finish
            //on break time
            source.l2 = exclude.l1;
            //insert non-break worktime after source
            result.add(i+1, lr);
          }else{
            //unexpected error: all cases should be processed above. crash prg
            String s = "ERROR: source.l1=" + source.l1 + ", source.l2=" + source.l2 + "exclude.l1=" + exclude.l1 + ", exclude.l2=" + exclude.l2;
            Common.log(s);
            Common.fatalErrorNoOwner(s);
          }
        }
      }
    }
    return result;
  }
  
  /**
   * Sets the hour and minute from minutes since midnight; seconds and milliseconds stay as they
   * are in lDay. A true bAddMinute moves the result one minute on, making range ends exclusive.
   */
  protected final long dayTimeToLong(int iDayTime, long lDay, boolean bAddMinute){
    Calendar cal = Common.createCalendar();
    cal.setTime(new Date(lDay));
    cal.set(Calendar.HOUR_OF_DAY, iDayTime/60);
    cal.set(Calendar.MINUTE, iDayTime%60);
    if(bAddMinute) cal.add(Calendar.MINUTE, 1);
    return cal.getTime().getTime();
  }
  /**
   * Public and read by all DEST_1C writers; only repEmpBegin and repEmpEnd change it.
   */
  public boolean empRowInProgress = false;
  private Onec onec = null;  
  /**
   * Only XL gets the "X" placeholder; for DEST_1C an empty day writes nothing.
   */
  private void repSetHoursEmpty(int iDayOfMonth) throws ReportingException{
    switch(dest){
      case DEST_XL:{
        xlWriter.setValue("B" + iDayOfMonth, "X");
        break;
      }
    }    
  }
  /**
   * No placeholder for EXTRA_TINY, which has no mark cells.
   */
  private void repSetMarkEmpty(int iDayOfMonth) throws ReportingException{
    switch(dest){
      case DEST_XL:
        if(form != Form.EXTRA_TINY) xlWriter.setValue("A" + iDayOfMonth, "X");
        break;
    }    
  }

  /**
   * Writes one SIDE cell per configured side param, in header order, using one pooled connection
   * that is released in finally. A BOOL value of "0" shows the "no" string and any other value
   * shows "yes". A REF_TO_DEP value is read as a record id and written only if that record exists
   * and is not an employee.
   */
  public void fillSideParams(int iEmpID) throws SQLException, ReportingException{
    int iSideParamNumber = 1;
    SqlConnection xSqlConnection = null;
    try{
      SideParamTypesManager xMng = new SideParamTypesManager(SideParamType.TableId.PERSONAL);
      xSqlConnection = SqlPool.alloc();
      SideParamType xSP;
      for(int iSideParamIdx : ParamsHolder.get().getSideParamsIdx()){
        xSP = xMng.getSideParam(iSideParamIdx);
        if(xSP == null) continue;//skip side params that are no longer defined
        if(SideParamType.Type.BOOL.equals(xSP.getType())){
          xlWriter.setValue("SIDE" + iSideParamNumber, SideParamTypesHolder.get().getSideparamValue(xSqlConnection, SideParamType.TableId.PERSONAL, iEmpID, iSideParamIdx).equals("0") ? Common.getStr("common.no") : Common.getStr("common.yes"));
        }else if(SideParamType.Type.REF_TO_DEP.equals(xSP.getType())){
          try{
            PersonalDataItem xPDI = Database.getPersonalDataHolder().getById(Integer.valueOf(SideParamTypesHolder.get().getSideparamValue(xSqlConnection, SideParamType.TableId.PERSONAL, iEmpID, iSideParamIdx)));
            if(xPDI != null && !xPDI.isEmp()) xlWriter.setValue("SIDE" + iSideParamNumber, xPDI.name);
          }catch(NumberFormatException xNFE){
            // A non-numeric reference leaves the cell empty but still advances the SIDE number
            // below, keeping columns aligned with the header.
            Common.logException(xNFE);
          }
        }else{
          xlWriter.setValue("SIDE" + iSideParamNumber, SideParamTypesHolder.get().getSideparamValue(xSqlConnection, SideParamType.TableId.PERSONAL, iEmpID, iSideParamIdx));
        }
        iSideParamNumber++;
      }
    }finally{
      SqlPool.release(xSqlConnection);
    }
  }
}
