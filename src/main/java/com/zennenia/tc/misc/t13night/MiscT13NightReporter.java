/*
 * Builds a per-employee hours timesheet for the selected dates and sends it to a 1C server through
 * an Onec session. generateReport parses the presence logs, opens the 1C server with the lowest
 * id, and hands off to dumpReport. dumpReport visits every loaded employee, and dumpEmpPresence
 * splits each day's presence into time between 06:00 and 22:00 (Y) and the rest (N). Each employee
 * is written as a Y row, an N row, or both. The onec field is set by generateReport before
 * repBegin and dumpEmpPresence use it, and is ended and cleared after the dump.
 */
package com.zennenia.tc.misc.t13night;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.provider.OneC8Servers.OneC8ServersProvider;
import com.zennenia.tc.db.orm.repository.PersonalRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.reports.fw.EmpPresenceRecord;
import com.zennenia.tc.reports.fw.EmpPresenceTime;
import com.zennenia.tc.reports.fw.Reporter;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.onec.EmpNotFoundReportingException;
import com.zennenia.tc.reports.onec.Onec;
import com.zennenia.tc.reports.onec.OnecFactory;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Vector;

public class MiscT13NightReporter extends Reporter {
	/**
	 * Holds the open 1C session during a run and is null outside one.
	 */
	private Onec onec = null; 
	
	public MiscT13NightReporter() {
		super(true, false);

		setTextFieldVisible(true);

	}
	
	/**
	 * Gives the smallest configured server id, or -1 when no servers exist; the caller treats any
	 * value of 0 or less as having no server.
	 */
	private int getFirstOnecServerId() {
		return OneC8ServersProvider.getInstance().
				getAll().
				stream().
				min(Comparator.comparingLong(e->e.id)).
				map(oneC8Server -> oneC8Server.id).orElse(-1);
	}

	@Override
	protected void generateReport() throws ReportingException, XlReportWriter.EndRequest {
		try {
			dbLogParser.setFetchEmpId0(false);
			dbLogParser.setFetchEmpIdSet(personalSelection);
			// Loads only AVAILABLE employees of type EMP; dumpReport re-sorts this list before
			// writing.
			empSortedData = RepositoryProvider.getInstance().
					getRepository(PersonalRepo.class).
					getFiltered("STATUS='AVAILABLE' AND TYPE = 'EMP' ORDER BY NAME");
			if (parseLogsForDateRange()) {
				addLogLine(Common.getStr("T13Report.starting1C"));
				int onecServerId = getFirstOnecServerId();
				if (onecServerId<=0) {
					addLogLine("No 1C servers");
					return ;
				}				
				onec = openOnec(onecServerId);
				if (onec == null) return;

				dumpReport();
				
				endReport();
				if (onec != null) {
					addLogLine(Common.getStr("T13Report.closing1C"));
					onec.endReport();
					onec = null;
				}
				
				
				openReport();
				addLogLine(Common.getStr("T13Report.done"));
			} else {
				endReport();
			}

		} catch (ReportingException x) {
			x.printStackTrace();
			throw x;
		}
	}

	/**
	 * Returns null whether the factory throws or yields null. Both cases log the reason and keep
	 * the window open at full progress, so the caller must stop on null.
	 */
	private Onec openOnec(int serverId) {
		Onec result = null;
		try {
			result = OnecFactory.createInstance(serverId);
		} catch (Exception e) {
			addLogLine(Common.getStr("T13Report.errorStartingOnec") + " "
					+ e);
			setTextFieldVisible(true);
			setCloseAfterCompletion(false);
			setProgressValue(100);
			return null;
		}
		if (result == null) {
			addLogLine(Common.getStr("T13Report.failedToFindOnec"));
			setTextFieldVisible(true);
			setCloseAfterCompletion(false);
			setProgressValue(100);
		}
		return result;
	}

	protected void dumpReport() throws ReportingException {
		sortEmpListByDepName();
		repBegin();
		for (Iterator<PersonalDataItem> empIter = empSortedData.iterator(); empIter.hasNext();) {
			// On cancellation this returns mid-list, and generateReport still ends the report and
			// the 1C session.
			if (toBeTerminated())
				return;
			PersonalDataItem data = empIter.next();
			dumpEmpPresence(data);
		}
	}	
	

