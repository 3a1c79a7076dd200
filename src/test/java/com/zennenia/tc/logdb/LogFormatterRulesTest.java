package com.zennenia.tc.logdb;

import com.zennenia.tc.Common;

import org.junit.jupiter.api.Test;

import java.util.Date;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * How a decoded log record becomes the text line that monitoring and the archive show
 * (LogFormatter through the one-place dispatcher that MonitoringPanel and the tabs use), and how
 * the version-1 codes map onto the version-2 ones. Localized parts are compared through
 * Common.getStr, so the tests hold with or without the string table loaded.
 */
class LogFormatterRulesTest
{
    /**
     * clear() runs before each call so that isDataAvail and getLogItem reflect only that call.
     */
    private final LogFormatterInPlace formatter = new LogFormatterInPlace();
    /**
     * A fixed time, so getDate can be compared exactly.
     */
    private final Date time = new Date(1_700_000_000_000L);

    @Test
    void deniedPassBecomesAnAttentionLineWithItsReasonAndAlcoholValue() throws Exception
    {
        formatter.clear();
        // Reason 99 has no text and shows as "??? (reason=99)". The value 45 is shown as 0.45.
        formatter.on2PassDeny2(time, 0L, 5, LogEventDispatcher.Direction2.IN, 99, 45, 12, null);

        assertTrue(formatter.isDataAvail());
        LogItem item = formatter.getLogItem();
        assertEquals("??? (reason=99)", item.getText());
        // The replace makes the check hold whatever the locale's decimal separator is.
        assertEquals("0.45", item.getAlkoValue().replace(',', '.'));
        assertTrue(item.getAtt());
        assertEquals(5, item.getAp());
        assertEquals(12, item.getEmp());
        assertEquals(LogEventDispatcher.Direction2.IN, item.getDir());
        assertEquals(time, item.getDate());
    }

    @Test
    void onlyPassReasonZeroDrawsAttention() throws Exception
    {
        formatter.clear();
        // Reason 0 draws attention, and an alcohol value of -1 gives an empty string, not a
        // number.
        formatter.on2PassDetected2(time, 0L, 1, LogEventDispatcher.Direction2.OUT, 0, -1, 3, null);
        assertTrue(formatter.getLogItem().getAtt());
        assertEquals("", formatter.getLogItem().getAlkoValue());

        formatter.clear();
        formatter.on2PassDetected2(time, 0L, 1, LogEventDispatcher.Direction2.OUT, 5, -1, 3, null);
        assertFalse(formatter.getLogItem().getAtt());
    }

    @Test
    void voltageValueOfAnUnknownStatusIsDropped() throws Exception
    {
        formatter.clear();
        // The call ending 3, 1230 yields no item, while the one ending 0, 0 yields the
        // voltageValue.0 line.
        formatter.on2VoltageValue(time, 0L, 1, 0, 3, 1230);
        assertFalse(formatter.isDataAvail());

        formatter.on2VoltageValue(time, 0L, 1, 0, 0, 0);
        assertTrue(formatter.isDataAvail());
        assertFalse(formatter.getLogItem().getAtt());
        assertEquals(Common.getStr("logdb.formatter.voltageValue.0"), formatter.getLogItem().getText());
    }

    @Test
    void unknownLockFailTypeIsShownAsUnknownButStillAlarms() throws Exception
    {
        formatter.clear();
        // Type 2 has no text, but the line is still marked for attention.
        formatter.on2LockFail(time, 0L, 1, 2);
        assertEquals("???", formatter.getLogItem().getText());
        assertTrue(formatter.getLogItem().getAtt());
    }

    @Test
    void licencePlateLineNamesTheDirectionOnlyForCodesOneAndTwo() throws Exception
    {
        formatter.clear();
        // The direction comes from the code, not from the Direction2 argument N: code 2 takes the
        // key dir.1.
        formatter.on2NumberDetected(time, 0L, 1, LogEventDispatcher.Direction2.N, 2, "A123BC");
        String detected = Common.getStr("logdb.formatter.lpr.numberDetected");
        assertEquals(detected + " A123BC. " + Common.getStr("logdb.formatter.lpr.dir.1"),
                formatter.getLogItem().getText());

        formatter.clear();
        // Code 7 is outside 1 and 2, so the line ends after the plate with no direction.
        formatter.on2NumberDetected(time, 0L, 1, LogEventDispatcher.Direction2.N, 7, "A123BC");
        assertEquals(detected + " A123BC.", formatter.getLogItem().getText());
    }

    @Test
    void versionOneCodesMapOntoVersionTwo()
    {
        assertEquals(LogEventDispatcher2.Direction2.IN,
                LogEventDispatcher2.Direction2.getByDirection1(LogEventDispatcher.Direction.DIRECTION_IN));
        assertEquals(LogEventDispatcher2.Direction2.N,
                LogEventDispatcher2.Direction2.getByDirection1(LogEventDispatcher.Direction.DIRECTION_UNKNOWN));
        // Version-1 reasons do not map by name: passback becomes MASK and wrong reader becomes
        // RULEDENY.
        assertEquals(LogEventDispatcher2.DenyReason2.MASK,
                LogEventDispatcher2.DenyReason2.getByReason1(LogEventDispatcher.Reason.REASON_PASSBACK));
        assertEquals(LogEventDispatcher2.DenyReason2.RULEDENY,
                LogEventDispatcher2.DenyReason2.getByReason1(LogEventDispatcher.Reason.REASON_WRONG_READER));
        // RULE_ALLOWS has no version-2 reason of its own and falls to UNKNOWN.
        assertEquals(LogEventDispatcher2.DenyReason2.UNKNOWN,
                LogEventDispatcher2.DenyReason2.getByReason1(LogEventDispatcher.Reason.REASON_RULE_ALLOWS));
    }
}
