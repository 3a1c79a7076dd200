/*
 * Finds the days on which employees were present for less of their scheduled interval than the
 * schedule requires, and writes those days with their passes to a spreadsheet. During each day of
 * the base report's loop, fillReportData compares presence with the schedule and drops free days,
 * days without shortfall and days below the allowed threshold. It stores the remaining days in
 * reportData by employee id and day of month. After the loop, fillReport walks that map in the
 * holder's employee order and in day order and writes grouped rows.
 */
package com.zennenia.tc.misc.sapnl.reports.worktimeviolationreport;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.misc.sapnl.reports.common.CommonReport;
import com.zennenia.tc.misc.sapnl.reports.common.DaytimeInterval;
import com.zennenia.tc.misc.sapnl.reports.common.EmpDayPresenceData;
import com.zennenia.tc.misc.sapnl.reports.common.EmpPassData;
import com.zennenia.tc.misc.sapnl.reports.common.EmpScheduleData;
import com.zennenia.tc.misc.sapnl.reports.common.Tools;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MiscSapnlWorkTimeViolationReport extends CommonReport {
    /**
     * One reported day: schedule bounds and shortfall as text, plus passesIn and passesOut as
     * parallel lists of equal length, where an empty string marks a side with no recorded pass.
     */
    private static class OneDayReportData {
        String scheduleBegin, scheduleEnd;
        List<String> passesIn, passesOut;
        String violation;

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("Schedule=[" + scheduleBegin + "-" + scheduleEnd + "].");
            for (int i = 0; i < passesIn.size(); i++) {
                sb.append(" pass=['" + passesIn.get(i) + "'-'" + passesOut.get(i) + "'].");
            }
            sb.append(" violation=[" + violation + "]");
            return sb.toString();
        }
    }
    
    /**
     * Threshold in minutes; 0 turns it off, so any nonzero shortfall is reported.
     */
    private int allowedViolationInMinutes = 0;
    /**
     * Maps employee id to day of month to that day's data; the day of month is unique because the
     * period stays within one month.
     */
    private Map<Integer, Map<Integer, OneDayReportData>> reportData = new HashMap<Integer, Map<Integer, OneDayReportData>>();

    public void setAllowedViolationInMinutes(int allowedViolationInMinutes) {
        this.allowedViolationInMinutes = allowedViolationInMinutes;
    }
    
    /**
     * Opens the spreadsheet template and writes the HEAD row with the creation time and the period
     * bounds.
     */
    protected void createReport() throws ReportingException, XlReportWriter.EndRequest {           
        xlsBegin("misc_sapnl_work_time_violation");
        xlsWriter().beginRow("HEAD");
        xlsWriter().setValue("CREATION", Common.dateToStr(new Date()));
        xlsWriter().setValue("DATEBEG", Common.formatDate(begin.getTime()));
        xlsWriter().setValue("DATEEND", Common.formatDate(end.getTime()));
        xlsWriter().endRow();
    }
    
    /**
     * For each employee, the first reported day opens FIRST_ROW with the name and TABID, and each
     * later day opens SECOND_ROW. The day's first pass fills that row and every further pass gets
     * its own THIRD_ROW. E.g. day 3 with two passes and day 4 with one give FIRST_ROW(day 3, pass
     * 1), THIRD_ROW(pass 2), SECOND_ROW(day 4, pass 1).
     */
    protected void fillReport() throws ReportingException, XlReportWriter.EndRequest {
        int doneEmpCount = 0;
        for (Integer emp : empDataHolder.staff()) {
            Tools.trace("emp with id = " + emp);
            Map<Integer, OneDayReportData> empReportData = reportData.get(emp);
            if (empReportData == null) {
                Tools.trace("no report data for this emp");
                continue;
            }
            
            Calendar day = new GregorianCalendar(); day.setTime(begin.getTime());
            boolean firstRowStarted = false, firstRowDone = false;
            while (day.compareTo(end) <= 0) {
                Tools.trace("day=" + Common.formatDate(day.getTime()));
                // These flags are reset for every day, so each day after the employee's first
                // reported day opens a SECOND_ROW.
                boolean secondRowStarted = false, secondRowDone = false;
                OneDayReportData empOneDayReportData = empReportData.get(day.get(Calendar.DAY_OF_MONTH));
                if (empOneDayReportData == null) {
                    Tools.trace("no report data for this emp and day");
                    day.add(Calendar.DAY_OF_YEAR, 1);
                    continue;
                }
                StringBuffer sb = new StringBuffer();
                if (!firstRowStarted) {
                    xlsWriter().beginRow("FIRST_ROW");
                    xlsWriter().setValue("NAME", empDataHolder.get(emp).getName());
                    xlsWriter().setValue("TABID", empDataHolder.get(emp).getTabid());
                    sb.append("FIRST ROW:");
                    sb.append(" NAME=[" + empDataHolder.get(emp.intValue()).getName() + "]. TABID=[" + empDataHolder.get(emp.intValue()).getTabid() + "].");
                    firstRowStarted = true;
                } else if (!secondRowStarted) {
                    xlsWriter().beginRow("SECOND_ROW");
                    sb.append("SECOND ROW:");
                    secondRowStarted = true;
                }
                xlsWriter().setValue("DAY", Common.formatDate(day.getTime()));
                xlsWriter().setValue("SCHEDULE_BEGIN", empOneDayReportData.scheduleBegin);
                xlsWriter().setValue("SCHEDULE_END", empOneDayReportData.scheduleEnd);
                xlsWriter().setValue("VIOLATION", empOneDayReportData.violation);
                sb.append(" DAY=[" + Common.formatDate(day.getTime()) + "]. SCHEDULE_BEGIN=[" + empOneDayReportData.scheduleBegin + "].");
                sb.append(" SCHEDULE_END=[" + empOneDayReportData.scheduleEnd + "]. VIOLATION=[" + empOneDayReportData.violation + "].");
                for (int i = 0; i < empOneDayReportData.passesIn.size(); i++) {
                    // True from the second pass on: on the first reported day firstRowDone is set
                    // and no second row exists yet, and on later days secondRowDone is set.
                    if ((firstRowDone && !secondRowStarted) || secondRowDone) {
                        xlsWriter().beginRow("THIRD_ROW");    
                        sb.append("THIRD ROW:");
                    }
                    xlsWriter().setValue("PASS_IN", empOneDayReportData.passesIn.get(i));
                    xlsWriter().setValue("PASS_OUT", empOneDayReportData.passesOut.get(i));
                    sb.append(" PASS_IN=[" + empOneDayReportData.passesIn.get(i) + "]. PASS_OUT=[" + empOneDayReportData.passesOut.get(i) + "].");
                    xlsWriter().endRow();
                    Tools.trace(sb.toString());
                    if (firstRowStarted && !firstRowDone) {
                        firstRowDone = true;
                    }
                    if (secondRowStarted && !secondRowDone) {
                        secondRowDone = true;
                    }
                }
                // A day with no passes still ends the row it opened.
                if (firstRowStarted && !firstRowDone) {
                    firstRowDone = true;
                    xlsWriter().endRow();
                    Tools.trace(sb.toString());
                }
                if (secondRowStarted && !secondRowDone) {
                    secondRowDone = true;
                    xlsWriter().endRow();
                    Tools.trace(sb.toString());
                }

                day.add(Calendar.DAY_OF_YEAR, 1);    
            }
            
            // Adds this employee's slice of the final step, and only employees with stored data
            // count. E.g. 4 employees, 7 steps and 2 done give 85.7 + 100·2/4/7 ≈ 92.9.
            setProgressValue(this.progress +  100D * (++doneEmpCount) / empDataHolder.staff().size() / progressStepCount);
        }
    }
    
    /**
     * For one day and each employee, the shortfall is the scheduled seconds minus the part of the
     * presence intervals that falls inside the schedule. The day's intervals are then rebuilt from
     * the raw passes for display.
     */
    protected void fillReportData(Calendar day) {
        Tools.trace("day = " + day.get(Calendar.DAY_OF_MONTH));
        
        int doneEmpCount = 0;
        for (Integer emp : empDataHolder.staff()) {
            Tools.trace("emp with id = " + emp);
            EmpScheduleData empScheduleData = empScheduleDataHolder.get(emp);
            // Can be null for an employee the presence holder does not know; such an employee is
            // skipped after the schedule checks.
            EmpDayPresenceData empDayPresenceData = empDayPresenceDataHolder.get(emp);
            
            if (empScheduleData == null) {
                Tools.trace("no shedule data for this emp");
                continue;
            }
            
            DaytimeInterval schedule = empScheduleData.get(day.get(Calendar.DAY_OF_MONTH));
            if (schedule == null) {
                Tools.trace("no shedule for this emp and day");
                continue;
            }
            
            // если день свободный (отгул или выходной), то таких дней нет в таблице отклонений
            if (schedule.getBeginAsSeconds() == 0 && schedule.getEndAsSeconds() == 86400) {
                Tools.trace("free day for this emp");
                continue;
            }
            
            if (empDayPresenceData == null) {
                Tools.trace("no presence data for this emp");
                continue;
            }
            
            List<EmpPassData> passes = empDayPresenceData.getPasses();
            List<DaytimeInterval> presenceIntervals = empDayPresenceData.getPresenceIntervals();
            
            int violationInSeconds = 0;
            
            int presenceInSeconds = 0;
            // Only the overlap with the schedule counts. E.g. a schedule of 09:00–18:00 (32400 s)
            // with presence 08:50–12:00 and 13:00–18:30 gives 10800 + 18000 = 28800 s, so the
            // shortfall is 3600 s.
            for (DaytimeInterval presenceInterval : presenceIntervals) {
                int seconds = presenceInterval.getIntersectionInSeconds(schedule);
                presenceInSeconds += seconds;
                Tools.trace("presence interval = [" + presenceInterval.toString() + "presence time += [" + Tools.secondsToString(seconds) + "]");
            }
                
            violationInSeconds = schedule.getDurationAsSeconds() - presenceInSeconds;
            Tools.trace("violation in seconds = " + violationInSeconds);

            if (violationInSeconds == 0) {
                // если нет нарушения, то день исключается из отчета
                Tools.trace("no violation");
                continue;
            }          
            
            // The threshold is compared in seconds, and only a shortfall strictly below it is
            // dropped; with 60 minutes, a shortfall of exactly 3600 s is still reported.
            if (allowedViolationInMinutes != 0) {
                int allowedViolationInSeconds = 60 * allowedViolationInMinutes;
                if (violationInSeconds < allowedViolationInSeconds) {
                    // если нарушение меньше заданного, то день исключается из отчета
                    Tools.trace("violation by fact is less than allowed violation");
                    continue;
                }
            }
            
            // реконструируем интервалы присутствия по проходам
            List<DaytimeInterval> list = new ArrayList<DaytimeInterval>();
            // Each IN opens an interval. An OUT closes the last interval if its end is still -1,
            // starts an end-only interval when the list is empty, and is otherwise ignored. E.g.
            // IN 08:50, OUT 12:00, IN 13:00 give 08:50–12:00 and 13:00 with no end.
            for (EmpPassData pass : passes) {
                Tools.trace("pass=[" + pass.toString() + "]");
                if (pass.getDirection() == LogEventDispatcher.Direction2.IN) {
                   DaytimeInterval i = new DaytimeInterval();
                   i.setBeginAsSeconds(Tools.calendarToSecondsFromDayStart(pass.getTime()));
                   list.add(i);
                   Tools.trace("interval=[" + i.toString() + "] added"); 
                }
                if (pass.getDirection() == LogEventDispatcher.Direction2.OUT) {
                    if (list.isEmpty()) {
                        DaytimeInterval i = new DaytimeInterval();
                        i.setEndAsSeconds(Tools.calendarToSecondsFromDayStart(pass.getTime()));
                        list.add(i);
                        Tools.trace("interval=[" + i.toString() + "] added"); 
                    }
                    else {
                        DaytimeInterval i = list.get(list.size() - 1);
                        if (i.getEndAsSeconds() == -1) {
                            i.setEndAsSeconds(Tools.calendarToSecondsFromDayStart(pass.getTime()));
                            Tools.trace("interval=[" + i.toString() + "] closed");
                        }
                    }
                }
            }
            
            String scheduleBegin = Tools.minutesToString(schedule.getBeginAsMinutes());
            String scheduleEnd = Tools.minutesToString(schedule.getEndAsMinutes());
            
            List<String> passesIn = new ArrayList<String>();
            List<String> passesOut = new ArrayList<String>();
            for (DaytimeInterval i : list) {
                int begin = i.getBeginAsSeconds(), end = i.getEndAsSeconds();
                // Bounds still at -1 become empty cells.
                passesIn.add(begin == -1 ? "" : Tools.secondsToString(begin));
                passesOut.add(end == -1 ? "" : Tools.secondsToString(end));
            }
            
            String violation = Tools.secondsToString(violationInSeconds);
            
            OneDayReportData dayData = new OneDayReportData();
            dayData.scheduleBegin = scheduleBegin; dayData.scheduleEnd = scheduleEnd;
            dayData.passesIn = passesIn; dayData.passesOut = passesOut;
            dayData.violation = violation;
            
            // The employee's day map is created on the first stored day; a later put for the same
            // day replaces the earlier entry.
            Map<Integer, OneDayReportData> d = reportData.get(emp);
            if (d == null) {
                d = new HashMap<>();
                reportData.put(emp, d);
            }
            d.put(day.get(Calendar.DAY_OF_MONTH), dayData);
                
            Tools.trace("report data = [ emp=" + emp + ", day=" + day.get(Calendar.DAY_OF_MONTH) + ", s=[" + (dayData.toString()) + "] ] added");
            
            // Moves progress within the current day's step for each stored employee; employees
            // skipped above do not advance it.
            setProgressValue(this.progress +  100D * (++doneEmpCount) / empDataHolder.staff().size() / progressStepCount);
        }        
    }

    /**
     * Rejects a panel of any other type, and a threshold of -1, which marks input that could not
     * be read. It then stores the threshold before the base class checks the dates and starts the
     * report.
     */
    public void execute(ReportParamPanel xReportParamPanel) {
        if (!(xReportParamPanel instanceof MiscSapnlWorkTimeViolationReportParamPanel)) {
            Common.error(MainWindow.get(), Common.getStr("Common.genericInternalError"));
            return;
        }
        int allowedViolationInMinutes = ((MiscSapnlWorkTimeViolationReportParamPanel) xReportParamPanel).getAllowedViolationInMinutes();
        if (allowedViolationInMinutes == -1) {
            Common.error(MainWindow.get(), Common.getStr("MiscSapNlWorkTimeViolationReport.AllowedViolation.Incorrect"));
            return;
        }
        this.allowedViolationInMinutes = allowedViolationInMinutes;
        super.execute(xReportParamPanel);
    }

}
