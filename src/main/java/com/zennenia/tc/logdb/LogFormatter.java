/*
 * Turns the low-level log callbacks of LogEventDispatcher into display-ready LogItem records and
 * hands each one to a single LogFormatterEventDispatcher. The constructor resolves nearly every
 * localized label and reason table once through Common.getStr. After that, each per-event method
 * mostly looks up a code, builds a text, sets the attention flag and hint, and forwards a fresh
 * item. A dispatcher must be installed with setDispatcher first; while it is null every callback
 * returns without producing anything. Unknown codes mostly become a "???" text rather than an
 * exception, and some vendor and alarm events are worded by BioSmartEvents, ZkTecoEvents and
 * AlarmLineState.
 */
package com.zennenia.tc.logdb;

import com.zennenia.tc.Common;
import com.zennenia.tc.alarm.AlarmLineState;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.entities.Event;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.personaltab.CodeKeyDispFormat;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.jspecify.annotations.NonNull;

/**
 * Keeps no per-event state: each callback builds a new LogItem, the dispatcher reference is the
 * only field that changes after construction, and the lookup maps are only written in the
 * constructor.
 */
public class LogFormatter implements LogEventDispatcher {

    /**
     * Stays null until setDispatcher is called, and every event method checks it first, so events
     * that arrive earlier are dropped rather than queued.
     */
    private LogFormatterEventDispatcher dispatcher = null;
    /**
     * Maps a pass-reason code to its label. The constructor fills codes 0 through 10 plus 128, and
     * on2PassDetected2 looks codes up only after its autopark substitution.
     */
    private final HashMap<Integer, String> passReasonToText = new HashMap<>();
    /**
     * Hint map with the same keys as the pass-reason labels. A code without an entry yields a null
     * hint on the item.
     */
    private final HashMap<Integer, String> passReasonToHint = new HashMap<>();
    /**
     * Maps deny-reason codes 0 through 42 to labels. The hint map below uses the same key set.
     */
    private final HashMap<Integer, String> denyReasonToText = new HashMap<>();
    private final HashMap<Integer, String> denyReasonToHint = new HashMap<>();
    /**
     * Put in front of every AlkoDingo event label, separated by one space.
     */
    private final String alkoDingoEventPrefix;
    /**
     * Keyed by eventType 1 through 9 and used for every AlkoDingo report whose eventType is not
     * 10.
     */
    private final HashMap<Integer, String> alkoDingoEventTypeToText = new HashMap<>();
    /**
     * Used only when eventType is 10 and keyed by rawReport1 0 through 12. Its resource keys
     * extend the eventType.10 key, e.g. rawReport1 3 reads
     * "logdb.formatter.alkodingo.eventType.10.3".
     */
    private final HashMap<Integer, String> alkobarrierEventTypeToText = new HashMap<>();
    /**
     * Keyed by stage code 0 to 5, 7 and 252 to 254. Stage 6 is never looked up here, because
     * on2WaitingRuleStage formats it as an alarm-line event.
     */
    private final Map<Integer, String> waitingRuleStageToText = new HashMap<>();
    private final Map<Integer, String> waitingRuleStageHintToText = new HashMap<>();
    /**
     * Keyed by alarm deny reasons 1, 2, 16 to 18 and 32 to 36; on2AlarmLineDenyEvent reads it.
     */
    private final Map<Integer, String> alarmDenyReasonToText = new HashMap<>();
    private final Map<Integer, String> apModeDenyReasonToText = new HashMap<>();
    private final String alkoDingoValuePrefix;
    private final String fireUnlockBegin;
    private final String fireUnlockBeginHint;
    private final String fireUnlockEnd;
    private final String fireUnlockEndHint;
    private final String boxOpened;
    private final String boxOpenedHint;
    private final String boxClosed;
    private final String boxClosedHint;
    private final String apOnlineStatus0;
    private final String apOnlineStatus1;
    /**
     * Four labels. on2DevAction uses index 0 for UNKNOWN, 1 for CLOSE, 2 for OPEN and 3 for
     * UNKNOWN_MOVE.
     */
    private final String[] devActions;
    private final String passAllowed;
    private final String passAllowedHint;
    private final String key;
    private final String doorHoldBegin;
    private final String doorHoldBeginHint;
    private final String doorHoldEnd;
    private final String doorHoldEndHint;
    private final String lprNumberDetected;
    /**
     * Two labels. on2NumberDetected uses index 0 for LPR direction code 1 and index 1 for code 2.
     */
    private final String[] lprDirection;
    private final String voltageStatusFail;
    private final String voltageStatusNormal;
    private final String voltageDcdFail;
    private final String voltageDcdNormal;
    private final String voltageBatFail;
    private final String voltageBatNormal;
    private final String passAborted;
    private final String passAbortedHint;
    private final String lockFailType0;
    private final String lockFailType1;
    private final String faceVFailed;
    private final String mngStateChaPart1;
    private final String mngStateChaPart2;
    private final String faceId;
    private final String voltageValue0;
    private final String voltageValue1;
    private final String voltageValue2;
    private final String voltageValue;
    private final String voltageVolt;
    private final String temperatureWarning;
    private final String temperatureWarningHint;
    private final String temperatureAlert;
    private final String temperatureAlertHint;
    private final String temperatureFine;
    private final String temperatureFineHint;
    private final String temperature;
    private final String celsius;
    private final String maskVFailed;
    private final String maskVFailedHint;
    private final String maskVSuccess;
    private final String maskVSuccessHint;
    private final String tempVFailed;
    private final String tempVFailedHint;
    private final String cardPresented;
    private final String qrPresented;
    /**
     * Event text for waiting-rule stage 6. It is combined with the alarm line name through
     * ALARM_FORMAT_LOCALE_KEY instead of being shown alone.
     */
    private final String alarmWaitingRuleStage;

    /**
     * Format resource that takes two arguments, the alarm line name and the event text. The
     * stage-6 waiting rule, alarm line status and alarm line deny methods all format with it, so
     * those events read alike.
     */
    public static final String ALARM_FORMAT_LOCALE_KEY = "logdb.formatter.alarm";

