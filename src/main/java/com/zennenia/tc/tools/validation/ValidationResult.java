package com.zennenia.tc.tools.validation;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the error messages of a validation; valid while no error was added. toString gives the
 * messages one per line, as the dialogs show them.
 */
public class ValidationResult {

    private final List<String> errors = new ArrayList<>();

    public static ValidationResult valid() {
        return new ValidationResult();
    }

    public void addError(String error) {
        errors.add(error);
    }

    public void addErrors(ValidationResult other) {
        addErrors(other, "");
    }

    /** Adds the errors of another result, each with the prefix in front. */
    public void addErrors(ValidationResult other, String prefix) {
        for (String error : other.errors) {
            errors.add(prefix + error);
        }
    }

    /**
     * The live list is returned; changing it changes isValid and toString.
     */
    public List<String> getErrors() {
        return errors;
    }

    public boolean isValid() {
        return errors.isEmpty();
    }

    @Override
    public String toString() {
        return String.join("\n", errors);
    }
}
