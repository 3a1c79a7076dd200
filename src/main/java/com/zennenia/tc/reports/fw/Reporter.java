/*
 * Runs a report inside a progress dialog: progressProcess calls the subclass's generateReport, and
 * the shown helpers support it. beginReport opens the output and attaches a row callback to the
 * writer, parseLogsForDateRange replays the database log one calendar day at a time, and endReport
 * and openReport finish and show the result. During each day's parse, DbLogParser calls back into
 * this object as a LogEventDispatcher. Pass events are checked and fed to the presence manager,
 * and every event is forwarded to an optional downstream dispatcher until the dialog is
 * terminated. The callback, the day loop and doForAllPersonal coordinate through curDay, lastMark
 * and two static stop flags.
 */
package com.zennenia.tc.reports.fw;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.orm.cache.EntityCache;
import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.db.orm.entities.Event;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.repository.AccessRuleRepo;
import com.zennenia.tc.db.orm.repository.PersonalRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.misc.medaworktime.EmpPresenceManager3;
import com.zennenia.tc.misc.medaworktime.T13ReporterWithSideParam;
import com.zennenia.tc.reports.nu.DeviationReporter;
import com.zennenia.tc.reports.nu.T13ReporterNormal;
import com.zennenia.tc.reports.workuniversal.DayParser;
import com.zennenia.tc.reports.xl.XlCfg;
import com.zennenia.tc.reports.xl.XlFile;
import com.zennenia.tc.reports.xl.XlOutputStream;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.reports.xl.XlReportWriterFactory;
import com.zennenia.tc.rules.DayRule;
import com.zennenia.tc.rules.DayTimeRange;
import com.zennenia.tc.rules.RuleIdCache;
import com.jacob.com.ComThread;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.SwingUtilities;

import org.jspecify.annotations.NonNull;

/**
 * Subclasses supply generateReport. The setters below must configure the period, selection and
 * destination before the dialog runs progressProcess.
 */
public abstract class Reporter extends ProgressDialog implements LogEventDispatcher
{
	protected PersonalRepo personalRepo = RepositoryProvider.getInstance().getRepository(PersonalRepo.class);

	/**
	 * Both constants are in milliseconds: HOUR is 3,600,000 and MINUTE is 60,000.
	 */
	public static final long HOUR = 60*60*1000;
	public static final long MINUTE = 60*1000;

	/**
	 * Reads each day's log from the database and calls back this reporter. beginReport keeps its
	 * connection open across all days, and endReport closes it.
	 */
	protected DbLogParser dbLogParser;
	/**
	 * beginReport and endReport only have branches for DEST_XL and DEST_EMAIL, so DEST_1C falls to
	 * their default branches. getReport sets DEST_EMAIL.
	 */
	public enum Destination
	{
		DEST_XL,
		DEST_1C,
		DEST_EMAIL
	}

	/**
	 * parseLogsForDateRange passes the value of the field mode to the presence manager through
	 * setTimeCountMode.
	 */
	public enum TimeCountMode 
	{
		BY_FACT,
		BY_FACT_EXCEPT_BREAK,
		BY_SCHEDULE
	}

	/**
	 * Stays true until the user declines the many-rows warning or the maximum row count is
	 * reached. After that, the row callback throws EndRequest on every later row and asks nothing
	 * further.
	 */
	private boolean isNeedConfirm = true;

	/**
	 * Defaults to PERIM. The constructor may override it from configuration, and
	 * setEmpPresenceManager2Mode may override it later. It is only used when createPresenceManager
	 * builds an EmpPresenceManager2.
	 */
	protected EmpPresenceManager2.Mode empPresenceManager2Mode;

	/**
	 * Time in milliseconds of the last window-title refresh, used to throttle refreshes to one per
	 * 100 ms.
	 */
	private long lastUpdate;
	/**
	 * Static, so it is shared by every Reporter instance. The row callback sets it when the dialog
	 * is terminated, and the static doForAllPersonal reads it to stop iterating. endReport and
	 * openReport reset it.
	 */
	private static boolean isReportCanceled = false;

	/**
	 * Флаг остановки отчета.
	 */
	private static boolean isReportGenerationStopped = false;

	/**
	 * Одиночный диапазон.
	 *
	 */
	public static class LongRange
	{
		/**
		 * Epoch milliseconds. When built by dayTimeToLong with bAddMinute set, l2 lies one minute
		 * past the schedule minute, so the range's end is exclusive.
		 */
		public long l1, l2;

		@Override
		public String toString()
		{
			return "LongRange["+
				"l1="+Common.formatDatetime(new Date(l1))+
				",l2="+Common.formatDatetime(new Date(l2))+
				"]";
		}
	}
	/**
	 * Пара диапазонов.
	 *
	 */
	public static class TwoLongRanges
	{
		/**
		 * In dayRuleToLongRanges, r2 stays null when the rule has no break, and both stay null
		 * when the working day is 00:00 to 00:00.
		 */
		public LongRange r1, r2;
	}
	
	
	/**
	 * Максимальное количество строк в отчете. 
	 */
	protected final static int MAXIMUM_ROWS = XlCfg.getType().getMaxRowsForFormat();
	
	/**
	 * Количество строк в отчете, после которого необходимо напомнить пользователю про ограничения Excel.
	 */
	protected static final  int WARNING_MANY_ROWS = 100000;
	
	/**
	 * No presence manager, and the AccessRule cache is left as it is.
	 */
	public Reporter() 
	{
			this(false, false);
	}

	public Reporter(boolean bUsePresenceManager)
	{
		this(bUsePresenceManager, false);
	}

	/**
	 * The presence manager itself is not built here; parseLogsForDateRange creates it on each run
	 * when bUsePresenceManager is true.
	 */
	public Reporter(boolean bUsePresenceManager, boolean bUseRuleCache)
	{
		super(MainWindow.get(), Common.getStr("Reporter.CommonProgressTitle"));
		usePresenceManager = bUsePresenceManager;
		dbLogParser = new DbLogParser();
		empPresenceManager2Mode = EmpPresenceManager2.Mode.PERIM;
		try
		{
			// Any exception, such as an unknown constant name, is swallowed and leaves the PERIM
			// default set just above.
			empPresenceManager2Mode = EmpPresenceManager2.Mode.valueOf(Configuration.get().getValue("EmpPresenceManager2Mode"));
		}
		catch (Exception e)
		{
		} // не задали - значит работем по умолчанию
		// Clearing the cached AccessRule entities makes later rule lookups load them again rather
		// than reuse entries from an earlier report.
		if (bUseRuleCache)
			EntityCache.clear(AccessRule.class);
		// progressProcess switches auto-close off again on I/O and general errors, so the error
		// text added to the dialog stays visible.
		setCloseAfterCompletion(true);
		setThreadPriority(Thread.MIN_PRIORITY);
	}

	public final void setDestination(Destination eDest)
	{
		dest = eDest;
	}

