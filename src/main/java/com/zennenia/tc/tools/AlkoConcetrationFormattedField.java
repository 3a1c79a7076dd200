/*
 * Text field for a value of the form d.dd: one shared mask formatter shapes the text, and the last
 * BigDecimal passed to setValue is kept so getOldValue can report it in the same form.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Locale;

import javax.swing.text.MaskFormatter;

public final class AlkoConcetrationFormattedField extends FormattedField {
    private static final String DEFAULT_VALUE = "0.00";
    /**
     * Built once when the class loads and shared by every field; a mask that fails to parse
     * becomes an IllegalStateException at that point.
     */
    private static final MaskFormatter formatter = getAlkoConcFormatter();

    private BigDecimal oldValue = new BigDecimal(0);

    public AlkoConcetrationFormattedField() {
        super(formatter, DEFAULT_VALUE);
    }

    public void setValue(BigDecimal value) {
        oldValue = value;
        // The value is converted to float first, so the shown text is rounded to two decimals,
        // e.g. 1.237 becomes 1.24.
        super.setValue(formatFloat(value.floatValue()));
    }

    @Override
    public String getOldValue() {
        try {
            return formatFloat(oldValue.floatValue());
        } catch (Exception e) {
            Common.logException(e);
            return DEFAULT_VALUE;
        }
    }

    public BigDecimal getBigDecimalValue() {
        try {
            // Text that BigDecimal cannot parse yields 0.00 instead of an exception.
            return new BigDecimal(getText());
        } catch (Exception e) {
            return new BigDecimal(DEFAULT_VALUE);
        }
    }

    private String formatFloat(float value) {
        // Locale.ROOT keeps a dot as the decimal separator, matching the mask's literal dot; e.g.
        // 0.5 gives 0.50.
        return String.format(Locale.ROOT, "%04.2f", value);
    }
    private static MaskFormatter getAlkoConcFormatter() {
        try {
            MaskFormatter maskFormatter = new MaskFormatter("#.##");
            maskFormatter.setPlaceholderCharacter('0');
            return maskFormatter;
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }
}