    /**
     * Reads every fixed label once, so the event methods do no resource lookups for them. The
     * stored text is whatever Common.getStr returned at construction, because all of these fields
     * are final.
     */
    public LogFormatter() {



        // Codes 0 to 10 inclusive, eleven entries. Each code gets a label key "logdb.PassReason.N"
        // and a hint key with ".Hint" appended.
        for (int i = 0 ; i <= 10 ; ++i) {
            passReasonToText.put(i, Common.getStr("logdb.PassReason."+i));
            passReasonToHint.put(i, Common.getStr("logdb.PassReason."+i+".Hint"));
        }
        // 128 lies outside the contiguous range, so it is registered on its own. on2PassDetected2
        // may still swap it for 3 before the lookup.
        passReasonToText.put(128, Common.getStr("logdb.PassReason.128"));
        passReasonToHint.put(128, Common.getStr("logdb.PassReason.128.Hint"));
        // Codes 0 to 42 inclusive, forty-three deny reasons, each with a label and a hint key
        // built from the number.
        for (int i = 0 ; i <= 42 ; ++i) {
            denyReasonToText.put(i, Common.getStr("logdb.DenyReason."+i));
            denyReasonToHint.put(i, Common.getStr("logdb.DenyReason."+i+".Hint"));
        }
        alkoDingoEventPrefix = Common.getStr("logdb.formatter.alkodingo.eventTypePrefix");
        // Starts at 1, so an eventType of 0 has no entry and falls back to the "??? (event=0)"
        // text.
        for (int i = 1 ; i <= 9 ; ++i) {
            alkoDingoEventTypeToText.put(i, Common.getStr("logdb.formatter.alkodingo.eventType."+i));
        }
        // The 0 to 12 range covers rawReport1 values for eventType 10; anything else gets the
        // "Other" resource formatted with the raw number.
        for (int i = 0 ; i <= 12 ; ++i) {
            alkobarrierEventTypeToText.put(i, Common.getStr("logdb.formatter.alkodingo.eventType.10."+i));
        }
        alkoDingoValuePrefix = Common.getStr("logdb.formatter.alkodingo.valuePrefix");
        // The set gathers the codes first so one lambda can fill both the label map and the hint
        // map for each code.
        Set<Integer> waitingRuleStageCodes = new HashSet<>();
        // %d writes the code in decimal, so stage 254 reads the key
        // "logdb.formatter.waitingRuleStage254" and its ".Hint" twin.
        Consumer<Integer> putRuleStage = i -> {
            waitingRuleStageToText.put(i, Common.getStr(String.format("logdb.formatter.waitingRuleStage%d", i)));
            waitingRuleStageHintToText.put(i, Common.getStr(String.format("logdb.formatter.waitingRuleStage%d.Hint", i)));
        };
        for (int i = 0; i <= 5; ++i) {
            waitingRuleStageCodes.add(i);
        }
       // Counts down from 0xFE to 0xFC, adding 254, 253 and 252. The order does not matter because
       // the codes go into a set.
       for (int i = 0xFE; i >= 0xFC; --i) {
            waitingRuleStageCodes.add(i);
        }
       // 7 is added on its own because 6 is kept out of the maps and handled as an alarm event.
       waitingRuleStageCodes.add(7);
       // Only now are the maps written, one lookup pair for each of the ten codes gathered above.
       waitingRuleStageCodes.forEach(putRuleStage);
        // Three separate ranges give ten deny codes: 1 and 2, 16 to 18, and 32 to 36. Each code is
        // read from "logdb.formatter.alarm.deny.N".
        Set<Integer> alarmDenyCodes = new HashSet<>();
       Consumer<Integer> putAlarmDenyCode = i -> {
            alarmDenyReasonToText.put(i, Common.getStr(String.format("logdb.formatter.alarm.deny.%d", i)));
       };
       for (int i = 1; i <= 2; ++i) {
           alarmDenyCodes.add(i);
       }
       for (int i = 16; i <= 18; ++i) {
           alarmDenyCodes.add(i);
       }
       for (int i = 32; i <= 36; ++i) {
           alarmDenyCodes.add(i);
       }
       alarmDenyCodes.forEach(putAlarmDenyCode);


        fireUnlockBegin = Common.getStr("logdb.formatter.fireUnlockBegin");
        fireUnlockBeginHint = Common.getStr("logdb.formatter.fireUnlockBegin.Hint");
        fireUnlockEnd = Common.getStr("logdb.formatter.fireUnlockEnd");
        fireUnlockEndHint = Common.getStr("logdb.formatter.fireUnlockEnd.Hint");
        boxOpened = Common.getStr("logdb.formatter.boxOpened");
        boxOpenedHint = Common.getStr("logdb.formatter.boxOpened.Hint");
        boxClosed = Common.getStr("logdb.formatter.boxClosed");
        boxClosedHint = Common.getStr("logdb.formatter.boxClosed.Hint");
        apOnlineStatus0 = Common.getStr("logdb.formatter.apOnlineStatus.0");
        apOnlineStatus1 = Common.getStr("logdb.formatter.apOnlineStatus.1");
        key = Common.getStr("logdb.key");
        doorHoldBegin = Common.getStr("logdb.formatter.doorHold.1");
        doorHoldBeginHint = Common.getStr("logdb.formatter.doorHold.1.Hint");
        doorHoldEnd = Common.getStr("logdb.formatter.doorHold.0");
        doorHoldEndHint = Common.getStr("logdb.formatter.doorHold.0.Hint");
        lprNumberDetected = Common.getStr("logdb.formatter.lpr.numberDetected");
        voltageStatusFail = Common.getStr("logdb.formatter.voltageStatus.1");
        voltageStatusNormal = Common.getStr("logdb.formatter.voltageStatus.0");
        voltageDcdFail = Common.getStr("logdb.formatter.dcdStatus.1");
        voltageDcdNormal = Common.getStr("logdb.formatter.dcdStatus.0");
        voltageBatFail = Common.getStr("logdb.formatter.batStatus.1");
        voltageBatNormal = Common.getStr("logdb.formatter.batStatus.0");
        passAborted = Common.getStr("logdb.formatter.passAborted");
        passAbortedHint = Common.getStr("logdb.formatter.passAborted.Hint");
        lockFailType0 = Common.getStr("logdb.formatter.lockFailType0");
        lockFailType1 = Common.getStr("logdb.formatter.lockFailType1");
        faceVFailed = Common.getStr("logdb.formatter.faceVFailed");
        mngStateChaPart1 = Common.getStr("logdb.formatter.mngStateChanged.part1");
        mngStateChaPart2 = Common.getStr("logdb.formatter.mngStateChanged.part2");

        // The array length fixes the four resource keys devAction.0 to devAction.3, which
        // on2DevAction picks by enum value.
        devActions = new String[4];
        for (int i = 0 ; i < devActions.length ; ++i)
            devActions[i] = Common.getStr("logdb.formatter.devAction."+i);

        // Two entries, lpr.dir.0 and lpr.dir.1. Only LPR direction codes 1 and 2 reach them.
        lprDirection = new String[2];
        for (int i = 0 ; i < lprDirection.length ; ++i)
            lprDirection[i] = Common.getStr("logdb.formatter.lpr.dir."+i);

        passAllowed = Common.getStr("logdb.formatter.passAllowed");
        passAllowedHint = Common.getStr("logdb.formatter.passAllowed.Hint");

        faceId = Common.getStr("logdb.formatter.faceId");

        voltageValue0 = Common.getStr("logdb.formatter.voltageValue.0");
        voltageValue1 = Common.getStr("logdb.formatter.voltageValue.1");
        voltageValue2 = Common.getStr("logdb.formatter.voltageValue.2");
        voltageValue = Common.getStr("logdb.formatter.voltageValue.Value");
        voltageVolt = Common.getStr("logdb.formatter.voltageValue.Volt");

        temperatureWarning = Common.getStr("logdb.formatter.temperatureWarning");
        temperatureWarningHint = Common.getStr("logdb.formatter.temperatureWarning.Hint");
        temperatureAlert = Common.getStr("logdb.formatter.temperatureAlert");
        temperatureAlertHint = Common.getStr("logdb.formatter.temperatureAlert.Hint");
        temperatureFine = Common.getStr("logdb.formatter.temperatureFine");
        temperatureFineHint = Common.getStr("logdb.formatter.temperatureFine.Hint");
        temperature = Common.getStr("logdb.formatter.temperature");
        celsius = Common.getStr("logdb.formatter.celsius");

        maskVFailed = Common.getStr("logdb.formatter.MaskVFailed");
        maskVFailedHint = Common.getStr("logdb.formatter.MaskVFailed.Hint");
        maskVSuccess = Common.getStr("logdb.formatter.MaskVSuccess");
        maskVSuccessHint = Common.getStr("logdb.formatter.MaskVSuccess.Hint");
        tempVFailed = Common.getStr("logdb.formatter.TempVFailed");
        tempVFailedHint = Common.getStr("logdb.formatter.TempVFailed.Hint");

        cardPresented = Common.getStr("logdb.formatter.cardPresented");
        qrPresented = Common.getStr("logdb.formatter.qrPresented");

        alarmWaitingRuleStage = Common.getStr("logdb.formatter.alarm.waitingRuleState");
    }

