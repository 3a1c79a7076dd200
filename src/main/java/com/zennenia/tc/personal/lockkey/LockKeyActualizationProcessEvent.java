/*
 * Holds the codes a lock key actualization process reports, and the parameter key under which a
 * task message's text travels with a TASK_MESSAGE_CODE event.
 */
package com.zennenia.tc.personal.lockkey;

public class LockKeyActualizationProcessEvent extends LockKeyEvent {

    public static final String PROCESS_DONE_CODE = "process_done_code";
    public static final String PROCESS_INTERRUPTED_CODE = "process_interrupted_code";
    public static final String TASK_MESSAGE_CODE = "task_message_code";
    
    public static final String TASK_MESSAGE_KEY = "task_message_key";
    
    public LockKeyActualizationProcessEvent(String code) {
        super(code);
    }

}
