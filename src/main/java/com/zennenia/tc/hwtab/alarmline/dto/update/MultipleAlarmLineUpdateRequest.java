package com.zennenia.tc.hwtab.alarmline.dto.update;

import com.zennenia.tc.hwtab.alarmline.dto.AlarmLineDisarm;
import com.zennenia.tc.hwtab.alarmline.dto.AlarmLineMode;

import java.util.Objects;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Represents alarm line data to be updated for multiple alarm lines.
 * @param mode mode of alarm line, or null if not changed.
 * @param changePin if {@code true} pin is being changed
 * @param sharedPin {@code true}, if all alarm lines must have same pin
 * @param pin pin of alarm line
 * @param disarm disarm of alarm line, may be null
 */
@NullMarked
public record MultipleAlarmLineUpdateRequest(
        @Nullable AlarmLineMode mode,
        boolean changePin,
        boolean sharedPin,
        String pin,
        @Nullable AlarmLineDisarm disarm
) {

    /**
     * Only pin is checked. A null mode or disarm means that field is left unchanged, and pin is
     * probably read only when changePin is true, yet it must still be non-null.
     */
    public MultipleAlarmLineUpdateRequest {
        Objects.requireNonNull(pin);
    }

}
