/*
 * Builds a monthly timesheet for the selected employees from parsed presence logs and writes it
 * either to a spreadsheet template through xlWriter or to a 1C document through an Onec handle.
 * generateReport prepares the log parser and employee list, opens the destination and calls
 * dumpReport, which walks employees grouped by department; dumpEmpPresence then works out each
 * day's worked time, mark and absence (OD) codes for one employee. Every rep* method dispatches on
 * dest, so repBegin must run first, then repEmpBegin, the per-day and total setters and repEmpEnd
 * for each employee. The onec handle, form, empRowInProgress and lastWrittenDepName are shared
 * across these calls.
 */
package com.zennenia.tc.reports.nu;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.Session;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.repository.PersonalRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.od.ODItem;
import com.zennenia.tc.od.ODItemsManager;
import com.zennenia.tc.od.ODType;
import com.zennenia.tc.od.ODTypesManager;
import com.zennenia.tc.reports.fw.AbnormalSituation;
import com.zennenia.tc.reports.fw.DoubleMark;
import com.zennenia.tc.reports.fw.EmpPresenceRecord;
import com.zennenia.tc.reports.fw.EmpPresenceTime;
import com.zennenia.tc.reports.fw.HoursType;
import com.zennenia.tc.reports.fw.Reporter;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.onec.EmpNotFoundReportingException;
import com.zennenia.tc.reports.onec.Onec;
import com.zennenia.tc.reports.onec.OnecFactory;
import com.zennenia.tc.reports.workuniversal.WorkUniversalODCache;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.rules.DayRule;
import com.zennenia.tc.rules.DayTimeRange;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

/**
 * Reporter subclass whose output layout depends on form and whose time counting depends on mode.
 * It adds the day-by-day presence computation and the XL and 1C writing on top of the framework's
 * parsing and report lifecycle.
 */
public class T13Reporter extends Reporter {

    /**
     * Selects the spreadsheet template in generateReport and which cells get written. EXTRA_TINY
     * skips the mark cells, row number, position, day totals and half-month totals, and writes the
     * department on every row. BG76 together with useOD writes absence codes in place of hours.
     */
    public static enum Form {
        FULL,
        OKUD,
        BG76,
        TINY,
        EXTRA_TINY
    }

    /**
     * Set only for DEST_1C, once openOnec succeeds, and cleared after onec.endReport. Only the
     * DEST_1C branches of the rep* methods call it.
     */
    private Onec onec = null;

    /**
     * The mode stored here decides how dumpEmpPresence counts time: fully by fact, clipped to the
     * schedule, or the whole day minus breaks.
     */
    public T13Reporter(TimeCountMode eMode) {
        super(true, true);
        mode = eMode;
        setTextFieldVisible(true);
    }

    @Override
    protected void generateReport() throws ReportingException, XlReportWriter.EndRequest {
        // The parser is configured with the selected employee ids before parseLogsForDateRange
        // runs, so it only fetches those employees' records.
        dbLogParser.setFetchEmpId0(false);
        dbLogParser.setFetchEmpIdSet(personalSelection);
        // Available employees are loaded in name order. filterEmpListBySelection narrows them to
        // the selection, and dumpReport later regroups them by department.
        empSortedData = RepositoryProvider.getInstance().getRepository(PersonalRepo.class).getFiltered("STATUS='AVAILABLE' AND TYPE = 'EMP' ORDER BY NAME");
        filterEmpListBySelection();

        if (parseLogsForDateRange()) {
            if (dest == Destination.DEST_1C) {
                addLogLine(Common.getStr("T13Report.starting1C"));
                String selectedServerStr = Session.getParam("ReportsTab.1CserverID");
                // If no 1C server is chosen, or the connection cannot be opened, the method
                // returns without writing a report or calling endReport.
                if (selectedServerStr == null) {
                    return;
                }
                // The stored parameter must be an integer id; a non-numeric value throws
                // NumberFormatException.
                int selectedServer = Integer.parseInt(selectedServerStr);
                onec = openOnec(selectedServer);
                if (onec == null) {
                    return;
                }
            } else {
                addLogLine(Common.getStr("T13Report.savingXls"));
                // Each Form value maps to its own template name, which beginReport opens for the
                // spreadsheet destination.
                if (form==Form.FULL) beginReport(dest, "t13");
                else if (form==Form.OKUD) beginReport(dest, "t0504421");
                else if (form==Form.BG76) beginReport(dest, "t_bg76");
                else if (form==Form.TINY) beginReport(dest, "t13tiny");
                else if (form==Form.EXTRA_TINY) beginReport(dest, "t13extratiny");
            }

            // Runs for both destinations. On the 1C path, repBegin opens the 1C document and the
            // rep* methods fill it.
            dumpReport();

            endReport();

            // The 1C document is finished only after endReport. The handle is then dropped, so the
            // next run opens a fresh one.
            if (onec != null) {
                addLogLine(Common.getStr("T13Report.closing1C"));
                onec.endReport();
                onec = null;
            }

            openReport();
            addLogLine(Common.getStr("T13Report.done"));
        } else {
            // Even when log parsing fails, endReport is still called so the report lifecycle is
            // closed.
            endReport();
        }
        // The cache is cleared on every path that gets past the early returns.
        WorkUniversalODCache.get().clear();
    }

