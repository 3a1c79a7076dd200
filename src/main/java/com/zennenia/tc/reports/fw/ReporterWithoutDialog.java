/*
 * An abstract base for reports that replays the stored event log one day at a time over a chosen
 * period and writes its output through an Excel report writer. Callers configure it through the
 * setters, and subclasses put their work in generateReport, which can use beginReport,
 * parseLogsForDateRange and endReport. These helpers share the writer, stream, day cursor and
 * presence manager fields. While a day is parsed, the log parser calls back into this object.
 * Every callback is forwarded to an optional secondary dispatcher, and only IN and OUT pass
 * detections also reach the presence manager, after a timestamp check.
 */
package com.zennenia.tc.reports.fw;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindow;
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
import com.zennenia.tc.reports.workuniversal.DayParser;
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

import org.jspecify.annotations.NonNull;

/**
 * Implements LogEventDispatcher so that parseLogForCurDay can register this object with the log
 * parser. Its state fields are declared at the end of the class and are protected so subclasses
 * read them directly.
 */
public abstract class ReporterWithoutDialog implements LogEventDispatcher {
    /**
     * Fetched once from the provider singleton when the object is built; sortEmpListByDepName does
     * not use this field and looks the repository up again on every comparison.
     */
    protected PersonalRepo personalRepo =
            RepositoryProvider.getInstance().getRepository(PersonalRepo.class);

    /**
     * beginReport only acts on DEST_XL, endReport has branches for DEST_XL and DEST_EMAIL, and
     * DEST_1C falls to the default branch everywhere in this class.
     */
    public enum Destination { DEST_XL, DEST_1C, DEST_EMAIL }
    /**
     * Both constants are in milliseconds, the unit of Date.getTime(); 3600 * 1000 = 3,600,000 is
     * computed as an int and fits without overflow.
     */
    public final static long HOUR = 3600 * 1000;
    public final static long MINUTE = 60 * 1000;
    /**
     * The chosen mode reaches the presence manager through setTimeCountMode in
     * parseLogsForDateRange; the field mode has no setter here and stays null unless a subclass
     * assigns it.
     */
    public enum TimeCountMode {BY_FACT, BY_FACT_EXCEPT_BREAK, BY_SCHEDULE}

    /**
     * One parser per reporter; beginReport asks it to keep its DB connection and endReport closes
     * it, so the days parsed in between reuse one connection.
     */
    protected DbLogParser dbLogParser;
    private boolean isNeedConfirm = true;
    /**
     * Read only inside createPresenceManager, so changing it after parseLogsForDateRange has
     * started has no effect on the current run.
     */
    protected EmpPresenceManager2.Mode empPresenceManager2Mode;

    ///////////////////////////////////////////////////////////////////////////
    public ReporterWithoutDialog() {
        // Builds a reporter without a presence manager that leaves the AccessRule cache untouched.
        this(false);
    }

    ///////////////////////////////////////////////////////////////////////////
    public ReporterWithoutDialog(boolean bUsePresenceManager) {
        this(bUsePresenceManager, false);
    }

