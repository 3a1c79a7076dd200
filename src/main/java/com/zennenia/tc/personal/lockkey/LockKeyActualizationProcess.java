/*
 * Runs a list of tasks one after another on a new thread, forwards each task's messages, and
 * reports completion or interruption to one event listener. start stores the listener before it
 * starts the thread. interrupt and run share the mutex, so no new task is picked once interruption
 * is set, and interrupt reaches the most recently picked task.
 */
package com.zennenia.tc.personal.lockkey;

import java.util.List;

public class LockKeyActualizationProcess implements Runnable, LockKeyActualizationTaskMessageListener {

    private List<LockKeyActualizationTask> tasks;
    private LockKeyActualizationTask task;
    
    private Object mutex = new Object();
    private boolean interrupted = false;
    private LockKeyActualizationProcessEventListener listener;
    
    LockKeyActualizationProcess(List<LockKeyActualizationTask> tasks) {
        this.tasks = tasks;
    }
    
    private void fireEvent(LockKeyActualizationProcessEvent e) {
        if(listener == null) return;
        listener.onActualizationProcessEvent(e);
    }
    
    public void start(LockKeyActualizationProcessEventListener l) {
        listener = l;
        new Thread(this).start();
    }
    
    public void interrupt() {
        synchronized(mutex) {
            // Repeat calls return here, so the interrupted event fires at most once.
            if(interrupted) return;
            interrupted = true;
            if(task != null) task.interrupt();
        }
        fireEvent(new LockKeyActualizationProcessEvent(LockKeyActualizationProcessEvent.PROCESS_INTERRUPTED_CODE));
    }
    
    public void run() {
        for(int i=0;i<tasks.size();i++) {
            synchronized(mutex) {
                if(interrupted) return;
                task = tasks.get(i);
            }
            task.setListener(this);
            task.execute();
        }
        // If interrupt came during the last task, it already sent its event, so the done event is
        // skipped.
        if(interrupted) return;
        fireEvent(new LockKeyActualizationProcessEvent(LockKeyActualizationProcessEvent.PROCESS_DONE_CODE));
    }

    public void onActualizationTaskMessage(String message) {
        LockKeyActualizationProcessEvent e = new LockKeyActualizationProcessEvent(LockKeyActualizationProcessEvent.TASK_MESSAGE_CODE);
        e.setParameter(LockKeyActualizationProcessEvent.TASK_MESSAGE_KEY, message);
        fireEvent(e);
    }

}
