/*
 * Describes an indication event by its numeric code and a localized display name. Also keeps three
 * fixed, ordered event lists that are built once when the class loads. The name is looked up from
 * the resource key IndEditTab.Event. followed by the code in decimal and an optional suffix.
 * Equality and hashing use both code and name, so one code with and without a suffix can give two
 * different events.
 */
package com.zennenia.tc.param.ind.utils;

import com.zennenia.tc.Common;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class IndicationEvent {

    /**
     * Each of these three codes has bit 15 set, so isContinuous returns true for them.
     */
    public static final int EVENT_CODE_READER_IDLE = 0x8000;
    public static final int EVENT_CODE_OSDP_LED = 0x8025;
    public static final int EVENT_CODE_OSDP_SOUND = 0x8026;

    private final int mCode;
    private final String mName;

    public IndicationEvent(int code) {
        this(code, null);
    }

    public IndicationEvent(int code, String nameSuffix) {
        this.mCode = code;
        // The code is appended as a decimal int. For example, 0x8025 gives the key
        // IndEditTab.Event.32805, and 0x0004 with suffix .USB gives IndEditTab.Event.4.USB.
        this.mName = Common.getStr("IndEditTab.Event." + code + ((nameSuffix == null) ? "" : nameSuffix));
    }

    public int getCode() {
        return mCode;
    }

    public String getName() {
        return mName;
    }

    public boolean isContinuous() {
        // True exactly when bit 15 of the code is set: 0x801B yields true, 0x0004 yields false.
        return BigInteger.valueOf(mCode).testBit(15);
    }

    @Override
    public boolean equals(Object o) {
        return (this == o)
                || ((o instanceof IndicationEvent)
                && ((IndicationEvent) o).mCode == mCode
                && ((IndicationEvent) o).mName.equals(mName));
    }

    @Override
    public int hashCode() {
        return Objects.hash(mCode, mName);
    }

    @Override
    public String toString() {
        return mName;
    }

    /**
     * Public mutable list. Its order is the order of the add calls below, and its names are
     * resolved once at class initialization.
     */
    public static final List<IndicationEvent> mrEvents = new ArrayList<>();

    static {
        mrEvents.add(new IndicationEvent(0x801B));
        mrEvents.add(new IndicationEvent(0x801C));
        mrEvents.add(new IndicationEvent(0x801D));
        mrEvents.add(new IndicationEvent(0x801E));
        mrEvents.add(new IndicationEvent(0x801F));
        mrEvents.add(new IndicationEvent(0x8020));
        mrEvents.add(new IndicationEvent(0x8021));
        mrEvents.add(new IndicationEvent(0x8022));
        mrEvents.add(new IndicationEvent(0x0004));

        mrEvents.add(new IndicationEvent(0x8024));
        mrEvents.add(new IndicationEvent(0x8004));
    }

    public static final List<IndicationEvent> sysEvents = new ArrayList<>();

    static {
        sysEvents.add(new IndicationEvent(0x8012));
        sysEvents.add(new IndicationEvent(0x8013));
        sysEvents.add(new IndicationEvent(0x8014));
        sysEvents.add(new IndicationEvent(0x8015));
        sysEvents.add(new IndicationEvent(0x8016));
        sysEvents.add(new IndicationEvent(0x8017));
        sysEvents.add(new IndicationEvent(0x8018));
        sysEvents.add(new IndicationEvent(0x0001));
        sysEvents.add(new IndicationEvent(0x0002));
        sysEvents.add(new IndicationEvent(0x801A));

        sysEvents.add(new IndicationEvent(0x0015));
        sysEvents.add(new IndicationEvent(0x0016));
        sysEvents.add(new IndicationEvent(0x8042));
        sysEvents.add(new IndicationEvent(0x8043));
        sysEvents.add(new IndicationEvent(0x0017));
        sysEvents.add(new IndicationEvent(0x001B));
        sysEvents.add(new IndicationEvent(0x0018));
        sysEvents.add(new IndicationEvent(0x0019));

        sysEvents.add(new IndicationEvent(0x001A));
        sysEvents.add(new IndicationEvent(0x8044));
        sysEvents.add(new IndicationEvent(0x8045));

        sysEvents.add(new IndicationEvent(0x8041));
    }

    /**
     * Codes 0x0004 and 0x8024 also occur in mrEvents. Here the .USB suffix selects a different
     * resource key, so these entries differ under equals whenever the two keys resolve to
     * different names.
     */
    public static final List<IndicationEvent> mrUsbEvents = new ArrayList<>();

    static {
        mrUsbEvents.add(new IndicationEvent(0x0005, ".USB"));
        mrUsbEvents.add(new IndicationEvent(0x0004, ".USB"));
        mrUsbEvents.add(new IndicationEvent(0x803F, ".USB"));
        mrUsbEvents.add(new IndicationEvent(0x0014, ".USB"));
        mrUsbEvents.add(new IndicationEvent(0x8024, ".USB"));
    }
}
