package com.zennenia.tc.tools.validation;

/**
 * Valid for an access point id: a whole number from 0 up to the largest int.
 */
public class ApIdTextFieldValidator extends IntValueTextFieldValidator {

    public ApIdTextFieldValidator() {
        // Negative numbers are refused; the top bound only excludes values beyond int.
        setMin(0);
        setMax(Integer.MAX_VALUE);
    }
}
