/*
 * Builds a spreadsheet presence report for available employees over the report's date range,
 * marking who had presence intervals and filtering rows by show mode and by whether untrusted
 * results are excluded. generateReport limits log parsing to the selected employees and loads the
 * employee list, then parses the logs; dumpHead and dumpBody are written only if parsing succeeds.
 * For each employee, dumpBody discards intervals that lie wholly outside the range. It then
 * classifies the first interval, and sometimes the last, through checkInterval and
 * checkIntervalEnd, which inspect the abnormal situations at each interval end. Rows are grouped
 * by department, with optional per-department present/absent totals.
 */
package com.zennenia.tc.reports.nu;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.repository.PersonalRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.reports.fw.AbnormalSituation;
import com.zennenia.tc.reports.fw.DoubleMark;
import com.zennenia.tc.reports.fw.EmpPresenceRecord;
import com.zennenia.tc.reports.fw.EmpPresenceTime;
import com.zennenia.tc.reports.fw.Reporter;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

public class PresenceReporter extends Reporter
{	public enum ShowMode
	{	ALL, WHO_WERE, WHO_WERE_NOT
	};
	/**
	 * Classification of one end of an interval, derived from the abnormal situation attached to
	 * it, if any.
	 */
	public enum IntervalEndType
	{	NORMAL, DAY_END, LOST_MARK, DOUBLE_MARKS
	};
	/**
	 * Overall classification of an interval; each constant's toString gives the localized text
	 * written to the COMMENT column.
	 */
	public enum IntervalType
	{	TRUSTED
		{	public final String toString() { return Common.getStr("report.presence.trusted"); };
		},
		LOST_IN
		{	public final String toString() { return Common.getStr("report.presence.lostMarkIn"); };
		},
		LOST_OUT
		{	public final String toString() { return Common.getStr("report.presence.lostMarkOut"); };
		},
		DOUBLE_MARKS_IN
		{	public final String toString() { return Common.getStr("report.presence.doubleMarkIn"); };
		},
		DOUBLE_MARKS_OUT
		{	public final String toString() { return Common.getStr("report.presence.doubleMarkOut"); };
		};
		/**
		 * Declared abstract so every constant must supply its own localized label.
		 */
		public abstract String toString();
	};

	public PresenceReporter(ShowMode eMode, boolean bExcludeUntrusted)
	{
		super(true);
		showMode = eMode;
		excludeUntrusted = bExcludeUntrusted;
	}

	/**
	 * Read only inside dumpBody, so it must be set before the report is generated to add
	 * DEPBEGIN/DEPEND rows.
	 */
	public void setShowDepTotals(boolean value) { showDepTotals = value; }

	@Override
	protected void generateReport() throws ReportingException, XlReportWriter.EndRequest
	{
		// Events with employee id 0 are not fetched, and fetching is limited to the employees in
		// personalSelection.
		dbLogParser.setFetchEmpId0(false);
		dbLogParser.setFetchEmpIdSet(personalSelection);
		empSortedData = RepositoryProvider.getInstance().getRepository(PersonalRepo.class).getFiltered("STATUS='AVAILABLE' AND TYPE = 'EMP' ORDER BY NAME");
		// The report is written and opened only when log parsing succeeds; otherwise endReport is
		// still called to close what was started.
		if(parseLogsForDateRange())
		{
			beginReport(Reporter.Destination.DEST_XL, "presence");
			// RESULT is hidden unless the mode is ALL, because dumpBody fills it only in that
			// mode.
			xlWriter.setColumnState("RESULT", showMode==ShowMode.ALL);
			xlWriter.setColumnState("COMMENTS", includeTechDetails);
			dumpHead();
			dumpBody();
			endReport();
			openReport();
		}
		else
			endReport();
	}

	protected void dumpHead() throws ReportingException, XlReportWriter.EndRequest
	{
		// Picks the title row template that matches the show mode.
		switch(showMode)
		{	case ALL:
				xlWriter.beginRow("TITLE1"); break;
			case WHO_WERE:
				xlWriter.beginRow("TITLE2"); break;
			case WHO_WERE_NOT:
				xlWriter.beginRow("TITLE3"); break;
		}
		xlWriter.endRow();
		xlWriter.beginRow("HEAD");
		xlWriter.setValue("CREATION", Common.dateToStr(new Date()));
		xlWriter.setValue("DATEBEG", Common.dateToStr(dateBeg));
		xlWriter.setValue("DATEEND", Common.dateToStr(dateEnd));
		xlWriter.endRow();
	}

