/*
 * Builds a spreadsheet report of deviations between each employee's daily work rule and the
 * recorded presence intervals. generateReport configures the log parser, writes the header row and
 * starts parsing. The registered callbacks onDayBegin, onEmpBegin and onDayEnd then do the per-day
 * work. onEmpBegin compares each employee's intervals with the rule's work begin, work end, break
 * begin and break end, and writes one row through dumpEmployeeInfo and dumpDeviation. An overnight
 * duty is split over two day rules, so its first half is stored in an ExtPresenceRecord and is
 * merged and reported on the following day.
 */
package com.zennenia.tc.reports.nu;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.repository.PersonalRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.reports.fw.AbnormalSituation;
import com.zennenia.tc.reports.fw.EmpPresenceManagerMode;
import com.zennenia.tc.reports.fw.EmpPresenceRecord;
import com.zennenia.tc.reports.fw.EmpPresenceRecordFactory;
import com.zennenia.tc.reports.fw.EmpPresenceTime;
import com.zennenia.tc.reports.fw.EmpPresenceTimeDispatcher;
import com.zennenia.tc.reports.fw.Reporter;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.rules.DayRule;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Acts as its own presence-time dispatcher and record factory, so each record created through
 * createRecord is an ExtPresenceRecord.
 */
public class DeviationReporter extends Reporter implements EmpPresenceTimeDispatcher, EmpPresenceRecordFactory
{
	// options
	private boolean account1byFirst = true;
	/**
	 * When set, dumpDeviation skips deviations whose boundary interval starts or ends with a
	 * LOST_MARK situation; otherwise they are printed with a leading question mark.
	 */
	private boolean excludeUntrusted = true;
	/**
	 * When set, informational rows (no rule, holiday, overnight, full absence, no deviation) are
	 * suppressed; ROW-ABSENCE rows are written regardless.
	 */
	private boolean onlyDev = true;
	private boolean dev1r = false; // WorkBegin before Rule
	private boolean dev1p = true; // WorkBegin after Rule
	private boolean dev2r = false; // Break begin before Rule
	private boolean dev2p = false; // Break begin after Rule
	private boolean dev3r = false; // Break end before Rule
	private boolean dev3p = false; // Break end after Rule
	private boolean dev4r = true; // WorkEnd before Rule
	private boolean dev4p = false; // WorkEnd after Rule
	/**
	 * Compared with the raw length in dumpDeviation before it is cut to minutes; with zero, no
	 * deviation is dropped for being short.
	 */
	private long threshold = 0; // Min deviation length, milliseconds

	/**
	 * Fixed once per run so every day is compared against the same "today" when deciding whether
	 * an employee may still be inside.
	 */
	private Date reportCreationTime;

	/**
	 * Carries the first half of an overnight duty from one day's onEmpBegin to the next: the rule,
	 * the intervals that overlapped it, and whether any presence was seen. A non-null rule marks
	 * the next day as the second half.
	 */
	protected class ExtPresenceRecord extends EmpPresenceRecord
	{
		public TwoLongRanges rule = null;
		public LinkedList<EmpPresenceTime> filtered = null;
		public boolean present = false;
	}

	public DeviationReporter()
	{
		super(true, true);

		setPresenceMgrMode(EmpPresenceManagerMode.DAY_BASED);
		// onEmpBegin casts records to ExtPresenceRecord, which relies on this object being the
		// record factory.
		setEmpTimeDispatcher(this);
		setRecordFactory(this);
	}

	public void setExcludeUntrusted(boolean bValue)
	{
		excludeUntrusted = bValue;
	}

	public void setOnlyDev(boolean bValue)
	{
		onlyDev = bValue;
	}

	public void setDev1r(boolean bValue)
	{
		dev1r = bValue;
	}

	public void setDev1p(boolean bValue)
	{
		dev1p = bValue;
	}

	public void setDev2r(boolean bValue)
	{
		dev2r = bValue;
	}

	public void setDev2p(boolean bValue)
	{
		dev2p = bValue;
	}

	public void setDev3r(boolean bValue)
	{
		dev3r = bValue;
	}