	public final void set1CServerID(int i1CServerID)
	{
		oneCServerID = i1CServerID;
	}

	/**
	 * Used by the presence manager, by rule precaching in initRuleIdCache and by
	 * filterEmpListBySelection. The last one calls contains on it directly, so it needs a non-null
	 * set.
	 */
	public final void setPersonalSelection(HashSet<Integer> xPersonalSelection)
	{
		personalSelection = xPersonalSelection;
	}
	public final void setShortFIO(boolean bValue)
	{
		shortFIO = bValue;
	}
	public final void setIncludeTechDetails(boolean bValue)
	{
		includeTechDetails = bValue;
	}

	public final void setAlarmSelection(HashSet<Integer> xAlarmSelection)
	{
		alarmSelection = xAlarmSelection;
	}


	/**
	 * parseLogsForDateRange requires both dates to be set. A time of day on xDateEnd widens
	 * parsing by one extra day.
	 */
	public final void setPeriod(Date xDateBeg, Date xDateEnd)
	{
		dateBeg = xDateBeg;
		dateEnd = xDateEnd;
	}

	/**
	 * createPresenceManager applies the factory only when it is non-null; otherwise the manager
	 * keeps its own.
	 */
	public final void setRecordFactory(EmpPresenceRecordFactory xFactory)
	{
		recordFactory = xFactory;
	}

	/**
	 * DAY_BASED, together with a presence manager and a time dispatcher, makes
	 * parseLogsForDateRange walk every employee's intervals after each day.
	 */
	public final void setPresenceMgrMode(EmpPresenceManagerMode eMode)
	{
		presenceMgrMode = eMode;
	}

	public final void setEmpTimeDispatcher(EmpPresenceTimeDispatcher xDispatcher)
	{
		timeDispatcher = xDispatcher;
	}


	/**
	 * Reports false when no downstream dispatcher is set or termination was requested; otherwise
	 * the downstream answer is used.
	 */
	@Override
	public boolean isOverLimit()
	{
		if (eventDispatcher != null && !toBeTerminated())
			return eventDispatcher.isOverLimit();
		return false;
	}

	/**
	 * Like every forwarding method below, this passes the event on only when a downstream
	 * dispatcher is set and the dialog has not been asked to terminate. Otherwise the event is
	 * dropped without error.
	 */
	@Override
	public void on2Trace(
		Date xDate,
		long frameTs,
		int iDev,
		int iTraceId0,
		int iTraceId1,
		int data0,
		int data1,
		int data2,
		int data3) throws Exception
	{
		if (eventDispatcher != null && !toBeTerminated())
			eventDispatcher.on2Trace(xDate, frameTs, iDev, iTraceId0, iTraceId1, data0, data1, data2, data3);
	}

	@Override
	public void on2Event(Event event)
	throws Exception
	{
		if (eventDispatcher != null && !toBeTerminated())
			eventDispatcher.on2Event(event);
	}

	@Override
	public void on2PassDetected2(
		Date xDate,
		long frameTs,
		int iDev,
		LogEventDispatcher.Direction2 eDirection,
		int eReason,
		int alkoValue,
		int iEmp,
		byte[] bKey) throws Exception
	{
		// Only IN and OUT passes reach onPassDetected, with rule 0, and this happens even without
		// a downstream dispatcher or after termination. All directions are still forwarded below.
		if(eDirection == Direction2.IN || eDirection == Direction2.OUT)
		{
			onPassDetected(xDate, iDev, bKey, iEmp, 0, eDirection);
		}
		if (eventDispatcher != null && !toBeTerminated())
			eventDispatcher.on2PassDetected2(xDate, frameTs, iDev, eDirection, eReason, alkoValue, iEmp, bKey);
	}

	@Override
	public void on2PassDeny2(Date xDate, long frameTs, int iDev, Direction2 eDirection, int eReason, int alkoValue, int iEmp, byte[] bKey) throws Exception
	{
		if (eventDispatcher != null && !toBeTerminated())
			eventDispatcher.on2PassDeny2(xDate, frameTs, iDev, eDirection, eReason, alkoValue, iEmp, bKey);
	}

	@Override
	public void on2FireUnlockBegin(Date xDate, long frameTs, int iDev) throws Exception
	{
		if (eventDispatcher != null && !toBeTerminated())
			eventDispatcher.on2FireUnlockBegin(xDate, frameTs, iDev);
	}

	@Override
	public void on2FireUnlockEnd(Date xDate, long frameTs, int iDev) throws Exception
	{
		if (eventDispatcher != null && !toBeTerminated())
			eventDispatcher.on2FireUnlockEnd(xDate, frameTs, iDev);
	}

	@Override
	public void on2BoxOpened(Date xDate, long frameTs, int iDev, int iForwardCount) throws Exception
	{
		if (eventDispatcher != null && !toBeTerminated())
			eventDispatcher.on2BoxOpened(xDate, frameTs, iDev, iForwardCount);
	}

	@Override
	public void on2BoxClosed(Date xDate, long frameTs, int iDev, int iForwardCount) throws Exception
	{
		if (eventDispatcher != null && !toBeTerminated())
			eventDispatcher.on2BoxClosed(xDate, frameTs, iDev, iForwardCount);
	}

	@Override
	public void on2ApOnlineStatus(Date xDate, long frameTs, int iDev, boolean bOnline) throws Exception
	{
		if (eventDispatcher != null && !toBeTerminated())
		eventDispatcher.on2ApOnlineStatus(xDate, frameTs, iDev, bOnline);
	}

	@Override
	public void on2DevAction(
		Date xDate,
		long frameTs,
		int iDev,
		LogEventDispatcher.Direction2 eDirection,
		LogEventDispatcher.DevAction eDevAction,
		int iEmp,
		byte[] bKey) throws Exception
	{
		if (eventDispatcher != null && !toBeTerminated())
			eventDispatcher.on2DevAction(xDate, frameTs, iDev, eDirection, eDevAction, iEmp, bKey);
	}

	@Override
	public void on2PassAllowed(Date xDate, long frameTs, int iDev, Direction2 eDirection, int iEmp, byte[] bKey)
		throws Exception
	{
		if (eventDispatcher != null && !toBeTerminated())
			eventDispatcher.on2PassAllowed(xDate, frameTs, iDev, eDirection, iEmp, bKey);
	}

	@Override
	public void on2DoorHoldBegin(Date xDate, long frameTs, int iDev) throws Exception
	{
		if (eventDispatcher != null && !toBeTerminated())
			eventDispatcher.on2DoorHoldBegin(xDate, frameTs, iDev);
	}

	@Override
	public void on2DoorHoldEnd(Date xDate, long frameTs, int iDev) throws Exception
	{
		if (eventDispatcher != null && !toBeTerminated())
			eventDispatcher.on2DoorHoldEnd(xDate, frameTs, iDev);
	}

