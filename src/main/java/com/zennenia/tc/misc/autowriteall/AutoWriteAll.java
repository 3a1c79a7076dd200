/*
 * Polls once a second on a background thread for a semaphore file named in configuration; when it
 * appears, the file is deleted and, if every available access point is online, the main window's
 * write-all action runs.
 */
package com.zennenia.tc.misc.autowriteall;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.hw.TurnStateData;

import java.io.File;

public class AutoWriteAll implements Runnable
{
    private File semaphoreFile;

    private AutoWriteAll(String semaphoreFn)
    {
        semaphoreFile = new File(semaphoreFn);
    }

    /**
     * A missing or empty config value means no thread is started, so the feature stays off.
     */
    public static void initIfOn()
    {
        String semFn = Configuration.get().getValue("Misc_WriteDbAllSemaphoreFile");

        if(null == semFn || semFn.length() < 1)
        {
            return;
        }

        AutoWriteAll instance = new AutoWriteAll(semFn);
        Thread th = new Thread(instance);
        th.start();
    }

    @Override
    public void run()
    {
        while(true)
        {
            try
            {
                runCycle();
            }
            catch(Exception e)
            {
                // Logging and continuing keeps one failed cycle from ending the polling loop.
                Common.log("AutoWriteAll: Exception during AutoWriteAll cycle: " + e);
            }
            Common.sleep(1000L);
        }
    }


    private void runCycle()
    {
        // check if flag is set:
        if(!semaphoreFile.exists())
        {
            return;
        }

        // Deleting first consumes the request: if an access point is offline later, the request is
        // dropped, not retried.
        if(!semaphoreFile.delete())
        {
            Common.log("AutoWriteAll: Failed to delete semaphore file: " + semaphoreFile);
            return;
        }

        // check if all APs are online:
        boolean allOnline = true;
        // Checks ids 1 to 0xffff, ignoring unavailable ones and stopping at the first available
        // access point that is offline.
        for(int ap=1; ap<=0xffff && allOnline; ap++)
        {
            if(TurnStateData.get().isApAvailable(ap))
            {
                if(!TurnStateData.get().isApOnline(ap))
                {
                    allOnline = false;
                }
            }
        }

        if(!allOnline)
        {
            Common.log("AutoWriteAll: Not all access points are online, will not continue");
            return;
        }

        // Run the "Write all" function of the main window.
        MainWindow.get().onWriteDbAllClick();
    }
}