    /**
     * Returns null either when the factory throws or when it finds no instance. In both cases it
     * logs the reason, keeps the window open and sets progress to 100, so the caller only needs to
     * check for null.
     */
    private Onec openOnec(int id) {
        Onec r = null;
        try {
            r = OnecFactory.createInstance(id);
        } catch (Exception e) {
            addLogLine(Common.getStr("T13Report.errorStartingOnec") + " " + e);
            setTextFieldVisible(true);
            setCloseAfterCompletion(false);
            setProgressValue(100);
            return null;
        }
        if (r == null) {
            addLogLine(Common.getStr("T13Report.failedToFindOnec"));
            setTextFieldVisible(true);
            setCloseAfterCompletion(false);
            setProgressValue(100);
        }

        return r;
    }

    protected void dumpReport() throws ReportingException, XlReportWriter.EndRequest {
        // Sorting by department name makes employees of one department consecutive, which lets one
        // title row head each group.
        sortEmpListByDepName();

        repBegin();

        Iterator<PersonalDataItem> xEmpIter = empSortedData.iterator();
        int iCount = 1;

        // Resetting this makes the first employee always produce a department title row.
        lastWrittenDepName = null;

        // Cancellation is checked once per employee, so a stop request takes effect between
        // employee rows.
        while (xEmpIter.hasNext() && !toBeTerminated()) {
            PersonalDataItem xData  = xEmpIter.next();
            if (showDepTitles) {
                // The department is the name of the employee's parent record; a null name is
                // treated as an empty string so the comparison below works.
                String curDep = personalRepo.get(xData.parentId).name;
                if (curDep == null) {
                    curDep = "";
                }
                if (lastWrittenDepName == null || !lastWrittenDepName.equals(curDep)) {
                    xlWriter.beginRow("DEPTITLE");
                    xlWriter.setValue("DEP", curDep);
                    xlWriter.endRow();
                    lastWrittenDepName = curDep;
                }
            }
            // For 1C, repEmpBegin returns false when the employee is not found. empRowInProgress
            // then stays false, and every 1C setter for this employee is skipped.
            repEmpBegin(xData, iCount);
            dumpEmpPresence(xData.id);
            repEmpEnd();
            // iCount numbers the written rows from 1 and is written to the N cell.
            iCount++;
        }

        repEnd();
    }

