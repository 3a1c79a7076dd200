package com.zennenia.tc.Integration.KeyGuard;

import com.zennenia.tc.Common;

/**
 * KeyGuard value sets shared by the key rack editors: the rack's connection state reported by the
 * server, the card reader format of a rack and the day kinds of a time zone interval.
 */
public class KgUtils {

    /** Connection state of a key rack as the server reports it (status id 1 = online). */
    public enum CONNECTION_STATUS {
        OFFLINE(0),
        ONLINE(1);

        /**
         * fromId returns the first constant whose id matches, so ids must stay unique.
         */
        private final int id;

        CONNECTION_STATUS(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /** Unknown ids count as offline. */
        public static CONNECTION_STATUS fromId(int id) {
            for (CONNECTION_STATUS s : values()) {
                if (s.id == id) {
                    return s;
                }
            }
            return OFFLINE;
        }

        @Override
        public String toString() {
            // The label is looked up by the constant's name, so renaming a constant needs a
            // matching string entry.
            return Common.getStr("KeyGuard.ConnectionStatus." + name());
        }
    }

    /**
     * Reader format of a rack; KR_DEVICES.KG_READER_TYPE holds the name without the leading
     * underscore (e.g. 26_BITS), NULL for NOT_SET.
     */
    public enum READER_TYPE {
        NOT_SET,
        _26_BITS,
        _34_BITS;

        @Override
        public String toString() {
            // A renamed constant also changes the name stored in KG_READER_TYPE and the label key.
            return Common.getStr("KeyGuard.ReaderType." + name());
        }
    }

    /** Day kind of a time zone interval, stored by name in KR_KG_TZ.INTERVAL_TYPE. */
    public enum INTERVAL_TYPE {
        MONDAY,
        TUESDAY,
        WEDNESDAY,
        THURSDAY,
        FRIDAY,
        SATURDAY,
        SUNDAY,
        HOLIDAY;

        @Override
        public String toString() {
            // The name is both the value stored in INTERVAL_TYPE and part of the label key, so
            // renaming a constant affects both.
            return Common.getStr("KeyGuard.IntervalType." + name());
        }
    }
}