	/**
	 * Keeps any interval that overlaps [lDateBeg, lDateEnd] even partly and drops only those
	 * wholly before or after it; deletion waits for a second loop so the collection is not changed
	 * while it is iterated.
	 */
	private void removeIntervalsOutsideRepRange(EmpPresenceRecord xRec)
	{
		Vector<EmpPresenceTime> ptToDelete = new Vector<EmpPresenceTime>();
		for (EmpPresenceTime pt : xRec.intervals)
		{
			if (pt.end < lDateBeg)
			{
				ptToDelete.add(pt);
				continue;
			}
			if (pt.beg > lDateEnd)
				ptToDelete.add(pt);
		}

		for (EmpPresenceTime pt : ptToDelete)
		{
			xRec.intervals.remove(pt);
		}
	}

	protected void dumpBody() throws ReportingException, XlReportWriter.EndRequest
	{
		// Sorting by department makes each department a contiguous run, so a change in department
		// name marks a group boundary.
		sortEmpListByDepName();
		Iterator<PersonalDataItem> xEmpIter = empSortedData.iterator();

		String currentDep = null;
		int currentDepPCount = 0;
		int currentDepACount = 0;

		while(xEmpIter.hasNext() && !toBeTerminated())
		{
			PersonalDataItem xData = xEmpIter.next();
			boolean bWas = false;
			IntervalType eType = IntervalType.TRUSTED;

			// A missing record, or one left with no intervals after trimming, counts as absence.
			EmpPresenceRecord xRec = presenceManager.getRecord(xData.id);
			if(xRec != null)
				removeIntervalsOutsideRepRange(xRec);

			if(xRec != null && !xRec.intervals.isEmpty())
			{
				System.out.println("DEBUG: xRec: " + xRec);
				bWas=true;
				// The first interval is consumed and classified. If it is a lost mark and others
				// remain, the last interval is classified instead. If that is also lost and
				// intervals still remain, the result reverts to TRUSTED. For example, with three
				// intervals [lost, ok, lost]: first gives LOST_IN, last gives LOST_OUT, one is
				// left, so TRUSTED. With two lost intervals the list empties and LOST_OUT stands.
				eType = checkInterval(xRec.intervals.removeFirst());
				if((eType == IntervalType.LOST_IN || eType == IntervalType.LOST_OUT) && !xRec.intervals.isEmpty())
				{
					eType = checkInterval(xRec.intervals.removeLast());
					if((eType == IntervalType.LOST_IN || eType == IntervalType.LOST_OUT) && !xRec.intervals.isEmpty())
					{	// whoops! We have bad data!
						eType = IntervalType.TRUSTED;
					}
				}
			}
			else
			{
				bWas=false;
			}
			boolean bShow=false;

			// With excludeUntrusted set, an employee whose result is not TRUSTED is hidden in
			// every mode; otherwise WHO_WERE_NOT also lists present employees whose result is
			// untrusted.
			if(!excludeUntrusted || eType==IntervalType.TRUSTED)
			{
				switch(showMode)
				{	case ALL:
						bShow=true; break;
					case WHO_WERE:
						bShow=bWas; break;
					case WHO_WERE_NOT:
						bShow=((!bWas) || (bWas && eType!=IntervalType.TRUSTED)); break;
				}
			}

			// A department change first closes the previous group with its totals, then resets the
			// counters and opens the new group.
			if(currentDep==null || !currentDep.equals(personalRepo.get(xData.parentId).name))
			{
				if(showDepTotals && currentDep!=null)
				{
					xlWriter.beginRow("DEPEND");
					xlWriter.setValue("PCOUNT", Integer.toString(currentDepPCount));
					xlWriter.setValue("ACOUNT", Integer.toString(currentDepACount));
					xlWriter.endRow();
				}
				currentDep = personalRepo.get(xData.parentId).name;
				currentDepPCount = 0;
				currentDepACount = 0;
				if(showDepTotals)
				{
					xlWriter.beginRow("DEPBEGIN");
					xlWriter.setValue("DEP", currentDep);
					xlWriter.endRow();
				}
			}
			if(bShow)
			{
				xlWriter.beginRow("ROW");
				xlWriter.setValue("FIO", xData.name);
				xlWriter.setValue("NUMBER", xData.number);
				if (includeTechDetails)
					xlWriter.setValue("COMMENT", eType.toString());
				if(showMode == ShowMode.ALL)
				{	if(bWas)
						xlWriter.setValue("RESULT", Common.getStr("report.presence.was"));
					else
						xlWriter.setValue("RESULT", Common.getStr("report.presence.wasnot"));
				}
				xlWriter.endRow();
			}
			// Counters include employees whose row was hidden, so department totals cover everyone
			// in the department.
			if(bWas)
				currentDepPCount++;
			else
				currentDepACount++;
		}
		// Writes the last department's totals, but not after an early termination.
		if(showDepTotals && currentDep!=null && !toBeTerminated())
		{
			xlWriter.beginRow("DEPEND");
			xlWriter.setValue("PCOUNT", Integer.toString(currentDepPCount));
			xlWriter.setValue("ACOUNT", Integer.toString(currentDepACount));
			xlWriter.endRow();
		}
	}

