/*
 * Progress dialog that runs RepairDbTask and shows its log and progress. progressProcess stops
 * sphinxd through StopSphinxdDialog and gives up if it is still running. It then blocks on the
 * task's future and keeps the dialog open when an alarming message or an error arrives.
 */
package com.zennenia.tc.adminui.dbservice;

import com.zennenia.tc.Common;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.adminui.StopSphinxdDialog;
import com.zennenia.tc.adminui.servicecntl.ServiceMonitor;
import com.zennenia.tc.adminui.servicecntl.ServiceState;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class RepairDialog extends ProgressDialog {

    public RepairDialog(JFrame xOwner) {
        super(xOwner, Common.getStr("AdminUI.RepairDb.Title"));
        setTextFieldVisible(true);
        // Cancelable, and closes itself when done unless setCloseAfterCompletion(false) is called
        // during the run.
        setCancelable(true, null);
        setCloseAfterCompletion(true);
    }

    public RepairDialog(JDialog xOwner) {
        super(xOwner, Common.getStr("AdminUI.RepairDb.Title"));
        setTextFieldVisible(true);
        setCancelable(true, null);
        setCloseAfterCompletion(true);
    }

    @Override
    protected void progressProcess() {
        ServiceState.State state = ServiceMonitor.get().getSphinxdState().getState();
        if (state != ServiceState.State.NOT_REGISTERED && state != ServiceState.State.SERVICE_STOPPED) {
            StopSphinxdDialog.execute(this);
            // If sphinxd is not stopped, the repair is skipped and the method just returns.
            if(ServiceMonitor.get().getSphinxdState().getState() != ServiceState.State.SERVICE_STOPPED) return;
        }

        RepairDbTask repairDbTask = new RepairDbTask(){
            @Override
            public void onLog(String message, boolean isAlarming) {
                addLogLine(message);
                // An alarming line keeps the dialog open so the user can read the repair results.
                if(isAlarming) setCloseAfterCompletion(false);
            }

            @Override
            public void onProgress(double progress) {
                setProgressValue(progress);
            }
        };
        try{
            // Blocks until the background repair ends; a failure arrives here wrapped by get().
            repairDbTask.execute().get();
        } catch (Exception ex){
            addLogLine(Common.getStr("AdminUI.RepairDb.Log.ErrorRunningRepair") + " " + ex);
            setCloseAfterCompletion(false);
        } finally {
            try {
                // Shuts the task's executor down; errors on close are ignored because the outcome
                // has already been logged.
                repairDbTask.close();
            } catch (Exception ignored){}
        }
        setProgressValue(100.0);
    }


    public static void execute(JFrame xOwner) {
        RepairDialog xInstance = new RepairDialog(xOwner);
        xInstance.start();
    }

    public static void execute(JDialog xOwner) {
        RepairDialog xInstance = new RepairDialog(xOwner);
        xInstance.start();
    }

}