	public void setDev3p(boolean bValue)
	{
		dev3p = bValue;
	}

	public void setDev4r(boolean bValue)
	{
		dev4r = bValue;
	}

	public void setDev4p(boolean bValue)
	{
		dev4p = bValue;
	}

	public void setThreshold(long lValue)
	{
		threshold = lValue;
	}

	// ----------------------------

	@Override
	protected void generateReport() throws ReportingException, XlReportWriter.EndRequest
	{
		reportCreationTime = new Date();

		// lastDay keeps the requested final day, and the range is extended by one day so a duty
		// running past its midnight still gets its second half parsed; onEmpBegin writes almost
		// nothing for lastDay except when completing such a duty.
		lastDay = dateEnd.getTime();
		dateEnd.setTime(Common.addDaysToDate(new Date(lastDay), 1).getTime()); // To parse
																				// overnight
																				// duties
		dbLogParser.setFetchEmpId0(false);
		dbLogParser.setFetchEmpIdSet(personalSelection);

		empSortedData = RepositoryProvider.getInstance().getRepository(PersonalRepo.class)
						.getFiltered("STATUS='AVAILABLE' AND TYPE = 'EMP' ORDER BY NAME");

		beginReport(Destination.DEST_XL, "deviation");

		dumpReportHead();

		// The report is closed either way and opened only when parsing returns true.
		if (parseLogsForDateRange())
		{
			endReport();
			openReport();
		}
		else
			endReport();
	}

	@Override
	public final boolean needNavigationOverRecord()
	{
		return false;
	}

	// Day begin event handler
	@Override
	public void onDayBegin(long lDay) throws ReportingException
	{
		// Caches the day and its neighbours as milliseconds for comparisons and as Dates for rule
		// lookup and the DATE column.
		day = lDay;
		prevDay = Common.addDaysToDate(new Date(lDay), -1).getTime();
		nextDay = Common.addDaysToDate(new Date(lDay), 1).getTime();
		xPrevDay = new Date(prevDay);
		xNextDay = new Date(nextDay);
		xDay = new Date(lDay);
	}

	// Day end event handler
	@Override
	public void onDayEnd(long lDay) throws ReportingException
	{
		// Cleared after the first day so the previous-day overnight check in onEmpBegin runs only
		// for the first day, whose previous day was never processed.
		first = false;
	}

