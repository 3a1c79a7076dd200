/*
 * Access decision plus two flags for a single pair; the decision must not be null.
 */
package com.zennenia.tc.reports.nu2.accessreport.domain;

import java.util.Objects;

public record AccessInfo(
        AccessDecision accessResult,
        boolean additionalChecks,
        boolean ruleConditions
) {
    public AccessInfo {
        Objects.requireNonNull(accessResult);
    }

    /**
     * Result for a pair that could not be evaluated: ERROR with both flags false.
     */
    public static AccessInfo error() {
        return new AccessInfo(AccessDecision.ERROR, false, false);
    }
}
