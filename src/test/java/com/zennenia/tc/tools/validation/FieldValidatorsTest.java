package com.zennenia.tc.tools.validation;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The phone check that EmpNotifications and the employee editor apply to the SMS number field (a
 * comma-separated list in which each entry must be a mobile number) and the access point id check
 * of the detector settings.
 */
class FieldValidatorsTest
{
    private final AbstractTextFieldValidator validator = new ListValueFieldValidator(",", new MobileNumberFieldValidator());

    @Test
    void acceptsMobileNumbersWithOrWithoutPlus()
    {
        assertTrue(validator.validate("+79161234567"));
        assertTrue(validator.validate("+79161234567, 89161234567"));
    }

    @Test
    void rejectsShortNumbersLettersSeparatorsAndEmptyEntries()
    {
        assertFalse(validator.validate("12345"));
        assertFalse(validator.validate("+7916123456a"));
        assertFalse(validator.validate("+7 916 123-45-67"));
        assertFalse(validator.validate("+79161234567,,89161234567"));
    }

    @Test
    void accessPointIdMustBeAWholeNumberFromZero()
    {
        ApIdTextFieldValidator apId = new ApIdTextFieldValidator();
        assertTrue(apId.validate("0"));
        assertTrue(apId.validate("2147483647"));
        assertFalse(apId.validate("-1"));
        assertFalse(apId.validate("2147483648"));
        assertFalse(apId.validate("ap1"));
    }
}