	// Employee begin event handler
	@Override
	public void onEmpBegin(PersonalDataItem xEmp) throws ReportingException, XlReportWriter.EndRequest
	{
		// With no rule, or a rule with no first range, there is nothing to compare against; those
		// rows are informational and are not written for lastDay.
		DayRule xDayRule = findApplDayRule(xEmp.id, xDay);

		if (xDayRule == null)
		{
			if (day != lastDay && !onlyDev)
			{
				dumpEmployeeInfo("ROW-NORULE", xEmp, false);
				xlWriter.endRow();
			}
			return;
		}

		TwoLongRanges xRule = dayRuleToLongRanges(xDayRule, day);
		if (xRule.r1 == null)
		{
			if (day != lastDay && !onlyDev)
			{
				dumpEmployeeInfo("ROW-HOLIDAY", xEmp, false);
				xlWriter.endRow();
			}
			return;
		}

		// On the first day only: if the previous day's rule ends exactly at this day's start,
		// today is the second half of a duty that began before the range, so it is not evaluated.
		if (first)
		{
			DayRule xPrevDayRule = findApplDayRule(xEmp.id, xPrevDay);
			if (xPrevDayRule != null)
			{
				TwoLongRanges xPrevRule = dayRuleToLongRanges(xPrevDayRule, prevDay);
				if (xPrevRule.r1 != null)
				{
					long lEnd = 0;
					if (xPrevRule.r2 == null)
						lEnd = xPrevRule.r1.l2;
					else
						lEnd = xPrevRule.r2.l2;

					if (lEnd == day)
					{
						if (!onlyDev)
						{
							dumpEmployeeInfo("ROW-OVERNIGHT", xEmp, false);
							xlWriter.endRow();
						}
						return;
					}
				}
			}
		}

		boolean bOvernightHalf1 = false;
		boolean bOvernightHalf2 = false;

		long lWorkBeg = xRule.r1.l1;
		long lWorkEnd = xRule.r2 == null ? xRule.r1.l2 : xRule.r2.l2;

		LinkedList<EmpPresenceTime> xFiltered = new LinkedList<EmpPresenceTime>();
		// The record is null when the employee has no presence data; later steps check for this.
		ExtPresenceRecord xRecord = (ExtPresenceRecord) presenceManager.getRecord(xEmp.id);
		EmpPresenceTime xNextInterval = null;
		boolean bPresent = false;

		boolean bTodayAndStillInside = false;

		// If the last interval ended with a lost mark and the day is today or later, the employee
		// is treated as still inside. The interval is stretched to the next midnight, and no late
		// work end is reported.
		if (xRecord != null && xRecord.intervals.size() > 0)
			if (xRecord.intervals.getLast().sitEnd != null &&
							xRecord.intervals.getLast().sitEnd.getType() == AbnormalSituation.Type.LOST_MARK)
				if (day >= Common.truncDate(reportCreationTime).getTime())
				{
					bTodayAndStillInside = true;
					xRecord.intervals.getLast().end = Common.addDaysToDate(new Date(day), 1).getTime();
				}

		// Earliest start among all the day's intervals, including those outside the rule; -1 means
		// none seen yet.
		long lFirstPassTime = -1;

		if (xRecord != null)
		{
			Iterator<EmpPresenceTime> xIter = xRecord.intervals.iterator();
			while (xIter.hasNext())
			{
				EmpPresenceTime xTime = xIter.next();
				// The first interval reaching past the next midnight is kept as xNextInterval for
				// the overnight join, and the scan stops there.
				if (xTime.end > nextDay || xTime.beg > nextDay)
				{
					xNextInterval = xTime;
					break;
				}

				bPresent = true;

				// Overlap test with inclusive bounds, so an interval that ends exactly at work
				// begin is still taken.
				if (xTime.beg <= lWorkEnd && xTime.end >= lWorkBeg)
					xFiltered.add(xTime);

				if (lFirstPassTime == -1 || lFirstPassTime > xTime.beg)
					lFirstPassTime = xTime.beg;
			}
			if (xRecord.rule != null)
				bOvernightHalf2 = true;
		}

		if (!bOvernightHalf2)
		{
			// Check for overnight half1
			DayRule xNextDayRule = findApplDayRule(xEmp.id, xNextDay);
			// If tomorrow's rule starts exactly where today's ends, today is the first half and
			// its evaluation is deferred.
			if (xNextDayRule != null)
			{
				TwoLongRanges xNextRule = dayRuleToLongRanges(xNextDayRule, nextDay);
				if (xNextRule.r1 != null)
					if (xNextRule.r1.l1 == lWorkEnd)
						bOvernightHalf1 = true;
			}
		}

		// Apart from second halves, lastDay is not evaluated.
		if (day == lastDay && !bOvernightHalf2)
			return;

		// Concatenate day-with-overnight intervals
		if (!xFiltered.isEmpty())
		{
			EmpPresenceTime xInterval = xFiltered.getFirst();
			// A first interval starting at a day-end situation is joined to the interval that
			// ended exactly at this day's start. For example, 22:00–00:00 and 00:00–06:00 become
			// 22:00–06:00.
			if (xInterval.sitBeg != null && xInterval.sitBeg.isDayEnd())
			{
				EmpPresenceTime xPrevInterval = null;

				if (bOvernightHalf2) // Cont. of the second half of overnight duty
				{
					if (xRecord.filtered != null && !xRecord.filtered.isEmpty())
						xPrevInterval = xRecord.filtered.getLast();
				}
				else
				// Cont. of a day with overnight
				{
					if (xRecord != null)
						xPrevInterval = xRecord.lastInterval;
				}

				if (xPrevInterval != null && xPrevInterval.end == day)
				{
					EmpPresenceTime xNewInterval = new EmpPresenceTime();
					xNewInterval.beg = xPrevInterval.beg;
					xNewInterval.sitBeg = xPrevInterval.sitBeg;
					xNewInterval.end = xInterval.end;
					xNewInterval.sitEnd = xInterval.sitEnd;

					// The stored copy is removed so the joined interval is not counted twice when
					// the lists are combined below.
					if (bOvernightHalf2)
						xRecord.filtered.removeLast();
					xFiltered.removeFirst();
					xFiltered.addFirst(xNewInterval);
				}
			}

			if (!bOvernightHalf1)
			{
				xInterval = xFiltered.getLast();
				if (xInterval.sitEnd != null && xInterval.sitEnd.isDayEnd())
					if (xNextInterval != null && xNextInterval.beg == nextDay)
					{
						EmpPresenceTime xNewInterval = new EmpPresenceTime();
						xNewInterval.beg = xInterval.beg;
						xNewInterval.sitBeg = xInterval.sitBeg;
						xNewInterval.end = xNextInterval.end;
						xNewInterval.sitEnd = xNextInterval.sitEnd;

						// An end of zero is replaced by the start of the day after next.
						if (xNewInterval.end == 0)
							xNewInterval.end = Common.addDaysToDate(new Date(day), 2)
											.getTime();

						xFiltered.removeLast();
						xFiltered.add(xNewInterval);
					}
			}
		}

		// Process the second half of overnight duty.
		if (bOvernightHalf2)
		{
			// If we are the second half of an overnight rule,
			// we should add
			// our presence info to previously collected from the
			// first half of
			// the rule.
			LinkedList<EmpPresenceTime> xNewFiltered = new LinkedList<EmpPresenceTime>();
			// Yesterday's intervals go first, so getFirst and getLast still give the first and
			// last intervals of the whole duty.
			if (xRecord.filtered != null)
				xNewFiltered.addAll(xRecord.filtered);
			xNewFiltered.addAll(xFiltered);
			xFiltered = xNewFiltered;

			// We must create new CombinedDayRule from two parts.
			TwoLongRanges xNewRule = new TwoLongRanges();
			// The start comes from the first half and the end from the second. At most one break
			// is kept: the first half's if it has one, otherwise the second half's. If both halves
			// have a break, the second one is dropped.
			xNewRule.r1 = new LongRange();
			xNewRule.r1.l1 = xRecord.rule.r1.l1;
			if (xRecord.rule.r2 != null) // The first half of the overnight
											// rule is a combined rule. Keep
											// its break.
			{
				xNewRule.r1.l2 = xRecord.rule.r1.l2;
				xNewRule.r2 = new LongRange();
				xNewRule.r2.l1 = xRecord.rule.r2.l1;
			}

			if (xRule.r2 != null)
			// The second part of the overnight rule is a combined rule.
			{
				if (xNewRule.r2 == null) // The first part is
											// a simple rule...
				{
					xNewRule.r1.l2 = xRule.r1.l2; // So we can safely map
													// the first element of xRule
													// to the first element of
													// xNewRule.
					xNewRule.r2 = xRule.r2;
				}
				else
					xNewRule.r2.l2 = xRule.r2.l2;
			}
			else if (xNewRule.r2 == null) // ...both halves are simple rules.
				xNewRule.r1.l2 = xRule.r1.l2; // Again just map the first elements.
			else
				// The first part is combined and the second part is simple
				xNewRule.r2.l2 = xRule.r1.l2;

			xRule = xNewRule;

			// The merged duty counts as present only if both halves had presence.
			bPresent = bPresent && xRecord.present;
		}

		// A first half stores its state and returns; the row is written when the second half is
		// processed.
		if (bOvernightHalf1)
		{
			if (xRecord == null)
				xRecord = (ExtPresenceRecord) presenceManager.getRecord(xEmp.id);

			xRecord.filtered = xFiltered;
			xRecord.present = bPresent;
			xRecord.rule = xRule;
			return;
		}
		else
		// Reset temporary info for further use.
		{
			// Clearing the stored state keeps a stale first half from being merged into a later
			// day.
			if (xRecord != null)
			{
				xRecord.rule = null;
				xRecord.filtered = null;
				xRecord.present = false;
			}
		}

		// With no presence at all, the row is informational; presence only outside the scheduled
		// span is always written as ROW-ABSENCE.
		if (!bPresent)
		{
			if (!onlyDev)
			{
				dumpEmployeeInfo("ROW-FULLABSENCE", xEmp, bOvernightHalf2);
				xlWriter.endRow();
			}
			return;
		}

		if (xFiltered.isEmpty())
		{
			dumpEmployeeInfo("ROW-ABSENCE", xEmp, bOvernightHalf2);
			xlWriter.endRow();
			return;
		}

		// Recomputed because the rule may now be the merged overnight rule.
		lWorkBeg = xRule.r1.l1;
		lWorkEnd = xRule.r2 == null ? xRule.r1.l2 : xRule.r2.l2;

		// Work begin/end deviation detection
		boolean bInfoPrinted = false;

		EmpPresenceTime xWBInterval = xFiltered.getFirst();
		// account1byFirst has no setter and stays true, so the work begin is the day's earliest
		// pass even outside the span; a merged overnight duty uses its first collected interval
		// instead.
		long lWtBeginByFact = account1byFirst && !bOvernightHalf2 ? lFirstPassTime : xWBInterval.beg;

		if (lWtBeginByFact < lWorkBeg && dev1r)
		{
			bInfoPrinted = dumpDeviation("WB", false, lWorkBeg - lWtBeginByFact,
							lWtBeginByFact,
							xWBInterval.sitBeg != null &&
											xWBInterval.sitBeg.getType() == AbnormalSituation.Type.LOST_MARK,
							bInfoPrinted, xEmp, xRule.r2 != null, bOvernightHalf2);
		}
		else if (lWtBeginByFact > lWorkBeg && dev1p)
		{
			bInfoPrinted = dumpDeviation("WB", true, lWtBeginByFact - lWorkBeg,
							lWtBeginByFact,
							xWBInterval.sitBeg != null &&
											xWBInterval.sitBeg.getType() == AbnormalSituation.Type.LOST_MARK,
							bInfoPrinted, xEmp, xRule.r2 != null, bOvernightHalf2);
		}

		EmpPresenceTime xWEInterval = xFiltered.getLast();
		// Late leaving is not reported while the employee may still be inside today.
		if (xWEInterval.end < lWorkEnd && dev4r)
		{
			bInfoPrinted = dumpDeviation("WE", false, lWorkEnd - xWEInterval.end,
							xWEInterval.end,
							xWEInterval.sitEnd != null &&
											xWEInterval.sitEnd.getType() == AbnormalSituation.Type.LOST_MARK,
							bInfoPrinted, xEmp, xRule.r2 != null, bOvernightHalf2);
		}
		else if (xWEInterval.end > lWorkEnd && dev4p && !bTodayAndStillInside)
		{
			bInfoPrinted = dumpDeviation("WE", true, xWEInterval.end - lWorkEnd,
							xWEInterval.end,
							xWEInterval.sitEnd != null &&
											xWEInterval.sitEnd.getType() == AbnormalSituation.Type.LOST_MARK,
							bInfoPrinted, xEmp, xRule.r2 != null, bOvernightHalf2);
		}

		// Brake begin/end deviation detection
		if (xRule.r2 != null)
		{
			Iterator<EmpPresenceTime> xTimeIter = null;
			EmpPresenceTime xInterval1 = null; // Interval, containing
												// or most closely
												// preceding
												// xRule.r1.l2
			EmpPresenceTime xInterval2 = null; // Matching or most
												// closely
												// following
												// xRule.r1.l2

			xTimeIter = xFiltered.iterator();
			// xInterval2 becomes the first interval ending after break begin, and xInterval1 the
			// last one starting before it. If they are the same interval, the employee was in at
			// break begin; otherwise the employee had already left.
			while (xTimeIter.hasNext())
			{
				EmpPresenceTime xInter = xTimeIter.next();

				if (xInter.end > xRule.r1.l2 && xInterval2 == null)
					xInterval2 = xInter;

				if (xInter.beg >= xRule.r1.l2)
					break;

				xInterval1 = xInter;
			}

			if (xInterval1 != null && xInterval2 != null)
			{
				if (xInterval1 == xInterval2) // Brake begin
												// inside an
												// interval.
				{
					// Example: with a 09:00–13:00 and 14:00–18:00 rule, intervals 08:55–13:20 and
					// 14:00–18:00 give BB late 00:20. The interval that closes the day is
					// excluded.
					if (xInterval1.end <
									xRule.r2.l1 && xInterval1 != xWEInterval && dev2p)
						bInfoPrinted = dumpDeviation("BB", true, xInterval1.end -
										xRule.r1.l2, xInterval1.end,
										xInterval1.sitEnd != null &&
														xInterval1.sitEnd.getType() == AbnormalSituation.Type.LOST_MARK,
										bInfoPrinted, xEmp, xRule.r2 != null,
										bOvernightHalf2);
				}
				else
				// This means xInterval1.end <
				// xRule.r1.l2 and xInterval2.beg >=
				// xRule.r1.l2
				{
					// Early break begin runs from the earlier interval's end to break begin;
					// leaving at 12:40 for a 13:00 break gives 00:20.
					if (dev2r)
						bInfoPrinted = dumpDeviation("BB", false, xRule.r1.l2 -
										xInterval1.end, xInterval1.end,
										xInterval1.sitEnd != null &&
														xInterval1.sitEnd.getType() == AbnormalSituation.Type.LOST_MARK,
										bInfoPrinted, xEmp, xRule.r2 != null,
										bOvernightHalf2);
				}
			}

			xInterval1 = null;
			xInterval2 = null;

			xTimeIter = xFiltered.iterator();
			while (xTimeIter.hasNext())
			{
				EmpPresenceTime xInter = xTimeIter.next();

				if (xInter.end > xRule.r2.l1 && xInterval2 == null)
					xInterval2 = xInter;

				if (xInter.beg >= xRule.r2.l1)
					break;

				xInterval1 = xInter;
			}

			if (xInterval1 != null && xInterval2 != null)
			{
				if (xInterval1 == xInterval2) // Brake end inside an
												// interval
				{
					// The interval covering break end began after break begin and is not the day's
					// first; returning at 13:50 for a 14:00 break end gives BE early 00:10.
					if (xInterval1.beg > xRule.r1.l2 && xInterval1 != xWBInterval &&
									dev3r)
						bInfoPrinted = dumpDeviation("BE", false, xRule.r2.l1 -
										xInterval1.beg, xInterval1.beg,
										xInterval1.sitBeg != null &&
														xInterval1.sitBeg.getType() == AbnormalSituation.Type.LOST_MARK,
										bInfoPrinted, xEmp, xRule.r2 != null,
										bOvernightHalf2);
				}
				else
				// This means xInterval1.end < xRule.r2.l1 and
				// xInterval2.beg >= xRule.r2.l1
				{
					// The next interval starts at or after break end; the length runs from break
					// end to that start.
					if (dev3p)
						bInfoPrinted = dumpDeviation("BE", true, xInterval2.beg -
										xRule.r2.l1, xInterval2.beg,
										xInterval2.sitBeg != null &&
														xInterval2.sitBeg.getType() == AbnormalSituation.Type.LOST_MARK,
										bInfoPrinted, xEmp, xRule.r2 != null,
										bOvernightHalf2);
				}
			}
		}

		// dumpDeviation opens the row at the first printed deviation and leaves it open, so the
		// row is closed here once.
		if (bInfoPrinted)
			xlWriter.endRow();
		else if (!onlyDev)
		{
			dumpEmployeeInfo("ROW-NODEV", xEmp, bOvernightHalf2);
			xlWriter.endRow();
		}
	}

