/*
 * Two-valued status telling whether an employee's key needs updating, with localized display text
 * and lenient parsing by name.
 */
package com.zennenia.tc.personal.lockkey;

import com.zennenia.tc.Common;

public enum LockKeyStatus {
    UPDATE_NOT_REQUIRED,
    UPDATE_REQUIRED;
    public static LockKeyStatus fromName(String name) {
        for (LockKeyStatus status : values()) {
            if (status.name().equals(name)) {
                return status;
            }
        }
        // Any unknown or null name falls back to UPDATE_REQUIRED.
        return UPDATE_REQUIRED;
    }
    public String toString() {
        // fromName matches name(), not this localized text, so only name() round-trips.
        return Common.getStr("Personal.LockKeyStatus." + name());
    }
};
