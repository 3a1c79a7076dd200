/*
 * Declares the callback contract for decoded log events, together with enums that turn raw integer
 * codes from those events into typed values. Most callbacks receive the event date, a frame
 * timestamp, the numeric access point or device id and event-specific fields such as direction,
 * employee id and key bytes. Every callback is declared to throw Exception, so dispatching code
 * must handle any failure. The enums follow one pattern: a static getByCode maps known codes and
 * falls back to a default constant for anything else, and toString or toReportStr supplies fixed
 * or localized text through Common.getStr.
 */
package com.zennenia.tc.logdb;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.entities.Event;

import java.util.Date;

import org.jspecify.annotations.NonNull;

@SuppressWarnings({"squid:S00115","squid:S1214", "squid:S1448", "squid:S1133", "squid:S1874", "squid:S1124"})
public interface LogEventDispatcher {


    // Pass direction with a stable numeric code: N is 0, OUT 1, IN 2 and X 3. toString gives fixed
    // English text, while toReportStr looks up localized text under the report.fw.dir keys.
    enum Direction2 {
        N {
            @Override
            public final String toString() {
                return "n/a";
            }

            @Override
            public String toReportStr() {
                return Common.getStr("report.fw.dir.n");
            }

            @Override
            public int getCode() {
                return 0;
            }
        },
        OUT {
            @Override
            public final String toString() {
                return "out";
            }

            @Override
            public String toReportStr() {
                return Common.getStr("report.fw.dir.out");
            }

            @Override
            public int getCode() {
                return 1;
            }
        },
        IN {
            @Override
            public final String toString() {
                return "in";
            }

            @Override
            public String toReportStr() {
                return Common.getStr("report.fw.dir.in");
            }

            @Override
            public int getCode() {
                return 2;
            }
        },
        X {
            @Override
            public final String toString() {
                return "unknown";
            }

            @Override
            public String toReportStr() {
                return Common.getStr("report.fw.dir.x");
            }

            @Override
            public int getCode() {
                return 3;
            }
        };

        /**
         * Each constant must implement both abstract methods. A new constant must also be added to
         * getByCode, which does not derive codes from getCode.
         */
        public abstract String toReportStr();

        public abstract int getCode();

        /**
         * Maps codes 0 to 3 back to their constants. Any other value, for example -1 or 7, yields
         * N rather than X, so unknown codes read as not applicable.
         */
        public static Direction2 getByCode(int iCode) {
            if (iCode == 0) {
                return N;
            }

            if (iCode == 1) {
                return OUT;
            }

            if (iCode == 2) {
                return IN;
            }

            if (iCode == 3) {
                return X;
            }

            return N;
        }

        /**
         * Compares against name(), not toString, so "IN" matches IN but "in" does not. An
         * unmatched or null name returns N, because equals with a null argument is false.
         */
        public static Direction2 getByName(String name) {
            for (Direction2 dir : Direction2.values()) {
                if (dir.name().equals(name)) {
                    return dir;
                }
            }

            return N;
        }
    }

    // Device action decoded from a code equal to the constant's position: 0 UNKNOWN, 1 CLOSE, 2
    // OPEN, 3 UNKNOWN_MOVE. There is no getCode, so the reverse mapping is only available through
    // ordinal().
    enum DevAction {
        UNKNOWN {
            @Override
            public final String toString() {
                return "n/a";
            }
        }, CLOSE {
            @Override
            public final String toString() {
                return "close";
            }
        }, OPEN {
            @Override
            public final String toString() {
                return "open";
            }
        }, UNKNOWN_MOVE {
            @Override
            public final String toString() {
                return "unknown mode";
            }
        };

        /**
         * Codes outside 0 to 3 fall back to UNKNOWN.
         */
        public static DevAction getByCode(int iCode) {
            if (iCode == 0) {
                return UNKNOWN;
            }

            if (iCode == 1) {
                return CLOSE;
            }

            if (iCode == 2) {
                return OPEN;
            }

            if (iCode == 3) {
                return UNKNOWN_MOVE;
            }

            return UNKNOWN;
        }
    }

    // Codes 1 to 7 map to the constant with the same ordinal; 0 and any other value map to
    // UNKNOWN.
    enum MngStateChangeReason {
        UNKNOWN, FIRE, LI, DREAD, SERVER, SCHEDULE, PIN, PIN_AND_KEY;

        public static MngStateChangeReason getByCode(int code) {
            if (code == 1) {
                return FIRE;
            }

            if (code == 2) {
                return LI;
            }

            if (code == 3) {
                return DREAD;
            }

            if (code == 4) {
                return SERVER;
            }

            if (code == 5) {
                return SCHEDULE;
            }

            if (code == 6) {
                return PIN;
            }

            if (code == 7) {
                return PIN_AND_KEY;
            }

            return UNKNOWN;
        }

