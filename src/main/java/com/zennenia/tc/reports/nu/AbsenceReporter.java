/*
 * Builds a day-by-day spreadsheet of employee absence during working-time rules. The base Reporter
 * runs in day-based presence mode and calls this class's callbacks. onDayBegin sets the day,
 * onEmpBegin resets per-employee state, onNextInterval collects the gap before each presence
 * interval, and onEmpEnd adds the trailing gap, intersects gaps with the day rule's one or two
 * ranges and writes rows. Gaps are clipped to the report creation time, so time after it is never
 * reported as absence. Constructor flags suppress full-presence rows, holiday and full-absence
 * rows, or gaps bounded by a lost mark.
 */
package com.zennenia.tc.reports.nu;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.repository.PersonalRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.reports.fw.AbnormalSituation;
import com.zennenia.tc.reports.fw.EmpPresenceManagerMode;
import com.zennenia.tc.reports.fw.EmpPresenceRecord;
import com.zennenia.tc.reports.fw.EmpPresenceTime;
import com.zennenia.tc.reports.fw.EmpPresenceTimeDispatcher;
import com.zennenia.tc.reports.fw.Reporter;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.rules.DayRule;

import java.util.Iterator;
import java.util.LinkedList;

public class AbsenceReporter extends Reporter implements EmpPresenceTimeDispatcher
{
    /**
     * Set once per run in generateReport. It is the upper limit when clipping gaps, and the
     * reference for detecting the current day in onNextInterval.
     */
    private java.util.Date reportCreationTime;
    protected boolean excludeCompletePresence;
    protected boolean excludeCompleteAbsence;
    protected boolean excludeUntrustedAbsence;

    public AbsenceReporter(boolean bExcludeCompletePresence, boolean bExcludeCompleteAbsence, boolean bExcludeUntrustedAbsence)
    {
        super(true, true);
        setPresenceMgrMode(EmpPresenceManagerMode.DAY_BASED);
        // Registering itself as the dispatcher is what routes presence data into the callbacks
        // below.
        setEmpTimeDispatcher(this);
        excludeCompletePresence = bExcludeCompletePresence;
        excludeCompleteAbsence = bExcludeCompleteAbsence;
        excludeUntrustedAbsence = bExcludeUntrustedAbsence;
    }

    protected void generateReport() throws ReportingException, XlReportWriter.EndRequest
    {
        // Must be set first, because dumpReportHead prints it and addAbsenceIntervalImpl clips
        // gaps to it.
        reportCreationTime = new java.util.Date();

        // We will fetch logs only for selected employees.
        dbLogParser.setFetchEmpId0(false);
        dbLogParser.setFetchEmpIdSet(personalSelection);

        // Prepare sorted employee data
        empSortedData = 
            RepositoryProvider.getInstance().getRepository(PersonalRepo.class).getFiltered("STATUS='AVAILABLE' AND TYPE = 'EMP' ORDER BY NAME"); //$NON-NLS-1$
        
        // Initiate report engine
        beginReport(Reporter.Destination.DEST_XL, "absence"); //$NON-NLS-1$
        // The comments column is shown only with tech details, matching the comment text written
        // in dumpAbsenceInterval.
        xlWriter.setColumnState("COMMENTS", includeTechDetails); //$NON-NLS-1$
        dumpReportHead();
        // The head row is written before parsing, and the report is opened only when parsing
        // returns true; otherwise it is just ended.
        if(parseLogsForDateRange())
        {
            endReport();
            openReport();
        }
        else
            endReport();
    }

    @Override public final boolean needNavigationOverRecord()
    {
        return true;
    }

    public void onDayBegin(long lDay) throws ReportingException
    {
        // lDay is treated as the start of the day in milliseconds; gaps and tails in the other
        // callbacks are measured from it.
        this.lDay = lDay;
        day = new java.util.Date(lDay);
    }

    public void onDayEnd(long lDay) throws ReportingException
    {
    }

    public void onEmpBegin(PersonalDataItem xEmp)
    {
        // A null record means no presence interval has been reported for this employee on this
        // day, which onEmpEnd treats as full absence.
        emp = xEmp;
        record = null;
        absenceList.clear();
    }