    /**
     * Walks every calendar day of dateBeg's month. Days inside the report range get hours, a mark
     * and absence codes; days outside it get "X", and day numbers up to 31 are padded. Presence
     * intervals are consumed in order through one iterator shared across the days.
     */
    protected void dumpEmpPresence(int iEmp) throws ReportingException {
        EmpPresenceRecord xRecord = presenceManager.getRecord(iEmp);
        EmpPresenceTime xInterval = null;
        Iterator<EmpPresenceTime> xTimeIter = null;

        if(xRecord != null) {
            xTimeIter = xRecord.intervals.iterator();
        }

        int  iFirstDay = 0;
        int  iLastDay  = 0;
        int  iCurDay   = 1;
        int  iMonth    = 0;
        long lCurDay   = 0;

        GregorianCalendar xCal = Common.createCalendar();
        // dateEnd is exclusive, so the last reported day is the day before it. For a range of 1
        // March to 1 April, iLastDay is 31 and iFirstDay is 1.
        xCal.setTime(Common.addDaysToDate(dateEnd, -1));
        iLastDay = xCal.get(Calendar.DAY_OF_MONTH);
        xCal.setTime(dateBeg);
        iFirstDay = xCal.get(Calendar.DAY_OF_MONTH);
        iMonth    = xCal.get(Calendar.MONTH);
        // lCurDay starts on the first of dateBeg's month and keeps dateBeg's time of day. It marks
        // the start of the day the loop is on.
        xCal.set(Calendar.DAY_OF_MONTH, 1);
        lCurDay = xCal.getTime().getTime();

        long lHalf1Total = 0;
        long lHalf2Total = 0;
        long lTotal = 0;
        int iHalf1Total = 0;
        int iHalf2Total = 0;
        int iTotal = 0;

        HashMap<String, Integer> bg76odTypeToCount = new HashMap<>();

        // The loop ends when setting the next day number moves the calendar into another month, so
        // a 30-day month stops after day 30.
        while(xCal.get(Calendar.MONTH) == iMonth) {
            DayRule xDayRule;

            if(iCurDay >= iFirstDay && iCurDay <= iLastDay) {

                Date xDay = xCal.getTime();

                long lWrkTime = 0;
                int iSitCount = 0;
                xDayRule = null;
                ArrayList<LongRange> xWorktimeRanges = null;

                // Only these two modes look up a day rule. BY_FACT_EXCEPT_BREAK takes the whole
                // day as work time and then cuts out the rule's breaks.
                if ((mode==TimeCountMode.BY_FACT_EXCEPT_BREAK) || (mode==TimeCountMode.BY_SCHEDULE)) {
                    xDayRule = findApplDayRule(iEmp, xDay);
                    if (xDayRule != null) {
                        xWorktimeRanges = dayRuleToWorkTimeRanges(xDayRule, lCurDay, mode==TimeCountMode.BY_FACT_EXCEPT_BREAK);
                    }
                }

                if (xRecord != null) {
                    // xInterval carries over between days. An interval that starts after today
                    // stays pending for a later day, and one that has already been counted is
                    // cleared.
                    while (true) {

                        if (xInterval == null) {
                            if (xTimeIter.hasNext()) {
                                xInterval = xTimeIter.next();
                            } else {
                                break;
                            }
                        }

                        // This interval starts at or after the next midnight, so it belongs to a
                        // later day and is kept for that day.
                        if (xInterval.beg >= Common.addDaysToDate(new Date(lCurDay), 1).getTime())
                            break;
                        // This interval ended at or before today's start, so it is dropped and the
                        // next one is taken.
                        if (xInterval.end <= lCurDay) {
                            xInterval = null;
                            continue;
                        }

                        // Counts unusual marks, only for spreadsheet output with technical details
                        // enabled. If double marks surround the interval, that counts once.
                        // Otherwise a lost mark at either end adds 1, and a double mark with n
                        // dates adds n-1 (three dates add 2).
                        if (includeTechDetails && dest != Destination.DEST_1C) {
                            if (checkIfDoubleMarksSurround(xInterval)) {
                                iSitCount++;
                            } else {
                                if (xInterval.sitBeg != null) {
                                    switch (xInterval.sitBeg.getType()) {
                                        case LOST_MARK:
                                            iSitCount++;
                                            break;
                                        case DOUBLE_MARK:
                                            iSitCount += ((DoubleMark) xInterval.sitBeg).getDates().size() - 1;
                                    }
                                }
                                if (xInterval.sitEnd != null) {
                                    switch (xInterval.sitEnd.getType()) {
                                        case LOST_MARK:
                                            iSitCount++;
                                            break;
                                        case DOUBLE_MARK:
                                            iSitCount += ((DoubleMark) xInterval.sitEnd).getDates().size() - 1;
                                    }
                                }
                            }
                        }

                        // The whole interval counts in BY_FACT mode or when no rule applies.
                        // Otherwise only its overlap with each work range counts. An interval that
                        // runs past midnight is counted on the first day it reaches here.
                        if ((mode==TimeCountMode.BY_FACT) || (xDayRule == null)) {
                            lWrkTime += xInterval.end - xInterval.beg;
                        } else {
                            if (xWorktimeRanges != null) {
                                for (LongRange r : xWorktimeRanges) {
                                    lWrkTime += intervalXlongRange(xInterval, r);
                                }
                            }
                        }

                        // Clearing the interval moves the loop on to the next one.
                        xInterval = null;
                    }
                }                    

                HashSet<Integer> xSet = new HashSet<>();
                xSet.add(iEmp);
                // Fetches the absence items of this employee for the current day: from lCurDay up
                // to one day after lCurDay minus 1 ms, so the next midnight is excluded.
                Vector<ODItem> odItems = ODItemsManager.get().getOdItemsByEmpsId(
                    xSet, new Date(lCurDay), Common.addDaysToDate(new Date(lCurDay-1), 1));
                // Keeps only the highest-priority absence types, so a day shows one kind of
                // absence when several overlap.
                filterOdByPriority(odItems);
                repSetHours(iCurDay, timeToHours(lWrkTime), odItems);
                // Days 1 to 15 add to the first half and days 16 onward to the second. The day
                // counters count only days with non-zero time.
                if (iCurDay < 16) {
                    lHalf1Total += lWrkTime;
                    if (lWrkTime != 0) iHalf1Total++;
                } else {
                    lHalf2Total += lWrkTime;
                    if (lWrkTime != 0) iHalf2Total++;
                }
                lTotal += lWrkTime;
                // "количество отработанных дней без учета отметок отпуска/командировки/больничного"
                if (lWrkTime != 0 && !(form==Form.BG76 && useOD && odItems != null && odItems.size()>0)) { 
                    // In BG76 with OD enabled, a day that has absence items is not counted as
                    // worked, even when time was recorded on it.
                    iTotal++;
                }
                // BY_FACT marks N for no time and YA otherwise. The other modes use N or YA only
                // when the rule has work ranges, and V when the rule leaves none. With no rule the
                // mark stays null, so repSetMark writes only absence codes, or nothing.
                HoursType eMark = null;
                if (mode == TimeCountMode.BY_FACT) {
                    if (lWrkTime == 0) {
                        eMark = HoursType.N;
                    } else {
                        eMark = HoursType.YA;
                    }
                } else {
                    if (xDayRule != null) {
                        if (xWorktimeRanges != null && xWorktimeRanges.size() >= 1) {
                            if (lWrkTime == 0) {
                                eMark = HoursType.N;
                            } else {
                                eMark = HoursType.YA;
                            }
                        } else {
                            eMark = HoursType.V;
                        }
                    }
                }
                repSetMark(iCurDay, eMark, odItems);

                // For BG76, counts days per absence code. A code is counted at most once per day
                // because a set removes duplicates first.
                if (form == Form.BG76 && useOD && odItems != null && odItems.size()>0) {
                    HashSet<String> codes = new HashSet<>();
                    for (ODItem item: odItems) {
                        ODType type = ODTypesManager.get().getODTypeById(item.getTypeId());
                        if (type != null) codes.add(type.getCode());
                    }
                    for (String code: codes) {
                        Integer value = bg76odTypeToCount.get(code);
                        value = (value==null) ? 1 : (value+1);
                        bg76odTypeToCount.put(code, value);
                    }                    
                }
            }
            else {
                repSetHoursEmpty(iCurDay);
                repSetMarkEmpty(iCurDay);
            }

            iCurDay++;
            // The day is advanced by the calendar-day helper rather than by a fixed number of
            // milliseconds.
            lCurDay = Common.addDaysToDate(new Date(lCurDay), 1).getTime();
            xCal.set(Calendar.DAY_OF_MONTH, iCurDay);
        }

        // Cells for day numbers the month does not have, up to 31, are filled with empty markers.
        while(iCurDay < 32) {
            repSetHoursEmpty(iCurDay);
            repSetMarkEmpty(iCurDay);
            iCurDay++;
        }

        // Half-month day and hour totals exist only in the spreadsheet forms other than
        // EXTRA_TINY.
        if (dest == Destination.DEST_XL && form != Form.EXTRA_TINY) {
            xlWriter.setValue("DHALF1", Integer.toString(iHalf1Total));
            xlWriter.setValue("DHALF2", Integer.toString(iHalf2Total));
            xlWriter.setValue("HHALF1", timeToHoursStr(lHalf1Total));
            xlWriter.setValue("HHALF2", timeToHoursStr(lHalf2Total));
        }
        repSetDaysTotal(iTotal);
        repSetHoursTotal(timeToHours(lTotal));

        // Writes each of the seven fixed codes to its paired template variable, and only when that
        // code was counted on at least one day.
        if (form == Form.BG76 && useOD) {
            String[] codes = { "О", "М", "Б", "Д", "А", "С", "Н" };
            String[] vars  = { "T_O", "T_M", "T_B", "T_D", "T_A", "T_S", "T_N" };
            for (int i=0; i<codes.length; i++) {
                String code = codes[i];
                String var = vars[i];
                Integer value = bg76odTypeToCount.get(code);
                if (value != null && value > 0) {
                    xlWriter.setValue(var, Integer.toString(value));
                }
            }
        }
    }

