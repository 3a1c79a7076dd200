/*
 * Callback through which a task passes progress text to its registered listener.
 */
package com.zennenia.tc.personal.lockkey;

public interface LockKeyActualizationTaskMessageListener {

    void onActualizationTaskMessage(String message);

}
