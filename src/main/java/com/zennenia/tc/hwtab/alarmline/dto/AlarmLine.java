/*
 * Holds one alarm line's settings as an immutable record.
 */
package com.zennenia.tc.hwtab.alarmline.dto;

import java.util.Objects;

import org.jspecify.annotations.NullMarked;

/**
 * Represents alarm line data for alarm line tab.
 */
@NullMarked
public record AlarmLine(
        int id,
        AlarmLineType type,
        int delay,
        AlarmLineMode mode,
        String pin,
        AlarmLineDisarm disarm
) {

    public AlarmLine {
        // Throws NullPointerException on any null reference component; id and delay are ints and
        // have no range check, so negative values pass.
        Objects.requireNonNull(type);
        Objects.requireNonNull(mode);
        Objects.requireNonNull(pin);
        Objects.requireNonNull(disarm);
    }

}