    /**
     * Installs the single receiver of formatted items. Until this is called with a non-null value,
     * every event callback is a no-op. Passing null turns output off again.
     */
    public void setDispatcher(LogFormatterEventDispatcher xDispatcher) {
        this.dispatcher = xDispatcher;
    }

    /**
     * Always false, so this formatter never asks its caller to stop delivering events.
     */
    @Override
    public boolean isOverLimit() {  return false;  }

    /**
     * Unlike the other callbacks, this takes its text from the Event's own toFormattedString and
     * its date, device, direction and employee from the Event's fields. It sets neither a hint nor
     * the attention flag.
     */
    @Override
    public void on2Event(Event event) throws ReportingException, XlReportWriter.EndRequest {

        if (dispatcher!=null) {
            LogItem logItem = new LogItem();
            logItem.setDate(event.dateTime);
            logItem.setFrameTs(event.frameTs);
            logItem.setAp(event.apId);
            logItem.setDir(event.dir);
            logItem.setEmp(event.empId);
            logItem.setText(event.toFormattedString());
            dispatcher.onFormattedLog(logItem);
        }
    }

    @Override
    public void on2Trace(Date xDate,
                         long frameTs, int iDev, int iTraceId0, int iTraceId1,
                         int data0, int data1, int data2, int data3)
            throws ReportingException, XlReportWriter.EndRequest {

        if (dispatcher!=null) {

            // Joins the two trace id bytes into one 16-bit point number shown as four hex digits,
            // e.g. ids 1 and 2 give 256*1+2 = 258, printed "0102".
            String sPointId = String.format("%04X", 256*iTraceId0+iTraceId1);
            // The same four data values appear twice, in decimal and in hex. %02X pads to at least
            // two digits, so 10 prints "0A", while values above 255 or negative ints print more
            // digits, e.g. -1 prints "FFFFFFFF".
            String sDecData = String.format("%d,%d,%d,%d", data0, data1, data2, data3);
            String sHexData = String.format("%02X,%02X,%02X,%02X", data0, data1, data2, data3);
            // This text is built directly rather than from a localized resource, and the item has
            // no employee, direction or hint.
            String sText = String.format("trace. Point=%s. Dec: %s. Hex: %s.", sPointId, sDecData, sHexData);

            LogItem logItem = new LogItem();
            logItem.setDate(xDate);
            logItem.setFrameTs(frameTs);
            logItem.setAp(iDev);
            logItem.setText(sText);

            dispatcher.onFormattedLog(logItem);
        }
    }

    /**
     * Formats a completed passage. The reason code picks the label and hint, and the attention
     * flag is raised only for code 0.
     */
    @Override
    public void on2PassDetected2(Date xDate,
                                 long frameTs, int iDev,
                                 Direction2 eDirection,
                                 int eReason, int alkoValue,
                                 int iEmp, byte[] bKey)
            throws ReportingException, XlReportWriter.EndRequest {

        int passReasonCode = eReason;
        // When the autopark licence module is on, code 128 is reported as code 3. This runs before
        // the dispatcher check, so ModuleManager is asked on every call.
        if ((128 == passReasonCode) && ModuleManager.get().getBool(LicenceField.MODULE_AUTOPARK)) {
            passReasonCode = 3;
        }

        if (dispatcher!=null) {

            // A code missing from the map, e.g. 99, becomes "??? (reason=99)". The hint lookup
            // below then returns null for the same code.
            String text = passReasonToText.get(passReasonCode);
            if (text==null) {
                text = String.format("??? (reason=%d)", passReasonCode);
            }

            String alkoValueStr = "";
            // A negative alko value leaves the column empty. Otherwise the value is read in
            // hundredths, e.g. 45 becomes 0.45, printed "0.45".
            if (alkoValue>=0) {
                double dValue = ((double) alkoValue)/100.0;
                alkoValueStr = String.format("%.2f", dValue);
            }

            LogItem logItem = new LogItem();
            logItem.setDate(xDate);
            logItem.setFrameTs(frameTs);
            logItem.setAp(iDev);
            logItem.setEmp(iEmp);
            logItem.setKey(bKey);
            logItem.setDir(eDirection);
            logItem.setText(text);
            // Uses the code after substitution, so a licensed 128 turned into 3 does not raise
            // attention unless 3 is 0, which it is not.
            logItem.setAtt(passReasonCode==0);
            logItem.setAlkoValue(alkoValueStr);
            logItem.setHint(passReasonToHint.get(passReasonCode));

            dispatcher.onFormattedLog(logItem);
        }
    }