	// Employee end event handler
	@Override
	public void onEmpEnd(PersonalDataItem xEmp) throws ReportingException
	{
		// Do nothing if we don't need to know about it.
	}

	// Next interval event handler
	@Override
	public void onNextInterval(EmpPresenceRecord xRecord, EmpPresenceTime xInterval)
					throws ReportingException
	{
		// Do nothing if we don't need to know about it.
	}

	// Factory method
	@Override
	public final EmpPresenceRecord createRecord()
	{
		return new ExtPresenceRecord();
	}

	// --------------- Methods -----------------------

	protected void dumpReportHead() throws ReportingException, XlReportWriter.EndRequest
	{
		// DATEEND shows two days before the extended dateEnd, which is the day before lastDay.
		xlWriter.beginRow("HEAD");
		xlWriter.setValue("CREATION", Common.dateToStr(new Date()));
		xlWriter.setValue("DATEBEG", Common.dateToStrNoTime(dateBeg));
		// dateEnd was moved one day forward to parse overnight duties.
		xlWriter.setValue("DATEEND",
						Common.dateToStrNoTime(Common.addDaysToDate(dateEnd, -2)));

		xlWriter.endRow();
	}

	// ------------------------

	protected void dumpEmployeeInfo(String sRowName, PersonalDataItem xEmp,
					boolean bOvernight) throws ReportingException, XlReportWriter.EndRequest
	{
		// Begins a row without ending it; the caller either ends it or adds deviation columns
		// first through dumpDeviation.
		xlWriter.beginRow(sRowName);

		// An overnight row is dated from the previous day to the current day.
		if (bOvernight)
			xlWriter.setValue("DATE",
							Common.dateToStrNoTime(xPrevDay) + " - " +
											Common.dateToStrNoTime(xDay));
		else
			xlWriter.setValue("DATE", Common.dateToStrNoTime(xDay));

		xlWriter.setValue("DEP", personalRepo.get(xEmp.parentId).name);
		xlWriter.setValue("FIO", shortFIO ? Common.shortFIO(xEmp.name) : xEmp.name);
		xlWriter
						.setValue("NUMBER", xEmp.number);
	}

