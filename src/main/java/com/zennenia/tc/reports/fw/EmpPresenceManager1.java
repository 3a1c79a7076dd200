/*
 * Turns a stream of perimeter passes into per-employee presence intervals over a report period.
 * The constructor loads the ids of devices that control the perimeter. onPassDetected drops passes
 * from other devices, from employee 0 and from employees outside the selection, and otherwise
 * updates that employee's record (last mark, location, interval list) by opening, closing or
 * adding intervals tagged with lost-mark or day-end situations. onDayBegin and onDayEnd run around
 * each day: they trim intervals already in the past, close open intervals older than threshold2
 * and split intervals at day boundaries through checkAndDivide and checkDoubleMarks. onParseBegin
 * must run before any pass, since it resets the records, sets threshold2Half and supplies a
 * default record factory.
 */
package com.zennenia.tc.reports.fw;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.server.ApMask;

import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Builds the presence intervals of the employees from the detected passes.
 */
public class EmpPresenceManager1 implements EmpPresenceManager {

	public static final long HOUR = 3600000L;

	public static enum DoubtfulSitProcessing {
		NO_PROCESSING, PROGNOSIS_DISABLED, PROGNOSIS_ENABLED
	}

	public static enum DoubleMarksPolitic {
		POSITIVE, NEGATIVE
	}

	/**
	 * Default factory that onParseBegin installs when no other factory was set; it creates plain
	 * EmpPresenceRecord objects.
	 */
	protected class DefRecordFactory implements EmpPresenceRecordFactory {

		@Override
		public EmpPresenceRecord createRecord() {
			return new EmpPresenceRecord();
		}

	}

