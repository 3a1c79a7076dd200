package com.zennenia.tc.hwtab.alarmline.dto;

import com.zennenia.tc.Common;

/**
 * Represents possible types of mode for combo boxes used in multiple mode update.
 */
public enum AlarmLineComboMode {

    /**
     * DO_NOT_CHANGE has no AlarmLineMode counterpart. It marks a field that a multiple update
     * leaves untouched, and mapping it back throws.
     */
    DO_NOT_CHANGE,
    OFF,
    CARD_HOLDING,
    PIN,
    PIN_AND_CARD;

    @Override
    public String toString() {
        // The display text comes from the locale key built from the constant name, so renaming a
        // constant also needs the key renamed.
        return Common.getStr("AlarmLine.ComboMode." + name());
    }

    /**
     * @return {@link AlarmLineComboMode} instance, representing provided non-nullable {@link AlarmLineMode}
     * value. For example {@link AlarmLineMode#OFF} will be mapped to {@link AlarmLineComboMode#OFF}
     */
    public static AlarmLineComboMode of(AlarmLineMode alarmLine) {
        // The switch is exhaustive with no default, so a new AlarmLineMode constant won't compile
        // until it is mapped here.
        return switch (alarmLine) {
            case OFF -> OFF;
            case CARD_HOLDING -> CARD_HOLDING;
            case PIN -> PIN;
            case PIN_AND_CARD -> PIN_AND_CARD;
        };
    }

}
