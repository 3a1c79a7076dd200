/*
 * Base for one runnable key-update step. execute stores the listener and then runs the subclass's
 * executeImpl, whose fire helpers turn messages and key changes into LockKeyEvents for that
 * listener. Every helper does nothing until execute has set a non-null listener.
 */
package com.zennenia.tc.personal.lockkey;

import com.zennenia.tc.Common;

public abstract class LockKeyAbstractUpdateTask {

    private LockKeyEventListener listener;

    protected void fireEvent(LockKeyEvent event) {
        if (listener == null) return;
        listener.onLockKeyEvent(event);
    }

    protected void fireRegularMessage(String message) {
        if (listener == null) return;
        LockKeyEvent event = new LockKeyEvent(
            LockKeyEvent.UPDATE_TASK_REGULAR_MESSAGE_EVENT_CODE
        );
        event.setParameter(
            LockKeyEvent.UPDATE_TASK_REGULAR_MESSAGE_EVENT_MESSAGE,
            message
        );
        listener.onLockKeyEvent(event);
    }

    protected void fireErrorMessage(String message) {
        if (listener == null) return;
        // Error text is wrapped in the localized error template before it is sent, while regular
        // messages pass through unchanged.
        String s = Common.getStr("Personal.LockKeyAbstractUpdateTask.Error", message);
        LockKeyEvent event = new LockKeyEvent(
            LockKeyEvent.UPDATE_TASK_ERROR_MESSAGE_EVENT_CODE
        );
        event.setParameter(
            LockKeyEvent.UPDATE_TASK_ERROR_MESSAGE_EVENT_MESSAGE,
            s
        );
        listener.onLockKeyEvent(event);
    }

    protected void fireKeyUpdated(int empId, String uid) {
        if (listener == null) return;
        LockKeyEvent event = new LockKeyEvent(LockKeyEvent.EMP_KEY_UPDATE_EVENT_CODE);
        event.setParameter(LockKeyEvent.EMP_KEY_UPDATE_EVENT_EMP_ID, empId);
        event.setParameter(LockKeyEvent.EMP_KEY_UPDATE_EVENT_UID, uid);
        listener.onLockKeyEvent(event);
    }

    /**
     * The listener has to be stored before executeImpl runs, because the fire helpers read it; a
     * later execute call replaces it.
     */
    public void execute(LockKeyEventListener listener) {
        this.listener = listener;
        executeImpl();
    }

    protected abstract void executeImpl();
    public abstract void interrupt();

};