    /**
     * Converts milliseconds to hours; 5,400,000 ms gives 1.5.
     */
    final protected double timeToHours(long lTime) {        
        return lTime / 3.6E6d;
    }

    /**
     * Uses one fraction digit, or two when the configuration flag is set. String.format uses the
     * default locale's decimal separator.
     */
    final protected String timeToHoursStr(long lTime) {
        String format = "%.1f";
        if (Configuration.get().getValueBoolean("T13Reporter.Xls.TwoFracDigits")) format = "%.2f";
        return String.format(format, timeToHours(lTime));
    }

    /**
     * True if the double mark at either end of the interval has timestamps both at or before its
     * start and at or after its end.
     */
    protected boolean checkIfDoubleMarksSurround(EmpPresenceTime xInterval) {
        boolean bResult = false;

        if(xInterval.sitBeg != null && xInterval.sitBeg.getType() == AbnormalSituation.Type.DOUBLE_MARK)
            bResult = bResult || checkIfDatesSurround(xInterval, ((DoubleMark)xInterval.sitBeg).getDates());

        if(xInterval.sitEnd != null && xInterval.sitEnd.getType() == AbnormalSituation.Type.DOUBLE_MARK)
            bResult = bResult || checkIfDatesSurround(xInterval, ((DoubleMark)xInterval.sitEnd).getDates());

        return bResult;
    }

