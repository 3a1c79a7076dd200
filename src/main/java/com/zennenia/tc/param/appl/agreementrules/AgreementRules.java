/*
 * Immutable value holding a single flag, whether approval is skipped; two instances are equal when
 * their flags match.
 */
package com.zennenia.tc.param.appl.agreementrules;

public final class AgreementRules {
    private final boolean withoutApproval;

    public AgreementRules(boolean withoutApproval) {
        this.withoutApproval = withoutApproval;
    }


    public boolean isWithoutApproval() {
        return withoutApproval;
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;

        // A null argument fails the instanceof test and so falls through to false.
        if (obj instanceof AgreementRules) {
            return withoutApproval == ((AgreementRules) obj).isWithoutApproval();
        } else {
            return false;
        }
    }
}
