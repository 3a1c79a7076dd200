package com.zennenia.tc.db.orm.entities;

import java.util.Objects;

/**
 * Lock on an employee, with the time it was applied. Type and reason are required, and dateApplied
 * must not be negative.
 */
public record PersonalLock(
        int empId,
        PersonalLock.Type type,
        String reason,
        long dateApplied
) {

    public enum Type {
        /**
         * Local lock. {@link PersonalLock} of this type applies only to a particular {@code Controller}.
         */
        LOCAL,

        /**
         * Global lock. {@link PersonalLock} of this type applies to all {@code Controller}, to which the user has access.
         */
        GLOBAL,
    }

    /**
     * Compact constructor: validates the values before the record fields are assigned, so a
     * negative time throws IllegalArgumentException.
     */
    public PersonalLock {
        Objects.requireNonNull(type);
        Objects.requireNonNull(reason);
        if (dateApplied < 0L) {
            throw new IllegalArgumentException("dateApplied must be >= 0, actual is " + dateApplied);
        }
    }

}