    /**
     * bBefore becomes true for a date at or before the interval start, and bAfter for a date at or
     * after its end; dates strictly inside the interval are ignored. For an interval from 9:00 to
     * 17:00, dates of 8:55 and 17:05 give true, while 8:55 and 12:00 give false.
     */
    protected boolean checkIfDatesSurround(EmpPresenceTime xInterval, LinkedList<Long> xDates) {
        boolean           bBefore;
        boolean           bAfter;
        Iterator<Long> xIter;
        long              lDate;

        bBefore = false;
        bAfter = false;
        xIter = xDates.iterator();

        while(xIter.hasNext()) {
            lDate = xIter.next();

            if(xInterval.beg >= lDate) {
                bBefore = true;
                continue;
            }

            if(xInterval.end <= lDate)
                bAfter = true;
        }

        return bAfter && bBefore;
    }


    /**
     * Returns the overlap length of the interval and the range, or 0 if they only touch or are
     * apart. For example, 8:00–12:00 against 9:00–17:00 gives 3 hours (12:00 − 9:00).
     */
    protected long intervalXlongRange(EmpPresenceTime xInterval, LongRange xLongRange) {
        if (xInterval.end <= xLongRange.l1) return 0;
        if (xInterval.beg >= xLongRange.l2) return 0;

        if (xInterval.beg < xLongRange.l1) {
            if (xInterval.end > xLongRange.l2) {
                return xLongRange.l2 - xLongRange.l1;
            } else {
                return xInterval.end - xLongRange.l1;
            }
        } else {
            if (xInterval.end > xLongRange.l2) {
                return xLongRange.l2 - xInterval.beg;
            } else {
                return xInterval.end - xInterval.beg;
            }
        }
    }

    /**
     * Starts the output for each destination. For the spreadsheet, it hides the SIDE1 to SIDE5
     * columns and writes the HEAD row with the creation date and the first and last report days.
     * For 1C, it opens the document for the period.
     */
    protected void repBegin() throws ReportingException, XlReportWriter.EndRequest {
        switch (dest) {
        case DEST_XL: {
                for (int iSideParamIndex = 1; iSideParamIndex <= 5; iSideParamIndex++) {
                    xlWriter.setColumnState("SIDE"+iSideParamIndex, false);
                }

                xlWriter.beginRow("HEAD");
                xlWriter.setValue("CREATIONDATE", Common.dateToStrNoTime(new Date()));
                xlWriter.setValue("FROMDATE", Common.dateToStrNoTime(dateBeg));
                // lDateEnd is exclusive, so one day is subtracted to show the last included day.
                // The OKUD fields split that day into a day with a standalone month name in the
                // application locale, and a two-digit year.
                xlWriter.setValue("TILLDATE", Common.dateToStrNoTime(Common.addDaysToDate(new Date(lDateEnd), -1)));
                SimpleDateFormat dateFormat = new SimpleDateFormat("d LLLL", Common.getLocale());
                String s = dateFormat.format(Common.addDaysToDate(new Date(lDateEnd), -1));
                xlWriter.setValue("OKUD_TILLDAY", s);
                dateFormat = new SimpleDateFormat("yy", Common.getLocale());
                s = dateFormat.format(Common.addDaysToDate(new Date(lDateEnd), -1));
                xlWriter.setValue("OKUD_TILLYY", s);
                xlWriter.endRow();
                break;
            }
        case DEST_1C: {
            try {
                Calendar cal = Common.createCalendar();
                cal.setTime(dateEnd);
                // Stepping back one minute and then truncating to midnight turns an exclusive end
                // at midnight into the start of the last included day. An end of 1 April 00:00
                // becomes 31 March 00:00.
                cal.add(Calendar.MINUTE, -1);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                onec.beginReport(dateBeg, cal.getTime());

            } catch (ReportingException e) {
                addLogLine(Common.getStr("T13Report.errorCreatingDoc")+" "+e);
                setTextFieldVisible(true);
                setCloseAfterCompletion(false);
                setProgressValue(100);
                // A 1C failure is logged, and the window is kept open, before the exception is
                // rethrown to stop the report.
                throw e;
            }
            break;
            }
        default:

        }
    }

    /**
     * Neither destination needs a closing step here; the framework's endReport finishes the
     * output.
     */
    protected void repEnd() throws ReportingException {
        switch (dest) {
        case DEST_XL:
        default:
        }
    }