    public void onEmpEnd(PersonalDataItem xEmp) throws ReportingException, XlReportWriter.EndRequest
    {
        // Days outside [dateBeg, dateEnd) are skipped, so dateEnd is exclusive. For example,
        // dateBeg 1 March 00:00 and dateEnd 3 March 00:00 report 1 and 2 March.
        if(lDay < dateBeg.getTime())
            return;

        if(lDay > dateEnd.getTime()-1)
            return;

        // If no time rule applicable to current date,
        // display appropriate message and exit.
        DayRule xDayRule = findApplDayRule(emp.id, day);
        if(xDayRule == null)
        {
            // This row is written regardless of the exclude flags.
            dumpEmployeeInfo("ROW-NORULE"); //$NON-NLS-1$
            xlWriter.endRow();
            return;
        }

        // Normalize time rule
        Reporter.TwoLongRanges xRule = dayRuleToLongRanges(xDayRule, lDay);

        // Check presence for current day.
        // Holiday day?
        if(xRule.r1 == null)
        {
            if(!excludeCompleteAbsence)
            {
                dumpEmployeeInfo("ROW-HOLIDAY"); //$NON-NLS-1$
                xlWriter.endRow();
            }
            return;
        }

        // Fake add absence interval if presence is incomplete
        if(record != null && (record.lastInterval.end > lDay))
        {
            // Reached when the last interval ended after the day start. If it ended before the
            // next midnight, the tail up to midnight is absence. For example, an exit at 17:00
            // adds the gap 17:00–24:00, which addAbsenceIntervalImpl then clips to the creation
            // time.
            if(record.lastInterval.end < Common.addDaysToDate(new java.util.Date(lDay), 1).getTime())
            {
                EmpPresenceTime xAbsence = new EmpPresenceTime();
                xAbsence.beg = record.lastInterval.end;
                xAbsence.end = Common.addDaysToDate(new java.util.Date(lDay), 1).getTime();
                // Any end situation except DAY_END carries over as the gap's begin situation.
                if(record.lastInterval.sitEnd != null && record.lastInterval.sitEnd.getType() != AbnormalSituation.Type.DAY_END)
                    xAbsence.sitBeg = record.lastInterval.sitEnd;
                addAbsenceIntervalImpl(xAbsence);
            }

            // List of absence intervals is ready. Intersect it with the rule intervals.
            boolean bInfoPrinted = false;
            // Each gap is intersected with both rule ranges, so one gap can give two rows. For
            // example, the gap 12:00–15:00 with ranges 09:00–13:00 and 14:00–18:00 gives
            // 12:00–13:00 and 14:00–15:00.
            for(Iterator<EmpPresenceTime> xIter = absenceList.iterator(); xIter.hasNext();)
            {
                EmpPresenceTime xInterval = xIter.next();

                // First interval
                if(xRule.r1 != null)
                {
                    EmpPresenceTime xTime;
                    // bInfoPrinted is threaded through, so only the first written piece carries
                    // the employee columns.
                    if((xTime = intervalXlongRange(xInterval, xRule.r1)) != null)
                        bInfoPrinted = dumpAbsenceInterval(xTime, bInfoPrinted);
                }

                // Second interval
                if(xRule.r2 != null)
                {
                    EmpPresenceTime xTime;
                    if((xTime = intervalXlongRange(xInterval, xRule.r2)) != null)
                        bInfoPrinted = dumpAbsenceInterval(xTime, bInfoPrinted);
                }
            }

            // No absence detected
            if(!bInfoPrinted && !excludeCompletePresence)
            {
                // Also reached when every overlapping piece was dropped as untrusted.
                dumpEmployeeInfo("ROW-PRESENCE"); //$NON-NLS-1$
                xlWriter.endRow();
            }
        }

        // No presence at all
        else
        {
            // Either no interval was reported, or the last one ended at or before the day start.
            if(!excludeCompleteAbsence)
            {
                // Write empty row don't check anything
                dumpEmployeeInfo("ROW-ABSENCE"); //$NON-NLS-1$
                xlWriter.endRow();
            }
        }
    }

    /**
     * Mutates the given interval. With a creation time of 14:00, the gap 12:00–24:00 becomes
     * 12:00–14:00, and the gap 15:00–24:00 is dropped.
     */
    private void addAbsenceIntervalImpl(EmpPresenceTime xAbsence)
    {
        long lNow = reportCreationTime.getTime();
        if(xAbsence.end > lNow)
        {
            if(xAbsence.beg > lNow)
                xAbsence = null;
            else
                xAbsence.end = lNow;
        }
        if(xAbsence != null)
            absenceList.add(xAbsence);
    }