	@Override
	public void on2NumberDetected(Date xDate, long frameTs, int iDev, Direction2 eDir, int iLprDirCode, String sNumber)
		throws Exception
	{
		if (eventDispatcher != null && !toBeTerminated())
			eventDispatcher.on2NumberDetected(xDate, frameTs, iDev, eDir, iLprDirCode, sNumber);
	}

	@Override
	public void on2MngStateChanged(
		Date xDate,
		long frameTs,
		int iDev,
		int iEmp,
		int iOldState,
		int iNewState,
		LogEventDispatcher.MngStateChangeReason eReason) throws Exception
	{
		if (eventDispatcher != null && !toBeTerminated())
			eventDispatcher.on2MngStateChanged(xDate, frameTs, iDev, iEmp, iOldState, iNewState, eReason);
	}

	@Override
	public void on2Text(Date xDate, long frameTs, int iDev, int iEmp, String sText, boolean bAtt) throws Exception
	{
		if (eventDispatcher != null && !toBeTerminated())
			eventDispatcher.on2Text(xDate, frameTs, iDev, iEmp, sText, bAtt);
	}

	@Override
	public void on2CardPresented(Date xDate, int iDev, int iEmp, Direction2 direction2, byte[] key) throws Exception
	{
		if (eventDispatcher != null && !toBeTerminated())
			eventDispatcher.on2CardPresented(xDate, iDev, iEmp, direction2, key);
	}

	@Override
	public void on2QRPresented(Date xDate, int iDev, int iEmp, Direction2 direction2, byte[] key) throws Exception {
		if (eventDispatcher != null && !toBeTerminated())
			eventDispatcher.on2QRPresented(xDate, iDev, iEmp, direction2, key);
	}

	@Override
	public void on2AlkoDingoRawReport(
		Date xDate,
		long frameTs,
		int iDev,
		LogEventDispatcher.Direction2 eDir,
		int eventType,
		int value,
		int mult,
		int rawReport0,
		int rawReport1) throws Exception
	{
		if (eventDispatcher != null && !toBeTerminated())
			eventDispatcher.on2AlkoDingoRawReport(xDate, frameTs, iDev, eDir, eventType, value, mult, rawReport0, rawReport1);
	}

	@Override
	public void on2VoltageStatus(
		Date xDate,
		long frameTs,
		int iDev,
		int iForwardCount,
		boolean isPowerFail,
		boolean isBatteryFail) throws Exception
	{
		if (eventDispatcher != null && !toBeTerminated())
			eventDispatcher.on2VoltageStatus(xDate, frameTs, iDev, iForwardCount, isPowerFail, isBatteryFail);
	}

	@Override
	public void on2DcdStatus(
		Date xDate,
		long frameTs,
		int iDev,
		int iForwardCount,
		boolean isPowerFail) throws Exception
	{
		if (eventDispatcher != null && !toBeTerminated())
			eventDispatcher.on2DcdStatus(xDate, frameTs, iDev, iForwardCount, isPowerFail);
	}

	@Override
	public void on2BatStatus(
		Date xDate,
		long frameTs,
		int iDev,
		int iForwardCount,
		boolean isBatteryFail) throws Exception
	{
		if (eventDispatcher != null && !toBeTerminated())
			eventDispatcher.on2BatStatus(xDate, frameTs, iDev, iForwardCount, isBatteryFail);
	}

	@Override
	public void on2PassAborted(Date xDate, long frameTs, int iDev, Direction2 eDir, int alkoValue, int iEmp, byte[] bKey)
		throws Exception
	{
		if (eventDispatcher != null && !toBeTerminated())
			eventDispatcher.on2PassAborted(xDate, frameTs, iDev, eDir, alkoValue, iEmp, bKey);
	}

	@Override
	public void on2WaitingRuleStage(
		Date xDate,
		long frameTs,
		int iDev,
		LogEventDispatcher.Direction2 eDir,
		int iEmp,
		byte[] bKey,
		int stage,
		int lineId) throws Exception
	{
		if (eventDispatcher != null && !toBeTerminated())
			eventDispatcher.on2WaitingRuleStage(xDate, frameTs, iDev, eDir, iEmp, bKey, stage, lineId);
	}

	@Override
	public void on2LockFail(Date xDate, long frameTs, int iDev, int type) throws Exception
	{
		if (eventDispatcher != null && !toBeTerminated())
			eventDispatcher.on2LockFail(xDate, frameTs, iDev, type);
	}

	@Override
	public void on2FaceVFailed(Date xDate, long frameTs, int iDev, LogEventDispatcher.Direction2 eDir, int iEmp)
		throws Exception
	{
		if (eventDispatcher != null && !toBeTerminated())
			eventDispatcher.on2FaceVFailed(xDate, frameTs, iDev, eDir, iEmp);
	}

	@Override
	public void on2FaceId(Date xDate, long frameTs, int iDev, LogEventDispatcher.Direction2 eDir, int iEmp)
		throws Exception
	{
		if (eventDispatcher != null && !toBeTerminated())
			eventDispatcher.on2FaceId(xDate, frameTs, iDev, eDir, iEmp);
	}

	@Override
	public void on2VoltageValue(Date xDate, long frameTs, int iDev, int iForwardCount, int iStatus, int iValue)
		throws Exception
	{
		if (eventDispatcher != null && !toBeTerminated())
			eventDispatcher.on2VoltageValue(xDate, frameTs, iDev, iForwardCount, iStatus, iValue);
	}

	@Override
	public void on2TemperatureWarning(Date xDate, long frameTs, int iDev, Direction2 eDir, int iEmp,
			int temperature, int threshold) throws Exception {
		if (eventDispatcher != null && !toBeTerminated())
			eventDispatcher.on2TemperatureWarning(xDate, frameTs, iDev, eDir, iEmp, temperature, threshold);
	}

	@Override
	public void on2TemperatureAlert(Date xDate, long frameTs, int iDev, Direction2 eDir, int iEmp,
			int temperature, int threshold) throws Exception {
		if (eventDispatcher != null && !toBeTerminated())
			eventDispatcher.on2TemperatureAlert(xDate, frameTs, iDev, eDir, iEmp, temperature, threshold);
	}

	@Override
	public void on2TemperatureFine(Date xDate, long frameTs, int iDev, Direction2 eDir, int iEmp,
			int temperature, int warningThreshold, int alertThreshold) throws Exception {
		if (eventDispatcher != null && !toBeTerminated())
			eventDispatcher.on2TemperatureFine(xDate, frameTs, iDev, eDir, iEmp, temperature,
					warningThreshold, alertThreshold);
	}

	@Override
	public void on2MaskVFailed(Date xDate, long frameTs, int iDev, Direction2 eDir, int iEmp) throws Exception
	{
		if (eventDispatcher != null && !toBeTerminated())
			eventDispatcher.on2MaskVFailed(xDate, frameTs, iDev, eDir, iEmp);
	}

