/*
 * Builds a work-time spreadsheet on top of CommonReport. createReport writes the header row.
 * fillReportData, called with one day at a time, computes a cell text for every employee and
 * stores it in reportData: minutes present inside the day's schedule, a presence code, and the
 * codes of OD items covering that day. fillReport then writes one row per employee with columns
 * DAY1 to DAY31 from reportData, so it only shows values for days fillReportData has already
 * filled. Both passes advance the progress value by one step's share for each employee processed.
 */
package com.zennenia.tc.misc.sapnl.reports.worktimereport;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.misc.sapnl.reports.common.CommonReport;
import com.zennenia.tc.misc.sapnl.reports.common.DaytimeInterval;
import com.zennenia.tc.misc.sapnl.reports.common.EmpData;
import com.zennenia.tc.misc.sapnl.reports.common.EmpDayPresenceData;
import com.zennenia.tc.misc.sapnl.reports.common.EmpScheduleData;
import com.zennenia.tc.misc.sapnl.reports.common.Tools;
import com.zennenia.tc.od.ODItem;
import com.zennenia.tc.od.ODItemsManager;
import com.zennenia.tc.od.ODTypesManager;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class MiscSapnlWorkTimeReport extends CommonReport {

    /**
     * OD items for all staff over the report range. They are fetched once, on first use in
     * fillReportData, and reused for every day and employee.
     */
    private Vector<ODItem> odData;

    /**
     * Maps employee id to a map from day of month to cell text. fillReportData writes it and
     * fillReport reads it.
     */
    private Map<Integer, Map<Integer, String>> reportData = new HashMap<Integer, Map<Integer, String>>();

    @Override
    protected void createReport() throws ReportingException, XlReportWriter.EndRequest {
        // HEAD carries the creation time and the report's begin and end dates.
        xlsBegin("misc_sapnl_work_time");
        xlsWriter().beginRow("HEAD");
        xlsWriter().setValue("CREATION", Common.dateToStr(new Date()));
        xlsWriter().setValue("DATEBEG", Common.formatDate(begin.getTime()));
        xlsWriter().setValue("DATEEND", Common.formatDate(end.getTime()));
        xlsWriter().endRow();
    }

    @Override
    protected void fillReport() throws ReportingException, XlReportWriter.EndRequest {
        int doneEmpCount=0;
        for (Integer emp : empDataHolder.staff()) {
            EmpData empData = empDataHolder.get(emp);
            StringBuffer sb = new StringBuffer();
            sb.append("report row === ");
            sb.append("name=[" + empData.getName() + "]. ");
            sb.append("tabid=[" + empData.getTabid() + "]. ");
            xlsWriter().beginRow("ROW");
            // name
            xlsWriter().setValue("NAME", empData.getName());
            // tab id
            xlsWriter().setValue("TABID", empData.getTabid());
            // 1 : 31
            xlsWriter().setValue("X",Common.getStr("ReportTemplate.MiscSapNlWorkTime.X"));
            // Days outside the begin and end days of month get the X marker. For example, with
            // begin on the 5th and end on the 20th, days 1–4 and 21–31 are marked X.
            for (int day = 1; day <= 31; day++) {
                if (day < begin.get(Calendar.DAY_OF_MONTH)) {
                    xlsWriter().setValue("DAY" + day,Common.getStr("ReportTemplate.MiscSapNlWorkTime.X"));
                } else if (day > end.get(Calendar.DAY_OF_MONTH)) {
                    xlsWriter().setValue("DAY" + day,Common.getStr("ReportTemplate.MiscSapNlWorkTime.X"));
                } else {
                    String s = "";
                    Map<Integer, String> d = reportData.get(emp);
                    // A day with no stored entry is written as an empty string.
                    if (d != null)
                        s = d.get(day);
                    sb.append("[day= " + day + ". value=[" + (s == null ? "" : s)
                            + "]] ");
                    xlsWriter().setValue("DAY" + day, s == null ? "" : s);
                }
            }
            xlsWriter().endRow();
            Tools.trace(sb.toString());
            // update progress
            double progress=this.progress;
            doneEmpCount++;
            setProgressValue(progress+100.*doneEmpCount/empDataHolder.staff().size()/progressStepCount);
        }
    }

    @Override
    protected void fillReportData(final Calendar day) {
        Tools.trace("day = " + day.get(Calendar.DAY_OF_MONTH));
        int doneEmpCount=0;
        for (Integer emp : empDataHolder.staff()) {
            Tools.trace("emp with id = " + emp);
            // get emp presence in range of schedule
            int empPresenceInSeconds = 0;
            // The Free code stays when there is no schedule data, no schedule for this day, or a
            // whole-day interval.
            String empPresenceCode = Common
                    .getStr("MiscSapNlWorkTimeReport.PresenceCode.Free");
            EmpScheduleData empScheduleData = empScheduleDataHolder.get(emp);
            if (empScheduleData != null) {
                DaytimeInterval schedule = empScheduleData.get(day.get(Calendar.DAY_OF_MONTH));
                if (schedule != null) {
                    // An interval from 0 to 86400 seconds (the whole day) marks a day off, which
                    // keeps the Free code and zero presence time.
                    if ((schedule.getBeginAsSeconds() == 0)
                            && (schedule.getEndAsSeconds() == 60 * 60 * 24))
                        Tools.trace("free day for this emp");
                    else {
                        Tools.trace("schedule=[" + schedule.toString() + "]");
                        EmpDayPresenceData empDayPresenceData = empDayPresenceDataHolder
                                .get(emp);
                        List<DaytimeInterval> presenceIntervals = empDayPresenceData
                                .getPresenceIntervals();
                        if (presenceIntervals.isEmpty())
                            Tools.trace("no presence intervals");
                        // Presence time is the sum of each presence interval's intersection with
                        // the schedule, so time outside scheduled hours is not counted.
                        for (DaytimeInterval presenceInterval : presenceIntervals) {
                            int seconds = presenceInterval
                                    .getIntersectionInSeconds(schedule);
                            empPresenceInSeconds += seconds;
                            Tools.trace("presence interval = ["
                                    + presenceInterval.toString()
                                    + "]. presence time += ["
                                    + Tools.secondsToString(seconds) + "]");
                        }
                        // Zero overlapping seconds gives the No code; any positive total gives the
                        // Yes code.
                        if (empPresenceInSeconds == 0)
                            empPresenceCode = Common
                                    .getStr("MiscSapNlWorkTimeReport.PresenceCode.No");
                        else
                            empPresenceCode = Common
                                    .getStr("MiscSapNlWorkTimeReport.PresenceCode.Yes");
                    }
                } else
                    Tools.trace("no shedule for this emp and day");
            } else
                Tools.trace("no shedule data for this emp");
            // get OD items for this emp and day
            if (odData == null)
                odData = ODItemsManager.get().getOdItemsByEmpsId(staff,
                        begin.getTime(), end.getTime());
            // Using a set means a type code found in several OD items for the day is appended only
            // once. HashSet iteration gives no fixed order for the codes.
            Set<String> odCodes = new HashSet<String>();
            for (ODItem d : odData) {
                // An item counts when this day's instant lies between its begin and end times,
                // with both ends inclusive; the comparison uses the calendar's full time, not just
                // the date.
                if ((d.getEmpId() == emp)
                        && (day.getTime().compareTo(d.getBeginTime()) >= 0)
                        && (day.getTime().compareTo(d.getEndTime()) <= 0)) {
                    Tools.trace("od code=["
                            + ODTypesManager.get().getODTypeById(d.getTypeId())
                                    .getCode() + "] added");
                    odCodes.add(ODTypesManager.get().getODTypeById(d.getTypeId())
                            .getCode());
                }
            }
            // concat emp presence code and OD codes
            StringBuffer sb = new StringBuffer();
            // For example, 29700 seconds is 495 minutes, which gives "08:15". Then come a space,
            // the presence code, and the OD codes joined with no separator.
            sb.append(Tools.minutesToString(empPresenceInSeconds / 60));
            sb.append(" ");
            sb.append(empPresenceCode);
            for (String odCode : odCodes) {
                sb.append(odCode);
            }
            // put into report data
            Map<Integer, String> d = reportData.get(emp);
            if (d == null) {
                d = new HashMap<Integer, String>();
                reportData.put(emp, d);
            }
            // The entry is keyed by day of month and replaces any earlier text for the same day.
            d.put(day.get(Calendar.DAY_OF_MONTH), sb.toString());
            Tools.trace("report data = [ emp=" + emp + ", day="
                    + day.get(Calendar.DAY_OF_MONTH) + ", s=[" + sb.toString()
                    + "] ] added");
            // update progress
            double progress=this.progress;
            doneEmpCount++;
            setProgressValue(progress+100.*doneEmpCount/empDataHolder.staff().size()/progressStepCount);
        }
    }

    @Override
    public void execute(ReportParamPanel xReportParamPanel) {
        // Any other panel type shows a generic error dialog, and the base execute never runs.
        if (!(xReportParamPanel instanceof MiscSapnlWorkTimeReportParamPanel)) {
            Common.error(MainWindow.get(), Common.getStr("Common.genericInternalError"));
            return;
        }
        super.execute(xReportParamPanel);
    }
}