    public void onNextInterval(EmpPresenceRecord xRecord, EmpPresenceTime xInterval) throws ReportingException
    {
        // Called once per presence interval. record.lastInterval still holds the previous interval
        // until the last line of this method.
        record = xRecord;

        // Check if today.
        if(xInterval != null && xInterval == xRecord.intervals.getLast()
          && xInterval.sitEnd != null
          && xInterval.sitEnd.getType() == AbnormalSituation.Type.LOST_MARK
          && (lDay >= Common.truncDate(reportCreationTime).getTime()) )
        {
            // A last interval of the current or a later day that ends on a lost mark is stretched
            // to the next midnight, so the missing exit mark creates no trailing gap. This mutates
            // the caller's interval.
            xInterval.end = Common.addDaysToDate(new java.util.Date(lDay), 1).getTime();
        }

        // Add absence preceding the interval if it starts after the day begin
        if(xInterval.beg > lDay)
        {
            EmpPresenceTime xAbsence = new EmpPresenceTime();

            // The gap starts where the previous interval ended if that was within this day;
            // otherwise it starts at the day start, inheriting the previous end situation unless
            // it is DAY_END.
            if(xRecord.lastInterval != null && xRecord.lastInterval.end > lDay)
                xAbsence.beg = xRecord.lastInterval.end;
            else
            {
                xAbsence.beg = lDay;
                if(xRecord.lastInterval != null && xRecord.lastInterval.sitEnd != null
                  && xRecord.lastInterval.sitEnd.getType() != AbnormalSituation.Type.DAY_END)
                {
                    xAbsence.sitBeg = xRecord.lastInterval.sitEnd;
                }
            }

            // The gap ends where this interval starts, and this interval's begin situation, unless
            // DAY_END, becomes the gap's end situation.
            xAbsence.end = xInterval.beg;
            if(xInterval.sitBeg != null && xInterval.sitBeg.getType() != AbnormalSituation.Type.DAY_END)
                xAbsence.sitEnd = xInterval.sitBeg;

            // Skips empty gaps, for example when the previous exit and the next entry share the
            // same timestamp.
            if(xAbsence.beg != xAbsence.end)
                addAbsenceIntervalImpl(xAbsence);
        }

        // Update last interval
        xRecord.lastInterval = xInterval;
    }

    /**
     * Returns the overlap, or null when there is none; the strict comparisons mean ranges that
     * only touch do not overlap. On a clipped side only a LOST_MARK situation is kept, and an
     * unclipped side keeps its situation as is. For example, 08:00–10:00 against 09:00–18:00 gives
     * 09:00–10:00.
     */
    protected EmpPresenceTime intervalXlongRange(EmpPresenceTime xInterval, Reporter.LongRange xLongRange)
    {
        if(xLongRange.l2 > xInterval.beg && xLongRange.l1 < xInterval.end)
        {
            EmpPresenceTime xResult = new EmpPresenceTime();
            if(xInterval.beg < xLongRange.l1)
            {
                xResult.beg = xLongRange.l1;
                if(xInterval.sitBeg != null && xInterval.sitBeg.getType() == AbnormalSituation.Type.LOST_MARK)
                    xResult.sitBeg = xInterval.sitBeg;
            }
            else
            {
                xResult.beg = xInterval.beg;
                xResult.sitBeg = xInterval.sitBeg;
            }
            if(xInterval.end > xLongRange.l2)
            {
                xResult.end = xLongRange.l2;
                if(xInterval.sitEnd != null && xInterval.sitEnd.getType() == AbnormalSituation.Type.LOST_MARK)
                    xResult.sitEnd = xInterval.sitEnd;
            }
            else
            {
                xResult.end = xInterval.end;
                xResult.sitEnd = xInterval.sitEnd;
            }
            return xResult;
        }
        else
            return null;
    }