	@Override
	public void on2MaskVSuccess(Date xDate, long frameTs, int iDev, Direction2 eDir, int iEmp) throws Exception
	{
		if (eventDispatcher != null && !toBeTerminated())
			eventDispatcher.on2MaskVSuccess(xDate, frameTs, iDev, eDir, iEmp);
	}

	@Override
	public void on2TempVFailed(Date xDate, long frameTs, int iDev, Direction2 eDir, int iEmp) throws Exception
	{
		if (eventDispatcher != null && !toBeTerminated())
			eventDispatcher.on2TempVFailed(xDate, frameTs, iDev, eDir, iEmp);
	}

	@Override
	public void onBootUp(Date xDate, long frameTs, int iDev, int reason) throws Exception
	{
		if (eventDispatcher != null && !toBeTerminated())
			eventDispatcher.onBootUp(xDate, frameTs, iDev, reason);
	}

	@Override
	public void onBioSmartEvent(Date xDate, long frameTs, int iDev, Direction2 eDir, int iEmp,
			int eventCode, int temperature) throws Exception
	{
		if (eventDispatcher != null && !toBeTerminated())
			eventDispatcher.onBioSmartEvent(xDate, frameTs, iDev, eDir, iEmp, eventCode, temperature);
	}

	@Override
	public void onZkTecoEvent(Date xDate, long frameTs, int iDev, Direction2 eDir, int iEmp,
				int eventType, int eventSubtype, int temperature)
				throws Exception
	{
		if (eventDispatcher != null && !toBeTerminated())
			eventDispatcher
				.onZkTecoEvent(xDate, frameTs, iDev, eDir, iEmp, eventType, eventSubtype, temperature);
	}

	@Override
	public void on2AlarmLineStatusEvent(@NonNull Date date, long frameTs, int ap, int emp, int lineId, int oldState, int newState) throws Exception
	{
		if (eventDispatcher != null && !toBeTerminated())
			eventDispatcher.on2AlarmLineStatusEvent(date, frameTs, ap, emp, lineId, oldState, newState);
	}

	@Override
	public void on2AlarmLineDenyEvent(@NonNull Date date, long frameTs, int ap, int emp, int lineId, int reason) throws Exception
	{
		if (eventDispatcher != null && !toBeTerminated())
			eventDispatcher.on2AlarmLineDenyEvent(date, frameTs, ap, emp, lineId, reason);
	}

	@Override
	public void onAPModeDenyEvent(@NonNull Date date, long frameTs, int ap, int emp, APModeDenyReason reason) throws Exception
	{
		if (eventDispatcher != null && !toBeTerminated())
			eventDispatcher.onAPModeDenyEvent(date, frameTs, ap, emp, reason);
	}

	/**
	 * The presence manager only sees events that pass the timestamp check. A rejected event is
	 * logged and skipped without throwing, so the day's parse continues.
	 */
	public void onPassDetected(Date xDate, int iDev, byte[] bKey, int iEmp, int iRule, Direction2 eDir)
		throws ReportingException
	{
		long lDate = xDate.getTime();
		if (checkEventTimestamp(lDate, xDate, iEmp, eDir) == false)
			return; // Ошибку записали в логе - работаем дальше!
		if (presenceManager != null)
			presenceManager.onPassDetected(xDate, iEmp, eDir, iDev);
	}
	/**
	 * Timestamp of the previously checked event. It is only assigned in checkEventTimestamp, so it
	 * carries over from one parsed day to the next.
	 */
	protected long lastMark = 0;
	/**
	 * Accepts an event only if it lies in [curDay, start of the next day) and is not earlier than
	 * the previous event. For example, after an event at 10:05, one at 10:00 is rejected but still
	 * becomes the new lastMark, so a following event at 10:02 is accepted.
	 */
	protected boolean checkEventTimestamp(long lDate, Date xDate, int iEmp, Direction2 eDir)
	{
		// The previous mark is saved before being overwritten, so the comparison uses the old
		// value while even a rejected event becomes the new reference.
		long lMarkOld = lastMark;
		lastMark = lDate;
		if (lDate < curDay || lDate >= Common.addDaysToDate(new Date(curDay), 1).getTime())
		{
			Common.log(
				"Incorrect event timestamp in a log.\n"
				+ "\tLog date:    " + Common.dateToStrNoTime(new Date(curDay)) + '\n'
				+ "\tEvent date:  " + Common.dateToStr(xDate) + '\n'
				+ "\tEmployee ID: " + Integer.toString(iEmp) + '\n'
				+ "\tDirection:   " + eDir);
			return false;
		}
		if (lDate < lMarkOld)
		{
			Common.log(
				"Wrong event order in a log.\n"
				+ "\tLog date:         " + Common.dateToStrNoTime(new Date(curDay)) + '\n'
				+ "\tEvent date:       " + Common.dateToStr(xDate) + '\n'
				+ "\tPrev. event date: " + Common.dateToStr(new Date(lMarkOld)) + '\n'
				+ "\tEmployee ID:      " + Integer.toString(iEmp) + '\n'
				+ "\tDirection:        " + eDir);
			return false;
		}
		return true;
	}

	/**
	 * Keeps the log connection open until endReport. For DEST_XL it writes to a new temporary
	 * file, unless an external stream was supplied, in which case it writes there. setCallback is
	 * applied to whatever writer xlWriter holds, so other destinations need a writer already set,
	 * as getReport does.
	 */
	protected void beginReport(Destination destination, String name) throws ReportingException
	{
		this.dbLogParser.keepDbLogConnection();
		this.dest = destination;
		
		switch (destination)
		{
		case DEST_XL:
			if (outputStreamExternal == null)
			{
				this.file = XlFile.createTmp("tc-tmp", true);
				// A null result from createTmp is turned into a ReportingException so that no
				// writer is built on a missing file.
				if (file == null)
					throw new ReportingException("Failed to create file.");
				try
				{
					this.outputStream = file.getOutputStream();
				}
				catch (IOException xEx)
				{
					throw new ReportingException(xEx.getMessage());
				}
				// The writer writes into the file's stream, which this class owns and endReport
				// closes.
				this.xlWriter = XlReportWriterFactory.createInstance(name, outputStream);
			}
			else
				this.xlWriter = XlReportWriterFactory.createInstance(name, new XlOutputStream(outputStreamExternal));
			break;
			
		default:
			break;
		}
		
		// The title prefix is built once; the callback appends the current row count to it.
		final String title = getTitle() + " - "+ Common.getStr("XlReportWriter.RowsExported") + " ";
		// The writer calls this with the running row count. An EndRequest thrown here that reaches
		// progressProcess makes it end and open the report, so rows already written are kept.
		xlWriter.setCallback((long row) -> 
		{
			// Прервать отчет по требованию пользователя
			if(toBeTerminated())
				isReportCanceled = true;
			
			long currentTime = System.currentTimeMillis();
			// With a row every millisecond, the title changes about once per 100 rows, and each
			// change is posted to the Swing event thread rather than made directly.
			if(currentTime - lastUpdate > 100)
			{
							//Уменьшим количество перерисовок заголовка окна, так как это дорогое удовольствие
				SwingUtilities.invokeLater(() -> setTitle(title + row));
				lastUpdate = currentTime;
			}

			// The equality test fires once, when the count passes 100000. If the user agrees,
			// isNeedConfirm stays true and output continues until MAXIMUM_ROWS.
			if(row == WARNING_MANY_ROWS && isNeedConfirm)
			{
				SwingUtilities.invokeLater(() -> setTitle(title + row));
				boolean confirm = Common.askConfirm(this, Common.getStr("XlReportWriter.ManyRowsWarning"));
				if(!confirm)
				{
					isReportGenerationStopped = true; //Остановим генерацию отчета
					//Больше не спрашиваем пользователя
					isNeedConfirm = false;
				}
			}
			// At MAXIMUM_ROWS the user is only informed, not asked. Output stops in both cases,
			// because isNeedConfirm becomes false.
			if(row == MAXIMUM_ROWS && isNeedConfirm)
			{
				SwingUtilities.invokeLater(() -> setTitle(title + row));
				Common.info(this, Common.getStr("XlReportWriter.MaximumRowsWarning"));
				isReportGenerationStopped = true;
				isNeedConfirm = false;
			}

			// Once confirmation is off, every later row throws, so the writer cannot add rows
			// after the stop.
			if(!isNeedConfirm)
			{
				throw new XlReportWriter.EndRequest();
			}
			
		});
	}

