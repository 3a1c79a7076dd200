package com.zennenia.tc.Integration.KeyGuard;

import com.zennenia.tc.tools.validation.AbstractTextFieldValidator;

/**
 * Accepts a whole number made of digits only, within [min, max]; an empty text is accepted only
 * when allowEmpty is set.
 */
public class DigitValidator extends AbstractTextFieldValidator {

    private final long min;
    private long max;
    private final boolean allowEmpty;

    public DigitValidator(long min, long max, boolean allowEmpty) {
        this.min = min;
        this.max = max;
        this.allowEmpty = allowEmpty;
    }

    /** Changes the upper bound (e.g. the days of the chosen month) and re-marks the field. */
    public void setMax(long max) {
        this.max = max;
        updateTargetBorder();
    }

    @Override
    public boolean validate(String value) {
        // Null counts as empty, and surrounding spaces are ignored.
        String v = value == null ? "" : value.trim();
        if (v.isEmpty()) {
            return allowEmpty;
        }
        // The 18-digit cap keeps Long.parseLong from overflowing: the long maximum has 19 digits,
        // so any 18-digit number fits.
        if (!v.chars().allMatch(Character::isDigit) || v.length() > 18) {
            return false;
        }
        long n = Long.parseLong(v);
        return n >= min && n <= max;
    }
}
