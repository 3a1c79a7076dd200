/*
 * Edits a temperature through the "##.#" mask with '0' as placeholder: two digits, a point, then
 * one digit. setValue keeps the BigDecimal as the old value and shows it via formatFloat, which
 * zero-pads to four characters, so 7.2 becomes "07.2". getBigDecimalValue parses the current text
 * back and falls back to 00.0, that is zero, when parsing fails.
 */
package com.zennenia.tc.tools;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Locale;

import javax.swing.text.MaskFormatter;

/**
 * Formatted field which displays temperature as two digits before
 * the point and one after, e.g. 10.5 is displayed as "10.5".
 */
public final class TemperatureFormattedField extends FormattedField {
    // 2 digits before point and 1 after
    private static final String DEFAULT_VALUE = "00.0";

    private static final MaskFormatter formatter = getTemperatureFormatter();

    private BigDecimal oldValue = new BigDecimal(0);

    public TemperatureFormattedField() {
        super(formatter, DEFAULT_VALUE);
    }

    public void setValue(final BigDecimal bd) {
        oldValue = bd;
        super.setValue(formatFloat(bd.floatValue()));
    }

    @Override
    public String getOldValue() {
        try {
            // The old value goes through the same float formatting and mask, and a ParseException
            // yields "00.0".
            return formatter.valueToString(formatFloat(oldValue.floatValue()));
        } catch (final ParseException xPE) {
            return DEFAULT_VALUE;
        }
    }

    public BigDecimal getBigDecimalValue() {
        try {
            return new BigDecimal(getText());
        } catch (final Exception x) {
            return new BigDecimal(DEFAULT_VALUE);
        }
    }

    private String formatFloat(float val) {
        return String.format(Locale.ROOT, "%04.1f", val);
    }

    private static MaskFormatter getTemperatureFormatter() {
        try {
            final MaskFormatter formatter = new MaskFormatter("##.#");
            formatter.setPlaceholderCharacter('0');
            return formatter;
        } catch (ParseException xPE) {
            throw new IllegalStateException(xPE);
        }
    }
}