    /**
     * Formats a refused passage. Every deny is flagged for attention, and the reason code picks
     * the label and hint the same way as for passes.
     */
    @Override
    public void on2PassDeny2(Date xDate,
                             long frameTs, int iDev,
                             Direction2 eDirection,
                             int eReason, int alkoValue,
                             int iEmp, byte[] bKey)
            throws ReportingException, XlReportWriter.EndRequest {

        if (dispatcher!=null) {

            String text = denyReasonToText.get(eReason);
            if (text==null) {
                text = String.format("??? (reason=%d)", eReason);
            }
            // Only reason 3 adds the key to the text, and only when Common.isKeyCorrect accepts
            // the bytes. The suffix has the form " <key label>: <key>.", with the key written in
            // the format CodeKeyDispFormat detects from those bytes.
            if (eReason==3) {
                if (Common.isKeyCorrect(bKey)) {
                    String sKey = CodeKeyDispFormat.detect(bKey).keyToString(bKey);
                    text += (" "+key+": "+sKey+".");
                }
            }

            String alkoValueStr = "";
            // Same hundredths scaling as for a pass: 120 becomes "1.20", and a negative value
            // gives an empty string.
            if (alkoValue>=0) {
                double dValue = ((double) alkoValue)/100.0;
                alkoValueStr = String.format("%.2f", dValue);
            }

            LogItem logItem = new LogItem();
            logItem.setDate(xDate);
            logItem.setFrameTs(frameTs);
            logItem.setAp(iDev);
            logItem.setEmp(iEmp);
            logItem.setKey(bKey);
            logItem.setDir(eDirection);
            logItem.setText(text);
            logItem.setAtt(true);
            logItem.setAlkoValue(alkoValueStr);
            logItem.setHint(denyReasonToHint.get(eReason));

            dispatcher.onFormattedLog(logItem);
        }
    }

    /**
     * Fixed label and hint with attention set. Fire unlock begin and end differ only in which pair
     * of strings they use.
     */
    @Override
    public void on2FireUnlockBegin(Date xDate, long frameTs, int iDev)
            throws ReportingException, XlReportWriter.EndRequest {

        if (dispatcher!=null) {
            LogItem logItem = new LogItem();
            logItem.setDate(xDate);
            logItem.setFrameTs(frameTs);
            logItem.setAp(iDev);
            logItem.setText(fireUnlockBegin);
            logItem.setAtt(true);
            logItem.setHint(fireUnlockBeginHint);
            dispatcher.onFormattedLog(logItem);
        }
    }

    @Override
    public void on2FireUnlockEnd(Date xDate, long frameTs, int iDev)
            throws ReportingException, XlReportWriter.EndRequest {

        if (dispatcher!=null) {
            LogItem logItem = new LogItem();
            logItem.setDate(xDate);
            logItem.setFrameTs(frameTs);
            logItem.setAp(iDev);
            logItem.setText(fireUnlockEnd);
            logItem.setAtt(true);
            logItem.setHint(fireUnlockEndHint);
            dispatcher.onFormattedLog(logItem);
        }
    }

    /**
     * The forward count is not put on the item; only the fixed opened label, its hint and
     * attention are.
     */
    @Override
    public void on2BoxOpened(Date xDate, long frameTs, int iDev, int iForwardCount)
            throws ReportingException, XlReportWriter.EndRequest {

        if (dispatcher!=null) {
            LogItem logItem = new LogItem();
            logItem.setDate(xDate);
            logItem.setFrameTs(frameTs);
            logItem.setAp(iDev);
            logItem.setText(boxOpened);
            logItem.setAtt(true);
            logItem.setHint(boxOpenedHint);
            dispatcher.onFormattedLog(logItem);
        }
    }

    @Override
    public void on2BoxClosed(Date xDate, long frameTs, int iDev, int iForwardCount)
            throws ReportingException, XlReportWriter.EndRequest {

        if (dispatcher!=null) {
            LogItem logItem = new LogItem();
            logItem.setDate(xDate);
            logItem.setFrameTs(frameTs);
            logItem.setAp(iDev);
            logItem.setText(boxClosed);
            logItem.setAtt(true);
            logItem.setHint(boxClosedHint);
            dispatcher.onFormattedLog(logItem);
        }
    }

    /**
     * Picks the online or offline label, and attention is raised only when the device goes
     * offline.
     */
    @Override
    public void on2ApOnlineStatus(Date xDate, long frameTs, int iDev, boolean bOnline)
            throws ReportingException, XlReportWriter.EndRequest {

        if (dispatcher!=null) {
            LogItem logItem = new LogItem();
            logItem.setDate(xDate);
            logItem.setFrameTs(frameTs);
            logItem.setAp(iDev);
            logItem.setText((bOnline ? apOnlineStatus1 : apOnlineStatus0));
            logItem.setAtt(!bOnline);
            dispatcher.onFormattedLog(logItem);
        }
    }

    /**
     * Maps the device action enum to one of four labels. The item also carries the employee, key
     * and direction.
     */
    @Override
    public void on2DevAction(Date xDate,
                             long frameTs, int iDev,
                             Direction2 eDirection,
                             DevAction eDevAction,
                             int iEmp, byte[] bKey)
            throws ReportingException, XlReportWriter.EndRequest {

        if (dispatcher!=null) {

            // The four checks are independent ifs, so an enum value outside the four listed leaves
            // the text empty instead of failing.
            String sText = "";

            if (eDevAction==DevAction.UNKNOWN)
                sText = devActions[0];
            if (eDevAction==DevAction.CLOSE)
                sText = devActions[1];
            if (eDevAction==DevAction.OPEN)
                sText = devActions[2];
            if (eDevAction==DevAction.UNKNOWN_MOVE)
                sText = devActions[3];

            LogItem logItem = new LogItem();
            logItem.setDate(xDate);
            logItem.setFrameTs(frameTs);
            logItem.setAp(iDev);
            logItem.setEmp(iEmp);
            logItem.setKey(bKey);
            logItem.setDir(eDirection);
            logItem.setText(sText);

            dispatcher.onFormattedLog(logItem);
        }
    }

    /**
     * Fixed label and hint with no attention flag, plus the employee, key and direction of the
     * passage.
     */
    @Override
    public void on2PassAllowed(Date xDate, long frameTs, int iDev, Direction2 eDirection, int iEmp, byte[] bKey)
            throws ReportingException, XlReportWriter.EndRequest {

        if (dispatcher!=null) {

            LogItem logItem = new LogItem();
            logItem.setDate(xDate);
            logItem.setFrameTs(frameTs);
            logItem.setAp(iDev);
            logItem.setEmp(iEmp);
            logItem.setKey(bKey);
            logItem.setDir(eDirection);
            logItem.setText(passAllowed);
            logItem.setHint(passAllowedHint);

            dispatcher.onFormattedLog(logItem);
        }
    }

    /**
     * Door hold begin and end both set attention and differ only in their label and hint pair.
     */
    @Override
    public void on2DoorHoldBegin(Date xDate, long frameTs, int iDev)
            throws ReportingException, XlReportWriter.EndRequest {

        if (dispatcher!=null) {

            LogItem logItem = new LogItem();
            logItem.setDate(xDate);
            logItem.setFrameTs(frameTs);
            logItem.setAp(iDev);
            logItem.setText(doorHoldBegin);
            logItem.setAtt(true);
            logItem.setHint(doorHoldBeginHint);

            dispatcher.onFormattedLog(logItem);
        }
    }