	/**
	 * Priority order: a double mark at the start wins, then one at the end; then any NORMAL end,
	 * or DAY_END on both ends, gives TRUSTED. Otherwise a lost start gives LOST_IN, else LOST_OUT.
	 * Example: start LOST_MARK, end DAY_END gives LOST_IN; start DAY_END, end LOST_MARK gives
	 * LOST_OUT.
	 */
	protected IntervalType checkInterval(EmpPresenceTime xInterval)
	{
		IntervalEndType eLeftEndType = checkIntervalEnd(xInterval, true);
		IntervalEndType eRightEndType = checkIntervalEnd(xInterval, false);

		if(eLeftEndType==IntervalEndType.DOUBLE_MARKS)
			return IntervalType.DOUBLE_MARKS_IN;
		if(eRightEndType==IntervalEndType.DOUBLE_MARKS)
			return IntervalType.DOUBLE_MARKS_OUT;

		if(eLeftEndType==IntervalEndType.NORMAL || eRightEndType==IntervalEndType.NORMAL)
			return IntervalType.TRUSTED;

		if(eLeftEndType==IntervalEndType.DAY_END && eRightEndType==IntervalEndType.DAY_END)
			return IntervalType.TRUSTED;

		if(eLeftEndType==IntervalEndType.LOST_MARK)
			return IntervalType.LOST_IN;

		return IntervalType.LOST_OUT;
	}

	protected IntervalEndType checkIntervalEnd(EmpPresenceTime xInterval, boolean bFirstEnd)
	{
		AbnormalSituation xSit = null;

		if(bFirstEnd)
			xSit = xInterval.sitBeg;
		else
			xSit = xInterval.sitEnd;

		// An end with no abnormal situation is normal; situation types not handled by the switch
		// also fall through to NORMAL.
		if (xSit == null)
			return IntervalEndType.NORMAL;

		switch (xSit.getType())
		{
			case DAY_END:
				return IntervalEndType.DAY_END;

			case LOST_MARK:
				return IntervalEndType.LOST_MARK;

			case DOUBLE_MARK:
				{
					// check if intersects with the report timeframe
					DoubleMark xDoubleMark = (DoubleMark) xSit;
					boolean bFound = false;
					// Scans ascending dates, stopping at the first one past lDateEnd. A date in
					// [lDateBeg, lDateEnd] makes the end NORMAL; otherwise the end is
					// DOUBLE_MARKS.
					Iterator<Long> xDateIter = xDoubleMark.getDates().iterator();
					while(xDateIter.hasNext())
					{
						long lDate = xDateIter.next().longValue();
						if(lDate>lDateEnd)
							break;
						if(lDate>=lDateBeg)
						{	// dates are sorted
							bFound=true;
							break;
						}
					}
					if(bFound)
						return IntervalEndType.NORMAL;
					else
						return IntervalEndType.DOUBLE_MARKS;
				}
		}
		return IntervalEndType.NORMAL;
	}

	protected ShowMode showMode;
	protected boolean excludeUntrusted;
	private boolean showDepTotals = false;
}
