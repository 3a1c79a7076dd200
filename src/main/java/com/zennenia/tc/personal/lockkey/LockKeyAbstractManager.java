package com.zennenia.tc.personal.lockkey;

/**
 * Base for one lock-key backend; events it raises go to the single listener set here, which
 * LockKeyManager sets to itself.
 */
public abstract class LockKeyAbstractManager implements LockKeyEventListener {

    private LockKeyEventListener listener;

    public void setLockKeyEventListener(LockKeyEventListener listener) {
        this.listener = listener;
    }

    protected void fireEvent(LockKeyEvent event) {
        // Events raised before a listener is set are dropped.
        if (listener == null) return;
        listener.onLockKeyEvent(event);
    }

    public abstract LockKeyStatus getEmpKeyStatus(int emp);
    public abstract LockKeyAbstractUpdateTask getEmpKeyUpdateTask(int emp);
    public abstract void resetEmpKey(int emp);
    public abstract boolean isEmpKeySet(int emp);
    public abstract boolean isEnabled();

    /**
     * The task that brings the employee's key on this backend up to date, or null when the
     * backend has nothing to actualize.
     */
    public LockKeyActualizationTask getEmpKeyActualizationTask(int emp) {
        return null;
    }

};
