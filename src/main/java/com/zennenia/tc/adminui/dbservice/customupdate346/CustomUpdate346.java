/*
 * Extends each MONITEMS event source filter bitmask with 38 PASS_DENY_REASON flags, where each
 * flag's bit index is its FilterFlags ordinal. Every row's EVSOURCE_FILTER bytes are read into a
 * BitSet. If the PASS_DENY bit is set, every reason bit is set too, and reason bits already set
 * are kept either way. Each bitset is then written back to its row by ID.
 */
package com.zennenia.tc.adminui.dbservice.customupdate346;

import com.zennenia.tc.db.SqlConnection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;

public class CustomUpdate346
{
    /**
     * Ordinals are bit positions in the stored mask. The 28 base flags occupy bits 0 to 27 and the
     * reason flags bits 28 to 65. Reordering or inserting constants would shift the bits they read
     * and write.
     */
    public enum FilterFlags
    {
        PASS_ALLOWED,
        PASS_DETECTED,
        PANEL_PASS_DETECTED,
        /**
         * Ordinal 3, so PASS_DENY is bit 3 of the first stored byte (mask 0x08).
         */
        PASS_DENY,
        BREAKING_PASS,
        AP_ONLINE_STATUS,
        FIRE_UNLOCK,
        LPR_NUMBER_DETECTED,
        TRACE_LOGS,
        BOX_OPEN,
        DOOR_HOLD,
        STATE_CHANGED,
        ALARM_EVENT,
        OPR_BEGIN,
        ALKORAWREPORTS,
        VOLTAGESTATUS,
        PASS_ABORTED,
        WAITING_RULESTAGE,
        LOCK_FAIL,
        FACEV_FAILED,
        TEMPERATURE_WARNINGS,
        TEMPERATURE_ALERTS,
        TEMPEARTURE_FINE,
        MASKV_FAILED,
        MASKV_SUCCESS,
        TEMPV_FAILED,
        CARD_PRESENTED,
        BIOSMART_EVENTS,

        // These flags have PASS_DENY as their parent
        // Conversion: if PASS_DENY was selected, all these flags are enabled
        PASS_DENY_REASON_0 {
            // PASS_DENY_REASON_0 is ordinal 28. Each reason constant overrides getParent to return
            // PASS_DENY, which is how execute picks them out.
            public FilterFlags getParent() { return PASS_DENY; }
        },
        PASS_DENY_REASON_1 {
            public FilterFlags getParent() { return PASS_DENY; }
        },
        PASS_DENY_REASON_2 {
            public FilterFlags getParent() { return PASS_DENY; }
        },
        PASS_DENY_REASON_3 {
            public FilterFlags getParent() { return PASS_DENY; }
        },
        PASS_DENY_REASON_4 {
            public FilterFlags getParent() { return PASS_DENY; }
        },
        PASS_DENY_REASON_5 {
            public FilterFlags getParent() { return PASS_DENY; }
        },
        PASS_DENY_REASON_6 {
            public FilterFlags getParent() { return PASS_DENY; }
        },
        PASS_DENY_REASON_7 {
            public FilterFlags getParent() { return PASS_DENY; }
        },
        PASS_DENY_REASON_8 {
            public FilterFlags getParent() { return PASS_DENY; }
        },
        PASS_DENY_REASON_9 {
            public FilterFlags getParent() { return PASS_DENY; }
        },
        PASS_DENY_REASON_10 {
            public FilterFlags getParent() { return PASS_DENY; }
        },
        PASS_DENY_REASON_11 {
            public FilterFlags getParent() { return PASS_DENY; }
        },
        PASS_DENY_REASON_12 {
            public FilterFlags getParent() { return PASS_DENY; }
        },
        PASS_DENY_REASON_13 {
            public FilterFlags getParent() { return PASS_DENY; }
        },
        PASS_DENY_REASON_14 {
            public FilterFlags getParent() { return PASS_DENY; }
        },
        PASS_DENY_REASON_15 {
            public FilterFlags getParent() { return PASS_DENY; }
        },
        PASS_DENY_REASON_16 {
            public FilterFlags getParent() { return PASS_DENY; }
        },
        PASS_DENY_REASON_17 {
            public FilterFlags getParent() { return PASS_DENY; }
        },
        PASS_DENY_REASON_18 {
            public FilterFlags getParent() { return PASS_DENY; }
        },
        PASS_DENY_REASON_19 {
            public FilterFlags getParent() { return PASS_DENY; }
        },
        PASS_DENY_REASON_20 {
            public FilterFlags getParent() { return PASS_DENY; }
        },
        PASS_DENY_REASON_21 {
            public FilterFlags getParent() { return PASS_DENY; }
        },
        PASS_DENY_REASON_22 {
            public FilterFlags getParent() { return PASS_DENY; }
        },
        PASS_DENY_REASON_23 {
            public FilterFlags getParent() { return PASS_DENY; }
        },
        PASS_DENY_REASON_24 {
            public FilterFlags getParent() { return PASS_DENY; }
        },
        PASS_DENY_REASON_25 {
            public FilterFlags getParent() { return PASS_DENY; }
        },
        PASS_DENY_REASON_26 {
            public FilterFlags getParent() { return PASS_DENY; }
        },
        PASS_DENY_REASON_27 {
            public FilterFlags getParent() { return PASS_DENY; }
        },
        PASS_DENY_REASON_28 {
            public FilterFlags getParent() { return PASS_DENY; }
        },
        PASS_DENY_REASON_29 {
            public FilterFlags getParent() { return PASS_DENY; }
        },
        PASS_DENY_REASON_30 {
            public FilterFlags getParent() { return PASS_DENY; }
        },
        PASS_DENY_REASON_31 {
            public FilterFlags getParent() { return PASS_DENY; }
        },
        PASS_DENY_REASON_32 {
            public FilterFlags getParent() { return PASS_DENY; }
        },
        PASS_DENY_REASON_33 {
            public FilterFlags getParent() { return PASS_DENY; }
        },
        PASS_DENY_REASON_34 {
            public FilterFlags getParent() { return PASS_DENY; }
        },
        PASS_DENY_REASON_35 {
            public FilterFlags getParent() { return PASS_DENY; }
        },
        PASS_DENY_REASON_36 {
            public FilterFlags getParent() { return PASS_DENY; }
        },
        PASS_DENY_REASON_37 {
            public FilterFlags getParent() { return PASS_DENY; }
        },
        ;