	protected void dumpEmpPresence(PersonalDataItem employeeData) throws ReportingException {
		int empId = employeeData.id;
		// Indexed by day of month 1..31, so slot 0 stays zero and does not change the totals
		// below.
		double[] resultY = new double[32];
		double[] resultN = new double[32];

		EmpPresenceRecord record = presenceManager.getRecord(empId);
		EmpPresenceTime interval = null;

		Iterator<EmpPresenceTime> timeIter = null;
		if (record != null)
			timeIter = record.intervals.iterator();
		int firstDay = 0, lastDay = 0, curDay = 1, month = 0;
		long curDayMillis = 0;

		GregorianCalendar cal = Common.createCalendar();
		// dateEnd is exclusive, so the last day filled is the day before it; for 1 Mar to 1 Apr,
		// days 1..31 are filled.
		cal.setTime(Common.addDaysToDate(dateEnd, -1));
		lastDay = cal.get(GregorianCalendar.DAY_OF_MONTH);
		cal.setTime(dateBeg);
		firstDay = cal.get(GregorianCalendar.DAY_OF_MONTH);
		month = cal.get(GregorianCalendar.MONTH);

		// Starting at the 1st keeps curDay, curDayMillis and cal aligned; days outside
		// firstDay..lastDay are skipped, and the loop stops once cal leaves the month.
		cal.set(GregorianCalendar.DAY_OF_MONTH, 1);

		curDayMillis = cal.getTime().getTime();

		long half1Total = 0;
		long half2Total = 0;
		long total = 0;
		int half1Hours = 0;
		int half2Hours = 0;
		int totalHours = 0;
		for (; cal.get(GregorianCalendar.MONTH) == month; curDay++, curDayMillis =
			Common.addDaysToDate(new Date(curDayMillis), 1).getTime(), 	cal.set(
				GregorianCalendar.DAY_OF_MONTH,
				curDay)) {
			if (curDay < firstDay || curDay > lastDay)
				continue;
			
			long wrkTimeY = 0;
			long wrkTimeN = 0;

			if (record != null) // have presence records
				for (;;) {
					if (interval == null) {
						if (!timeIter.hasNext())
							break; // no more intervals

						interval = timeIter.next();
					}
					if (interval.beg >= Common.addDaysToDate(
						new Date(curDayMillis),  1).getTime())
						break; // not intersected with current day
					if (interval.end <= curDayMillis) {
						interval = null;
						continue; // not intersected with current day
					}
					// interval intersected with current day, do some job
					
					long dayBegin = Common.truncDate(new Date(interval.beg)).getTime();
					long inDayBegin = interval.beg - dayBegin;
					long inDayEnd = interval.end - dayBegin;
					
					long boundary1 = 6L * 60 * /* min */60 * 1000 /* ms */;
					long boundary2 = 22L * 60 * /* min */60 * 1000 /* ms */;
					
					long inDayY = 0;
					long inDayN = 0;
					
					// Example: 05:00 to 23:00 clips to 06:00..22:00, giving Y = 16 h and N = 18 h
					// - 16 h = 2 h. When the interval starts at or after 22:00 or ends by 06:00,
					// all of it is N.
					if (!(inDayBegin >= boundary2 || inDayEnd <= boundary1)) {
						long left = inDayBegin < boundary1 ? boundary1 : inDayBegin;
						long right = inDayEnd > boundary2 ? boundary2 : inDayEnd;
						inDayY = right - left;
						
					}
					inDayN = (inDayEnd - inDayBegin) - inDayY;
					
					wrkTimeY += inDayY;
					wrkTimeN += inDayN;
					
					interval = null;
				}
			
			// Deducts 40 minutes from Y for each day; 8 h of Y becomes 7 h 20 m (7.333), and under
			// 40 minutes becomes 0. N is not reduced.
			long breakValue = 40L * /* min */60 * 1000 /* ms */;
			if (wrkTimeY < breakValue) wrkTimeY = 0;
			else {
				wrkTimeY -= breakValue;
			}
			

			resultY[curDay] = timeToHours(wrkTimeY);
			resultN[curDay] = timeToHours(wrkTimeN);
		}

		try {
			double totalY = 0, totalN = 0;
			for (int i = 0; i < resultY.length; ++i) {
				totalY += resultY[i];
				totalN += resultN[i];
			}
			// Y is written only when there are Y hours. N is written when there are N hours or no
			// Y hours, so every employee yields at least one row, even with no presence.
			if (totalY > 0) {
				onec.beginEmp(employeeData.number, employeeData.name);
				for (int i = 1; i < resultY.length; ++i) {
					// Only days with positive hours are sent, each tagged with a single hour-type
					// string.
					Vector<String> hourTypes = new Vector<String>();
					hourTypes.add(Common.getStr("report.t13.ya"));
					if (resultY[i] > 0)
					{
						onec.setHours(i, resultY[i]);
						onec.setHoursType(i, hourTypes);
					}
				}
				onec.endEmp();
			}

			if (totalN > 0 || totalY == 0) {
				onec.beginEmp(employeeData.number, employeeData.name);
				for (int i = 1; i < resultN.length; ++i) {
					Vector<String> hourTypes = new Vector<String>();
					hourTypes.add(Common.getStr("report.t13.n"));
					if (resultN[i] > 0)
					{
						onec.setHours(i, resultN[i]);
						onec.setHoursType(i, hourTypes);
					}
				}
				onec.endEmp();
			}

		} catch (EmpNotFoundReportingException x) {
			addLogLine(Common.getStr("T13Report.FailedToFindEmp") + " "
					+ employeeData.name + "(" + employeeData.number + ")");
			setTextFieldVisible(true);
			setCloseAfterCompletion(false);
			setProgressValue(100);
		} catch (ReportingException x) {
			addLogLine(Common.getStr("T13Report.errorCreatingDoc") + " "
					+ x);
			setTextFieldVisible(true);
			setCloseAfterCompletion(false);
			setProgressValue(100);
			throw x;
		}
	}

	protected final double timeToHours(long lTime) {
		// There are 3,600,000 ms in an hour, so 5,400,000 ms gives 1.5.
		return ((double) lTime) / 3600000/* msec in hour */;
	}

	/**
	 * The end date sent is midnight of the day before dateEnd: for 1 Apr 00:00, subtracting a
	 * minute and zeroing the time gives 31 Mar 00:00.
	 */
	protected void repBegin() throws ReportingException {
		try {
			Calendar cal = Common.createCalendar();
			cal.setTime(dateEnd);
			cal.add(Calendar.MINUTE, -1);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			onec.beginReport(dateBeg, cal.getTime());
		} catch (ReportingException x) {
			addLogLine(Common.getStr("T13Report.errorCreatingDoc") + " "
					+ x);
			setTextFieldVisible(true);
			setCloseAfterCompletion(false);
			setProgressValue(100);
			throw x;
		}
	}

}
