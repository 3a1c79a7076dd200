/*
 * Describes one condition: validity dates, three packed flag bytes, and lists of regular and
 * special days, turned by getBytes into one controller record. Setters and getters pack or read
 * bit fields in flags, flags2 and flags3 without touching neighbouring bits. getBytes first runs
 * generateIntervalMap, which numbers every interval of the days in one flat sequence and appends a
 * terminator. It then writes a 14-byte header, the day records and the 4-byte interval records, in
 * that order.
 */
package com.zennenia.tc.devel.fastcond.fastcondcontrollermirror.condfile;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

public class CondDesc extends CondData {
    /**
     * Two-bit policy codes stored in flags3; each value 0–3 has a constant, so decoding two bits
     * never yields null.
     */
    public enum ExtPoliticType {
        EQUAL_MAIN(0),
        COLLECTION_PERMITS(1),
        REG_PASS_INNOPORTUNE_TIME(2),
        MAIN_ONLY(3);
        private int val;

        ExtPoliticType(int val) {
            this.val = val;
        }

        public int getValue() {
            return val;
        }

        /**
         * Linear scan over the constants; any value without a constant, such as 4, gives null.
         */
        public static ExtPoliticType getByValue(int value) {
            for (ExtPoliticType type : ExtPoliticType.values()) {
                if (type.val == value) {
                    return type;
                }
            }
            return null;
        }
    }

    private int idInBD;
    private Date startDate;
    private Date endDate;
    /**
     * Bits 0–3 hold the priority, bit 4 the start-date action and bit 5 the end-date action; bits
     * 6–7 are not set by this class.
     */
    private byte flags;
    /**
     * Bits 0–3 hold one flag per AP index 0–3, bit 4 enter with sanction and bit 5 exit with
     * sanction.
     */
    private byte flags2;
    /**
     * Bits 0–1 hold the exit policy and bits 2–3 the enter policy.
     */
    private byte flags3;
    private Vector<RegDayDesc> regDays = new Vector<RegDayDesc>();
    private Vector<SpecDayDesc> specDays = new Vector<SpecDayDesc>();
    /**
     * Rebuilt on every getBytes call; holds the same IntervalDesc objects the days hold, plus a
     * trailing terminator.
     */
    private Vector<IntervalDesc> intervalDesc = new Vector<IntervalDesc>();

    public CondDesc() {
        idInBD = -1;
    }

    public void setIdInBD(int id) {
        idInBD = id;
    }

    public int getIdInBD() {
        return idInBD;
    }

    public void setStartDate(Date date) {
        this.startDate = date;
    }

    public void setEndDate(Date date) {
        this.endDate = date;
    }

    public void setCondPriority(byte priority) {
        // Clearing the low four bits first makes the addition act like an OR; the priority is cut
        // to four bits, so 18 is stored as 2.
        flags &= ~0xF;
        flags += priority & 0xF;
    }

    public void setStartDateAction(boolean StartAction) {
        flags &= ~0x10;
        if (StartAction) {
            flags |= 0x10;
        }
    }

    public void setEndDateAction(boolean EndAction) {
        flags &= ~0x20;
        if (EndAction) {
            flags |= 0x20;
        }
    }

    public void setCondApplicableToAp(int ap, boolean applicable) {
        // Only bits 0–3 of flags2 hold AP flags, so other AP numbers change nothing.
        if (ap < 0 || ap > 3) {
            return;
        }
        flags2 &= ~(0x01 << ap);
        if (applicable) {
            flags2 |= (0x01 << ap);
        }
    }

    public void setEnterWithSanction(boolean withSanction) {
        flags2 &= ~0x10;
        if (withSanction) {
            flags2 |= 0x10;
        }
    }

    public void setExitWithSanction(boolean withSanction) {
        flags2 &= ~0x20;
        if (withSanction) {
            flags2 |= 0x20;
        }
    }

    public void setExtPoliticToExit(ExtPoliticType politicType) {
        // The enum value is 0–3, so it fills exactly the two bits just cleared.
        flags3 &= ~0x3;
        flags3 |= politicType.getValue();
    }

