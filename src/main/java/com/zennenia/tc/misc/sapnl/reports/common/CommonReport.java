/*
 * Runs a report over a period inside one calendar month in fixed phases, and leaves the per-day
 * analysis and the spreadsheet output to subclasses. execute checks the chosen period and staff,
 * stores them in fields and calls start. generateReport calls createReport, loads the employee and
 * schedule holders, and replays the pass log of the day before the period into a last-pass holder.
 * For each day it replays that day's log into a fresh presence holder and then calls
 * fillReportData, and it ends with fillReport. The holders sit in protected fields that subclasses
 * read during those calls, and progress is split into progressStepCount equal shares.
 */
package com.zennenia.tc.misc.sapnl.reports.common;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.logdb.LogFilter;
import com.zennenia.tc.personal.PersonalChooserFrame;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

public abstract class CommonReport extends Report implements EmpDataHolder.EmpDataHolderLoadProgressListener, EmpScheduleDataHolder.EmpScheduleDataHolderLoadProgressListener {
    /**
     * Set by execute: begin is midnight of the first day and end is 23:59:59.999 of the last day,
     * both in the same month and year.
     */
    protected Calendar begin, end;
    /**
     * Employee ids to report on. It is null when the panel's filter returns no set, and an empty
     * set makes generateReport stop after the header.
     */
    protected Set<Integer> staff;
    /**
     * Percent covered by completed steps; loaders, the parser and subclasses add the share of the
     * step in progress to this base.
     */
    protected double progress = 0;
    protected int progressStepCount = 1, doneProgressStepCount = 0;
    
    protected EmpDataHolder empDataHolder;
    protected EmpScheduleDataHolder empScheduleDataHolder;
    protected EmpDayPresenceDataHolder empDayPresenceDataHolder;
    
    /**
     * Marks one more step done; e.g. with progressStepCount 7 the third call sets 300/7 ≈ 42.9.
     */
    protected void nextProgressStep() {
        progress = 100D * (++doneProgressStepCount) / progressStepCount;
        setProgressValue(progress);
        Tools.trace("progress now = " + progress);
    }
    
    protected abstract void createReport() throws ReportingException, XlReportWriter.EndRequest;
    protected abstract void fillReport() throws ReportingException, XlReportWriter.EndRequest;
    protected abstract void fillReportData(Calendar day);

    /**
     * A holder's load progress is divided by progressStepCount and added to the completed share,
     * e.g. with 7 steps and 2 done (≈28.6) a reported 50 shows ≈35.7.
     */
    public void onEmpScheduleDataHolderLoadProgress(double progress) {
        setProgressValue(this.progress + progress / progressStepCount);
    }    
    
    public void onEmpDataHolderLoadProgress(double progress) {
        setProgressValue(this.progress + progress / progressStepCount);
    }   
    