    /**
     * Opens one employee row. It returns false only when 1C cannot find the employee; in that case
     * the row is never opened, and the later 1C calls for this employee are skipped.
     */
    protected boolean repEmpBegin(PersonalDataItem xData, int iCount) throws ReportingException, XlReportWriter.EndRequest {
        switch (dest) {
        case DEST_XL:
            xlWriter.beginRow("ROW");
            if (form != Form.EXTRA_TINY) {
                xlWriter.setValue("N", Integer.toString(iCount));
                xlWriter.setValue("POS", xData.position);
            }
            if (form == Form.EXTRA_TINY) {
                // EXTRA_TINY has no department title rows, so it writes the department name on
                // each row instead.
                xlWriter.setValue("DEP", personalRepo.get(xData.parentId).name);
            }
            xlWriter.setValue("FIO", shortFIO ? Common.shortFIO(xData.name) : xData.name);
            xlWriter.setValue("TNUM", xData.number);
            // Shared flag that the setters check before calling 1C; repEmpEnd resets it.
            empRowInProgress = true;
            break;
        case DEST_1C:
            try {
                onec.beginEmp(xData.number, xData.name);
            } catch (EmpNotFoundReportingException e) {
                addLogLine(Common.getStr("T13Report.FailedToFindEmp")+" "+xData.name+"("+xData.number+")");
                setTextFieldVisible(true);
                setCloseAfterCompletion(false);
                setProgressValue(100);
                return false;
            } catch (ReportingException e) {
                addLogLine(Common.getStr("T13Report.errorCreatingDoc")+" "+e);
                setTextFieldVisible(true);
                setCloseAfterCompletion(false);
                setProgressValue(100);
                throw e;
            }
            empRowInProgress = true;
            break;
        default:
        }
        return true;
    }

    protected void repEmpEnd() throws ReportingException {
        switch (dest) {
        case DEST_XL:
            xlWriter.endRow();
            empRowInProgress = false;
            break;
        case DEST_1C:
            // endEmp is called only if beginEmp succeeded for this employee.
            if (empRowInProgress) {
                try {
                    onec.endEmp();
                } catch (ReportingException e) {
                    addLogLine(Common.getStr("T13Report.errorCreatingDoc")+" "+e);
                    setTextFieldVisible(true);
                    setCloseAfterCompletion(false);
                    setProgressValue(100);
                    throw e;
                }
                empRowInProgress = false;
            }
            break;
        default:
        }
    }

    /**
     * Writes the day's hours to cell B plus the day number. When MISC_T13ROUND30M is positive, the
     * value is rounded to the nearest half hour, with ties going up: 7.7 gives int(7.95/0.5) = 15,
     * so 7.5, and 7.8 gives 16, so 8.0.
     */
    protected void repSetHours(int iDayOfMonth, double dValue, Vector<ODItem> odItems) throws ReportingException {
        if (Globals.get().getInt("MISC_T13ROUND30M") > 0) {
            dValue = (int)((dValue + 0.25) / 0.5) * 0.5;
        }

        switch (dest) {
        case DEST_XL: {
                // In BG76 with OD enabled, the day cell shows the concatenated absence codes
                // instead of hours. Unlike repSetMark, repeated codes are not removed here.
                if (form == Form.BG76 && useOD && odItems != null && odItems.size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (ODItem item: odItems) {
                        ODType type = ODTypesManager.get().getODTypeById(item.getTypeId());
                        if (type == null) continue;
                        String code = type.getCode();
                        sb.append(code);
                    }
                    xlWriter.setValue("B"+iDayOfMonth, sb.toString());
                } else {
                    String format = "%.1f";
                    if (Configuration.get().getValueBoolean("T13Reporter.Xls.TwoFracDigits")) format = "%.2f";
                    xlWriter.setValue("B"+iDayOfMonth, String.format(format, dValue));
                }
            }
            break;
        case DEST_1C:
            if (empRowInProgress) {
                // With this flag, 1C values are rounded to one decimal, with ties going up: 7.46
                // gives int(7.51/0.1) = 75, so 7.5.
                if (Configuration.get().getValueBoolean("T13Reporter.Onec.OneFracDigit")) {
                    dValue = (int)((dValue + 0.05) / 0.1) * 0.1;
                }
                try {
                    onec.setHours(iDayOfMonth, dValue);
                } catch (ReportingException e) {
                    addLogLine(Common.getStr("T13Report.errorCreatingDoc")+" "+e);
                    setTextFieldVisible(true);
                    setCloseAfterCompletion(false);
                    setProgressValue(100);
                    throw e;
                }
            }
            break;
        default:
        }
    }