	/**
	 * Closes the log connection first, then finishes the output for the destination chosen in
	 * beginReport or getReport.
	 */
	protected void endReport() throws ReportingException
	{
		this.dbLogParser.closeDbLogConnection();
		
		// The shared cancel flag is cleared here so that the next report, in any instance, does
		// not start cancelled.
		if (toBeTerminated())
			isReportCanceled = false; // сбрасываем флаг отмены
		
		switch(this.dest)
		{
			case DEST_XL:
				// The writer is finished before its stream is closed. Only the stream this class
				// opened is closed; an external stream is left to its owner.
				this.xlWriter.end();
				xlWriter = null;
				if (outputStreamExternal == null)
				{
					try
					{
						this.outputStream.close();
						this.outputStream = null;
					}
					catch (IOException xEx)
					{
						throw new ReportingException("Failed to close stream (IOException): " + xEx.getMessage());
					}
				}
				break;
			case DEST_EMAIL:
				// For email output the writer is finished, but the caller's stream stays open for
				// getReport's caller to handle.
				this.xlWriter.end();
				break;
			default:
				break;
		}
	}

	/**
	 * Разбор журналов событий за период отчета.
	 * 
	 * @return false - формирование прервано пользователем<br>
	 *         true - разбор завершен
	 * @throws XlReportWriter.EndRequest
	 */
	protected boolean parseLogsForDateRange() throws ReportingException, XlReportWriter.EndRequest
	{
		//Сбросим маркер остановки генерации отчета
		isReportGenerationStopped = false;
		// Both ends of the period come from setPeriod. If either is missing, the method logs the
		// problem and raises a fatal error.
		if(dateBeg == null || dateEnd == null)
		{
			Common.log("parseLogsForDateRange() failed: period not set");
			Common.fatalError(MainWindow.get(), Common.getStr("Common.fatalError"));
		}
		long lLastDay = Common.truncDate(dateEnd).getTime();
		long lDateBeg = this.dateBeg.getTime();
		long lDateEnd = this.dateEnd.getTime();
		// Parsing starts at midnight one day before the period's first day; for example, a start
		// of day D at 08:00 gives D-1 at 00:00. The presence manager receives both the period and
		// this wider log range.
		long lLogBeg = Common.addDaysToDate(Common.truncDate(dateBeg), -1).getTime();



		curDay = lLogBeg;
		this.lDateBeg = lDateBeg;
		this.lDateEnd = lDateEnd;

		// If dateEnd has a time part, for example day E at 18:00, the last parsed day moves to
		// E+1. Because the loop test is <=, days from D-1 through E+1 are parsed. With an end of
		// exactly E at 00:00, parsing stops after day E.
		if (lLastDay != lDateEnd)
			lLastDay = Common.addDaysToDate(new Date(lLastDay), 1).getTime(); // чтобы включить неполный последний день

		// A fresh presence manager is built for each run and configured before onParseBegin, so
		// settings changed between runs take effect.
		if(usePresenceManager) {
			createPresenceManager(lDateBeg, lDateEnd, curDay, lLastDay);
			presenceManager.setUseOD(useOD);
			presenceManager.setTimeCountMode(mode);
			presenceManager.onParseBegin();
		}

		long iDaysCount = Common.getDaysCount(new Date(this.lDateBeg), new Date(this.lDateEnd));

		// Termination returns false without calling onParseEnd. A stop requested by the row
		// callback ends the loop but still calls onParseEnd and returns true.
		while (curDay <= lLastDay)
		{
			if (toBeTerminated())
				return false;
			//Отчет остановлен по запросу пользователя.
			if(isReportGenerationStopped)
			{
				// The static flag is cleared here so that a later run does not stop on its first
				// day.
				isReportGenerationStopped = false; //Сбросим маркер останова от true в false
				break;
			}

			parseLogForCurDay();
			// After the log has been parsed, each employee's intervals for the day are replayed to
			// the time dispatcher in empSortedData order, which must therefore be non-null in this
			// mode.
			if(usePresenceManager && presenceMgrMode == EmpPresenceManagerMode.DAY_BASED && timeDispatcher != null)
			{
				timeDispatcher.onDayBegin(new Date(curDay).getTime());
				for (Iterator<PersonalDataItem> xEmpIter = empSortedData.iterator(); xEmpIter.hasNext();)
				{
					PersonalDataItem xEmp = xEmpIter.next();
					navigateOverEmp(xEmp);
				}
				timeDispatcher.onDayEnd(new Date(curDay).getTime());
			}
			// The next day is reached by adding a calendar day rather than a fixed 24 hours.
			Calendar xCal = Common.createCalendar();
			xCal.setTimeInMillis(curDay);
			xCal.add(Calendar.DAY_OF_MONTH, 1);
			curDay = xCal.getTimeInMillis();
			// Progress is the share of days from the period start to curDay, clamped to 0..1 and
			// scaled into the configured range. For example, if 5 of a 10-day count have passed, d
			// is 0.5, giving 50 with the defaults 0 and 100. The extra leading day can give a
			// negative share, which is clamped to 0.
			if (parseLogsForDateRangeProgress2 > parseLogsForDateRangeProgress1)
			{
				double d = Common.getDaysCount(new Date(this.lDateBeg), new Date(curDay));
				d = d / iDaysCount;
				if (d < 0)
					d = 0;
				if (d > 1)
					d = 1;
				d = parseLogsForDateRangeProgress1 + (parseLogsForDateRangeProgress2 - parseLogsForDateRangeProgress1) * d;
				setProgressValue(d);
			}
		}
		if(usePresenceManager)
			presenceManager.onParseEnd();
		return true;
	}

