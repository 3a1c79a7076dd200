/*
 * Callback that receives the done, interrupted and task-message events of an actualization
 * process.
 */
package com.zennenia.tc.personal.lockkey;

public interface LockKeyActualizationProcessEventListener {
    
    void onActualizationProcessEvent(LockKeyActualizationProcessEvent e);

}