	/**
	 * Marks every device whose DEVICES row has CONTROLSPERIMETER=1 in deviceUseFlags. On a
	 * database error it reports the error and returns with the mask filled only as far as the
	 * query got; the connection is released in both cases.
	 */
	public EmpPresenceManager1(EmpPresenceManagerMode eMode) {

		mode = eMode;
		empRecords = new HashMap<Integer, EmpPresenceRecord>();

		// Field initializers run before the constructor body, so this mask already exists here
		// even though it is declared further down.
		deviceUseFlags.clear();

		SqlConnection xConnection = null;
		try {
			xConnection = SqlPool.alloc();
			ResultSet xSqlRes = xConnection
					.query("SELECT ID FROM DEVICES WHERE CONTROLSPERIMETER=1");
			while (xSqlRes.next()) {
				int id = xSqlRes.getInt("ID");
				deviceUseFlags.set(id);
			}
		} catch (Exception xE) {
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb")
					+ ": " + xE);
			return;
		} finally {
			SqlPool.release(xConnection);
			xConnection = null;
		}
	}

	ApMask deviceUseFlags = new ApMask();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setUseOD(boolean bValue) {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setRecordFactory(EmpPresenceRecordFactory xFactory) {
		recordFactory = xFactory;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setPeriod(Date lDateBeg, Date lDateEnd, Date lLogBeg, Date lLogEnd) {
		// All four bounds are kept as epoch milliseconds so they can be compared directly with day
		// and pass times.
		dateBeg = lDateBeg.getTime();
		dateEnd = lDateEnd.getTime();
		logBeg = lLogBeg.getTime();
		logEnd = lLogEnd.getTime();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void setPersonalSelection(HashSet<Integer> xEmpSet) {
		empSet = xEmpSet;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final EmpPresenceRecord getRecord(int iId) {
		// Creates and stores a record on the first lookup, so callers never get null;
		// recordFactory must be set, which onParseBegin ensures.
		EmpPresenceRecord r = empRecords.get(iId);
		if (r == null) {
			r = recordFactory.createRecord();
			empRecords.put(iId, r);
		}
		return r;
	}

	/**
	 * Provides way to iterate over list of records.
	 * 
	 * @return Iterator with the map.
	 */
	private Iterator<Map.Entry<Integer, EmpPresenceRecord>> enumerateRecords() {
		return empRecords.entrySet().iterator();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onParseBegin() {
		empRecords.clear();
		// With the default threshold2 of 2 this gives 1; integer division rounds odd values down,
		// so 3 also gives 1.
		threshold2Half = threshold2 / 2;
		if (recordFactory == null) {
			recordFactory = new DefRecordFactory();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onParseEnd() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDayBegin(Date lDay) {

		day = lDay.getTime();
		// From the third log day on (every day in DAY_BASED mode, otherwise only on the third day
		// itself) each record loses its leading intervals that ended by the start of the previous
		// day. The scan stops at the first open interval (end 0) or one ending later, so it relies
		// on intervals being in time order. The first interval removed is kept as lastInterval.
		if (day >= Common.addDaysToDate(new Date(logBeg), 2).getTime()) {
			if (mode == EmpPresenceManagerMode.DAY_BASED
					|| day == Common.addDaysToDate(new Date(logBeg), 2).getTime()) {
				Iterator<Map.Entry<Integer, EmpPresenceRecord>> xRecIter = enumerateRecords();
				long lEnd = Common.addDaysToDate(new Date(day), -1).getTime();
				while (xRecIter.hasNext()) {
					EmpPresenceRecord xRecord = xRecIter.next().getValue();
					EmpPresenceTime xTime;
					Iterator<EmpPresenceTime> xTimeIter = xRecord.intervals.iterator();
					boolean bFound = false;
					while (xTimeIter.hasNext()) {
						xTime = xTimeIter.next();
						if (xTime.end == 0 || xTime.end > lEnd)
							break;
						if (!bFound) {
							bFound = true;
							xRecord.lastInterval = xTime;
						}
						xTimeIter.remove();
					}

				}
			}
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDayEnd() {
		boolean bThirdDay = false;

		// Nothing happens on the first log day. The previous day runs from lPrevDayBeg to
		// lPrevDayEnd: normally from one day before day up to day, but on the third log day it
		// starts at dateBeg, and on the last log day it ends at dateEnd.
		if (day != logBeg) {
			Iterator<Map.Entry<Integer, EmpPresenceRecord>> xRecIter = enumerateRecords();
			long lCurDayEnd = Common.addDaysToDate(new Date(day), 1).getTime();
			long lPrevDayBeg = 0;
			long lPrevDayEnd = 0;

			long lRealDayBeg = 0;
			if (day == Common.addDaysToDate(new Date(logBeg), 2).getTime()) {
				lPrevDayBeg = dateBeg;
				lRealDayBeg = Common.addDaysToDate(new Date(day), -1).getTime();
				bThirdDay = true;
			} else {
				lPrevDayBeg = Common.addDaysToDate(new Date(day), -1).getTime();
			}
			if (day == logEnd) {
				lPrevDayEnd = dateEnd;
			} else {
				lPrevDayEnd = day;
			}

			while (xRecIter.hasNext()) {
				EmpPresenceRecord xRecord = xRecIter.next().getValue();
				EmpPresenceTime xInterval = null;

				// skip interval from previous day (or from start date if it is
				// third day)
				ListIterator<EmpPresenceTime> xTimeIter = xRecord.intervals.listIterator();
				// Stops at the first interval starting at or after lPrevDayEnd, stepping back so
				// it is read again, or at the first interval that is open or ends after
				// lPrevDayBeg, which becomes xInterval with the cursor just past it.
				while (xTimeIter.hasNext()) {
					EmpPresenceTime xTime = xTimeIter.next();

					if (xTime.beg >= lPrevDayEnd) {
						xTimeIter.previous();
						break;
					}
					if (xTime.end == 0 || xTime.end > lPrevDayBeg) {
						xInterval = xTime;
						break;
					}
				}
				// Split infinite interval spanning from before threshold period
				// if needed
				if (bThirdDay) {
					// On the third day the found interval is first split at dateBeg.
					if (xInterval != null) {
						checkAndDivide(xInterval, xTimeIter, xRecord, lPrevDayBeg,
								lCurDayEnd);
					}
					// Walks backwards and removes intervals that end after the start of the
					// previous day. It stops at one ending at or before that point, and an open
					// interval (end 0) also stops it. The first interval removed, nearest the
					// cursor, becomes lastInterval.
					boolean bFound = false;
					while (xTimeIter.hasPrevious()) {
						EmpPresenceTime xTime = xTimeIter.previous();
						if (xTime.end <= lRealDayBeg) {
							xTimeIter.next();
							break;
						}
						if (!bFound) {
							bFound = true;
							xRecord.lastInterval = xTime;
						}
						xTimeIter.remove();
					}
				}
				// Find interval which continues to current day
				while (xTimeIter.hasNext()) {
					// Keeps the last interval before lPrevDayEnd that is open or ends after
					// lPrevDayBeg, so xInterval becomes the latest one reaching into the current
					// day.
					EmpPresenceTime xTime = xTimeIter.next();
					if (xTime.beg >= lPrevDayEnd) {
						xTimeIter.previous();
						break;
					}
					if (xTime.end == 0 || xTime.end > lPrevDayBeg) {
						xInterval = xTime;
					}
				}
				// split infinite intervals longer than expected
				if (xInterval != null) {
					// Closes xInterval if it stayed open too long and splits it at lPrevDayEnd, so
					// each part lies on one side of the boundary.
					checkAndDivide(xInterval, xTimeIter, xRecord, lPrevDayEnd,
							lCurDayEnd);
				}
				// On the last log day every interval from the cursor onward is discarded.
				if (day == logEnd) {
					while (xTimeIter.hasNext()) {
						xTimeIter.next();
						xTimeIter.remove();
					}
				}
			}
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPassDetected(Date xDate, int iEmp, LogEventDispatcher.Direction2 eDir, int iDev) {
		EmpPresenceTime xPresenceTime = null;

		long lDate = xDate.getTime();

		// A null empSet means all employees are accepted.
		if (!deviceUseFlags.get(iDev))
			return;

		if (iEmp == 0)
			return;

		if (empSet != null)
			if (!empSet.contains(iEmp))
				return;
		EmpPresenceRecord xEmpRecord = getEmpRecord(iEmp);

		// The previous mark and location drive the case analysis below. mark is overwritten first,
		// so every accepted pass updates it whichever branch follows.
		long lMarkOld = xEmpRecord.mark;
		EmpPresenceRecord.EmpLocation eLocOld = xEmpRecord.location;
		xEmpRecord.mark = lDate;

		if (eDir == LogEventDispatcher.Direction2.IN) {
			xEmpRecord.location = EmpPresenceRecord.EmpLocation.INSIDE;
			boolean bCreateInterval = false;

			switch (eLocOld) {
				case OUTSIDE:
				case UNKNOWN:
					bCreateInterval = true;
					break;
				case INSIDE:
					boolean bSuppress = true, bCreateLostOut = true;
					long lOutMark = 0;
					LostMark.Reason eOutReason = LostMark.Reason.THRESHOLD2;
					// An empty list or a closed last interval just leads to a new interval. An
					// open last interval means IN after IN: it is closed at its own beg with a
					// lost OUT, reason DOUBLE_MARK if this pass is within threshold2 of the old
					// mark and THRESHOLD2 otherwise. For example, an interval opened at 08:00 and
					// a second IN at 09:00 the same day leave 08:00–08:00 and a new interval from
					// 09:00.
					if (xEmpRecord.intervals.isEmpty()) {
						bSuppress = false;
						bCreateLostOut = false;
					} else {
						xPresenceTime = xEmpRecord.intervals.getLast();

						if (xPresenceTime.end != 0) {
							bSuppress = false;
							bCreateLostOut = false;
						} else {
							lOutMark = xPresenceTime.beg;
							bSuppress = false; // a double incoming mark is not suppressed
							if (lDate <= Common.addDaysToDate(new Date(lMarkOld),
									threshold2).getTime())
								eOutReason = LostMark.Reason.DOUBLE_MARK;

						}

					}

					if (bSuppress) {
						DoubleMark xDoubleMark = null;
						if (xPresenceTime.sitBeg != null) {
							xDoubleMark = (DoubleMark) xPresenceTime.sitBeg;
						} else {
							xDoubleMark = new DoubleMark(AbnormalSituation.Direction.IN);
							xDoubleMark.addDate(lMarkOld);
							xPresenceTime.sitBeg = xDoubleMark;
						}
						xDoubleMark.addDate(lDate);

					} else {
						if (bCreateLostOut) {
							// Reached only when the open interval's beg is 0. Marks at 08:00 and
							// 10:00 then give a midpoint of 09:00, while a gap above threshold2
							// puts the lost OUT threshold2Half after the old mark.
							if (lOutMark == 0) {
								if (lDate > Common.addDaysToDate(new Date(lMarkOld),
										threshold2).getTime()) {
									lOutMark = Common.addDaysToDate(new Date(lMarkOld),
											threshold2Half).getTime();
								} else {
									lOutMark = lMarkOld + (lDate - lMarkOld) / 2;
									eOutReason = LostMark.Reason.DOUBLE_MARK;
								}
							}

							xPresenceTime.end = lOutMark;
							xPresenceTime.sitEnd = new LostMark(AbnormalSituation.Direction.OUT,
									eOutReason);
						}
						bCreateInterval = true;
					}
			}

			if (bCreateInterval) {
				xPresenceTime = xEmpRecord.createInterval();

				xPresenceTime.beg = lDate;
				// Device ids are stored shifted by 128, so ids 0 to 255 map onto the signed byte
				// range -128 to 127 without wrapping.
				xPresenceTime.devBeg = (byte) (iDev - 128);
			}
		} else {
			xEmpRecord.location = EmpPresenceRecord.EmpLocation.OUTSIDE;
			switch (eLocOld) {
				case INSIDE:
					{
						long lInMark = 0, lOutMark = 0;
						if (!xEmpRecord.intervals.isEmpty()) {
							xPresenceTime = xEmpRecord.intervals.getLast();
						}
						// If this OUT comes more than threshold2 after the previous mark, the open
						// last interval is closed at the old mark with a THRESHOLD2 lost OUT, and
						// a zero-length interval at this pass gets a THRESHOLD2 lost IN. Otherwise
						// the last interval, or a new one if the list is empty, ends at this pass.
						if (lDate > Common.addDaysToDate(new Date(lMarkOld), threshold2).getTime()) {
							lInMark = lDate;
							lOutMark = lMarkOld;
						}
						if (lInMark != 0) {
							if ((xPresenceTime != null) && (xPresenceTime.end == 0)) {
								xPresenceTime.end = lOutMark;
								xPresenceTime.sitEnd = new LostMark(AbnormalSituation.Direction.OUT,
										LostMark.Reason.THRESHOLD2);
							}
							xPresenceTime = xEmpRecord.createInterval();
							xPresenceTime.beg = lInMark;
							xPresenceTime.end = lDate;
							xPresenceTime.sitBeg = new LostMark(AbnormalSituation.Direction.IN,
									LostMark.Reason.THRESHOLD2);
						} else {
							if (xPresenceTime == null) {
								xPresenceTime = xEmpRecord.createInterval();
							}
							xPresenceTime.end = lDate;
						}
						xPresenceTime.devEnd = (byte) (iDev - 128);
					}
					break;
				case OUTSIDE:

					{
						boolean bSuppress = true;
						long lInMark = 0;
						LostMark.Reason eInReason = LostMark.Reason.THRESHOLD2;
						// OUT after OUT yields a zero-length interval at this pass with a lost IN,
						// reason DOUBLE_MARK when within threshold2 of the previous mark and
						// THRESHOLD2 otherwise.
						lInMark = lDate;
						bSuppress = false;
						if (lDate <= Common.addDaysToDate(new Date(lMarkOld),
								threshold2).getTime())
							eInReason = LostMark.Reason.DOUBLE_MARK;

						if (bSuppress) {
							if (xEmpRecord.intervals.isEmpty()) {
								Common.log("Critical error in onPassDetected(). Terminating");
								Common.fatalError(MainWindow.get(), Common
										.getStr("Common.fatalError"));
							} else {
								xPresenceTime = xEmpRecord.intervals.getLast();
								xPresenceTime.end = lDate;
								DoubleMark xDoubleMark = null;
								if (xPresenceTime.sitEnd != null) {
									xDoubleMark = (DoubleMark) xPresenceTime.sitEnd;
								} else {
									xDoubleMark = new DoubleMark(AbnormalSituation.Direction.OUT);
									xDoubleMark.addDate(lMarkOld);
									xPresenceTime.sitEnd = xDoubleMark;
								}
								xDoubleMark.addDate(lDate);
							}
						} else {

							if (lInMark == 0) {
								if (lDate > Common.addDaysToDate(
										new Date(lMarkOld), threshold2).getTime()) {
									lInMark = Common.addDaysToDate(new Date(lDate),
											-threshold2Half).getTime();
								} else {
									lInMark = lMarkOld + (lDate - lMarkOld) / 2;
									eInReason = LostMark.Reason.DOUBLE_MARK;
								}
							}
							xPresenceTime = xEmpRecord.createInterval();
							xPresenceTime.beg = lInMark;
							xPresenceTime.end = lDate;
							xPresenceTime.devEnd = (byte) (iDev - 128);
							xPresenceTime.sitBeg = new LostMark(AbnormalSituation.Direction.IN,
									eInReason);
						}
					}
					break;
				// The first pass seen is an OUT. If it comes more than threshold2 after logBeg,
				// the interval is just this instant with a THRESHOLD2 lost IN; otherwise presence
				// is assumed from logBeg and tagged with the shared dayEnd situation.
				case UNKNOWN:
					xPresenceTime = xEmpRecord.createInterval();
					xPresenceTime.end = lDate;
					xPresenceTime.devEnd = (byte) (iDev - 128);
					long lBeg = 0;
					if (lDate > Common.addDaysToDate(new Date(logBeg),
							threshold2).getTime())
						lBeg = lDate;

					if (lBeg != 0) {
						xPresenceTime.beg = lBeg;
						xPresenceTime.sitBeg = new LostMark(AbnormalSituation.Direction.IN,
								LostMark.Reason.THRESHOLD2);
					} else {
						xPresenceTime.beg = logBeg;
						xPresenceTime.sitBeg = dayEnd;

					}
					break;
			}

		}
	}

	/**
	 * Closes an open interval that has lasted too long and splits the interval
	 * at the given day boundary, moving the iterator back when needed.
	 */
	protected void checkAndDivide(EmpPresenceTime xInterval,
			ListIterator<EmpPresenceTime> xTimeIter, EmpPresenceRecord xRecord,
			long lDayEnd, long lCurDayEnd) {
		// An open interval is measured from its last double-mark date, or else from beg. If the
		// current day's end is more than threshold2 past that point, the interval is closed there
		// with a THRESHOLD2 lost OUT, giving zero length when measured from beg.
		if (xInterval.end == 0) {
			long lBeg = 0, lEnd = 0;
			if ((xInterval.sitBeg != null) && xInterval.sitBeg instanceof DoubleMark) {
				DoubleMark xDoubleMark = (DoubleMark) xInterval.sitBeg;
				lBeg = xDoubleMark.getDates().getLast();
			} else {
				lBeg = xInterval.beg;
			}
			if (lCurDayEnd > Common.addDaysToDate(new Date(lBeg), threshold2).getTime()) {
				lEnd = lBeg;
				xInterval.end = lEnd;
				xInterval.sitEnd = new LostMark(AbnormalSituation.Direction.OUT, LostMark.Reason.THRESHOLD2);
			}
		}

		boolean bIterBack = false;

		// An interval straddling lDayEnd is cut in two, and the new part runs from lDayEnd to the
		// old end (0 if still open). Lost marks go to the new part as the same object, while
		// double marks are divided by date in checkDoubleMarks.
		if (xInterval.beg < lDayEnd && (xInterval.end == 0 || xInterval.end > lDayEnd)) {
			bIterBack = true;
			EmpPresenceTime xNewInterval = xRecord.createInterval(xTimeIter);
			xNewInterval.end = xInterval.end;
			xNewInterval.beg = lDayEnd;
			xInterval.end = lDayEnd;

			if (xInterval.sitBeg != null) {
				switch (xInterval.sitBeg.getType()) {
					case LOST_MARK:
						xNewInterval.sitBeg = xInterval.sitBeg;
						break;
					case DOUBLE_MARK:
						checkDoubleMarks(xInterval, xNewInterval, lDayEnd, true);
						break;
				}
			}
			if (xInterval.sitEnd != null) {
				switch (xInterval.sitEnd.getType()) {
					case LOST_MARK:
						xNewInterval.sitEnd = xInterval.sitEnd;
						break;
					case DOUBLE_MARK:
						checkDoubleMarks(xInterval, xNewInterval, lDayEnd, false);
						break;
				}
			}
			// Each side meeting at the cut gets the shared dayEnd situation if it has none;
			// otherwise its existing situation is flagged as a day end.
			if (xInterval.sitEnd == null)
				xInterval.sitEnd = dayEnd;
			else
				xInterval.sitEnd.setDayEnd(true);
			if (xNewInterval.sitBeg == null)
				xNewInterval.sitBeg = dayEnd;
			else
				xNewInterval.sitBeg.setDayEnd(true);
		} else if (xInterval.beg >= lDayEnd) {
			bIterBack = true;
		}
		// Stepping back one place, after a split or when the interval lies wholly after lDayEnd,
		// lets the caller's next scan read that element again.
		if (bIterBack) {
			xTimeIter.previous();
		}
	}

	/**
	 * Divides a double mark's dates at lEnd between two intervals: the begin marks when bFirstEnd
	 * is true, the end marks otherwise. When both halves have dates, each new mark also keeps the
	 * nearest date across the cut, so 8, 10, 14, 16 split at 12 give 8, 10, 14 and 10, 14, 16. If
	 * no date is at or before lEnd, an end mark moves wholly to the second interval. If no date is
	 * after lEnd, the first interval keeps the mark unchanged.
	 */
	protected void checkDoubleMarks(EmpPresenceTime xInterval1,
			EmpPresenceTime xInterval2, long lEnd, boolean bFirstEnd) {
		DoubleMark xDoubleMark = null;
		if (bFirstEnd)
			xDoubleMark = (DoubleMark) xInterval1.sitBeg;
		else
			xDoubleMark = (DoubleMark) xInterval1.sitEnd;
		List<Long> xDates = xDoubleMark.getDates();
		LinkedList<Long> xDates1 = new LinkedList<Long>();
		LinkedList<Long> xDates2 = new LinkedList<Long>();
		Iterator<Long> xDateIter = xDates.iterator();
		while (xDateIter.hasNext()) {
			long lDate = xDateIter.next();
			if (lDate <= lEnd)
				xDates1.add(lDate);
			else
				xDates2.add(lDate);
		}
		if (xDates1.isEmpty()) {
			if (!bFirstEnd) {
				xInterval2.sitEnd = xInterval1.sitEnd;
				xInterval1.sitEnd = null;
			}
		} else if (!xDates2.isEmpty()) {
			DoubleMark xDoubleMark1 = new DoubleMark(xDoubleMark.getDir());
			xDoubleMark1.getDates().addAll(xDates1);
			xDoubleMark1.addDate(xDates2.getFirst());

			DoubleMark xDoubleMark2 = new DoubleMark(xDoubleMark.getDir());
			xDoubleMark2.addDate(xDates1.getLast());
			xDoubleMark2.getDates().addAll(xDates2);
			if (bFirstEnd) {
				xInterval1.sitBeg = xDoubleMark1;
				xInterval2.sitBeg = xDoubleMark2;
			} else {
				xInterval1.sitEnd = xDoubleMark1;
				xInterval2.sitEnd = xDoubleMark2;
			}
		}
	}

	/**
	 * Ignored by this implementation.
	 */
	@Override
	public void setTimeCountMode(Reporter.TimeCountMode mode) {
	}

	/**
	 * Null until it is set, or until onParseBegin installs DefRecordFactory.
	 */
	protected EmpPresenceRecordFactory recordFactory = null;

	protected EmpPresenceManagerMode mode;

	protected long dateBeg, dateEnd;
	protected long logBeg, logEnd;
	/**
	 * Used as the day count passed to Common.addDaysToDate in every threshold check; onParseBegin
	 * derives threshold2Half from it.
	 */
	protected int threshold2 = 2;
	protected int threshold2Half;

	/**
	 * Keyed by employee id and cleared in onParseBegin.
	 */
	protected HashMap<Integer, EmpPresenceRecord> empRecords;

	protected HashSet<Integer> empSet;

	/**
	 * One shared DayEnd instance marks interval edges created by day splits and by records whose
	 * first pass is an OUT.
	 */
	protected DayEnd dayEnd = new DayEnd();

	/**
	 * Start of the day being processed; onDayBegin sets it and onDayEnd reads it.
	 */
	protected long day;

	/**
	 * Same lazy creation as getRecord, used by onPassDetected.
	 */
	protected EmpPresenceRecord getEmpRecord(int iId) {
		EmpPresenceRecord xResult = empRecords.get(iId);
		if (xResult == null) {
			xResult = recordFactory.createRecord();
			empRecords.put(iId, xResult);
		}

		return xResult;
	}

}