    public void setExtPoliticToEnter(ExtPoliticType politicType) {
        flags3 &= ~0xC;
        // Shifted by two into bits 2–3 so the exit policy in bits 0–1 is kept.
        flags3 |= politicType.getValue() << 2;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public byte getCondPriority() {
        return (byte) (flags & 0xF);
    }

    public boolean getStartDateAction() {
        return (flags & 0x10) != 0;
    }

    public boolean getEndDateAction() {
        return (flags & 0x20) != 0;
    }

    public boolean getCondApplicableToAp(int ap) {
        // Out-of-range indices report false instead of reading an unrelated bit.
        if (ap < 0 || ap > 3) {
            return false;
        }
        return (flags2 & (0x01 << ap)) != 0;
    }

    public boolean getEnterWithSanction() {
        return (flags2 & 0x10) != 0;
    }

    public boolean getExitWithSanction() {
        return (flags2 & 0x20) != 0;
    }

    public ExtPoliticType getExtPoliticToExit() {
        return ExtPoliticType.getByValue(flags3 & 0x3);
    }

    public ExtPoliticType getExtPoliticToEnter() {
        // Masking before the shift keeps only bits 2–3, giving a value 0–3.
        return ExtPoliticType.getByValue((flags3 & 0xC) >> 2);
    }

    /**
     * Numbers the intervals of all regular days, then all special days, from 0 upwards, and stamps
     * each with a day marker that flips after every day that has intervals, so neighbouring days
     * differ; days with no intervals get no numbers and do not flip the marker. Example: regular
     * days holding 2, 0 and 1 intervals give pointers 0 and 1 with marker true, then pointer 2
     * with marker false. The IntervalDesc objects are changed in place, so the days see the same
     * pointers.
     */
    private void generateIntervalMap() {
        short intervalPtr = 0;
        boolean dayMarker = true;
        intervalDesc = new Vector<IntervalDesc>();
        for (int i = 0; i < regDays.size(); i++) {
            if (regDays.get(i).getIntervals() != null && regDays.get(i).getIntervals().size() != 0) {
                for (int j = 0; j < regDays.get(i).getIntervals().size(); j++) {
                    IntervalDesc currentInterval = regDays.get(i).getIntervals().get(j);
                    currentInterval.setIntervalPtr(intervalPtr++);
                    currentInterval.setDayMarker(dayMarker);
                    intervalDesc.add(currentInterval);
                }
                dayMarker = !dayMarker;
            }
        }
        for (int i = 0; i < specDays.size(); i++) {
            if (specDays.get(i).getIntervals() != null && specDays.get(i).getIntervals().size() != 0) {
                for (int j = 0; j < specDays.get(i).getIntervals().size(); j++) {
                    IntervalDesc currentInterval = specDays.get(i).getIntervals().get(j);
                    currentInterval.setIntervalPtr(intervalPtr++);
                    currentInterval.setDayMarker(dayMarker);
                    intervalDesc.add(currentInterval);
                }
                dayMarker = !dayMarker;
            }
        }
        // The terminator comes after all real intervals and is counted in the interval total; its
        // pointer and marker stay at zero.
        IntervalDesc terminator = new IntervalDesc();
        terminator.setIntervalType(IntervalDesc.IntervalType.TERMINATOR);
        intervalDesc.add(terminator);
    }

    @Override
    public byte[] getBytes() {
        Vector<Byte> result = new Vector<Byte>();

        // Runs before any day is serialised, so the pointers and markers set on the shared
        // intervals are already in place.
        generateIntervalMap();

        // The calendar uses the default time zone to split the dates into fields.
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(startDate.getTime());

        // Общее описание
        result.add((byte) 0);  // резерв
        // The year is stored as an offset from 2000 in one byte; Calendar months count from 0,
        // hence the +1 giving 1–12.
        result.add((byte)(calendar.get(Calendar.YEAR) - 2000)); // год
        result.add((byte)(calendar.get(Calendar.MONTH) + 1)); // месяц
        result.add((byte)(calendar.get(Calendar.DATE))); // день

        calendar.setTimeInMillis(endDate.getTime());

        result.add((byte)(calendar.get(Calendar.YEAR) - 2000)); // год конца действия условия
        result.add((byte)(calendar.get(Calendar.MONTH) + 1)); // месяц конца действия условия
        result.add((byte)(calendar.get(Calendar.DATE))); // день конца действия условия

        // Дополнительная информация
        result.add(flags);      // приоритет условия, действие по началу и концу действия условия
        result.add(flags2);      // параметры отработки условия по АП, признаки прохода с санкцией на вход и выход
        result.add(flags3);      // политика дополнительной проверки на выход и на вход

        // Each count is cast to one byte, so only its low eight bits are written.
        result.add((byte)regDays.size()); // Количество рег дней
        result.add((byte)specDays.size()); // Количество спец дней

        int intervalSize = intervalDesc.size();
        // Two-byte count, high byte first, including the terminator: 3 real intervals give 00 04.
        // This ends the 14-byte header.
        result.add((byte)((intervalSize >> 8) & 0xFF)); // Количество отрезков
        result.add((byte)(intervalSize & 0xFF));

        for (int i = 0; i < regDays.size(); i++) {
            byte[] regDaysData = regDays.get(i).getBytes();
            // A day returning null adds no bytes.
            if (regDaysData != null) {
                for (int j = 0; j < regDaysData.length; j++) {
                    result.add(regDaysData[j]);
                }
            }
        }

        for (int i = 0; i < specDays.size(); i++) {
            byte[] specDaysData = specDays.get(i).getBytes();
            if (specDaysData != null) {
                for (int j = 0; j < specDaysData.length; j++) {
                    result.add(specDaysData[j]);
                }
            }
        }

        // Each interval adds exactly 4 bytes, so this section is 4 times the count written in the
        // header.
        for (int i = 0; i < intervalDesc.size(); i++) {
            byte[] intervalData = intervalDesc.get(i).getBytes();
            for (int j = 0; j < intervalData.length; j++) {
                result.add(intervalData[j]);
            }
        }

        // Copied into a plain array sized to the collected bytes.
        byte[] byteResult = new byte[result.size()];
        for (int i = 0; i < result.size(); i++) {
            byteResult[i] = result.get(i);
        }
        return byteResult;
    }
}
