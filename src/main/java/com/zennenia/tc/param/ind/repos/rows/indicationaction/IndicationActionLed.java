/*
 * Mutable LED setting of an indication action: a number, a LedType, a list of colors each with a
 * code and a duration, and a repeat count. Lombok generates the accessors and an all-arguments
 * constructor. equals and hashCode cover all four fields, so an instance held in a hash-based
 * collection must not be changed while it is there.
 */
package com.zennenia.tc.param.ind.repos.rows.indicationaction;

import com.zennenia.tc.Common;

import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class IndicationActionLed {

    public enum LedType {
        NONE,
        FIXED,
        CONTINUOUS,
        MULTIPLE_FIXED,
        MULTIPLE_CONTINUOUS;

        @Override
        public String toString() {
            // Builds the lookup key from the constant name, so FIXED asks for
            // IndEditTab.ActionsTab.Led.Type.FIXED.
            return Common.getStr("IndEditTab.ActionsTab.Led.Type." + name());
        }

    }

    @AllArgsConstructor
    @Getter
    @Setter
    public static class LedColor {
        /**
         * IndicationAction reads the code as an int color value, as with Color.BLACK.getRGB() in
         * its placeholder, and the duration as the matching LED time.
         */
        private int code;
        private int duration;
    }

    private int number;
    private LedType type;
    private List<LedColor> colors;
    private int repeatCount;

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        IndicationActionLed led = (IndicationActionLed) o;
        return number == led.number && repeatCount == led.repeatCount && type == led.type && Objects.equals(colors, led.colors);
    }

    @Override
    public int hashCode() {
        return Objects.hash(number, type, colors, repeatCount);
    }
}
