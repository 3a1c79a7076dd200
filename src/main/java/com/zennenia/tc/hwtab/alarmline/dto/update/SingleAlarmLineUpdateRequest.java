package com.zennenia.tc.hwtab.alarmline.dto.update;

import com.zennenia.tc.hwtab.alarmline.dto.AlarmLineDisarm;
import com.zennenia.tc.hwtab.alarmline.dto.AlarmLineMode;

import java.util.Objects;

import org.jspecify.annotations.NullMarked;

/**
 * Represents alarm line data to be updated for single alarm line.
 * @param mode mode of alarm line
 * @param pin pin of alarm line
 * @param disarm disarm of alarm line
 */
@NullMarked
public record SingleAlarmLineUpdateRequest(
        AlarmLineMode mode,
        String pin,
        AlarmLineDisarm disarm
) {

    /**
     * All three fields are required, because a single update always writes a complete state.
     */
    public SingleAlarmLineUpdateRequest {
        Objects.requireNonNull(mode);
        Objects.requireNonNull(pin);
        Objects.requireNonNull(disarm);
    }

}
