/*
 * Base for steps that the actualization process runs in order. Subclasses implement execute and
 * interrupt, and send progress text through fireMessage, which drops it while no listener is set.
 */
package com.zennenia.tc.personal.lockkey;

public abstract class LockKeyActualizationTask {
    
    private LockKeyActualizationTaskMessageListener listener;

    public void setListener(LockKeyActualizationTaskMessageListener listener) {
        this.listener = listener;
    }
    
    protected void fireMessage(String message) {
        if(listener == null) return;
        listener.onActualizationTaskMessage(message);
    }
    
    abstract public void execute();
    
    abstract public void interrupt();

}