        /**
         * UNKNOWN renders as an empty string, so it adds nothing to formatted text. Other
         * constants resolve a localized string from a key built from the name, for example
         * MngStateChangeReason.FIRE.
         */
        @Override
        public String toString() {
            if (this == UNKNOWN) {
                return "";
            }

            return Common.getStr("MngStateChangeReason." + name());
        }
    }

    // Codes are not contiguous. 0x1 to 0x4 map to the four reasons after UNKNOWN, and 0x10 to 0x12
    // (16 to 18) map to the AP_MODE constants, so for the last three ordinal() does not equal the
    // code.
    enum APModeDenyReason {
        UNKNOWN,
        READER_CHANNEL_NOT_IDLE,
        WRONG_PIN,
        NOT_ALLOWED,
        WAITING_KEY_TIMEOUT,
        AP_MODE_NORMAL,
        AP_MODE_LOCKED,
        AP_MODE_UNLOCKED;

        /**
         * Any code not listed becomes UNKNOWN, including 0 and the gap from 5 to 15.
         */
        public static APModeDenyReason getByCode(int code) {
            APModeDenyReason reason;
            switch (code) {
                case 0x1:
                    reason = APModeDenyReason.READER_CHANNEL_NOT_IDLE;
                    break;
                case 0x2:
                    reason = APModeDenyReason.WRONG_PIN;
                    break;
                case 0x3:
                    reason = APModeDenyReason.NOT_ALLOWED;
                    break;
                case 0x4:
                    reason = APModeDenyReason.WAITING_KEY_TIMEOUT;
                    break;
                case 0x10:
                    reason = APModeDenyReason.AP_MODE_NORMAL;
                    break;
                case 0x11:
                    reason = APModeDenyReason.AP_MODE_LOCKED;
                    break;
                case 0x12:
                    reason = APModeDenyReason.AP_MODE_UNLOCKED;
                    break;
                default:
                    reason = APModeDenyReason.UNKNOWN;
                    break;
            }
            return reason;
        }

        /**
         * Uses the same convention as MngStateChangeReason: an empty string for UNKNOWN, otherwise
         * a localized string keyed by APModeDenyReason plus the name.
         */
        @Override
        public String toString() {
            return (this == UNKNOWN) ? "" : Common.getStr("APModeDenyReason." + name());
        }
    }

    // Version-1 log event values, still taken by LogEventDispatcher2 (which maps them onto
    // Direction2 and DenyReason2).
    enum DevState { OFFLINE, ONLINE }

    enum DevStateExt { NORMAL, LOCKED, UNLOCKED }

    enum Direction { DIRECTION_UNKNOWN, DIRECTION_OUT, DIRECTION_IN }

    enum Reason {
        REASON_RULE_ALLOWS,
        REASON_UNKNOWN_KEY,
        REASON_NO_DEV_ACCESS,
        REASON_NO_ALLOWING_RULES,
        REASON_PASSBACK,
        REASON_WRONG_READER,
        REASON_TEST_MODE
    }

    // Plain query with no event data; LogEventAdapter's implementation always answers false.
    boolean isOverLimit();

    // Receives an already built Event entity rather than decoded fields, unlike the other
    // callbacks.
    void on2Event(Event event) throws Exception;

    void on2Trace(Date xDate, long frameTs, int ap, int iTraceId0, int iTraceId1, int iPayloadLen, int iPayloadTarget0, int iPayloadTarget1, int iWithPayload) throws Exception;

    // Pass detection and pass denial carry the raw reason and subreason as ints rather than an
    // enum, so each implementation decides how to interpret them.
    void on2PassDetected2(Date xDate, long frameTs, int ap, Direction2 eDir, int eReason, int iSubreason, int iEmp, byte[] bKey) throws Exception;

    void on2PassDeny2(Date xDate, long frameTs, int ap, Direction2 eDir, int eReason, int iSubreason, int iEmp, byte[] bKey) throws Exception;

    void on2FireUnlockBegin(Date xDate, long frameTs, int ap) throws Exception;

    void on2FireUnlockEnd(Date xDate, long frameTs, int ap) throws Exception;

    void on2BoxOpened(Date xDate, long frameTs, int ap, int iForwardCount) throws Exception;

    void on2BoxClosed(Date xDate, long frameTs, int ap, int iForwardCount) throws Exception;

    void on2ApOnlineStatus(Date xDate, long frameTs, int ap, boolean bOnline) throws Exception;

    void on2DevAction(Date xDate, long frameTs, int ap, Direction2 eDir, DevAction eDevAction, int iEmp, byte[] bKey) throws Exception;

