package com.zennenia.tc.reports.fw;

public enum EmpPresenceManagerMode {
    /**
     * NORMAL keeps intervals for the whole period; DAY_BASED clears them each day.
     */
    NORMAL,     // normal mode
    DAY_BASED;  // day-based mode
}
