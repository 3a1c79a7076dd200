package com.zennenia.tc.apmodemanagement;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * PIN check of the access point mode management editor: a PIN the operator did not change, and an
 * empty field, are accepted before any length or content rule applies (so an old PIN that no
 * longer fits the configured length can be kept). No database needed on these paths.
 */
class APModeManagementValidatorTest {

    @Test
    void unchangedOrEmptyPinIsAcceptedWithoutFurtherChecks() {
        APModeManagementValidator validator = new APModeManagementValidator();
        // The initial PIN is set first; a value equal to it counts as unchanged.
        validator.setInitialPinValue("0000");

        assertEquals(APModeManagementValidator.ValidationResult.CORRECT, validator.validatePinValue("0000"));
        // An empty field is accepted even though it differs from the initial PIN.
        assertEquals(APModeManagementValidator.ValidationResult.CORRECT, validator.validatePinValue(""));
    }
}
