/*
 * Packs one time interval into a 32-bit word that getBytes emits high byte first: end minute in
 * bits 0–5, end hour in 6–10, start minute in 11–16, start hour in 17–21, day marker in 29 and
 * type in 30–31. setBytes and getBytes write and read these fields through masks. The intervalPtr
 * is kept apart and leaves only through getIntervalPtrBytes. Example: start 8:30, end 17:45, ENTER
 * with the marker set gives 60 10 F4 6D.
 */
package com.zennenia.tc.devel.fastcond.fastcondcontrollermirror.condfile;

public class IntervalDesc {
    /**
     * Two-bit type codes; no constant has value 2, so getByValue(2) returns null.
     */
    public static enum IntervalType {
        EXIT(0),
        ENTER(1),
        TERMINATOR(3);

        private IntervalType(int val) {
            this.val = val;
        }

        private int val;

        public int getValue() {
            return val;
        }

        public static IntervalType getByValue(int value) {
            for (IntervalType type : IntervalType.values()) {
                if (type.val == value) {
                    return type;
                }
            }
            return null;
        }
    }

    private int intData;
    private short intervalPtr;

    /**
     * Offsets and lengths here count bits, not bytes; bits 22–28 are left unused.
     */
    private static class descConst {
        public static byte endMinuteOffset = 0;
        public static byte endMinuteLen = 6;
        public static byte endHourOffset = 6;
        public static byte endHourLen = 5;
        public static byte startMinuteOffset = 11;
        public static byte startMinuteLen = 6;
        public static byte startHourOffset = 17;
        public static byte startHourLen = 5;
        public static byte dayMarkerOffset = 29;
        public static byte dayMarkerLen = 1;
        public static byte intervalTypeOffset = 30;
        public static byte intervalTypeLen = 2;
    }

    public IntervalDesc() {
    }

    public void setStartTime(byte hour, byte minute) {
        setBytes(descConst.startMinuteOffset, descConst.startMinuteLen, minute);
        setBytes(descConst.startHourOffset, descConst.startHourLen, hour);
    }

    public void setEndTime(byte hour, byte minute) {
        setBytes(descConst.endMinuteOffset, descConst.endMinuteLen, minute);
        setBytes(descConst.endHourOffset, descConst.endHourLen, hour);
    }

    public void setDayMarker(boolean state) {
        setBytes(descConst.dayMarkerOffset, descConst.dayMarkerLen, state ? 1 : 0);
    }

    public void setIntervalType(IntervalType type) {
        setBytes(descConst.intervalTypeOffset, descConst.intervalTypeLen, type.getValue());
    }

    public void setIntervalPtr(short intervalPtr) {
        this.intervalPtr = intervalPtr;
    }

    public byte getStartMinute() {
        return (byte) getBytes(descConst.startMinuteOffset, descConst.startMinuteLen);
    }

    public byte getStartHour() {
        return (byte) getBytes(descConst.startHourOffset, descConst.startHourLen);
    }

    public byte getEndMinute() {
        return (byte) getBytes(descConst.endMinuteOffset, descConst.endMinuteLen);
    }

    public byte getEndHour() {
        return (byte) getBytes(descConst.endHourOffset, descConst.endHourLen);
    }

    public boolean getDayMarker() {
        return getBytes(descConst.dayMarkerOffset, descConst.dayMarkerLen) != 0;
    }

    public IntervalType getIntervalType() {
        return IntervalType.getByValue(getBytes(descConst.intervalTypeOffset, descConst.intervalTypeLen));
    }

    public short getIntervalPtr() {
        return intervalPtr;
    }

    /**
     * Builds a mask of byteCount one bits, shifts it and the value to startByte, clears the field
     * and adds the masked value, so values too wide are cut: hour 33 in 5 bits is stored as 1.
     */
    private void setBytes(byte startByte, byte byteCount, int value) {
        int mask = 0;
        for (int i = 0; i < byteCount; i++) {
            mask = mask << 1;
            mask++;
        }
        mask = mask << startByte;
        value = value << startByte;
        intData &= ~mask;
        intData += value & mask;
    }

    private int getBytes(byte startByte, byte byteCount) {
        int mask = 0;
        for (int i = 0; i < byteCount; i++) {
            mask = mask << 1;
            mask++;
        }
        // The arithmetic shift brings in sign bits when bit 31 is set, as for TERMINATOR, but the
        // mask removes them, so the type still reads as 3.
        return (intData >> startByte) & mask;
    }

    /**
     * The two bytes of intervalPtr, high byte first.
     */
    public byte[] getIntervalPtrBytes() {
        byte[] result = new byte[2];
        result[0] = (byte)((intervalPtr >> 8) & 0xFF);
        result[1] = (byte)((intervalPtr) & 0xFF);
        return result;
    }

    /**
     * High byte first; intervalPtr is not part of these four bytes.
     */
    public byte[] getBytes() {
        byte[] result = new byte[4];
        result[0] = (byte)((intData >> 24) & 0xFF);
        result[1] = (byte)((intData >> 16) & 0xFF);
        result[2] = (byte)((intData >> 8) & 0xFF);
        result[3] = (byte)(intData & 0xFF);

        return result;
    }
}