	// ------------------------

	protected boolean dumpDeviation(String sType, boolean bLate, long lLength,
					long lTime, boolean bUntrusted, boolean bInfoPrinted,
					PersonalDataItem xEmp, boolean bBreakExists,
					boolean bOvernight) throws ReportingException, XlReportWriter.EndRequest
	{
		// A skipped deviation returns bInfoPrinted unchanged, so it opens no row.
		if (bUntrusted && excludeUntrusted)
			return bInfoPrinted;

		if (lLength < threshold)
			return bInfoPrinted;

		if (!bInfoPrinted)
		{
			if (bBreakExists)
				dumpEmployeeInfo("ROW-FULL", xEmp, bOvernight);
			else
				dumpEmployeeInfo("ROW-NOBREAK", xEmp, bOvernight);
		}

		// Milliseconds are cut to whole minutes: 5,430,000 ms is 90 minutes and prints as 01:30,
		// followed by the event's clock time in brackets.
		long lMinutes = lLength / 60000;
		long lHour = lMinutes / 60;
		long lMinute = lMinutes - lHour * 60;

		StringBuilder xBuilder = new StringBuilder();

		if (bUntrusted)
			xBuilder.append("? ");

		xBuilder.append(String.format("%02d:%02d", lHour, lMinute));
		xBuilder.append(" (");
		xBuilder.append(Common.timeToStrShort(new Date(lTime)));
		xBuilder.append(")");

		// Each type writes its own TIME and MARK columns, so one row can hold WB, WE, BB and BE
		// together.
		xlWriter.setValue(sType + "TIME", xBuilder.toString());

		if (bLate)
			xlWriter.setValue(sType + "MARK",
							Common.getStr("report.deviation.markLate"));
		else
			xlWriter.setValue(sType + "MARK",
							Common.getStr("report.deviation.markBefore"));

		return true;
	}

	// --------------- Fields -----------------------

	protected boolean first = true;
	protected long day;
	protected long prevDay;
	protected long nextDay;
	/**
	 * The final requested day, saved before dateEnd is extended.
	 */
	protected long lastDay;
	protected Date xDay;
	protected Date xPrevDay;
	protected Date xNextDay;
}
