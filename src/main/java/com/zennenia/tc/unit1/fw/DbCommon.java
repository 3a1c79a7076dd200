/*
 * Packs a day time range, whose two ends are given as minutes, into four bytes of unit memory, or
 * fills those four bytes with 255.
 */
package com.zennenia.tc.unit1.fw;

import com.zennenia.tc.rules.DayTimeRange;

public class DbCommon {

    public static boolean DEBUG_EXPTIME = false;

    public static void writeDayTimeRangeToMemory(
            DayTimeRange xRange,
            UnitMemory xMemory, int iAddr) throws UnitMemory.UnitMemoryException {
        int iTime1 = xRange.get1().get();
        int iTime2 = xRange.get2().get();

        // Splits each minute count into hour and minute; for example, 585 gives hour 9 and minute
        // 45.
        int iHour1 = iTime1 / 60;
        int iMinute1 = iTime1 - iHour1 * 60;
        int iHour2 = iTime2 / 60;
        int iMinute2 = iTime2 - iHour2 * 60;

        xMemory.setByte(iAddr + 0, 0);
        // Bytes 1 to 3 hold hour1, a 6-bit minute1, a 5-bit hour2 split 3+2 across bytes 2 and 3,
        // and a 6-bit minute2, packed end to end.
        xMemory.setByte(iAddr + 1,
                (iHour1 << 1) | ((iMinute1 >> 5) & 1));
        xMemory.setByte(iAddr + 2,
                ((iMinute1 << 3) & 0xf8) | ((iHour2 >> 2) & 7));
        xMemory.setByte(iAddr + 3,
                ((iHour2 << 6) & 0xc0) | iMinute2);
    }

    public static void writeFfDayTimeRangeToMemory(
            UnitMemory xMemory, int iAddr) throws UnitMemory.UnitMemoryException {
        xMemory.setByte(iAddr + 0, 255);
        xMemory.setByte(iAddr + 1, 255);
        xMemory.setByte(iAddr + 2, 255);
        xMemory.setByte(iAddr + 3, 255);        
    }
}
