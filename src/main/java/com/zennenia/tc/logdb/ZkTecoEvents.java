/*
 * Singleton that classifies and formats ZkTeco device events. Event type 1 carries a connection
 * status, and type 2 carries a bitmask of verification methods. In that mask, bit 0 chooses how
 * the methods are joined and bits 1 to 12 each name one VerifyType. The formatted text uses
 * localized resource strings and a temperature given in tenths of a degree.
 */
package com.zennenia.tc.logdb;

import com.zennenia.tc.Common;

@SuppressWarnings("squid:S1192")
public class ZkTecoEvents {
    private static ZkTecoEvents instance = new ZkTecoEvents();

    private final String HINT_RESOURCES_PREFIX = Common.getStr("logdb.formatter.ZkTecoEvent.Hint");
    private final String EVENT_TEXT_PREFIX = "[ZkTeco]";
    private final String connectionStatusPrefix = "ZkTecoConnectionStatus.";
    private final String verifyEventString = Common.getStr("ZkTecoVerifyEvent");
    private final String temperatureString = Common.getStr("logdb.formatter.temperature");
    private final String celsiusString = Common.getStr("logdb.formatter.celsius");

    private final int EVENT_TYPE_CONNECTION = 0x01;
    private final int EVENT_TYPE_VERIFY = 0x02;
    private final int CONN_STATUS_OFFLINE = 0x00;
    private final int CONN_STATUS_ONLINE = 0x01;
    private final int allVerifyTypesMask;

    /**
     * Bit 0 plus the twelve VerifyType bits gives 0x1FFF. isKnownEvent uses this mask to reject
     * verify data that has any higher bit set.
     */
    private ZkTecoEvents () {
        int mask = 0x01;
        for(VerifyType t: VerifyType.values())
            mask |= t.getMask();
        allVerifyTypesMask = mask;
    }

    public static ZkTecoEvents get() {
        return instance;
    }

    public boolean isKnownEvent(int eventType, int data) {
        if(eventType == EVENT_TYPE_CONNECTION) {
            return (data == CONN_STATUS_ONLINE || data == CONN_STATUS_OFFLINE);
        } else if(eventType == EVENT_TYPE_VERIFY) {
            // Data must be nonzero and a subset of the mask: 0x0012 passes, while 0x2002 fails
            // because bit 13 lies outside the mask.
            return (data > 0 && (data & allVerifyTypesMask) == data);
        }
        return false;
    }

    public boolean isAlertEvent(int eventType, int data) {
        return false;
    }

    public String getEventDescription(int eventType, int data, int temperatureEncoded) {
        if(eventType == EVENT_TYPE_VERIFY) {
            String str = "";
            // With bit 0 set, methods are joined with " + "; with it clear, with " / ". So 0x13
            // gives FACE + FP and 0x12 gives FACE / FP, using the localized names.
            String sep2 = (data & 0x01) != 0 ? " + " : " / ";
            for(VerifyType vt: VerifyType.values()) {
                if((data & vt.getMask()) != 0) {
                    str += sep2 + vt.toString();
                }
            }
            if(!str.isEmpty())
                str = str.substring(sep2.length());

            if(temperatureEncoded > 0) {
                // The temperature arrives in tenths of a degree, so 365 prints as 36.5. Zero or a
                // negative value omits the temperature part.
                float temperature = ((float) temperatureEncoded) / 10;
                return String.format("%s %s %s %s %.1f %s.", EVENT_TEXT_PREFIX, verifyEventString, str, temperatureString, temperature, celsiusString);
            } else {
                return EVENT_TEXT_PREFIX + " " + verifyEventString + " " + str;
            }
        } else {
            // Every non-verify type, unknown types included, is formatted as a connection status
            // by appending data to the resource key prefix.
            return EVENT_TEXT_PREFIX + " " + Common.getStr(connectionStatusPrefix + data);
        }
    }

    public String getEventHint(int eventType, int data) {
        return HINT_RESOURCES_PREFIX;
    }

    private enum VerifyType {
        // способы верификации
        FACE(1),
        PALM_PRINT(2),
        PALM_VEIN(3),
        FP(4),
        VEIN(5),
        VP(6),
        IRIS(7),
        RETINA(8),
        PW(9),
        PIN(10),
        RF(11),
        QR_CODE(12);

        private int bit;
        VerifyType(int b) {
            bit = b;
        }

        public int getMask() {
            // The mask is 1 shifted left by the bit number, so FACE is 0x2 and QR_CODE is 0x1000.
            return 1 << bit;
        }

        @Override
        public String toString() {
            return Common.getStr("ZkTecoVerifyType." + this.name());
        }
    };
}