    ///////////////////////////////////////////////////////////////////////////
    public ReporterWithoutDialog(boolean bUsePresenceManager, boolean bUseRuleCache) {
        // usePresenceManager can only be set here; parseLogsForDateRange creates a presence
        // manager only when it is true.
        usePresenceManager = bUsePresenceManager;
        dbLogParser = new DbLogParser();

        // PERIM is set first so that the configuration lookup below can fail without leaving the
        // field null.
        empPresenceManager2Mode = EmpPresenceManager2.Mode.PERIM;

        // the mode may be overridden by the configuration; invalid or missing values keep PERIM
        try {
            // Enum.valueOf needs the exact, case-sensitive constant name; it throws on an unknown
            // name or a null value, and the catch keeps the default.
            empPresenceManager2Mode = EmpPresenceManager2.Mode.valueOf(
                    Configuration.get().getValue("EmpPresenceManager2Mode"));
        } catch (Exception e) { }

        // When true, AccessRule entries held in EntityCache are dropped before any report work
        // begins; when false the cache is left as it is.
        if (bUseRuleCache) {
            EntityCache.clear(AccessRule.class);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    public final void setDestination(Destination eDest) {
        // beginReport overwrites this with its own argument, so the value set here matters only to
        // code that reads dest before beginReport or never calls it.
        dest = eDest;
    }

    ///////////////////////////////////////////////////////////////////////////
    public final void set1CServerID(int i1CServerID) {
        oneCServerID = i1CServerID;
    }

    ///////////////////////////////////////////////////////////////////////////
    public final void setPersonalSelection(HashSet<Integer> xPersonalSelection) {
        // The set is handed to the presence manager and to RuleIdCache.preCacheRules as is, so it
        // should be set before parseLogsForDateRange or the first rule lookup.
        personalSelection = xPersonalSelection;
    }

    ///////////////////////////////////////////////////////////////////////////
    public final void setShortFIO(boolean bValue) {
        shortFIO = bValue;
    }

    ///////////////////////////////////////////////////////////////////////////
    public final void setIncludeTechDetails(boolean bValue) {
        includeTechDetails = bValue;
    }

    ///////////////////////////////////////////////////////////////////////////
    public final void setAlarmSelection(HashSet<Integer> xAlarmSelection) {
        alarmSelection = xAlarmSelection;
    }

    ///////////////////////////////////////////////////////////////////////////
    public final void setPeriod(Date xDateBeg, Date xDateEnd) {
        // Both dates must be non-null before parseLogsForDateRange or any rule lookup;
        // initRuleIdCache reads dateBeg directly.
        dateBeg = xDateBeg;
        dateEnd = xDateEnd;
    }

    ///////////////////////////////////////////////////////////////////////////
    public final void setRecordFactory(EmpPresenceRecordFactory xFactory) {
        // Passed on to the presence manager only when non-null; otherwise the manager keeps its
        // own record factory.
        recordFactory = xFactory;
    }

    ///////////////////////////////////////////////////////////////////////////
    public final void setPresenceMgrMode(EmpPresenceManagerMode eMode) {
        // Defaults to NORMAL; only DAY_BASED, together with a presence manager and a time
        // dispatcher, turns on the per-employee walk after each parsed day.
        presenceMgrMode = eMode;
    }

    ///////////////////////////////////////////////////////////////////////////
    public final void setEmpTimeDispatcher(EmpPresenceTimeDispatcher xDispatcher) {
        // Required by navigateOverEmp, which calls it without a null check.
        timeDispatcher = xDispatcher;
    }

    // LogEventDispatcher implementation #begin
    ///////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean isOverLimit() {
        // With no secondary dispatcher the limit is never reported as reached, so the parser is
        // not told to stop.
        if (eventDispatcher != null) {
            return eventDispatcher.isOverLimit();
        }
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////////
    @Override
    public void on2Trace(Date xDate, long frameTs, int iDev, int iTraceId0, int iTraceId1, int data0,
                         int data1, int data2, int data3) throws Exception {
        // This and the following callbacks share one pattern: the event goes unchanged to the
        // secondary dispatcher when one is set, and is dropped otherwise.
        if (eventDispatcher != null) {
            eventDispatcher.on2Trace(xDate, frameTs, iDev, iTraceId0, iTraceId1, data0, data1, data2, data3);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    @Override
    public void on2Event(Event event) throws Exception {
        if (eventDispatcher != null) {
            eventDispatcher.on2Event(event);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    @Override
    public void on2PassDetected2(Date xDate, long frameTs, int iDev, Direction2 eDirection, int eReason, int alkoValue, int iEmp, byte[] bKey) throws Exception {
        // Only IN and OUT passes feed presence tracking, always with rule id 0; other directions
        // are only forwarded. A ReportingException from onPassDetected propagates before the event
        // is forwarded.
        if(eDirection == Direction2.IN || eDirection == Direction2.OUT) {
            onPassDetected(xDate, iDev, bKey, iEmp, 0, eDirection);
        }

        if (eventDispatcher != null) {
            eventDispatcher.on2PassDetected2(xDate, frameTs, iDev, eDirection, eReason, alkoValue, iEmp, bKey);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void on2PassDeny2(Date xDate, long frameTs, int iDev, Direction2 eDirection,
                             int eReason, int alkoValue, int iEmp, byte[] bKey) throws Exception {
        if (eventDispatcher != null) {
            eventDispatcher.on2PassDeny2(xDate, frameTs, iDev, eDirection, eReason, alkoValue, iEmp, bKey);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    @Override
    public void on2FireUnlockBegin(Date xDate, long frameTs, int iDev) throws Exception {
        if (eventDispatcher != null) {
            eventDispatcher.on2FireUnlockBegin(xDate, frameTs, iDev);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    @Override
    public void on2FireUnlockEnd(Date xDate, long frameTs, int iDev) throws Exception {
        if (eventDispatcher != null) {
            eventDispatcher.on2FireUnlockEnd(xDate, frameTs, iDev);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void on2BoxOpened(Date xDate, long frameTs, int iDev, int iForwardCount) throws Exception {
        if (eventDispatcher != null) {
            eventDispatcher.on2BoxOpened(xDate, frameTs, iDev, iForwardCount);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void on2BoxClosed(Date xDate, long frameTs, int iDev, int iForwardCount) throws Exception {
        if (eventDispatcher != null) {
            eventDispatcher.on2BoxClosed(xDate, frameTs, iDev, iForwardCount);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void on2ApOnlineStatus(Date xDate, long frameTs, int iDev, boolean bOnline) throws Exception {
        if (eventDispatcher != null) {
            eventDispatcher.on2ApOnlineStatus(xDate, frameTs, iDev, bOnline);
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void on2DevAction(Date xDate, long frameTs, int iDev, Direction2 eDirection, DevAction eDevAction, int iEmp, byte[] bKey) throws Exception {
        if (eventDispatcher != null) {
            eventDispatcher.on2DevAction(xDate, frameTs, iDev, eDirection, eDevAction, iEmp, bKey);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void on2PassAllowed(Date xDate, long frameTs, int iDev, Direction2 eDirection, int iEmp, byte[] bKey) throws Exception {
        if (eventDispatcher != null) {
            eventDispatcher.on2PassAllowed(xDate, frameTs, iDev, eDirection, iEmp, bKey);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void on2DoorHoldBegin(Date xDate, long frameTs, int iDev) throws Exception {
        if (eventDispatcher != null) {
            eventDispatcher.on2DoorHoldBegin(xDate, frameTs, iDev);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void on2DoorHoldEnd(Date xDate, long frameTs, int iDev) throws Exception {
        if (eventDispatcher != null) {
            eventDispatcher.on2DoorHoldEnd(xDate, frameTs, iDev);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void on2NumberDetected(Date xDate, long frameTs, int iDev, Direction2 eDir, int iLprDirCode, String sNumber) throws Exception {
        if (eventDispatcher != null) {
            eventDispatcher.on2NumberDetected(xDate, frameTs, iDev, eDir, iLprDirCode, sNumber);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void on2MngStateChanged(Date xDate, long frameTs, int iDev, int iEmp, int iOldState, int iNewState,
                                   MngStateChangeReason eReason) throws Exception {
        if (eventDispatcher != null) {
            eventDispatcher.on2MngStateChanged(xDate, frameTs, iDev, iEmp, iOldState, iNewState, eReason);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void on2Text(Date xDate, long frameTs, int iDev, int iEmp, String sText, boolean bAtt) throws Exception {
        if (eventDispatcher != null) {
            eventDispatcher.on2Text(xDate, frameTs, iDev, iEmp, sText, bAtt);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void on2CardPresented(Date xDate, int iDev, int iEmp, Direction2 direction2, byte[] key) throws Exception {
        if (eventDispatcher != null) {
            eventDispatcher.on2CardPresented(xDate, iDev, iEmp, direction2, key);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void on2QRPresented(Date xDate, int iDev, int iEmp, Direction2 direction2, byte[] key) throws Exception {
        if (eventDispatcher != null) {
            eventDispatcher.on2QRPresented(xDate, iDev, iEmp, direction2, key);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void on2AlkoDingoRawReport(Date xDate, long frameTs, int iDev, Direction2 eDir, int eventType,
                                      int value, int mult, int rawReport0, int rawReport1) throws Exception {
        if (eventDispatcher != null) {
            eventDispatcher.on2AlkoDingoRawReport(xDate, frameTs, iDev, eDir, eventType,
                    value, mult, rawReport0, rawReport1);
        }
    }

    @Override
    public void on2VoltageStatus(Date xDate, long frameTs, int iDev, int iForwardCount, boolean isPowerFail, boolean isBatteryFail) throws Exception {
        if (eventDispatcher != null) {
            eventDispatcher.on2VoltageStatus(xDate, frameTs, iDev, iForwardCount, isPowerFail, isBatteryFail);
        }
    }

    @Override
    public void on2DcdStatus(Date xDate, long frameTs, int iDev, int iForwardCount, boolean isPowerFail) throws Exception {
        if (eventDispatcher != null) {
            eventDispatcher.on2DcdStatus(xDate, frameTs, iDev, iForwardCount, isPowerFail);
        }
    }

    @Override
    public void on2BatStatus(Date xDate, long frameTs, int iDev, int iForwardCount, boolean isBatteryFail) throws Exception {
        if (eventDispatcher != null) {
            eventDispatcher.on2BatStatus(xDate, frameTs, iDev, iForwardCount, isBatteryFail);
        }
    }

    @Override
    public void on2PassAborted(Date xDate, long frameTs, int iDev, Direction2 eDir, int alkoValue, int iEmp, byte[] bKey) throws Exception {
        if (eventDispatcher != null) {
            eventDispatcher.on2PassAborted(xDate, frameTs, iDev, eDir, alkoValue, iEmp, bKey);
        }
    }

    @Override
    public void on2WaitingRuleStage(Date xDate, long frameTs, int iDev, Direction2 eDir, int iEmp, byte[] bKey, int stage, int lineId) throws Exception {
        if (eventDispatcher != null) {
            eventDispatcher.on2WaitingRuleStage(xDate, frameTs, iDev, eDir, iEmp, bKey, stage, lineId);
        }
    }

    @Override
    public void on2LockFail(Date xDate, long frameTs, int iDev, int type) throws Exception {
        if (eventDispatcher != null) {
            eventDispatcher.on2LockFail(xDate, frameTs, iDev, type);
        }
    }

    @Override
    public void on2FaceVFailed(Date xDate, long frameTs, int iDev, Direction2 eDir, int iEmp) throws Exception {
        if (eventDispatcher != null) {
            eventDispatcher.on2FaceVFailed(xDate, frameTs, iDev, eDir, iEmp);
        }
    }

    @Override
    public void on2FaceId(Date xDate, long frameTs, int iDev, Direction2 eDir, int iEmp) throws Exception {
        if (eventDispatcher != null) {
            eventDispatcher.on2FaceId(xDate, frameTs, iDev, eDir, iEmp);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void on2VoltageValue(Date xDate, long frameTs, int iDev, int iForwardCount, int iStatus, int iValue) throws Exception {
        if (eventDispatcher != null) {
            eventDispatcher.on2VoltageValue(xDate, frameTs, iDev, iForwardCount, iStatus, iValue);
        }
    }

    @Override
    public void on2TemperatureWarning(Date xDate, long frameTs, int iDev, Direction2 eDir,
                                      int iEmp, int temperature, int threshold) throws Exception {
        // Returns early instead of wrapping the call in an if, with the same effect as the
        // forwarding methods above.
        if (eventDispatcher == null) return;

        eventDispatcher.on2TemperatureWarning(xDate, frameTs, iDev, eDir, iEmp, temperature, threshold);
    }

    @Override
    public void on2TemperatureAlert(Date xDate, long frameTs, int iDev, Direction2 eDir,
                                    int iEmp, int temperature, int threshold) throws Exception {
        if (eventDispatcher == null) return;

        eventDispatcher.on2TemperatureAlert(xDate, frameTs, iDev, eDir, iEmp, temperature, threshold);
    }

    @Override
    public void on2TemperatureFine(Date xDate, long frameTs, int iDev, Direction2 eDir, int iEmp,
                                   int temperature, int warningThreshold, int alertThreshold) throws Exception {
        if (eventDispatcher == null) return;

        eventDispatcher.on2TemperatureFine(xDate, frameTs, iDev, eDir, iEmp,
                temperature, warningThreshold, alertThreshold);
    }

    @Override
    public void on2MaskVFailed(Date xDate, long frameTs, int iDev, Direction2 eDir, int iEmp) throws Exception {
        if (eventDispatcher == null) return;

        eventDispatcher.on2MaskVFailed(xDate, frameTs, iDev, eDir, iEmp);
    }

    @Override
    public void on2MaskVSuccess(Date xDate, long frameTs, int iDev, Direction2 eDir, int iEmp) throws Exception {
        if (eventDispatcher == null) return;

        eventDispatcher.on2MaskVSuccess(xDate, frameTs, iDev, eDir, iEmp);
    }

    @Override
    public void on2TempVFailed(Date xDate, long frameTs, int iDev, Direction2 eDir, int iEmp) throws Exception {
        if (eventDispatcher == null) return;

        eventDispatcher.on2TempVFailed(xDate, frameTs, iDev, eDir, iEmp);
    }

    @Override
    public void onBootUp(Date xDate, long frameTs, int iDev, int reason) throws Exception {
        if (eventDispatcher == null) return;

        eventDispatcher.onBootUp(xDate, frameTs, iDev, reason);
    }

    @Override
    public void onBioSmartEvent(Date xDate, long frameTs, int iDev, Direction2 eDir, int iEmp,
                                int eventCode, int temperature) throws Exception {
        if (eventDispatcher == null) return;

        eventDispatcher.onBioSmartEvent(xDate, frameTs, iDev, eDir, iEmp, eventCode, temperature);
    }

    @Override
    public void onZkTecoEvent(Date xDate, long frameTs, int iDev, Direction2 eDir, int iEmp, int eventType,
                              int eventSubtype, int temperature) throws Exception {
        if (eventDispatcher == null) return;

        eventDispatcher.onZkTecoEvent(xDate, frameTs, iDev, eDir, iEmp, eventType, eventSubtype, temperature);
    }

    @Override
    public void on2AlarmLineStatusEvent(@NonNull Date date, long frameTs, int ap, int emp, int lineId, int oldState, int newState) throws Exception {
        if (eventDispatcher == null) return;

        eventDispatcher.on2AlarmLineStatusEvent(date, frameTs, ap, emp, lineId, oldState, newState);
    }

    @Override
    public void on2AlarmLineDenyEvent(@NonNull Date date, long frameTs, int ap, int emp, int lineId, int reason) throws Exception {
        if (eventDispatcher == null) return;

        eventDispatcher.on2AlarmLineDenyEvent(date, frameTs, ap, emp, lineId, reason);
    }

    @Override
    public void onAPModeDenyEvent(@NonNull Date date, long frameTs, int ap, int emp, APModeDenyReason reason) throws Exception {
        if (eventDispatcher == null) return;

        eventDispatcher.onAPModeDenyEvent(date, frameTs, ap, emp, reason);
    }


    // LogEventDispatcher implementation #end


    ///////////////////////////////////////////////////////////////////////////
    public void onPassDetected(Date xDate, int iDev, byte[] key,
                               int iEmp, int iRule, Direction2 eDir) throws ReportingException {
        // The key and rule arguments are not used here; only time, employee, direction and device
        // go to the presence manager.
        long lDate = xDate.getTime();
        // An event outside the current log day or earlier than the previous event is logged and
        // dropped.
        if (!checkEventTimestamp(lDate, xDate, iEmp, eDir)) {
            return;
        }

        // presenceManager stays null when the reporter was built without one, so the timestamp
        // check still runs and lastMark still advances.
        if (presenceManager != null) {
            presenceManager.onPassDetected(xDate, iEmp, eDir, iDev);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ///- check order and time range: true if ok, otherwise logs the problem and returns false
    protected boolean checkEventTimestamp(long lDate, Date xDate, int iEmp, Direction2 eDir) {
        // lastMark moves to every event, rejected ones included. For events at 10:00, 09:00 and
        // 09:30, the 09:00 event fails the order check but becomes the new mark, so the 09:30
        // event passes.
        long lMarkOld = lastMark;
        lastMark = lDate;

        // check that time is inside curDay (the day of the log being parsed) and
        // that event time is more or equal to lastMark (mark of an previous event)
        if ((lDate < curDay) || (lDate >= (Common.addDaysToDate(new Date(curDay), 1)).getTime())) {
            Common.log("Incorrect event timestamp in a log.\n" +
                    "\tLog date:    " + Common.dateToStrNoTime(new Date(curDay)) + "\n" +
                    "\tEvent date:  " + Common.dateToStr(xDate) + "\n" +
                    "\tEmployee ID: " + Integer.toString(iEmp) + "\n" +
                    "\tDirection:   " + eDir);
            return false;
        }
        if (lDate < lMarkOld) {
            Common.log("Wrong event order in a log.\n" +
                    "\tLog date:         " + Common.dateToStrNoTime(new Date(curDay)) + "\n" +
                    "\tEvent date:       " + Common.dateToStr(xDate) + "\n" +
                    "\tPrev. event date: " + Common.dateToStr(new Date(lMarkOld)) + "\n" +
                    "\tEmployee ID:      " + Integer.toString(iEmp) + "\n" +
                    "\tDirection:        " + eDir);
            return false;
        }
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////
    protected void beginReport(Destination destination, String name) throws ReportingException {
        // Keeps one log DB connection open across all days parsed until endReport closes it.
        dbLogParser.keepDbLogConnection();

        // The argument replaces any destination set earlier with setDestination.
        dest = destination;
        switch (destination) {
            case DEST_XL:
                // Without a caller-supplied stream the report goes to a temporary file, which
                // openReport can open later; with one, file and outputStream stay null.
                if (outputStreamExternal == null) {
                    // A null return means the temporary file could not be created, which ends the
                    // report with a ReportingException.
                    file = XlFile.createTmp("tc-tmp", true);
                    if (file == null) {
                        throw new ReportingException("Failed to create file.");
                    } else {
                        try {
                            outputStream = file.getOutputStream();
                        } catch (IOException xEx) {
                            // Only the message of the IOException is kept in the
                            // ReportingException.
                            throw new ReportingException(xEx.getMessage());
                        }
                        xlWriter = XlReportWriterFactory.createInstance(name, outputStream);
                    }
                } else {
                    // Wraps the caller's stream; endReport never closes it, so the caller keeps
                    // ownership.
                    xlWriter = XlReportWriterFactory.createInstance(name, new XlOutputStream(outputStreamExternal));
                }
                break;
            default:
                break;
        }
        // Installs a row callback that does nothing. For any destination other than DEST_XL this
        // needs xlWriter to exist already, as getReport provides for DEST_EMAIL.
        xlWriter.setCallback(row -> {});
    }

    ///////////////////////////////////////////////////////////////////////////
    protected void endReport() throws ReportingException {
        // The log connection is closed first, so it is released even if finishing the writer fails
        // afterwards.
        dbLogParser.closeDbLogConnection();

        switch (dest) {
            case DEST_XL:
            {
                // The writer is finished before its stream is closed, so everything it buffered
                // reaches the file.
                xlWriter.end();
                xlWriter = null;
                // Only the temporary file's own stream is closed here; an external stream is left
                // open for its owner.
                if (outputStreamExternal == null) {
                    try {
                        outputStream.close();
                        outputStream = null;
                    } catch (IOException xEx) {
                        throw new ReportingException("Failed to close stream (IOException): " +
                                xEx.getMessage());
                    }
                }
                break;
            }
            // For e-mail output the writer is finished but kept, and the caller's stream from
            // getReport is not closed.
            case DEST_EMAIL: {
                xlWriter.end();
                break;
            }
            default:
                break;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    protected boolean parseLogsForDateRange() throws ReportingException, XlReportWriter.EndRequest {
        // Both period ends are needed; a missing one is logged and reported as a fatal error.
        if ((dateBeg == null) || (dateEnd == null)) {
            Common.log("parseLogsForDateRange() failed: period not set");
            Common.fatalError(MainWindow.get(), Common.getStr("Common.fatalError"));
        }

        // The last log day is midnight of the end date, moved to the next midnight when dateEnd
        // has a time part. With dateBeg at midnight of day B and dateEnd at 17:30 on day E, logs
        // for B-1 through E+1 are parsed, both ends inclusive; with dateEnd at midnight of E the
        // loop stops at E.
        long lLastDay = Common.truncDate(dateEnd).getTime();
        long lDateBeg = dateBeg.getTime();
        long lDateEnd = dateEnd.getTime();

        // Логи разбираются начиная с дня, предшествующего началу периода

        long lLogBeg = Common.addDaysToDate(Common.truncDate(dateBeg), -1).getTime();
        // curDay is the day cursor that checkEventTimestamp and parseLogForCurDay read; the period
        // is also kept in milliseconds for subclasses.
        curDay = lLogBeg;
        this.lDateBeg = lDateBeg;
        this.lDateEnd = lDateEnd;
        if (lLastDay != lDateEnd) {
            lLastDay = Common.addDaysToDate(new Date(lLastDay), 1).getTime();
        }

        if (usePresenceManager) {
            // The manager gets the report period plus the full log range, which begins a day
            // before the period starts.
            createPresenceManager(lDateBeg, lDateEnd, curDay, lLastDay);
            presenceManager.setUseOD(useOD);
            presenceManager.setTimeCountMode(mode);
            presenceManager.onParseBegin();
        }
        Common.getDaysCount(new Date(this.lDateBeg), new Date(this.lDateEnd));
        // One iteration per calendar day, including the day equal to lLastDay.
        while (curDay <= lLastDay) {

            parseLogForCurDay();

            // In DAY_BASED mode each parsed day is followed by one walk over all employees;
            // empSortedData must be non-null here.
            if (usePresenceManager && presenceMgrMode == EmpPresenceManagerMode.DAY_BASED &&
                    timeDispatcher != null) {
                // new Date(curDay).getTime() equals curDay; the dispatcher receives the day's
                // midnight in milliseconds.
                timeDispatcher.onDayBegin(new Date(curDay).getTime());
                Iterator<PersonalDataItem> xEmpIter = empSortedData.iterator();
                while (xEmpIter.hasNext()) {
                    navigateOverEmp(xEmpIter.next());
                }
                timeDispatcher.onDayEnd(new Date(curDay).getTime());
            }

            // Calendar.add on DATE keeps the local time of day, so curDay stays on midnight even
            // across days longer or shorter than 24 hours.
            Calendar xCal = Common.createCalendar();
            xCal.setTimeInMillis(curDay);
            xCal.add(Calendar.DATE, 1);
            curDay = xCal.getTimeInMillis();
        }
        if (usePresenceManager) {
            // Called once after the last day, matching onParseBegin before the loop.
            presenceManager.onParseEnd();
        }
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////
    public void setLogEventDispatcher(LogEventDispatcher xDispatcher) {
        // Events from the log are forwarded to this dispatcher; null turns forwarding off.
        eventDispatcher = xDispatcher;
    }

    ///////////////////////////////////////////////////////////////////////////
    protected void parseLogForCurDay() throws ReportingException, XlReportWriter.EndRequest {
        // Order per day: subclass hook, manager day start, parse, manager day end in finally so it
        // runs even when parsing fails, then the subclass end hook only on success.
        Date xDate = new Date(curDay);
        onDayBegin(xDate);
        if (usePresenceManager) {
            presenceManager.onDayBegin(new Date(curDay));
        }

        try {
            dbLogParser.setDate(xDate);
            // Registering this object each day routes the parsed events back through the callbacks
            // above.
            dbLogParser.setEventDispatcher2(this);
            dbLogParser.parse();
        } catch (DbLogParser.DbLogParserException xE) {
            // Only parser exceptions are wrapped with the log date; other exceptions propagate
            // unchanged.
            throw new ReportingException("Failed to retreive log.\n" +
                        "\tLog date:    " + Common.dateToStrNoTime(xDate) + "\n" +
                        "\tDescription: " + xE.getMessage());
        } finally {
            if (usePresenceManager) {
                presenceManager.onDayEnd();
            }
        }

        onDayEnd(xDate);
    }

    // //////////////////////////////////////////////////////////////////////
    ///- навигация по интервалам присутствия работника
    protected void navigateOverEmp(PersonalDataItem xEmp) throws ReportingException,
            XlReportWriter.EndRequest {
        // Needs timeDispatcher and presenceManager to be set. onEmpBegin is always called, but
        // onEmpEnd only when the dispatcher asks for navigation over the record.
        timeDispatcher.onEmpBegin(xEmp);

        if (timeDispatcher.needNavigationOverRecord()) {
            EmpPresenceRecord xRecord = null;

            // без работника используется запись с id 0
            if (xEmp != null) {
                xRecord = presenceManager.getRecord(xEmp.id);
            } else {
                xRecord = presenceManager.getRecord(0);
            }
            ArrayList<EmpPresenceTime> xRemoved = new ArrayList<>();
            ArrayList<EmpPresenceTime> xModified = new ArrayList<>();
            boolean bModified = false; //флаг, что на предыдущем шаге модифицировался элемент
            // The record is cleaned up in place before dispatch. An interval that has no device on
            // a boundary and a sitBeg is dropped; one with only a sitEnd is stretched to the start
            // of the next interval.
            for (EmpPresenceTime x : xRecord.intervals) {
                // если на предыдущей итерации был "модифицирован" интервал, то нужно установить верхнее
                // поле предыдущего на начало текущего интервала
                if (bModified) {
                    // Example: A 08:00–09:00 with devEnd 0 and sitEnd set, followed by B
                    // 09:30–12:00, makes A end at 09:30. If the marked interval is the last one,
                    // its end is unchanged.
                    xModified.get(xModified.size() - 1).end = x.beg;
                    bModified = false;
                }

                // обрабатываются только интервалы без устройства на одной из границ
                if (x.devBeg == 0 || x.devEnd == 0) {
                    if (x.sitBeg != null) {
                        xRemoved.add(x);
                    } else if (x.sitEnd != null) {
                        xModified.add(x);
                        bModified = true;
                    }
                }
            }

            // Removal is done after the loop so the list is not changed while it is being
            // iterated; remove(Object) deletes the first equal element.
            for (EmpPresenceTime t : xRemoved) {
                xRecord.intervals.remove(t);
            }

            if (xRecord != null) {
                // The remaining intervals are passed to the dispatcher in list order, together
                // with their record.
                for (Iterator<EmpPresenceTime> xTimeIter = xRecord.intervals.iterator(); xTimeIter.hasNext();) {

                    EmpPresenceTime xInterval = xTimeIter.next();
                    timeDispatcher.onNextInterval(xRecord, xInterval);

                }
            }
            timeDispatcher.onEmpEnd(xEmp);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    public static void doForAllPersonal(String fields, PersonalAction xAction)
                                            throws ReportingException, XlReportWriter.EndRequest {
        // fields is inserted verbatim as the column list. Rows come from PERSONAL with STATUS
        // 'AVAILABLE', ordered by TYPE and then NAME; onPersonalItem runs once per row and
        // onDataEnd once after the last row, even when there are none.
        SqlConnection xSqlConnection = null;
        ResultSet xSqlRes = null;

        try {
            xSqlConnection = SqlConnectionFactory.createSqlConnection(true);
            xSqlRes = xSqlConnection.query("SELECT " + fields +
                    " FROM PERSONAL " +
                    "WHERE STATUS='AVAILABLE' " +
                    "ORDER BY TYPE, NAME");
            // A null result set counts as a DB error, and onDataEnd is not called.
            if (xSqlRes == null) {
                throw new ReportingException("Error accessing DB: SQL query returns NULL");
            } else {
                while (xSqlRes.next()) {
                    xAction.onPersonalItem(xSqlRes);
                }
                xAction.onDataEnd();
            }
        } catch (SQLException xE) {
            // SQL errors are rethrown as ReportingException with the driver's message; the finally
            // block still closes the connection and result set.
            throw new ReportingException("Error accessing DB: " + xE.getMessage());
        } finally {
            if (xSqlConnection != null) {
                xSqlConnection.close();
            }
            if (xSqlRes != null) {
                try {
                    // A failure to close the result set is ignored, so it cannot hide an earlier
                    // exception or the normal result.
                    xSqlRes.close();
                } catch (SQLException xE) {
                    // do nothing
                }
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    protected void openReport() {
        // Only a DEST_XL report has a file to open; progressProcess calls this after a report is
        // cut short.
        switch (dest) {
            case DEST_XL:
                file.open();
                break;
            default:
                break;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    protected void createPresenceManager(long lDate1, long lDate2, long lLogBeg, long lLogEnd) {
        EmpPresenceManager2ForReporterWithoutDialog xPresenceManager2 =
                                        new EmpPresenceManager2ForReporterWithoutDialog(presenceMgrMode,
                                                                                        empPresenceManager2Mode);
        presenceManager = xPresenceManager2;
        // setEmps is skipped for an empty list, but empSortedData must not be null here.
        if (empSortedData.size() > 0) {
            xPresenceManager2.setEmps(empSortedData.iterator());
        }
        // Gives the inner manager a reference back to this reporter before any wrapping.
        xPresenceManager2.setReporter(this);

        // из конфигурации берётся значение того, писать ли лог
        if (Configuration.get().getValueBoolean("EmpPresenceManagerLog")) {
           // When logging is configured, the field holds a logging wrapper around the inner
           // manager. The setters below go to the wrapper, while setEmps and setReporter above
           // went to the inner object.
           presenceManager = new LoggedEmpPresenceManagerForReporterWithoutDialog(presenceManager);
        }

        // The first pair is the report period; the second is the log range, from the day before
        // the period through the last parsed day.
        presenceManager.setPeriod(new Date(lDate1), new Date(lDate2), new Date(lLogBeg), new Date(lLogEnd));

        presenceManager.setPersonalSelection(personalSelection);
        if (recordFactory != null) {
            presenceManager.setRecordFactory(recordFactory);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    public void setEmpPresenceManager2Mode(EmpPresenceManager2.Mode eMode) {
        // Takes effect only for a presence manager created after this call.
        empPresenceManager2Mode = eMode;
    }

    /**
     * A pair of millisecond timestamps; toString formats both as date and time.
     */
    public static class LongRange {
        public long l1;
        public long l2;

        @Override
        public String toString() {
            return "LongRange[" +
                    "l1=" + Common.formatDatetime(new Date(l1)) +
                    ",l2=" + Common.formatDatetime(new Date(l2)) +
                    "]";
        }
    }

    /**
     * Working time before a break in r1 and after it in r2; either can be null, as described at
     * dayRuleToLongRanges.
     */
    public static class TwoLongRanges {
        public LongRange r1;
        public LongRange r2;
    }
    /**
     * Passed to the presence manager through setUseOD at the start of parseLogsForDateRange;
     * defaults to true.
     */
    protected boolean useOD = true;
    public void setUseOD(boolean bValue) {
        useOD = bValue;
    }

    // ///////////////////////////////////////////////////////////////////////////
    public static void handleReportingException(ReportingException xE )
    {
        // Every reporting error is logged; a dialog is shown only when the exception asks for it.
        Common.log("ReportingException: " + xE.getMessage());
        if(xE.getShowMessage())
        {
            Common.error(MainWindow.get(), xE.getMessage());
        }
    }

    // //////////////////////////////////////////////////////////////////////
    protected void releaseComObjects()
    {
        // ComThread.Release from the JACOB library releases the COM resources of the calling
        // thread.
        ComThread.Release();
    }

    //////////////////////////////////////////////////////////////////////////////
    public DayRule findApplDayRule(int iEmpId, Date xDate){
        // The rule id comes from the cache; a negative id or a rule missing from the repository
        // gives null, and otherwise the rule's day rule for that date is returned.
        initRuleIdCache();
        int ruleId = ruleIdCache.getRuleId(iEmpId, xDate);
        if (ruleId < 0)
            return null;
        AccessRule rule = RepositoryProvider.getInstance().getRepository(AccessRuleRepo.class).getAccessRule(ruleId);
        if (rule == null)
            return null;
        return rule.getDayRuleForDate(xDate);
    }
    //////////////////////////////////////////////////////////////////////////////
    protected AccessRule findApplRule(int iEmp, Date xDate, int iAp) {
        // Same lookup as findApplDayRule, but returns the whole access rule.
        initRuleIdCache();
        int ruleId = ruleIdCache.getRuleId(iEmp, xDate);
        if (ruleId < 0)
            return null;
        return RepositoryProvider.getInstance().getRepository(AccessRuleRepo.class).getAccessRule(ruleId);
    }

    private void initRuleIdCache() {
        // Built once per reporter from the first lookup. It covers the day before dateBeg through
        // dateEnd, so a later setPeriod does not refresh it.
        if (ruleIdCache == null) {
            ruleIdCache = new RuleIdCache();
            Calendar calBeg = Common.createCalendar();
            calBeg.setTime(dateBeg);
            calBeg.add(Calendar.DATE, -1);
            ruleIdCache.preCacheRules(personalSelection, calBeg.getTime(), dateEnd);
        }
    }
    //////////////////////////////////////////////////////////////////////////////
    // //////////////////////////////////////////////////////////////////////
    // метод переводит суточное правило в интервалы рабочего времени до и после перерыва
    ///- если рабочий день не задан, то r1 и r2 равны null; если нет перерыва, то r2 равно null
    protected TwoLongRanges dayRuleToLongRanges(DayRule xDayRule, long lCurDay) {

        TwoLongRanges xResult = new TwoLongRanges();
        DayTimeRange xWorkingDay = xDayRule.getWorkingDay();
        // A working day of 0–0 counts as unset, so both ranges stay null.
        if (xWorkingDay.get1().get() != 0 || xWorkingDay.get2().get() != 0) {
            xResult.r1 = new LongRange();
            xResult.r1.l1 = dayTimeToLong(xWorkingDay.get1().get(), lCurDay, false);
            DayTimeRange xBreak = xDayRule.getBreak();
            // Without a break the whole working day goes into r1 and r2 stays null.
            if(xBreak.get1().get() == 0 && xBreak.get2().get() == 0) {
                xResult.r1.l2 = dayTimeToLong(xWorkingDay.get2().get(), lCurDay, true);
            } else {
                // A break that starts at or before the start of the working day makes r1 empty (l2
                // = l1).
                xResult.r1.l2 = xBreak.get1().get() > xWorkingDay.get1().get() ?
                        dayTimeToLong(xBreak.get1().get(), lCurDay, false) : xResult.r1.l1;
                xResult.r2 = new LongRange();
                xResult.r2.l2 = dayTimeToLong(xWorkingDay.get2().get(), lCurDay, true);

                // если перерыв заканчивается не раньше конца рабочего дня, второй интервал пустой
                xResult.r2.l1 = xBreak.get2().get() < xWorkingDay.get2().get() ?
                        dayTimeToLong(xBreak.get2().get(), lCurDay, true) : xResult.r2.l2;
            }
        }
        return xResult;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    protected TwoLongRanges dayRuleToAllDayExceptBreakRanges(DayRule xDayRule, long lCurDay) {
        // Counts the whole day except the break. The break is only used when both the working day
        // and the break are non-zero; otherwise r1 covers the full day and r2 stays null.
        TwoLongRanges xResult = new TwoLongRanges();
        DayTimeRange xWorkingDay = xDayRule.getWorkingDay();
        DayTimeRange xBreak = xDayRule.getBreak();
        boolean useBreak = false;
        if((xWorkingDay.get1().get() != 0 || xWorkingDay.get2().get() != 0)
            && (xBreak.get1().get() != 0 || xBreak.get2().get() != 0)) {
            useBreak = true;
        }
        if(useBreak) {
            xResult.r1 = new LongRange();
            // With a break from 780 to 840, r1 is 00:00–13:00 and r2 is 14:01 to 00:00 of the next
            // day, because 1439 plus the extra minute rolls past midnight.
            xResult.r1.l1 = dayTimeToLong(0, lCurDay, false);
            xResult.r1.l2 = dayTimeToLong(xBreak.get1().get(), lCurDay, false);
            xResult.r2 = new LongRange();
            xResult.r2.l1 = dayTimeToLong(xBreak.get2().get(), lCurDay, true);
            xResult.r2.l2 = dayTimeToLong(1439, lCurDay, true);
        } else {
            xResult.r1 = new LongRange();
            xResult.r1.l1 = dayTimeToLong(0, lCurDay, false);
            xResult.r1.l2 = dayTimeToLong(1439, lCurDay, true);
        }
        return xResult;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    protected final long dayTimeToLong(int iDayTime, long lDay, boolean bAddMinute) {
        // Hour and minute come from iDayTime / 60 and iDayTime % 60, so 545 gives 09:05. Seconds
        // and milliseconds are kept from lDay, which is why lDay is normally a midnight.
        Calendar cal = Common.createCalendar();
        cal.setTime(new Date(lDay));
        cal.set(Calendar.HOUR_OF_DAY, iDayTime / 60);
        cal.set(Calendar.MINUTE, iDayTime % 60);
        if (bAddMinute) {
            // The extra minute turns an inclusive end time into an exclusive bound; 1439 becomes
            // 00:00 of the next day.
            cal.add(Calendar.MINUTE, 1);
        }
        return cal.getTime().getTime();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    public void onDayBegin(Date xDate){
    };

    ////////////////////////////////////////////////////////////////////////////////////////////////
    public void onDayEnd(Date xDate) throws ReportingException, XlReportWriter.EndRequest {
    };

    ////////////////////////////////////////////////////////////////////////////////////////////////
    protected void sortEmpListByDepName() {
        // An unset list is left alone. Employees are ordered by the name of their parent entry,
        // then by their own name; the parent is looked up in the repository on every comparison.
        if (empSortedData == null) {
            return;
        }

        Comparator<PersonalDataItem> comparator =
                Comparator.comparing((PersonalDataItem o) ->
                                RepositoryProvider.getInstance()
                                    .getRepository(PersonalRepo.class)
                                    .get(o.parentId).name)
                        .thenComparing(o -> o.name);

        empSortedData.sort(comparator);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    protected void sortEmpListByName() {
        if (empSortedData == null) {
            return;
        }

        // Sorts by name only; employees with equal names keep their relative order, since
        // List.sort is stable.
        Comparator<PersonalDataItem> comparator = Comparator.comparing(o -> o.name);

        empSortedData.sort(comparator);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    protected void progressProcess() {
        // Runs the subclass's report. An EndRequest ends it early by closing the writer and
        // opening what was produced so far.
        try {
            generateReport();
        } catch (XlReportWriter.EndRequest xEnd) {
            // досрочное завершение: закрыть и открыть то, что уже сформировано
            try {
                endReport();
                openReport();
            } catch (ReportingException xE) {
                Common.logException(xE);
            }
        } catch (ReportingException xE) {
            // A reporting error is logged and may also be shown to the user; other exceptions are
            // only logged.
            Common.logException(xE);
            handleReportingException(xE);
        } catch (IOException xE) {
            Common.logException(xE);
        } catch (Exception xE) {
            Common.logException(xE);
        } finally {
            // The writer reference is cleared on every path, so a later run does not reuse it.
            xlWriter = null;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    protected abstract void generateReport() throws Exception;

    /**
     * Fixed by the constructor; decides whether parseLogsForDateRange builds a presence manager.
     */
    protected boolean usePresenceManager= false;

    protected HashSet<Integer> personalSelection = null;

    protected boolean shortFIO = false;
    protected boolean includeTechDetails = false;

    protected HashSet<Integer> alarmSelection = null;
    protected Date dateBeg = null;
    protected Date dateEnd = null;

    /**
     * Chosen by beginReport or getReport and read by endReport and openReport.
     */
    protected Destination dest;
    /**
     * Stored by set1CServerID; this class does not read it.
     */
    protected int oneCServerID;
    /**
     * Created by beginReport or getReport, and cleared by endReport for DEST_XL and always by
     * progressProcess.
     */
    protected XlReportWriter xlWriter = null;
    /**
     * Set only for DEST_XL without an external stream, together with outputStream, which endReport
     * closes.
     */
    protected XlFile file = null;
    protected XlOutputStream outputStream = null;

    /**
     * May be a logging wrapper around the inner manager, depending on configuration.
     */
    protected EmpPresenceManagerForReporterWithoutDialog presenceManager = null;
    protected EmpPresenceTimeDispatcher timeDispatcher = null;
    protected EmpPresenceManagerMode presenceMgrMode = EmpPresenceManagerMode.NORMAL;
    protected EmpPresenceRecordFactory recordFactory = null;

    /**
     * Midnight of the log day being parsed; events outside this day are rejected.
     */
    protected long curDay = 0;

    /**
     * Timestamp of the last event checked, whether it was accepted or not; the order check
     * compares against it.
     */
    protected long lastMark = 0;
    protected long lDateBeg = 0;
    protected long lDateEnd = 0;

    /**
     * Not created here, so a subclass must fill it before a presence manager is created or
     * DAY_BASED navigation runs.
     */
    protected LinkedList<PersonalDataItem> empSortedData;
    protected LogEventDispatcher eventDispatcher = null;

    protected double parseLogsForDateRangeProgress1 = 0;
    protected double parseLogsForDateRangeProgress2 = 100;

    /**
     * Built lazily by initRuleIdCache and never rebuilt.
     */
    private RuleIdCache ruleIdCache = null;
    protected TimeCountMode mode;
    protected DayParser dayParser = null;

    /**
     * When non-null, beginReport writes into this stream instead of a temporary file and never
     * closes it.
     */
    protected OutputStream outputStreamExternal = null;
    /**
     * Writes the report into the caller's stream and marks the destination as e-mail; endReport
     * then finishes the writer without closing the stream, so the caller closes it.
     */
    public void getReport(String reportName, OutputStream output) throws Exception {
        xlWriter = XlReportWriterFactory.createInstance(reportName, new XlOutputStream(output));
        dest = Destination.DEST_EMAIL;
        generateReport();
    }
}
