/*
 * Accepts text only when the parent double validator accepts it and the parsed number lies in an
 * inclusive range, which by default covers all finite doubles.
 */
package com.zennenia.tc.param.ind.utils;

import com.zennenia.tc.tools.validation.DoubleValueTextFieldValidator;

public class RangedDoubleValueTextFieldValidator
        extends DoubleValueTextFieldValidator {

    private double mMin;
    private double mMax;

    public RangedDoubleValueTextFieldValidator() {
        mMin = -Double.MAX_VALUE;
        mMax = Double.MAX_VALUE;
    }

    public RangedDoubleValueTextFieldValidator(double min, double max) {
        mMin = min;
        mMax = max;
    }

    public void setMin(double min) {
        mMin = min;
    }

    public void setMax(double max) {
        mMax = max;
    }

    public double getMin() {
        return mMin;
    }

    public double getMax() {
        return mMax;
    }

    @Override
    public boolean validate(final String value) {
        if (super.validate(value)) {
            final double val = Double.parseDouble(value.trim());
            // Both bounds are inclusive, so with min 0 and max 10 "10" passes and "10.5" fails; a
            // min above max rejects every value.
            return val >= mMin && val <= mMax;
        } else {
            return false;
        }
    }
}