	public void setLogEventDispatcher(LogEventDispatcher xDispatcher)
	{
		this.eventDispatcher = xDispatcher;
	}


	/**
	 * The order is: subclass onDayBegin, presence onDayBegin, parsing with this object as the
	 * callback, presence onDayEnd, subclass onDayEnd. The presence onDayEnd runs in finally even
	 * when parsing fails, but the subclass onDayEnd only runs after success.
	 */
	protected void parseLogForCurDay() throws ReportingException, XlReportWriter.EndRequest
	{
		Date xDate = new Date(curDay);
		onDayBegin(xDate);
		if (usePresenceManager)
			presenceManager.onDayBegin(new Date(curDay));
		try
		{
			dbLogParser.setDate(xDate);
			dbLogParser.setEventDispatcher2(this);
			dbLogParser.parse();
		}
		catch (DbLogParser.DbLogParserException xE)
		{
			// The parser failure becomes a ReportingException carrying the log date, which ends
			// the whole date-range parse.
			throw new ReportingException(
				"Failed to retreive log.\n"
				+"\tLog date:    " + Common.dateToStrNoTime(xDate) +'\n'
				+"\tDescription: " + xE.getMessage());
		}
		finally
		{
			if (usePresenceManager)
				presenceManager.onDayEnd();
		}
		onDayEnd(xDate);
	}

	/**
	 * Needs presenceManager and timeDispatcher. A null employee maps to record 0. Intervals with a
	 * zero device at either end are fixed up first: those with sitBeg set are removed, while those
	 * with only sitEnd set are kept and stretched to the next interval's start.
	 */
	protected void navigateOverEmp(PersonalDataItem xEmp) throws ReportingException, XlReportWriter.EndRequest
	{
		timeDispatcher.onEmpBegin(xEmp);
		if(timeDispatcher.needNavigationOverRecord())
		{
			EmpPresenceRecord xRecord = null;
			if (xEmp != null)
				xRecord = presenceManager.getRecord(xEmp.id);
			else
				xRecord = presenceManager.getRecord(0);

			if (xRecord != null)
			{
				ArrayList<EmpPresenceTime> xRemoved = new ArrayList<EmpPresenceTime>();
				ArrayList<EmpPresenceTime> xModified = new ArrayList<EmpPresenceTime>();
				boolean bModified = false;
				for(EmpPresenceTime x: xRecord.intervals)
				{
					// The pending stretch is applied when the following interval is visited. For
					// example, an interval ending at 12:00 followed by one starting at 13:00 now
					// ends at 13:00. A marked interval that is last keeps its end.
					if (bModified)
					{
						xModified.get(xModified.size() - 1).end = x.beg;
						bModified = false;
					}
					if (x.devBeg == 0 || x.devEnd == 0)
					{
						if (x.sitBeg != null)
							xRemoved.add(x);
						else if (x.sitEnd != null)
						{
							xModified.add(x);
							bModified = true;
						}
					}
				}
				// Removal waits until the scan is finished, so the collection is not changed while
				// the for-each loop iterates it.
				for(EmpPresenceTime t: xRemoved)
					xRecord.intervals.remove(t);
			}

			if(xRecord != null)
			{
				for(Iterator<EmpPresenceTime> xTimeIter = xRecord.intervals.iterator(); xTimeIter.hasNext();)
				{
					EmpPresenceTime xInterval = xTimeIter.next();
					timeDispatcher.onNextInterval(xRecord, xInterval);
				}
			}
			// onEmpEnd is called only when the dispatcher asked for record navigation, while
			// onEmpBegin is always called.
			timeDispatcher.onEmpEnd(xEmp);
		}
	}

	/**
	 * Выполнение действия xAction для каждой записи справочника персонала. В случае отмены
	 * обработки очередное действие не выполняется, и управление возвращается.
	 *
	 * @param xAction Действие
	 * @throws ReportingException
	 */
	public static void doForAllPersonal(String fields, PersonalAction xAction) throws ReportingException, XlReportWriter.EndRequest
	{
		// Static, so it stops only through the shared isReportCanceled flag. fields is inserted as
		// given into the column list, and rows come ordered by TYPE and then NAME.
		SqlConnection xSqlConnection = null;
		ResultSet xSqlRes = null;
		try
		{
			xSqlConnection = SqlConnectionFactory.createSqlConnection(true);
			xSqlRes = xSqlConnection.query("SELECT " + fields + " FROM PERSONAL WHERE STATUS='AVAILABLE' ORDER BY TYPE, NAME");
			if (xSqlRes == null)
				throw new ReportingException("Error accessing DB: SQL query returns NULL");
			// next() runs before the flag is checked, so when cancelled, one further row is
			// fetched but not handled.
			while (xSqlRes.next() && !isReportCanceled)
			{
				xAction.onPersonalItem(xSqlRes);
			}
			// onDataEnd also runs when iteration stopped because of cancellation, just not when an
			// SQLException occurs.
			xAction.onDataEnd();
		}
		catch (SQLException xE)
		{
			throw new ReportingException("Error accessing DB: " + xE.getMessage());
		}
		finally
		{
			// The connection is closed before the result set, and any error while closing the
			// result set is ignored.
			if (xSqlConnection != null)
				xSqlConnection.close();
			if (xSqlRes != null)
			{
				try
				{
					xSqlRes.close();
				}
				catch (SQLException x)
				{
				}
			}
		}
	}


	/**
	 * After a termination, nothing is opened; only the shared cancel flag is cleared. Only DEST_XL
	 * opens anything, the file created in beginReport.
	 */
	protected void openReport()
	{
		if (toBeTerminated())
		{
			isReportCanceled = false; //Сбросим, так как на следующий отчет не собираемся прерывать
			return;
		}

		switch(this.dest)
		{
			case DEST_XL:
				this.file.open();
				break;
		}
	}