        /**
         * This default applies to the 28 base flags: they have no parent, so execute's parent
         * filter skips them.
         */
        public FilterFlags getParent() { return null; }
    }

    /**
     * Holds one MONITEMS row; execute changes flagsBitset in place before writing it back.
     */
    private static class EventSourceFilter
    {
        public final int id;
        public BitSet flagsBitset;

        public EventSourceFilter(ResultSet resultSet) throws SQLException
        {
            id = resultSet.getInt("ID");
            // BitSet.valueOf reads the bytes little-endian, with byte 0 holding bits 0 to 7; the
            // single byte 0x08 gives a set with only bit 3, PASS_DENY.
            flagsBitset = BitSet.valueOf(resultSet.getBytes("EVSOURCE_FILTER"));
        }
    }

    public static void execute(SqlConnection connection) throws SQLException
    {
        // Every row is read into memory before any UPDATE is issued on the same table.
        var selectResult = connection.query("SELECT ID, EVSOURCE_FILTER FROM MONITEMS");
        var data = new ArrayList<EventSourceFilter>();
        while (selectResult.next())
            data.add(new EventSourceFilter(selectResult));

        // Each reason bit becomes its old value OR PASS_DENY. With bytes {0x08}, bits 28 to 65 all
        // end up set. With PASS_DENY clear, reason bits keep whatever value they had and none is
        // cleared.
        for (var filter : data)
        {
            // Check, whether PASS_DENY was selected
            boolean passDenyFlag = filter.flagsBitset.get(FilterFlags.PASS_DENY.ordinal());
            // Enable all (PASS_DENY_REASON_X) flags whose parent is set
            Arrays.stream(FilterFlags.values()).filter(p -> p.getParent() == FilterFlags.PASS_DENY)
                    .forEach(p -> filter.flagsBitset.set(p.ordinal(),
                            filter.flagsBitset.get(p.ordinal()) || passDenyFlag));

            // toByteArray emits little-endian bytes up to the highest set bit. A row with reason
            // 37 (bit 65) therefore stores 9 bytes, and an all-clear set stores an empty array.
            connection.update("UPDATE MONITEMS SET EVSOURCE_FILTER = ? WHERE ID = ?",
                    filter.flagsBitset.toByteArray(), filter.id);
        }
    }
}
