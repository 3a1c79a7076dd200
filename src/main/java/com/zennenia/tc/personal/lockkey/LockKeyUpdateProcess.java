package com.zennenia.tc.personal.lockkey;

import com.zennenia.tc.tools.DebugTrace;

import java.util.List;

//Allocate, set parameters, and start the object
public class LockKeyUpdateProcess
implements Runnable, LockKeyEventListener
{
    // list of update tasks for execution
    private List<LockKeyAbstractUpdateTask> tasks;
    
    // update task instance being executed
    private LockKeyAbstractUpdateTask task;

    // objects for thread synchronization when accessing the mutable state
    private Object mutex = new Object();
    
    // indicate that interrupt called
    private boolean interrupted = false;
    
    // event listener
    private LockKeyEventListener listener;
    
//Constructor    
    LockKeyUpdateProcess(List<LockKeyAbstractUpdateTask> tasks){
        
        // The list is kept as passed, so changes made to it by the caller before or during run()
        // are seen here.
        this.tasks = tasks;
    }
    
    // it is allowed to call this function with listener==null
    private void fireEvent(LockKeyEvent event){
        
        if (listener == null) return;
        listener.onLockKeyEvent(event);
    }
    
//Additional function to initialise before call
    public void start(LockKeyEventListener listener){
        this.listener = listener;
        (new Thread(this)).start();
    }
    
//Additional function to interrupt a proess if needed
    public void interrupt(){
        
        // The flag and the current task are read together under the mutex, so a task taken by
        // run() after this point is never started.
        synchronized (mutex){
            
            // A second call returns at once, so the interrupted event is fired at most once.
            if (interrupted) return;
            
            interrupted = true;
            
            if (task != null) task.interrupt();
        }
        
        // Fired outside the mutex so that a listener calling back into this object cannot block on
        // it.
        fireEvent(new LockKeyEvent("update_process_interrupted_event"));
    }

    @Override
    public void run() {
        
        // execute update tasks one-by-one
        for (int i = 0; i < tasks.size(); i++){
            // The check and the assignment share the mutex with interrupt(), so a task is either
            // interrupted or never started.
            synchronized (mutex){
                if (interrupted) return;
                task = tasks.get(i);
            }
            
            // HOLDS INSIDE!!!!
            // SEE: the function implementation
            task.execute(this);
        }
        // Without this check the done event would also follow an interrupt made during the last
        // task.
        if (interrupted) return;
        
        fireEvent(new LockKeyEvent("update_process_done_event"));
    }
    
    @Override
    public void onLockKeyEvent(LockKeyEvent event) {
    
        // Events from the running task come back here because run() passes this object to
        // execute().
        DebugTrace.trace("called. event=["+event.toString()+"]");
        
        String code = event.getCode();
        
        if ("update_task_regular_message_event".equals(code)){
            
            DebugTrace.trace("going to dispatch event to listener due to code=UPDATE_TASK_REGULAR_MESSAGE_EVENT_CODE");
            fireEvent(event);
            
        } else
        if ("update_task_error_message_event".equals(code)){
            
            DebugTrace.trace("going to dispatch event to listener due to code=UPDATE_TASK_ERROR_MESSAGE_EVENT_CODE");
            fireEvent(event);
            
        } else
        if ("emp_key_update_event".equals(code)){

            DebugTrace.trace("going to dispatch event to LockKeyManager due to code=EMP_KEY_UPDATE_EVENT_CODE");
            // Key updates go to the manager instead of the listener, so the manager can compare
            // the new UID with the stored one.
            LockKeyManager.get().onLockKeyEvent(event);
            
        } else {
                
            DebugTrace.trace("going to ignore event due to unexpected code");
        }
    }
}
