/*
 * Stops the database service through ScmConnection in an undecorated, non-cancelable progress
 * dialog, then polls ServiceMonitor every 500 ms until it reports the service stopped. Each
 * 20-second window fills the bar, and at its end the user chooses between waiting another window
 * and giving up. Firewall access for mysqld is then withdrawn.
 */
package com.zennenia.tc.adminui;

import com.zennenia.tc.Common;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.adminui.servicecntl.ScmConnection;
import com.zennenia.tc.adminui.servicecntl.ServiceCommon;
import com.zennenia.tc.adminui.servicecntl.ServiceMonitor;
import com.zennenia.tc.adminui.servicecntl.ServiceState;
import com.zennenia.tc.platform.win32.WindowsFirewall;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class StopDbDialog extends ProgressDialog {
    
    public StopDbDialog(javax.swing.JFrame xP){
        super(xP, Common.getStr("AdminUI.StopDb.Title"));
        setTextFieldVisible(false);
        setCancelable(false, null);
        setCloseAfterCompletion(true);
        setUndecorated(true);
    }
    public StopDbDialog(javax.swing.JDialog xP){
        super(xP, Common.getStr("AdminUI.StopDb.Title"));
        setTextFieldVisible(false);
        setCancelable(false, null);
        setCloseAfterCompletion(true);
        setUndecorated(true);
    }

    @Override
    protected void progressProcess() {
        // stop the service
        try {
            ScmConnection.get().stopService(ServiceCommon.getMysqlServiceName());
        } catch (Exception e) {
            // A failed stop request ends the process without a message and without touching the
            // firewall.
            return;
        }
        
        // loop until service has shown to be stopped
	long startTime = System.nanoTime();
        long timeout = 20 * 1000000000L; // wait 20 sec
        while (true) {
            ServiceState xState = ServiceMonitor.get().getDbState();
            if (xState.getState() == ServiceState.State.SERVICE_STOPPED)
                break;
            // not stopped yet: wait for some time, but ask user for abort every #timeout# sec.
            long timeElap = System.nanoTime() - startTime;
            // Percent of the 20-second window, e.g. 5 s elapsed gives 25.0.
            setProgressValue(100.0 * timeElap / timeout);
            if (timeElap > timeout) {
                if (Common.askConfirm(this, Common.getStr("AdminUI.db.confirmWaitMore.Text"), 
                    Common.getStr("AdminUI.db.confirmWaitMore.Title"))) {
                    startTime = System.nanoTime();
                } else {
                    // Giving up still falls through to the firewall step below.
                    break;
                }
            }
            try {
                Thread.currentThread().sleep(500);
            } catch (Exception xE) {
                // The sleep failure is reported and polling continues.
                Common.fatalError(this, "during sleep: "+xE);
            }
        }
        
        // close firewall
        WindowsFirewall.disallowMysqld();
    }
    
    /**
     * Both overloads open the same dialog, for a frame or a dialog owner.
     */
    public static void execute(JFrame owner) {
        StopDbDialog instance = new StopDbDialog(owner);
        instance.start();
    }
    public static void execute(JDialog owner) {
        StopDbDialog instance = new StopDbDialog(owner);
        instance.start();
    }
    
}