    @Override
    public void on2DoorHoldEnd(Date xDate, long frameTs, int iDev)
            throws ReportingException, XlReportWriter.EndRequest {

        if (dispatcher!=null) {

            LogItem logItem = new LogItem();
            logItem.setDate(xDate);
            logItem.setFrameTs(frameTs);
            logItem.setAp(iDev);
            logItem.setText(doorHoldEnd);
            logItem.setAtt(true);
            logItem.setHint(doorHoldEndHint);

            dispatcher.onFormattedLog(logItem);
        }
    }

    @Override
    public void on2NumberDetected(Date xDate, long frameTs, int iDev, Direction2 eDirection, int iLprDirCode, String sNumber)
            throws ReportingException, XlReportWriter.EndRequest {

        if (dispatcher!=null) {

            // The plate text goes between the label and a period, e.g. number "A123" gives
            // "<label> A123.". A direction label follows only for LPR direction codes 1 and 2; any
            // other code adds nothing.
            String sText = (lprNumberDetected+" "+sNumber+".");
            if (iLprDirCode==1) {
                sText += (" "+lprDirection[0]);
            } else if (iLprDirCode==2) {
                sText += (" "+lprDirection[1]);
            }

            LogItem logItem = new LogItem();
            logItem.setDate(xDate);
            logItem.setFrameTs(frameTs);
            logItem.setAp(iDev);
            logItem.setDir(eDirection);
            logItem.setText(sText);

            dispatcher.onFormattedLog(logItem);
        }
    }

    /**
     * Describes a management state change in one sentence naming the new state, the optional
     * reason and the old state.
     */
    @Override
    public void on2MngStateChanged(Date xDate,
                                   long frameTs, int iDev, int iEmp,
                                   int iOldState, int iNewState,
                                   MngStateChangeReason eReason)
            throws ReportingException, XlReportWriter.EndRequest {

        if (dispatcher!=null) {

            String sNewState = "";
            String sOldState = "";

            // Only states 0 to 3 have labels. Any other value leaves an empty string, which shows
            // as "" in the text.
            switch (iNewState) {
                case 0 : sNewState = Common.getStr("MngState.Normal"); break;
                case 1 : sNewState = Common.getStr("MngState.Locked"); break;
                case 2 : sNewState = Common.getStr("MngState.Unlocked"); break;
                case 3 : sNewState = Common.getStr("MngState.Unknown"); break;
                default: break;
            }

            switch (iOldState) {
                case 0 : sOldState = Common.getStr("MngState.Normal"); break;
                case 1 : sOldState = Common.getStr("MngState.Locked"); break;
                case 2 : sOldState = Common.getStr("MngState.Unlocked"); break;
                case 3 : sOldState = Common.getStr("MngState.Unknown"); break;
                default: break;
            }

            // An empty reason string picks the shorter form. For new 1, old 0 and reason "X" the
            // text is: part1 "<Locked label>" (X, part2 "<Normal label>").
            String reason = eReason.toString();
            String text = "";
            if (reason.length()>0)
                text = (mngStateChaPart1+" \""+sNewState+"\" ("+ reason+ ", "+mngStateChaPart2+" \""+sOldState+"\").");
            else
                text = (mngStateChaPart1+" \""+sNewState+"\" ("+mngStateChaPart2+" \""+sOldState+"\").");

            LogItem logItem = new LogItem();
            logItem.setDate(xDate);
            logItem.setFrameTs(frameTs);
            logItem.setAp(iDev);
            logItem.setEmp(iEmp);
            logItem.setText(text);

            dispatcher.onFormattedLog(logItem);
        }
    }

    /**
     * Passes the caller's text and attention flag through unchanged; no lookup or formatting
     * happens here.
     */
    @Override
    public void on2Text(Date xDate,
                        long frameTs, int iDev,
                        int iEmp, String sText,
                        boolean bAtt)
            throws ReportingException, XlReportWriter.EndRequest {

        if (dispatcher!=null) {

            LogItem logItem = new LogItem();
            logItem.setDate(xDate);
            logItem.setFrameTs(frameTs);
            logItem.setAp(iDev);
            logItem.setEmp(iEmp);
            logItem.setText(sText);
            logItem.setAtt(bAtt);

            dispatcher.onFormattedLog(logItem);
        }
    }

    /**
     * No frame timestamp is set on this item. The label is joined to the key string with no
     * separator, and CodeKeyDispFormat picks the key format from the key bytes.
     */
    @Override
    public void on2CardPresented(Date xDate, int iDev, int iEmp, Direction2 direction2, byte[] key) throws Exception {
        if (dispatcher!=null) {
            LogItem logItem = new LogItem();
            logItem.setDate(xDate);
            logItem.setAp(iDev);
            logItem.setEmp(iEmp);
            logItem.setDir(direction2);
            logItem.setKey(key);
            logItem.setText(cardPresented + CodeKeyDispFormat.detect(key).keyToString(key));
            dispatcher.onFormattedLog(logItem);
        }
    }

    /**
     * Same layout as card presentation, but with the QR label in front of the key string.
     */
    @Override
    public void on2QRPresented(Date xDate, int iDev, int iEmp, Direction2 direction2, byte[] key) throws Exception {
        if (dispatcher!=null) {
            LogItem logItem = new LogItem();
            logItem.setDate(xDate);
            logItem.setAp(iDev);
            logItem.setEmp(iEmp);
            logItem.setDir(direction2);
            logItem.setKey(key);
            logItem.setText(qrPresented + CodeKeyDispFormat.detect(key).keyToString(key));
            dispatcher.onFormattedLog(logItem);
        }
    }