	/**
	 * The manager type depends on the concrete subclass. T13ReporterNormal gets no new manager
	 * here, so presenceManager keeps its previous value. lDate1 and lDate2 are the report period,
	 * and lLogBeg and lLogEnd the parsed day range.
	 */
	protected void createPresenceManager(long lDate1, long lDate2, long lLogBeg, long lLogEnd)
	{
		if(this instanceof DeviationReporter)
			presenceManager = new EmpPresenceManager1(presenceMgrMode);
		else if (this instanceof T13ReporterWithSideParam) {
			EmpPresenceManager3 xPresenceManager3 = new EmpPresenceManager3(presenceMgrMode, EmpPresenceManager3.Mode.PERIM);
			presenceManager = xPresenceManager3;
		}
		else if (this instanceof T13ReporterNormal) {

		}
		else
		{
			EmpPresenceManager2 xPresenceManager2 = new EmpPresenceManager2(presenceMgrMode, empPresenceManager2Mode);
			presenceManager = xPresenceManager2;
			// EmpPresenceManager2 is given the employees only when empSortedData is non-empty, and
			// it needs empSortedData to be non-null here.
			if (empSortedData.size() > 0)
				xPresenceManager2.setEmps(empSortedData.iterator());
			xPresenceManager2.setReporter(this);
		}
		
		// When the configuration flag is on, whichever manager was chosen is wrapped, and later
		// setup calls go through the wrapper.
		if (Configuration.get().getValueBoolean("EmpPresenceManagerLog"))
			presenceManager = new LoggedEmpPresenceManager(presenceManager);

		presenceManager.setPeriod(new Date(lDate1), new Date(lDate2), new Date(lLogBeg), new Date(lLogEnd));
		presenceManager.setPersonalSelection(personalSelection);
		if(recordFactory != null)
			presenceManager.setRecordFactory(recordFactory);
	}

	public void setEmpPresenceManager2Mode(EmpPresenceManager2.Mode eMode)
	{
		empPresenceManager2Mode = eMode;
	}

	/**
	 * Passed to the presence manager at the start of each parseLogsForDateRange run.
	 */
	protected boolean useOD = true;

	public void setUseOD(boolean bValue)
	{
		useOD = bValue;
	}

	/**
	 * Always logs the message. A dialog is shown only when the exception asks for it.
	 */
	public static void handleReportingException(ReportingException xE)
	{
		Common.log("ReportingException: " + xE.getMessage());

		if(xE.getShowMessage())
			Common.error(MainWindow.get(), xE.getMessage());
	}

	/**
	 * Releases the JACOB COM state of the calling thread.
	 */
	protected void releaseComObjects()
	{
		ComThread.Release();
	}

	/**
	 * Получение применяемого режима работы
	 *
	 * @param iEmpId Код сотрудника
	 * @param xDate Дата
	 * @return Режим работы на дату, или null, если не найден
	 */
	public DayRule findApplDayRule(int iEmpId, Date xDate)
	{
		// Looks up the rule id for the employee and date in a lazily built cache. A negative id or
		// a rule missing from the repository both give null; otherwise the rule's day schedule for
		// that date is returned.
		initRuleIdCache();
		
		int ruleId = ruleIdCache.getRuleId(iEmpId, xDate);
		if (ruleId < 0)
			return null;
		AccessRule rule = RepositoryProvider.getInstance().getRepository(AccessRuleRepo.class).getAccessRule(ruleId);
		if (rule == null)
			return null;
		return rule.getDayRuleForDate(xDate);
	}

	/**
	 * Получение разрешения, применяемого для работника.
	 *
	 * @param iEmpId Код сотрудника
	 * @param xDate Дата
	 * @param iAp Код точки доступа
	 * @return Разрешение, или null, если не найдено
	 */
	protected AccessRule findApplRule(int iEmpId, Date xDate, int iAp)
	{
		// Same lookup as findApplDayRule, but returns the whole rule.
		initRuleIdCache();
		
		int ruleId = ruleIdCache.getRuleId(iEmpId, xDate);
		if (ruleId < 0)
			return null;
		return RepositoryProvider.getInstance().getRepository(AccessRuleRepo.class).getAccessRule(ruleId);
	}
	
	/**
	 * Built once per reporter on the first lookup, then precached for personalSelection from the
	 * day before dateBeg through dateEnd. It needs dateBeg set, and a later setPeriod does not
	 * rebuild it.
	 */
	private void initRuleIdCache()
	{
		if (ruleIdCache == null)
		{
			ruleIdCache = new RuleIdCache();
			Calendar calBeg = Common.createCalendar();
			calBeg.setTime(dateBeg);
			calBeg.add(Calendar.DAY_OF_MONTH, -1);
			// предкэширование используемых правил
			ruleIdCache.preCacheRules(personalSelection, calBeg.getTime(), dateEnd);
		}
	}
	

	/**
	 * Day times are minutes after midnight. A working day of 0 to 0 leaves both ranges null. With
	 * no break, r1 spans from work start to work end plus one minute. With work 540 to 1080 and a
	 * break 780 to 840, r1 is 09:00 to 13:00 and r2 is 14:01 to 18:01.
	 */
	protected TwoLongRanges dayRuleToLongRanges(DayRule xDayRule, long lCurDay)
	{
		TwoLongRanges xResult = new TwoLongRanges();
		DayTimeRange xWorkingDay = xDayRule.getWorkingDay();
		if ((xWorkingDay.get1().get() == 0 && xWorkingDay.get2().get() == 0))
		{
		}
		else
		{
			xResult.r1 = new LongRange();
			xResult.r1.l1 = dayTimeToLong(xWorkingDay.get1().get(), lCurDay, false);
			DayTimeRange xBreak = xDayRule.getBreak();
			if ((xBreak.get1().get() == 0 && xBreak.get2().get() == 0))
				xResult.r1.l2 = dayTimeToLong(xWorkingDay.get2().get(), lCurDay, true);
			else
			{
				// A break starting at or before work start gives r1 zero length. Likewise, a break
				// ending at or after work end gives r2 zero length, as r2.l1 equals r2.l2.
				xResult.r1.l2 = xBreak.get1().get() > xWorkingDay.get1().get()
					? dayTimeToLong(xBreak.get1().get(), lCurDay, false)
					: xResult.r1.l1;
				xResult.r2 = new LongRange();
				xResult.r2.l2 = dayTimeToLong(xWorkingDay.get2().get(), lCurDay, true);
				xResult.r2.l1 = xBreak.get2().get() < xWorkingDay.get2().get()
					? dayTimeToLong(xBreak.get2().get(), lCurDay, true)
					: xResult.r2.l2;
			}
		}
		return xResult;
	}

	/**
	 * Covers the whole day except the break, but only when both the working day and the break are
	 * non-zero. With a break 780 to 840, r1 is 00:00 to 13:00 and r2 is 14:01 to 00:00 of the next
	 * day, since 23:59 plus one minute rolls over. Otherwise r1 covers the whole day.
	 */
	protected TwoLongRanges dayRuleToAllDayExceptBreakRanges(DayRule xDayRule, long lCurDay)
	{
		TwoLongRanges xResult = new TwoLongRanges();
		boolean useBreak = false;
		DayTimeRange xWorkingDay = xDayRule.getWorkingDay();
		DayTimeRange xBreak = xDayRule.getBreak();
		if ((xWorkingDay.get1().get() != 0 || xWorkingDay.get2().get() != 0)
			&&(xBreak.get1().get() != 0 || xBreak.get2().get() != 0))
			useBreak = true;
		if(useBreak)
		{
			xResult.r1 = new LongRange();
			xResult.r1.l1 = dayTimeToLong(0, lCurDay, false);
			xResult.r1.l2 = dayTimeToLong(xBreak.get1().get(), lCurDay, false);
			xResult.r2 = new LongRange();
			xResult.r2.l1 = dayTimeToLong(xBreak.get2().get(), lCurDay, true);
			xResult.r2.l2 = dayTimeToLong(24*60-1, lCurDay, true);
		}
		else
		{
			xResult.r1 = new LongRange();
			xResult.r1.l1 = dayTimeToLong(0, lCurDay, false);
			xResult.r1.l2 = dayTimeToLong(24*60-1, lCurDay, true);
		}
		return xResult;
	}

