/*
 * Produces, for one employee and day, a text cell listing the time of each pass, one per line,
 * with an in or out label where the direction is known. Log lines come from
 * WorkUniversalFactory.getAllowedLogLinesForEmpDay. Results are memoized in the employee-day store
 * from getEmpDayValue, so each cell is built once and later calls return the stored string.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;
import com.zennenia.tc.logdb.LogEventDispatcher;

import java.util.Vector;

public class PassesInfoDayParser extends DayParser {

  public PassesInfoDayParser(){
    super(new String[]{"PASSESINFO"}, new String[]{"report.universalWorkTime.Day.PassesInfo"});
  }
  @Override
  public String getDataByNumber(int iEmpId, int iDay, int iValue) {
    // A stored empty string also counts as a hit, so days without passes are not rebuilt.
    if(getEmpDayValue().get(iEmpId, iDay) != null)
      return getEmpDayValue().get(iEmpId, iDay);

    StringBuilder xValue = new StringBuilder();
    xValue.append("");
    Vector<LogLine> xLogLinesForDay = WorkUniversalFactory.get().getAllowedLogLinesForEmpDay(iEmpId, iDay);

    // With no log lines for the day, an empty string is stored and returned.
    if(xLogLinesForDay == null)
    {
      getEmpDayValue().set(iEmpId, iDay, xValue.toString());
      return xValue.toString();
    }

    for(LogLine xLL : xLogLinesForDay)
    {
      // Lines without pass information are skipped. Each entry after the first is preceded by a
      // newline, so two passes give "time IN-label\ntime OUT-label" with no trailing newline. A
      // direction other than IN or OUT shows the time alone.
      if(xLL.passInfo != null)
      {
        if(!xValue.toString().isEmpty())
          xValue.append("\n");
        if(xLL.passInfo.direction == LogEventDispatcher.Direction2.IN)
            xValue.append(Common.timeToStrShort(xLL.date))
              .append(" ")
              .append(Common.getStr("report.universalWorkTime.Day.PassesInfo.IN"));
        else if(xLL.passInfo.direction == LogEventDispatcher.Direction2.OUT)
            xValue.append(Common.timeToStrShort(xLL.date))
              .append(" ")
              .append(Common.getStr("report.universalWorkTime.Day.PassesInfo.OUT"));
        else
          xValue.append(Common.timeToStrShort(xLL.date));
      }
    }
    getEmpDayValue().set(iEmpId, iDay, xValue.toString());
    return xValue.toString();
  }
}