    /**
     * Formats an AlkoDingo report. Event type 10 is worded from rawReport1, and every other type
     * is worded from eventType itself.
     */
    @Override
    public void on2AlkoDingoRawReport(Date xDate,
                                      long frameTs, int iDev,
                                      Direction2 eDir,
                                      int eventType, int value,
                                      int mult, int rawReport0,
                                      int rawReport1)
            throws ReportingException, XlReportWriter.EndRequest {

        if (dispatcher!=null) {

            String text = "";
            String alkoValue = "";
            // For type 10 the value columns are ignored, so the alko value stays empty.
            if (eventType == 10) {
                String eventText = alkobarrierEventTypeToText.get(rawReport1);
                if(eventText == null) {
                    // The "Other" resource is used as a format string, with rawReport1 as its
                    // single argument.
                    eventText = String.format(Common.getStr("logdb.formatter.alkodingo.eventType.10.Other"),
                            rawReport1);
                }

                text = (alkoDingoEventPrefix+" "+eventText);
            } else {
                String eventText = alkoDingoEventTypeToText.get(eventType);
                if(eventText == null) {
                    // Unlisted types, including 0 and anything above 9, show as "??? (event=N)".
                    eventText = String.format("??? (event=%d)", eventType);
                }

                text = (alkoDingoEventPrefix+" "+eventText);
                // Only types 7 and 8 carry a reading: value/100 times mult, divided by 10. E.g.
                // value 250 and mult 2 give 2.5 × 2 = 5.0, then 0.5, printed "0.50".
                if ((eventType==7) || (eventType==8)) {
                    double dValue = ((double) value)/100.0;
                    dValue *= mult;
                    dValue /= 10.0;
                    alkoValue = String.format("%.2f", dValue);
                }
            }

            LogItem logItem = new LogItem();
            logItem.setDate(xDate);
            logItem.setFrameTs(frameTs);
            logItem.setAp(iDev);
            logItem.setDir(eDir);
            logItem.setText(text);
            logItem.setAlkoValue(alkoValue);

            dispatcher.onFormattedLog(logItem);
        }
    }

    /**
     * The power flag picks the main label and hint, and a battery failure only appends an extra
     * phrase. Attention is set for both failure and recovery.
     */
    @Override
    public void on2VoltageStatus(Date xDate, long frameTs, int iDev, int iForwardCount, boolean isPowerFail, boolean isBatteryFail) throws ReportingException, XlReportWriter.EndRequest {
        if (dispatcher!=null) {
            LogItem logItem = new LogItem();
            logItem.setDate(xDate);
            logItem.setFrameTs(frameTs);
            logItem.setAp(iDev);
            String text = isPowerFail ? voltageStatusFail : voltageStatusNormal;
            // This phrase and the hints below are looked up on every call, unlike the labels read
            // in the constructor.
            if (isBatteryFail) text += " " + Common.getStr("logdb.formatter.voltageStatus.batteryFail");
            logItem.setText(text);
            logItem.setHint(isPowerFail ? Common.getStr("logdb.formatter.voltageStatus.1.Hint") : Common.getStr("logdb.formatter.voltageStatus.0.Hint"));
            logItem.setAtt(true);
            dispatcher.onFormattedLog(logItem);
        }
    }

    /**
     * Same pattern as the voltage status event, using the dcd label and hint pair chosen by the
     * power flag.
     */
    @Override
    public void on2DcdStatus(Date xDate, long frameTs, int iDev, int iForwardCount, boolean isPowerFail) throws ReportingException, XlReportWriter.EndRequest {
        if (dispatcher!=null) {
            LogItem logItem = new LogItem();
            logItem.setDate(xDate);
            logItem.setFrameTs(frameTs);
            logItem.setAp(iDev);
            String text = isPowerFail ? voltageDcdFail : voltageDcdNormal;
            logItem.setText(text);
            logItem.setHint(isPowerFail ? Common.getStr("logdb.formatter.dcdStatus.1.Hint") : Common.getStr("logdb.formatter.dcdStatus.0.Hint"));
            logItem.setAtt(true);
            dispatcher.onFormattedLog(logItem);
        }
    }

    /**
     * Same pattern again, with the battery flag choosing between the battery fail and normal label
     * and hint.
     */
    @Override
    public void on2BatStatus(Date xDate, long frameTs, int iDev, int iForwardCount, boolean isBatteryFail) throws ReportingException, XlReportWriter.EndRequest {
        if (dispatcher!=null) {
            LogItem logItem = new LogItem();
            logItem.setDate(xDate);
            logItem.setFrameTs(frameTs);
            logItem.setAp(iDev);
            String text = isBatteryFail ? voltageBatFail : voltageBatNormal;
            logItem.setText(text);
            logItem.setHint(isBatteryFail ? Common.getStr("logdb.formatter.batStatus.1.Hint") : Common.getStr("logdb.formatter.batStatus.0.Hint"));
            logItem.setAtt(true);
            dispatcher.onFormattedLog(logItem);
        }
    }

    /**
     * An aborted passage carries employee, key, direction and an optional alko reading, but no
     * attention flag.
     */
    @Override
    public void on2PassAborted(Date xDate, long frameTs, int iDev, Direction2 eDir, int alkoValue, int iEmp, byte[] bKey) throws ReportingException, XlReportWriter.EndRequest {
        if (dispatcher != null) {
            String alkoValueStr = "";
            // Negative means no reading; otherwise hundredths, e.g. 7 gives "0.07".
            if (alkoValue>=0) {
                double dValue = ((double) alkoValue)/100.00;
                alkoValueStr = String.format("%.2f", dValue);
            }

            LogItem logItem = new LogItem();
            logItem.setDate(xDate);
            logItem.setFrameTs(frameTs);
            logItem.setAp(iDev);
            logItem.setEmp(iEmp);
            logItem.setKey(bKey);
            logItem.setDir(eDir);
            logItem.setText(passAborted);
            logItem.setAlkoValue(alkoValueStr);
            logItem.setHint(passAbortedHint);
            dispatcher.onFormattedLog(logItem);
        }
    }

    /**
     * Formats a waiting-rule stage. Stage 6 is written as an alarm-line event, and every other
     * stage comes from the stage maps.
     */
    @Override
    public void on2WaitingRuleStage(Date xDate, final long frameTs, final int iDev, Direction2 eDir, int iEmp,
                                    byte[] bKey, int stage, int lineId)
            throws ReportingException, XlReportWriter.EndRequest {
        if (dispatcher == null) return;

        final String text;
        final String hint;

        // stage 6 is reported against an alarm line
        if (stage == 6) {
            // The line id is resolved to a name each time through the alarm data holder, so
            // renamed lines show their current name.
            String lineName = Database.getAlarmDataHolder().getLineNameById(lineId);
            String eventText = this.alarmWaitingRuleStage;
            text = Common.getStr(ALARM_FORMAT_LOCALE_KEY, lineName, eventText);
            hint = null;
        } else {
            // A stage missing from the maps, e.g. 8, gives null for both; the text then falls back
            // to "???" and no hint is set.
            text = waitingRuleStageToText.get(stage);
            hint = waitingRuleStageHintToText.get(stage);
        }

        LogItem logItem = new LogItem();
        logItem.setDate(xDate);
        logItem.setFrameTs(frameTs);
        logItem.setAp(iDev);
        logItem.setEmp(iEmp);
        logItem.setKey(bKey);
        logItem.setDir(eDir);
        logItem.setText(text != null ? text : "???");
        // The hint is set only when one exists, which excludes stage 6 and unknown stages.
        if (hint != null) {
            logItem.setHint(hint);
        }
        dispatcher.onFormattedLog(logItem);
    }