    void on2PassAllowed(Date xDate, long frameTs, int ap, Direction2 eDir, int iEmp, byte[] bKey) throws Exception;

    void on2DoorHoldBegin(Date xDate, long frameTs, int ap) throws Exception;

    void on2DoorHoldEnd(Date xDate, long frameTs, int ap) throws Exception;

    void on2NumberDetected(Date xDate, long frameTs, int ap, Direction2 eDir, int iLprDirCode, String sNumber) throws Exception;

    // The old and new states arrive as raw ints, while the reason is the decoded
    // MngStateChangeReason, whose UNKNOWN prints as an empty string.
    void on2MngStateChanged(Date xDate, long frameTs, int ap, int iEmp, int iOldState, int iNewState, MngStateChangeReason reason) throws Exception;

    void on2Text(Date xDate, long frameTs, int ap, int iEmp, String sText, boolean bAtt) throws Exception;

    // Card and QR presentation carry only the date, device id, employee id, direction and key
    // bytes, with no frame timestamp.
    void on2CardPresented(Date xDate, int iDev, int iEmp, Direction2 eDir, byte[] key) throws Exception;

    void on2AlkoDingoRawReport(Date xDate, long frameTs, int ap, Direction2 eDir, int bFinal, int iValue, int iCookie, int iHash, int iRaw1) throws Exception;

    void on2VoltageStatus(Date xDate, long frameTs, int ap, int iForwardCount, boolean bPowerFail, boolean bBatmonFail) throws Exception;

    void on2DcdStatus(Date xDate, long frameTs, int ap, int iForwardCount, boolean bPowerFail) throws Exception;

    void on2BatStatus(Date xDate, long frameTs, int ap, int iForwardCount, boolean bBatmonFail) throws Exception;


    void on2PassAborted(Date xDate, long frameTs, int iDev, Direction2 eDir, int alkoValue, int iEmp, byte[] bKey) throws Exception;

    void on2WaitingRuleStage(Date xDate, long frameTs, int ap, LogEventDispatcher.Direction2 eDir, int iEmp, byte[] bKey, int stage, int lineId) throws Exception;



    void on2LockFail(Date date, long frameTs, int ap, int lockIndex) throws Exception;

    void on2FaceVFailed(Date xDate, long frameTs, int ap, Direction2 eDir, int iEmp) throws Exception;

    void on2FaceId(Date xDate, long frameTs, int ap, Direction2 eDir, int iEmp) throws Exception;

    void on2VoltageValue(Date xDate, long frameTs, int ap, int iForwardCount, int iStatus, int iValue) throws Exception;

    void on2TemperatureWarning(Date xDate, long frameTs, int ap, Direction2 eDir, int iEmp, int tempCelsius, int warningTemp) throws Exception;

    void on2TemperatureAlert(Date xDate, long frameTs, int ap, Direction2 eDir, int iEmp, int tempCelsius, int alertTemp) throws Exception;

    void on2TemperatureFine(Date xDate, long frameTs, int ap, Direction2 eDir, int iEmp, int tempCelsius, int warningTemp, int alertTemp) throws Exception;

    void on2MaskVFailed(Date xDate, long frameTs, int ap, Direction2 eDir, int iEmp) throws Exception;

    void on2MaskVSuccess(Date xDate, long frameTs, int ap, Direction2 eDir, int iEmp) throws Exception;

    void on2TempVFailed(Date xDate, long frameTs, int ap, Direction2 eDir, int iEmp) throws Exception;

    void onBootUp(Date xDate, long frameTs, int ap, int iStartupFlags) throws Exception;

    void onBioSmartEvent(Date xDate, long frameTs, int ap, Direction2 eDir, int iEmp, int type, int data) throws Exception;

    void onZkTecoEvent(Date xDate, long frameTs, int ap, Direction2 eDir, int iEmp, int type, int data, int temperature) throws Exception;

    // The alarm-line and AP-mode callbacks declare their date @NonNull; the other callbacks carry
    // no such annotation on their date.
    void on2AlarmLineStatusEvent(@NonNull Date date, long frameTs, int ap, int emp, int line, int oldValue, int value) throws Exception;

    void on2AlarmLineDenyEvent(@NonNull Date date, long frameTs, int ap, int emp, int line, int reason) throws Exception;

    // The reason arrives already decoded as APModeDenyReason, whose getByCode maps unlisted codes
    // to UNKNOWN.
    void onAPModeDenyEvent(@NonNull Date date, long frameTs, int ap, int emp, APModeDenyReason reason) throws Exception;

    void on2QRPresented(Date date, int ap, int emp, Direction2 eDir, byte[] key) throws Exception;
}
