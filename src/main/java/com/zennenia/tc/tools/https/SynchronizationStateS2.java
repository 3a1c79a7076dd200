/*
 * Lists the synchronization states of the application tracker and looks up a localized label for
 * each one; NULL stands for no known state.
 */
package com.zennenia.tc.tools.https;

import com.zennenia.tc.Common;

/**
 * Application tracker synchronization state
 */

public enum SynchronizationStateS2 {
    ACTIVE,
    PAUSED,
    ERROR,
    NULL;

    public String toInterfaceString() {
        return Common.getStr("AdminUI.CentralServerConnection.CentralServer.Synchronization.State." + this.name());
    }
}