    /**
     * Absence codes take precedence over the hours mark. Codes are kept in first-seen order
     * without duplicates, and unknown types are skipped. Without absence items, the mark is turned
     * into a text through a message key specific to the destination; a null mark leaves the code
     * list empty.
     */
    protected void repSetMark(int iDayOfMonth, HoursType eHoursType, Vector<ODItem> odItems) throws ReportingException {
        Vector<String> codes = new Vector<>();
        if (odItems != null && odItems.size()>0) {
            for (ODItem item: odItems) {
                ODType type = ODTypesManager.get().getODTypeById(item.getTypeId());
                if (type == null) continue;
                String code = type.getCode();
                if (!codes.contains(code)) codes.add(code);
            }
        } else if (eHoursType != null) {
            if (dest == Destination.DEST_XL) codes.add(Common.getStr("report.t13.HoursType.Xls."+eHoursType.name()));
            if (dest == Destination.DEST_1C) codes.add(Common.getStr("report.t13.HoursType.Onec."+eHoursType.name()));
        }

        if (dest == Destination.DEST_XL && form != Form.EXTRA_TINY) {
            StringBuilder sb = new StringBuilder();
            for (String c: codes) {
                sb.append(c);
            }
            xlWriter.setValue("A"+iDayOfMonth, sb.toString());
        }

        // 1C receives the full code list, which may be empty, and only while an employee is open.
        if (dest == Destination.DEST_1C && empRowInProgress) {
            try {
                onec.setHoursType(iDayOfMonth, codes);
            } catch (ReportingException e) {
                addLogLine(Common.getStr("T13Report.errorCreatingDoc")+" "+e);
                setTextFieldVisible(true);
                setCloseAfterCompletion(false);
                setProgressValue(100);
                throw e;
            }
        }
    }

    /**
     * For 1C, days with no data are simply not sent; only the spreadsheet writes an "X".
     */
    protected void repSetHoursEmpty(int iDayOfMonth) throws ReportingException {
        switch(dest) {
        case DEST_XL:
            xlWriter.setValue("B"+iDayOfMonth, "X");
            break;
        case DEST_1C:
        }
    }

    protected void repSetMarkEmpty(int iDayOfMonth) throws ReportingException {
        switch(dest) {
        case DEST_XL:
            // EXTRA_TINY has no mark cells, so nothing is written to them.
            if (form != Form.EXTRA_TINY) xlWriter.setValue("A"+iDayOfMonth, "X");
            break;
        case DEST_1C:
        }
    }

    /**
     * Writes the number of worked days that dumpEmpPresence counted: days with non-zero time,
     * excluding BG76 absence days.
     */
    protected void repSetDaysTotal(int iValue) throws ReportingException {
        switch(dest) {
        case DEST_XL:
            if (form != Form.EXTRA_TINY) xlWriter.setValue("DTOTAL", Integer.toString(iValue)); 
            break;
        case DEST_1C:
            if(empRowInProgress) {
                try {
                    onec.setTotalDays(iValue);
                } catch (ReportingException e) {
                    addLogLine(Common.getStr("T13Report.errorCreatingDoc")+" "+e);
                    setTextFieldVisible(true);
                    setCloseAfterCompletion(false);
                    setProgressValue(100);
                    throw e;
                }
            }
        }
    }

    /**
     * Writes total hours using the same formatting and rounding rules as repSetHours, except that
     * the half-hour rounding is not applied here.
     */
    protected void repSetHoursTotal(double dValue) throws ReportingException {
        switch(dest) {
        case DEST_XL:
            String format = "%.1f";
            if (Configuration.get().getValueBoolean("T13Reporter.Xls.TwoFracDigits")) format = "%.2f";
            xlWriter.setValue("HTOTAL", String.format(format, dValue));
            break;
        case DEST_1C:
            if(empRowInProgress) {
                if (Configuration.get().getValueBoolean("T13Reporter.Onec.OneFracDigit")) {
                    dValue = (int)((dValue + 0.05) / 0.1) * 0.1;
                }
                try {
                    onec.setTotalHours(dValue);
                } catch (ReportingException e) {
                    addLogLine(Common.getStr("T13Report.errorCreatingDoc")+" "+e);
                    setTextFieldVisible(true);
                    setCloseAfterCompletion(false);
                    setProgressValue(100);
                    throw e;
                }
            }
        }
    }

    /**
     * Must be set before generateReport, because it selects the template and the cells to write.
     */
    public void setForm(Form eForm) {
        this.form = eForm;
    }

    /**
     * When enabled, dumpReport writes a DEPTITLE row each time the department changes.
     */
    public void setShowDepTitles(boolean bValue) {
        this.showDepTitles = bValue;
    }