	/**
	 * Sets the hour to iDayTime / 60 and the minute to iDayTime % 60 on lDay's date. For example,
	 * 1085 gives 18:05, or 18:06 with bAddMinute. Seconds and milliseconds come from lDay, so lDay
	 * should be a midnight.
	 */
	protected final long dayTimeToLong(int iDayTime, long lDay, boolean bAddMinute)
	{
		Calendar cal = Common.createCalendar();
		cal.setTime(new Date(lDay));
		cal.set(Calendar.HOUR_OF_DAY, iDayTime / 60);
		cal.set(Calendar.MINUTE, iDayTime % 60);
		if(bAddMinute)
			cal.add(Calendar.MINUTE, 1);
		return cal.getTime().getTime();
	}

	/**
	 * Hook called by parseLogForCurDay before the day's log is parsed.
	 */
	public void onDayBegin(Date xDate)
	{
	}

	/**
	 * Hook called after a day parses successfully. It may throw EndRequest to stop the report.
	 */
	public void onDayEnd(Date xDate) throws ReportingException, XlReportWriter.EndRequest
	{
	}
	
	/**
	 * Sorts by the parent item's name, then by the employee's name. Each comparison looks up the
	 * parent in the repository, so every parentId must resolve to an item.
	 */
	protected void sortEmpListByDepName()
	{
		if (empSortedData == null)
			return;
		Comparator<PersonalDataItem> comparator = Comparator
			.comparing((PersonalDataItem o1) -> RepositoryProvider.getInstance().getRepository(PersonalRepo.class).get(o1.parentId).name)
			.thenComparing(o -> o.name);
		empSortedData.sort(comparator);
	}
	
	protected void sortEmpListByName()
	{
		if (empSortedData == null)
			return;
		Comparator<PersonalDataItem> comparator = Comparator.comparing(o -> o.name);
		empSortedData.sort(comparator);
	}

	/**
	 * Keeps only employees whose id is in personalSelection, which must be non-null when the list
	 * is.
	 */
	protected void filterEmpListBySelection()
	{
		if (empSortedData == null)
			return;
		empSortedData.removeIf(data -> !personalSelection.contains(data.id));
	}

	/**
	 * EndRequest still ends and opens the report, so output stopped by the row limits is shown.
	 * ReportingException goes to handleReportingException. I/O and other errors are written into
	 * the dialog, which then stays open. xlWriter is always dropped.
	 */
	@Override
	protected void progressProcess()
	{
		try
		{
			generateReport();
		}
		catch (XlReportWriter.EndRequest xe)
		{
			try
			{
				endReport();
				openReport();
				return;
			}
			catch (ReportingException xE)
			{
				// If finishing the report fails, the error is only logged, and the dialog closes
				// as configured.
				Common.logException(xE);
				return;
			}
		}
		catch (ReportingException xE)
		{
			Common.logException(xE);
			handleReportingException(xE);
			return;
		}
		catch (IOException xE)
		{
			Common.logException(xE);
			setTextFieldVisible(true);
			addLogLine(Common.getStr("Reporter.IOExceptionError", xE.toString()));
			setCloseAfterCompletion(false);
			return;
		}
		catch (Exception xE)
		{
			Common.logException(xE);
			setTextFieldVisible(true);
			addLogLine(Common.getStr("Reporter.ExceptionError", xE.toString()));
			setCloseAfterCompletion(false);
			return;
		}
		finally
		{
			xlWriter = null;
		}
	}

	protected abstract void generateReport() throws Exception;

	protected boolean usePresenceManager = false;

	protected HashSet<Integer> personalSelection = null;
	protected boolean shortFIO = false;
	protected boolean includeTechDetails = false;
	protected HashSet<Integer> alarmSelection = null;
	protected Date dateBeg = null;
	protected Date dateEnd = null;
	protected Destination dest;
	protected int oneCServerID;
	protected XlReportWriter xlWriter = null;
	protected XlFile file = null;
	/**
	 * file and outputStream are only set for DEST_XL without an external stream, and only then
	 * does endReport close outputStream.
	 */
	protected XlOutputStream outputStream = null;
	protected EmpPresenceManager presenceManager = null;
	protected EmpPresenceTimeDispatcher timeDispatcher = null;
	protected EmpPresenceManagerMode presenceMgrMode = EmpPresenceManagerMode.NORMAL;
	protected EmpPresenceRecordFactory recordFactory = null;
	/**
	 * Midnight of the day being parsed. It starts at the day before dateBeg and is used to
	 * validate event timestamps.
	 */
	protected long curDay = 0;
	protected long lDateBeg = 0;
	protected long lDateEnd = 0;

	/**
	 * Сотрудники в отсортированном порядке
	 */
	protected LinkedList<PersonalDataItem> empSortedData;

	protected LogEventDispatcher eventDispatcher = null;

	/**
	 * Progress range used by the parse loop. If the end value is not above the start value, the
	 * loop makes no progress updates.
	 */
	protected double parseLogsForDateRangeProgress1 = 0.0;
	protected double parseLogsForDateRangeProgress2 = 100.0;

	/**
	 * Built on the first rule lookup by initRuleIdCache.
	 */
	private RuleIdCache ruleIdCache = null;

	/**
	 * Passed to the presence manager. This class has no setter for it, so it stays null unless a
	 * subclass assigns it.
	 */
	protected TimeCountMode mode;
	protected DayParser dayParser = null;
	
	//Внешний поток вывода отчета
	protected OutputStream outputStreamExternal = null;

	/**
	 * Формирование отчета в заданный поток.
	 *
	 * @param reportName Наименование отчета
	 * @param output Ссылка на выходной поток, в которы будет положен отчёт
	 * @throws Exception
	 */
	public void getReport(final String reportName, final OutputStream output) throws Exception
	{
		// Writes to the caller's stream and calls generateReport on the calling thread, so
		// progressProcess's handling is skipped and exceptions reach the caller. A beginReport
		// call with DEST_EMAIL keeps this writer and only attaches the row callback.
		this.xlWriter = XlReportWriterFactory.createInstance(reportName, new XlOutputStream(output));
		this.dest = Destination.DEST_EMAIL;
		this.generateReport();
	}
}
