/*
 * Mutable sound setting of an indication action, with Lombok-generated accessors and an
 * all-arguments constructor. Both sound kinds share these fields: IndicationAction reads pause as
 * both the second digital time and the WAV repeat delta, and repeatCount for both repeat counts.
 * equals and hashCode cover all five fields.
 */
package com.zennenia.tc.param.ind.repos.rows.indicationaction;

import com.zennenia.tc.Common;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import org.jspecify.annotations.Nullable;

@Getter
@Setter
@AllArgsConstructor
public class IndicationActionSound {
    public enum SndType {
        NONE,
        DIGITAL,
        DISCRETE;

        @Override
        public String toString() {
            return Common.getStr("IndEditTab.ActionsTab.Snd.Type." + name());
        }
    }

    private SndType type;
    private int duration;
    private int pause;
    private int repeatCount;
    /**
     * May be null; IndicationAction reports a null id as -1.
     */
    private @Nullable Integer soundId;

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        IndicationActionSound that = (IndicationActionSound) o;
        return duration == that.duration && pause == that.pause && repeatCount == that.repeatCount && type == that.type && Objects.equals(soundId, that.soundId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, duration, pause, repeatCount, soundId);
    }
}
