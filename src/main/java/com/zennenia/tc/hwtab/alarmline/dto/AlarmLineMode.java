package com.zennenia.tc.hwtab.alarmline.dto;

/**
 * Represents possible alarm line modes.
 */
public enum AlarmLineMode {
    OFF,
    CARD_HOLDING,
    PIN,
    PIN_AND_CARD;

    /**
     * @return {@link AlarmLineMode} instance, representing provided non-nullable {@link AlarmLineComboMode}
     * value. For example {@link AlarmLineComboMode#OFF} will be mapped to {@link AlarmLineMode#OFF}.
     * @throws IllegalStateException if provided mode is {@link AlarmLineComboMode#DO_NOT_CHANGE}
     */
    public static AlarmLineMode of(AlarmLineComboMode comboMode) {
        // Every combo value except DO_NOT_CHANGE maps by the same name. The default branch catches
        // DO_NOT_CHANGE, and also any combo constant added later that has no case here.
        return switch (comboMode) {
            case OFF -> OFF;
            case CARD_HOLDING -> CARD_HOLDING;
            case PIN -> PIN;
            case PIN_AND_CARD -> PIN_AND_CARD;
            default -> throw new IllegalStateException("Can't map AlarmLineComboMode to AlarmLineMode. Invalid value: %s."
                    .formatted(comboMode));
        };
    }

}