    @Override
    public void on2LockFail(Date xDate, long frameTs, int iDev, int type) throws ReportingException, XlReportWriter.EndRequest {
        if (dispatcher != null) {

            // Lock fail types 0 and 1 have labels; any other type is shown as "???". Attention is
            // always set.
            String typeStr = "???";
            if (type==0) typeStr = lockFailType0;
            if (type==1) typeStr = lockFailType1;

            LogItem logItem = new LogItem();
            logItem.setDate(xDate);
            logItem.setFrameTs(frameTs);
            logItem.setAp(iDev);
            logItem.setText(typeStr);
            logItem.setAtt(true);
            dispatcher.onFormattedLog(logItem);
        }
    }

    /**
     * Face verification failure sets attention, while the face identification event below sends
     * its fixed label without it.
     */
    @Override
    public void on2FaceVFailed(Date xDate, long frameTs, int iDev, Direction2 eDir, int iEmp) throws ReportingException, XlReportWriter.EndRequest {
        if (dispatcher != null) {
            LogItem logItem = new LogItem();
            logItem.setDate(xDate);
            logItem.setFrameTs(frameTs);
            logItem.setAp(iDev);
            logItem.setEmp(iEmp);
            logItem.setText(faceVFailed);
            logItem.setDir(eDir);
            logItem.setAtt(true);
            dispatcher.onFormattedLog(logItem);
        }
    }

    @Override
    public void on2FaceId(Date xDate, long frameTs, int iDev, Direction2 eDir, int iEmp) throws ReportingException, XlReportWriter.EndRequest {
        if (dispatcher != null) {
            LogItem logItem = new LogItem();
            logItem.setDate(xDate);
            logItem.setFrameTs(frameTs);
            logItem.setAp(iDev);
            logItem.setEmp(iEmp);
            logItem.setText(faceId);
            logItem.setDir(eDir);
            dispatcher.onFormattedLog(logItem);
        }
    }

    /**
     * Status picks the label and attention: 0 is normal with no attention, and 1 or 2 raise it.
     */
    @Override
    public void on2VoltageValue(Date xDate, long frameTs, int iDev, int iForwardCount, int iStatus, int iValue) throws ReportingException, XlReportWriter.EndRequest {
        if (dispatcher != null) {
            LogItem logItem = new LogItem();
            logItem.setDate(xDate);
            logItem.setFrameTs(frameTs);
            logItem.setAp(iDev);
            String text;
            if (iStatus==0) {
                text = voltageValue0;
                logItem.setAtt(false);
            } else if (iStatus==1) {
                text = voltageValue1;
                logItem.setAtt(true);
            } else if (iStatus==2) {
                text = voltageValue2;
                logItem.setAtt(true);
            } else {
                // Any other status ends the call without sending an item.
                return;
            }
            // A positive reading is appended in hundredths of a volt at one decimal, e.g. 1234
            // becomes 12.34, printed "12.3". Zero or negative readings leave only the status
            // label.
            if (iValue>0) {
                text = String.format("%s%s %.1f %s", text, voltageValue, iValue/100.0, voltageVolt);
            }
            logItem.setText(text);
            dispatcher.onFormattedLog(logItem);
        }
    }


    /**
     * Temperature arrives in tenths of a degree, e.g. 365 becomes "36.5". The text is the warning
     * label, the temperature word, the value and the unit, followed by a period.
     */
    @Override
    public void on2TemperatureWarning(Date xDate, long frameTs, int iDev, final Direction2 eDir, final int iEmp,
                                      int temperature, int threshold) throws Exception {
        if (dispatcher == null) return;
        LogItem logItem = new LogItem();
        logItem.setDate(xDate);
        logItem.setFrameTs(frameTs);
        logItem.setAp(iDev);
        logItem.setEmp(iEmp);
        logItem.setDir(eDir);
        logItem.setAtt(true);
        logItem.setText(String.format("%s %s %.1f %s.", temperatureWarning,
                this.temperature,
                temperature / 10.0f, celsius));
        logItem.setHint(temperatureWarningHint);
        dispatcher.onFormattedLog(logItem);
    }

    /**
     * Same layout and tenths scaling as the warning, but with the alert label and hint.
     */
    @Override
    public void on2TemperatureAlert(Date xDate, long frameTs, int iDev, final Direction2 eDir, final int iEmp,
                                      int temperature, int threshold) throws Exception {
        if (dispatcher == null) return;
        LogItem logItem = new LogItem();
        logItem.setDate(xDate);
        logItem.setFrameTs(frameTs);
        logItem.setAp(iDev);
        logItem.setEmp(iEmp);
        logItem.setDir(eDir);
        logItem.setAtt(true);
        logItem.setText(String.format("%s %s %.1f %s.", temperatureAlert,
                this.temperature, temperature / 10.0f, celsius));
        logItem.setHint(temperatureAlertHint);
        dispatcher.onFormattedLog(logItem);
    }


    /**
     * Same layout as the warning, but with attention cleared, since the reading is back within
     * range.
     */
    @Override
    public void on2TemperatureFine(Date xDate, long frameTs, int iDev, final Direction2 eDir, final int iEmp,
                                    int temperature, int warningThreshold, int alertThreshold) throws Exception {
        if (dispatcher == null) return;
        LogItem logItem = new LogItem();
        logItem.setDate(xDate);
        logItem.setFrameTs(frameTs);
        logItem.setAp(iDev);
        logItem.setEmp(iEmp);
        logItem.setDir(eDir);
        logItem.setAtt(false);
        logItem.setText(String.format("%s %s %.1f %s.", temperatureFine,
                this.temperature, temperature / 10.0f, celsius));
        logItem.setHint(temperatureFineHint);
        dispatcher.onFormattedLog(logItem);
    }

    /**
     * The mask and temperature verification events below each pair a fixed label with its hint.
     * Only mask success clears attention.
     */
    @Override
    public void on2MaskVFailed(Date xDate, long frameTs, int iDev, final Direction2 eDir, final int iEmp) throws Exception {
        if (dispatcher == null) return;
        LogItem logItem = new LogItem();
        logItem.setDate(xDate);
        logItem.setFrameTs(frameTs);
        logItem.setAp(iDev);
        logItem.setEmp(iEmp);
        logItem.setDir(eDir);
        logItem.setAtt(true);
        logItem.setText(maskVFailed);
        logItem.setHint(maskVFailedHint);
        dispatcher.onFormattedLog(logItem);
    }

    @Override
    public void on2MaskVSuccess(Date xDate, long frameTs, int iDev, final Direction2 eDir, final int iEmp) throws Exception {
        if (dispatcher == null) return;
        LogItem logItem = new LogItem();
        logItem.setDate(xDate);
        logItem.setFrameTs(frameTs);
        logItem.setAp(iDev);
        logItem.setEmp(iEmp);
        logItem.setDir(eDir);
        logItem.setAtt(false);
        logItem.setText(maskVSuccess);
        logItem.setHint(maskVSuccessHint);
        dispatcher.onFormattedLog(logItem);
    }