    // Leaves only the OD items whose type has the top (lowest value) priority
    private static void filterOdByPriority(Vector<ODItem> odItems) {
        // -1 means no known type was found yet. If no item has a known type, nothing is removed.
        // Items whose type cannot be resolved are never removed, and ties at the top priority are
        // all kept.
        int topPriority = -1;
        for (int i = odItems.size()-1; i>=0; i--) {
            ODItem item = odItems.get(i);
            ODType type = ODTypesManager.get().getODTypeById(item.getTypeId());
            if (type != null) {
                int priority = type.getPriority();
                if (topPriority==-1 || topPriority > priority) topPriority = priority;
            }
        }

        // Iterating from the end keeps the indexes of unvisited elements valid when
        // removeElementAt shifts the later ones.
        for (int i = odItems.size()-1; i>=0; i--) {
            ODItem item = odItems.get(i);
            ODType type = ODTypesManager.get().getODTypeById(item.getTypeId());
            if (type != null) {
                int priority = type.getPriority();
                if (priority > topPriority) {
                    odItems.removeElementAt(i);
                }
            }
        }
    }

    // Work time ranges of the day with the rule's breaks cut out
    protected ArrayList<LongRange> dayRuleToWorkTimeRanges(DayRule xDayRule, long lCurDay, boolean allDayWorktime) {

        // With allDayWorktime set, the work time spans minutes 0 to 1439 of the day; otherwise it
        // comes from the rule's work ranges. Each break is then cut out. For example, work from
        // 9:00 to 18:00 with a break from 13:00 to 14:00 becomes two ranges, 9:00–13:00 and
        // 14:00–18:00.
        ArrayList<LongRange> result = new ArrayList<>();

        if (allDayWorktime) {
            LongRange lr = new LongRange();
            lr.l1 = dayTimeToLong(0, lCurDay, false);
            lr.l2 = dayTimeToLong(1439, lCurDay, true);
            result.add(lr);
        } else {
            for (DayTimeRange range: xDayRule.getWorkArray()) {
                LongRange lr = new LongRange();
                lr.l1 = dayTimeToLong(range.get1().get(), lCurDay, false);
                lr.l2 = dayTimeToLong(range.get2().get(), lCurDay, true);
                result.add(lr);
            }
        }

        ArrayList<LongRange> breaks = new ArrayList<>();
        for (DayTimeRange range: xDayRule.getBreakArray()) {
            LongRange lr = new LongRange();
            lr.l1 = dayTimeToLong(range.get1().get(), lCurDay, false);
            lr.l2 = dayTimeToLong(range.get2().get(), lCurDay, true);
            breaks.add(lr);
        }

        for (LongRange exclude: breaks) {
            // Ranges are walked backwards so that a split range inserted at i+1 sits after the
            // current index and is not processed again for the same break.
            for (int i=result.size()-1; i>=0; i--) {
                LongRange source = result.get(i);
                // Only ranges that really overlap the break are changed. Ranges that merely touch
                // it at an endpoint are left as they are.
                if (exclude.l2 > source.l1 && exclude.l1 < source.l2) {
                    if (exclude.l1 <= source.l1 && exclude.l2 >= source.l2) {
                        // Four overlap cases: a break covering the whole range removes it; a break
                        // covering the start moves the start to the break end; a break covering
                        // the end moves the end to the break start; a break strictly inside splits
                        // the range in two.
                        result.remove(i);
                    } else if (exclude.l1 <= source.l1 && exclude.l2 < source.l2) {
                        source.l1 = exclude.l2;
                    } else if (exclude.l1 > source.l1 && exclude.l2 >= source.l2) {
                        source.l2 = exclude.l1;
                    } else if (exclude.l1 > source.l1 && exclude.l2 < source.l2) {
                        LongRange lr = new LongRange();
                        lr.l1 = exclude.l2;
                        lr.l2 = source.l2;
                        source.l2 = exclude.l1;
                        result.add(i+1, lr);
                    } else {
                        // Reached only if none of the four overlap cases matched. The values are
                        // logged and reported as a fatal error.
                        String s = "ERROR: source.l1="+source.l1+", source.l2="+source.l2+
                            "exclude.l1="+exclude.l1+", exclude.l2="+exclude.l2;
                        Common.log(s);
                        Common.fatalErrorNoOwner(s);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Formats the ranges as "[a,b,...]". A comma goes before every element except the first,
     * because the buffer length is 1 only before the first element.
     */
    private String rangesArrToStr(ArrayList<LongRange> ranges) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (LongRange x: ranges) {
            if (sb.length() != 1) sb.append(",");
            sb.append(x.toString());
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Read in dumpReport to decide whether department title rows are written.
     */
    protected boolean  showDepTitles = false;
    /**
     * The last department title written. dumpReport resets it to null so that a title row is
     * written whenever the department changes.
     */
    protected String   lastWrittenDepName  = null;
    /**
     * Defaults to the full template until setForm is called.
     */
    protected Form     form       = Form.FULL;
    /**
     * True between a successful repEmpBegin and the matching repEmpEnd. The 1C setters call Onec
     * only while it is set.
     */
    protected boolean  empRowInProgress = false;

}
