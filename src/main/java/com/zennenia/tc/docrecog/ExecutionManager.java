/*
 * Runs submitted tasks one at a time on a single background thread and blocks each caller until
 * its own task has finished, optionally behind a wait dialog. The eagerly created singleton starts
 * the worker in its constructor. The worker and executeTask share one task slot guarded by the
 * instance lock. A caller waits for the slot to be empty and stores its task there. The worker
 * polls the slot, runs the task and clears it, and the caller polls until the slot no longer holds
 * its task.
 */
package com.zennenia.tc.docrecog;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.WaitDialogBlank;

import java.awt.Window;

public class ExecutionManager
{
  private static ExecutionManager instance = new ExecutionManager();

  public static ExecutionManager get() { return instance; }

  private ExecutionManager()
  {
    // Instance field initializers, workThread included, run before this body, so the thread
    // already exists when it is started here.
    workThread.start();
  }

  /**
   * Holds at most one pending or running task; volatile so the unlocked poll in executeTask sees
   * the worker clearing it.
   */
  private volatile Runnable task = null;

  // Worker thread with a 4 MB stack that polls for a pending task and runs it
  private Thread workThread = new Thread(new ThreadGroup("ScApi"), new Runnable()
  {
    @Override
    public void run()
    {
      while (true)
      {
        int ms = 100;
        synchronized (ExecutionManager.this)
        {
          if (task != null)
          {
            try
            {
              task.run();
            }
            catch (RuntimeException xRE)
            {
              xRE.printStackTrace();
            }
            // Cleared even after a RuntimeException, so the waiting caller is released either way.
            task = null;
            // After running a task the worker checks the slot again at once instead of sleeping
            // 100 ms.
            ms = 0;
          }
        }
        try
        {
          Thread.sleep(ms);
        }
        catch (InterruptedException xIE)
        {
          Common.logException(xIE);
        }
      }
    }

  }, "ScanifyThread", 1024 * 4096);

  public void executeTask(Runnable task, Window parent, String taskDescription)
  {
    WaitDialogBlank xWDB = null;
    if (parent != null && taskDescription != null)
    {
      xWDB = new WaitDialogBlank(parent);
      xWDB.setText(taskDescription);
      xWDB.showDialog();
    }
    try
    {
      // Wait for any previous task, hand over the new one, then wait until it has finished
      while (true)
      {
        synchronized (this)
        {
          if (this.task == null)
          {
            this.task = task;
            break;
          }
        }
        Thread.sleep(100);
      }
      // A null task is stored as null and returns immediately; otherwise this polls until the
      // worker has cleared this exact task.
      while (task != null && this.task == task)
        Thread.sleep(100);
    }
    catch (InterruptedException xIE)
    {
      Common.logException(xIE);
      xIE.printStackTrace();
    }

    if (xWDB != null)
      xWDB.hideDialog();
  }
  
  public void executeTask(Runnable task)
  {
    executeTask(task, null, null);
  }
}