    @Override
    public void on2TempVFailed(Date xDate, long frameTs, int iDev, final Direction2 eDir, final int iEmp) throws Exception {
        if (dispatcher == null) return;
        LogItem logItem = new LogItem();
        logItem.setDate(xDate);
        logItem.setFrameTs(frameTs);
        logItem.setAp(iDev);
        logItem.setEmp(iEmp);
        logItem.setDir(eDir);
        logItem.setAtt(true);
        logItem.setText(tempVFailed);
        logItem.setHint(tempVFailedHint);
        dispatcher.onFormattedLog(logItem);
    }

    /**
     * BootUpReason.getReasonByCode returning null is shown as "UNSUPPORTED CODE" next to the raw
     * number. The text is fixed English and is not read through Common.getStr.
     */
    @Override
    public void onBootUp(Date xDate, long frameTs, int iDev, int reason) throws Exception {
        if (dispatcher == null) return;
        BootUpReason bootUpReason = BootUpReason.getReasonByCode(reason);
        LogItem logItem = new LogItem();
        logItem.setDate(xDate);
        logItem.setFrameTs(frameTs);
        logItem.setAp(iDev);
        logItem.setAtt(true);
        logItem.setText(String.format("Got boot up event. Reason: %d (%s)", reason, bootUpReason != null ? bootUpReason.name() : "UNSUPPORTED CODE"));
        dispatcher.onFormattedLog(logItem);
    }

    @Override
    public void onBioSmartEvent(Date xDate, long frameTs, int iDev, final Direction2 eDir, final int iEmp, int eventCode, int temperature) throws Exception {
        if (dispatcher == null) return;
        // Unknown event codes are only written to the application log, with temperature scaled
        // from tenths, and no item is sent to the dispatcher.
        if (!BioSmartEvents.get().isKnownEvent(eventCode)) {
            Common.log(String.format("got unknown BioSmart event. apId=%d, dir=%s, empId=%d, eventCode=%d, temperature=%.1f",
                    iDev, eDir.name(), iEmp, eventCode, (double) temperature / 10.0));
            return;
        }
        LogItem logItem = new LogItem();
        logItem.setDate(xDate);
        logItem.setFrameTs(frameTs);
        logItem.setAp(iDev);
        logItem.setEmp(iEmp);
        logItem.setDir(eDir);
        // BioSmartEvents decides attention, text and hint from the event code. The temperature is
        // passed on so the description can include it.
        logItem.setAtt(BioSmartEvents.get().isAlertEvent(eventCode));
        logItem.setText(BioSmartEvents.get().getEventDescription(eventCode, temperature));
        logItem.setHint(BioSmartEvents.get().getEventHint(eventCode));
        dispatcher.onFormattedLog(logItem);
    }

    @Override
    public void onZkTecoEvent(Date xDate, long frameTs, int iDev, Direction2 eDir, final int iEmp, int eventType, int eventSubtype, int temperature) throws Exception {
        if (dispatcher == null) return;
        // A ZkTeco event is identified by the type and subtype pair. Unknown pairs are logged and
        // dropped, as in the BioSmart handler.
        if (!ZkTecoEvents.get().isKnownEvent(eventType, eventSubtype)) {
            Common.log(String.format("got unknown ZkTeco event. apId=%d, dir=%s, empId=%d, eventType=%d, eventSubtype=%d, temperature=%.1f",
                    iDev, eDir.name(), iEmp, eventType, eventSubtype, (double) temperature / 10.0));
            return;
        }
        LogItem logItem = new LogItem();
        logItem.setDate(xDate);
        logItem.setFrameTs(frameTs);
        logItem.setAp(iDev);
        logItem.setEmp(iEmp);
        logItem.setDir(eDir);
        logItem.setAtt(ZkTecoEvents.get().isAlertEvent(eventType, eventSubtype));
        logItem.setText(ZkTecoEvents.get().getEventDescription(eventType, eventSubtype, temperature));
        logItem.setHint(ZkTecoEvents.get().getEventHint(eventType, eventSubtype));
        dispatcher.onFormattedLog(logItem);
    }

    /**
     * The attention flag and the event text both come from an AlarmLineState built from the new
     * state. The item also records the alarm line id.
     */
    @Override
    public void on2AlarmLineStatusEvent(@NonNull Date date, final long frameTs, int ap, int emp, int lineId, int oldState, int newState) throws Exception {
        if (dispatcher == null) return;
        // As in the stage-6 case, the line name is resolved on every call and combined with the
        // event text through the shared alarm format.
        String lineName = Database.getAlarmDataHolder().getLineNameById(lineId);
        AlarmLineState state = new AlarmLineState(newState);
        String eventText = state.getStateName();
        boolean stateAttention = state.isAttention();

        LogItem logItem = new LogItem();
        logItem.setDate(date);
        logItem.setFrameTs(frameTs);
        logItem.setAp(ap);
        logItem.setEmp(emp);
        logItem.setLine(lineId);
        logItem.setAtt(stateAttention);
        logItem.setText(Common.getStr(ALARM_FORMAT_LOCALE_KEY, lineName, eventText));

        dispatcher.onFormattedLog(logItem);
    }

    /**
     * Every alarm deny is flagged for attention. The reason selects a text from the ten codes
     * filled in the constructor.
     */
    @Override
    public void on2AlarmLineDenyEvent(@NonNull Date date, final long frameTs, int ap, int emp, int lineId, int reason) throws Exception {
        if (dispatcher == null) return;
        String lineName = Database.getAlarmDataHolder().getLineNameById(lineId);
        String eventText = alarmDenyReasonToText.get(reason);

        LogItem logItem = new LogItem();
        logItem.setDate(date);
        logItem.setFrameTs(frameTs);
        logItem.setAp(ap);
        logItem.setEmp(emp);
        logItem.setLine(lineId);
        logItem.setAtt(true);
        logItem.setText(Common.getStr(ALARM_FORMAT_LOCALE_KEY, lineName, eventText));

        dispatcher.onFormattedLog(logItem);
    }

    /**
     * The reason's toString is used directly as the text, with attention always set and no hint.
     */
    @Override
    public void onAPModeDenyEvent(@NonNull Date date, final long frameTs, int ap, int emp,
                                  APModeDenyReason reason) throws Exception {
        if (dispatcher == null) return;

        LogItem logItem = new LogItem();
        logItem.setDate(date);
        logItem.setFrameTs(frameTs);
        logItem.setAp(ap);
        logItem.setEmp(emp);
        logItem.setAtt(true);
        logItem.setText(reason.toString());

        dispatcher.onFormattedLog(logItem);
    }
}
