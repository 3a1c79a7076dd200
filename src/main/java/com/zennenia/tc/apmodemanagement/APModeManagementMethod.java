/*
 * Lists management methods, shows each as text looked up under its constant name, and offers a
 * choice list with or without NONE.
 */
package com.zennenia.tc.apmodemanagement;

import com.zennenia.tc.Common;

public enum APModeManagementMethod {

    NONE,
    PIN,
    PIN_CARD;

    @Override
    public String toString() {
        // For PIN the lookup key is "APModeManagementMethod.PIN".
        return Common.getStr("APModeManagementMethod." + name());
    }

    /**
     * Builds a new array on each call; false leaves out NONE.
     */
    public static APModeManagementMethod[] values(boolean canHaveNoneValue) {
        if (canHaveNoneValue) {
            return new APModeManagementMethod[]{NONE, PIN, PIN_CARD};
        } else {
            return new APModeManagementMethod[]{PIN, PIN_CARD};
        }
    }
}