    protected boolean dumpAbsenceInterval(EmpPresenceTime xInterval, boolean bInfoPrinted)
        throws ReportingException, XlReportWriter.EndRequest
    {
        // Determine abnormal situation
        boolean bLostMarkIn = false;
        boolean bLostMarkOut = false;
        boolean bDoubleMarkIn = false;
        boolean bDoubleMarkOut = false;
        if(xInterval.sitBeg != null)
            switch(xInterval.sitBeg.getType())
            {
            case LOST_MARK:
                // A situation at the gap's start belongs to the mark that ended presence, so it
                // counts as an "out" problem; one at the gap's end counts as an "in" problem.
                bLostMarkOut = true;
                break;
            case DOUBLE_MARK:
                bDoubleMarkOut = true;
                break;
            default:
                break;
            }
        if(xInterval.sitEnd != null)
            switch(xInterval.sitEnd.getType())
            {
            case LOST_MARK:
                bLostMarkIn = true;
                break;
            case DOUBLE_MARK:
                bDoubleMarkIn = true;
                break;
            default:
                break;
            }

        // Exclude untrusted absence
        String sComment = ""; //$NON-NLS-1$
        // A lost mark on either side makes the gap untrusted. It is then dropped, leaving
        // bInfoPrinted unchanged, or it is kept with the untrusted note starting the comment.
        if(bLostMarkIn || bLostMarkOut)
        {
            if(excludeUntrustedAbsence)
                return bInfoPrinted;
            else
                sComment = Common.getStr("report.absence.untrusted"); //$NON-NLS-1$
        }

        // Write new row
        if(bInfoPrinted)
            xlWriter.beginRow("ROW-INTERVAL"); //$NON-NLS-1$
        else
        {
            // The first piece opens a row with employee info; later pieces open bare interval
            // rows.
            dumpEmployeeInfo("ROW-EMPINFO"); //$NON-NLS-1$
            bInfoPrinted = true;
        }

        // Only times are written, since the date is in the employee columns.
        xlWriter.setValue("T1", Common.timeToStr(new java.util.Date(xInterval.beg))); //$NON-NLS-1$
        xlWriter.setValue("T2", Common.timeToStr(new java.util.Date(xInterval.end))); //$NON-NLS-1$

        // Write tech details (comments) if nessessary
        if(includeTechDetails)
        {
            if(bLostMarkIn)
            {
                // Parts are joined with "; " in a fixed order: untrusted, lost in, lost out,
                // double in, double out. Without tech details none of them, not even the untrusted
                // note, is written.
                if(!sComment.equals("")) //$NON-NLS-1$
                    sComment += "; "; //$NON-NLS-1$
                sComment += Common.getStr("report.absence.lostMarkIn"); //$NON-NLS-1$
            }
            if(bLostMarkOut)
            {
                if(!sComment.equals("")) //$NON-NLS-1$
                    sComment += "; "; //$NON-NLS-1$
                sComment += Common.getStr("report.absence.lostMarkOut"); //$NON-NLS-1$
            }
            if(bDoubleMarkIn)
            {
                if(!sComment.equals("")) //$NON-NLS-1$
                    sComment += "; "; //$NON-NLS-1$
                sComment += Common.getStr("report.absence.doubleMarkIn"); //$NON-NLS-1$
            }
            if(bDoubleMarkOut)
            {
                if(!sComment.equals("")) //$NON-NLS-1$
                    sComment += "; "; //$NON-NLS-1$
                sComment += Common.getStr("report.absence.doubleMarkOut"); //$NON-NLS-1$
            }
            xlWriter.setValue("COMMENT", sComment); //$NON-NLS-1$
        }

        xlWriter.endRow();
        return bInfoPrinted;
    }

    protected void dumpReportHead() throws ReportingException, XlReportWriter.EndRequest
    {
        xlWriter.beginRow("HEAD"); //$NON-NLS-1$
        xlWriter.setValue("CREATION", Common.dateToStr(reportCreationTime)); //$NON-NLS-1$
        xlWriter.setValue("DATEBEG", Common.dateToStrNoTime(dateBeg)); //$NON-NLS-1$
        // One day is subtracted because dateEnd is exclusive.
        xlWriter.setValue("DATEEND", Common.dateToStrNoTime(Common.addDaysToDate (dateEnd, -1))); //$NON-NLS-1$
        xlWriter.endRow();
    }

    /**
     * Begins a row and fills the employee columns but does not end it; the caller must call
     * endRow, after adding T1 and T2 if needed. The department is looked up from parentId.
     */
    protected void dumpEmployeeInfo(String sRowName) throws ReportingException, XlReportWriter.EndRequest
    {
        xlWriter.beginRow(sRowName);
        xlWriter.setValue("DATE", Common.dateToStrNoTime(day)); //$NON-NLS-1$
        xlWriter.setValue("DEP", personalRepo.get(emp.parentId).name); //$NON-NLS-1$
        xlWriter.setValue("FIO", shortFIO ? Common.shortFIO(emp.name) : emp.name); //$NON-NLS-1$
        xlWriter.setValue("NUMBER", emp.number); //$NON-NLS-1$
    }

    /**
     * Per-callback state shared across the dispatcher methods. onDayBegin and onEmpBegin overwrite
     * it, and absenceList is cleared for each employee.
     */
    protected PersonalDataItem emp;
    protected java.util.Date day;
    protected EmpPresenceRecord record;
    protected LinkedList<EmpPresenceTime> absenceList = new LinkedList<EmpPresenceTime>();
    protected long lDay;
}