    protected void generateReport() throws XlReportWriter.EndRequest, ReportingException, IOException, SQLException, DbLogParser.DbLogParserException {
        Tools.trace("staff=" + (staff == null ? "NULL" : staff.toString()) + ". begin=[" + Common.formatDatetime(begin.getTime()) + "]. end=[" + Common.formatDatetime(end.getTime()) + "]");
        
        Tools.trace("going to create report");
        createReport();
        
        // if no emps selected then nothing to check
        if (staff != null && staff.isEmpty()) {
            setProgressValue(100);
            xlsEnd(true);
            Tools.trace("all done");
            return;
        }
        
        // One step each for the employee load, the schedule load, the prior-day log replay and
        // fillReport, plus one per day; e.g. days 1 to 3 give 4 + 3 = 7. Day-of-month subtraction
        // is valid because execute keeps begin and end in one month.
        progressStepCount = 4 + (end.get(Calendar.DAY_OF_MONTH) - begin.get(Calendar.DAY_OF_MONTH) + 1);
        Tools.trace("progressStepCount=" + progressStepCount);
        
        Tools.trace("going to load EmpDataHolder");        
        empDataHolder = new EmpDataHolder();
        empDataHolder.setLoadProgressListener(this);        
        empDataHolder.load(staff);
        nextProgressStep();
            
        Tools.trace("going to load EmpScheduleDataHolder");        
        empScheduleDataHolder = new EmpScheduleDataHolder();
        empScheduleDataHolder.setLoadProgressListener(this);
        empScheduleDataHolder.load(staff, begin, end);
        nextProgressStep();
        
        Tools.trace("going to load EmpLastPassDataHolder");
        EmpLastPassDataHolder empLastPassDataHolder = new EmpLastPassDataHolder(empDataHolder.staff());
        // The window runs from midnight of the day before begin up to 1 ms before begin, so the
        // last-pass holder receives the passes made just before the period.
        Calendar logBegin = new GregorianCalendar(); logBegin.setTime(begin.getTime()); logBegin.add(Calendar.DAY_OF_YEAR, -1);
        Calendar logEnd = new GregorianCalendar(); logEnd.setTime(begin.getTime()); logEnd.add(Calendar.MILLISECOND, -1);
        Tools.trace("log begin = [" + Common.formatDatetime(logBegin.getTime()) + "]");
        Tools.trace("log end = [" + Common.formatDatetime(logEnd.getTime()) + "]");
        LogFilter filter = new LogFilter();
        filter.setLogEventDispatcher(empLastPassDataHolder);
        filter.setEmpIdSet(staff);
        filter.setDateBegin(logBegin.getTime());
        filter.setDateEnd(logEnd.getTime());
        filter.loadFilter("COMMON_REPORT");
        DbLogParser parser = new DbLogParser();
        parser.setDateRange(logBegin.getTime(), logEnd.getTime());
        // The parser reports progress only within the current step's share, from progress to
        // progress + 100/progressStepCount.
        parser.setProgressDialog(this, progress, progress + 100D / progressStepCount);
        parser.setFetchEmpIdSet(staff);
        parser.setFetchEmpId0(false);
        parser.setEventDispatcher2(filter);
        parser.parse();
        nextProgressStep();
        
        Calendar day = new GregorianCalendar(); day.setTime(begin.getTime());
        Tools.trace("going to fill report data");
        // Because begin and end share a month, each day is visited once and its day of month is a
        // unique key for subclasses.
        while (day.compareTo(end) <= 0) {
            Tools.trace("processing day = [" + Common.formatDatetime(day.getTime()) + "]");
                        
            logBegin.setTime(day.getTime()); 
            // Covers the whole day, e.g. day 5 from 00:00:00.000 to 23:59:59.999.
            logEnd.setTime(day.getTime()); logEnd.add(Calendar.DAY_OF_YEAR, 1); logEnd.add(Calendar.MILLISECOND, -1);
            Tools.trace("log begin = [" + Common.formatDatetime(logBegin.getTime()) + "]");
            Tools.trace("log end = [" + Common.formatDatetime(logEnd.getTime()) + "]");            
            // A fresh presence holder is built for each day from the last-pass holder, which the
            // adapter is also given.
            empDayPresenceDataHolder = new EmpDayPresenceDataHolder(empLastPassDataHolder);
            EmpPassLogEventAdapter adapter = new EmpPassLogEventAdapter();
            adapter.setDay(day.get(Calendar.DAY_OF_MONTH));
            adapter.setEmpLastPassDataHolder(empLastPassDataHolder);
            adapter.setEmpDayPresenceDataHolder(empDayPresenceDataHolder);
            filter = new LogFilter();
            filter.setLogEventDispatcher(adapter);
            filter.setEmpIdSet(staff);
            filter.setDateBegin(logBegin.getTime());
            filter.setDateEnd(logEnd.getTime());
            filter.loadFilter("COMMON_REPORT");
            parser = new DbLogParser();
            parser.setDateRange(logBegin.getTime(), logEnd.getTime());
            parser.setProgressDialog(this, progress, progress + 100D / progressStepCount);
            parser.setFetchEmpIdSet(staff);
            parser.setFetchEmpId0(false);
            parser.setEventDispatcher2(filter);
            parser.parse();
                
            // Called while empDayPresenceDataHolder holds this day's data; the field is cleared
            // once the day is done.
            fillReportData(day);
            nextProgressStep();
            
            day.add(Calendar.DAY_OF_YEAR, 1);
            empDayPresenceDataHolder = null;
        }

        Tools.trace("going to fill report");    
        // fillReport uses the last step's share, and progress is then forced to 100.
        fillReport();
        
        setProgressValue(100);
        xlsEnd(true);
        Tools.trace("all done");
    }

    public ReportParamPanel createReportParamPanel() {
        return null;
    }    
    
    /**
     * Truncates both dates to midnight and moves end to the last millisecond of its day. It
     * rejects a reversed range or one that crosses a month or year: the 3rd to the 10th of one
     * month passes, but the 30th to the 2nd of the next is refused.
     */
    public void execute(ReportParamPanel xReportParamPanel) {
        Calendar begin, end;
        begin = new GregorianCalendar();
        end = new GregorianCalendar();
        begin.setTime(Common.truncDate(xReportParamPanel.getDatetime1()));
        end.setTime(Common.truncDate(xReportParamPanel.getDatetime2()));
        end.add(Calendar.MILLISECOND, 86400 * 1000 - 1);
        if (begin == null || end == null || begin.compareTo(end) > 0
                || begin.get(Calendar.MONTH) != end.get(Calendar.MONTH) || begin.get(Calendar.YEAR) != end.get(Calendar.YEAR)) {
            Common.error(MainWindow.get(), Common.getStr("MiscSapNlCommonReport.WrongDateRange"));
            return;
        }
        // The cast expects the filter's set to be a HashSet; keepEmpsOnly narrows the ids before
        // they are stored.
        Set<Integer> staff = xReportParamPanel.getEmpFilter().getIdSetIfActive();
        if (staff != null) {
            staff = PersonalChooserFrame.keepEmpsOnly((HashSet<Integer>) staff);
        }
        
        this.begin = begin; this.end = end; this.staff = staff;
        setProgressValue(0);
        setCancelable(true, null);
        setTextFieldVisible(true);
        clearLog();
        setCloseAfterCompletion(true);    
        start();
        xlsFree();
    }
}
