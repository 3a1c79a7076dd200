/*
 * Shows an undecorated, non-cancellable progress dialog while the MySQL service is registered,
 * started and awaited. progressProcess first decides whether to add the mysqld firewall rule and
 * then creates and starts the service. It then polls the service monitor every half second until
 * the database reports running or the user stops waiting.
 */
package com.zennenia.tc.adminui;

import com.zennenia.tc.Common;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.adminui.config.ServerSecurityConfiguration;
import com.zennenia.tc.adminui.servicecntl.ScmConnection;
import com.zennenia.tc.adminui.servicecntl.ServiceCommon;
import com.zennenia.tc.adminui.servicecntl.ServiceMonitor;
import com.zennenia.tc.adminui.servicecntl.ServiceState;
import com.zennenia.tc.platform.win32.WindowsFirewall;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class StartDbDialog extends ProgressDialog {
    public StartDbDialog(JFrame owner) {
        super(owner, Common.getStr("AdminUI.StartDb.Title"));
        setTextFieldVisible(false);
        setCancelable(false, null);
        setCloseAfterCompletion(true);
        setUndecorated(true);
    }

    public StartDbDialog(JDialog owner) {
        super(owner, Common.getStr("AdminUI.StartDb.Title"));
        setTextFieldVisible(false);
        setCancelable(false, null);
        setCloseAfterCompletion(true);
        setUndecorated(true);
    }

    @Override
    protected void progressProcess() {
        // Adding the rule is the default, so it is still added when the security configuration
        // fails to load; it is skipped only when the database proxy is enabled.
        boolean registerFirewallRule = true;
        try {
            ServerSecurityConfiguration securityConfiguration = new ServerSecurityConfiguration();
            securityConfiguration.loadConfiguration();
            registerFirewallRule = !securityConfiguration.isDatabaseProxyEnabled();
        } catch (Exception ex) {
            Common.logException(ex);
        }
        if (registerFirewallRule) {
            WindowsFirewall.allowMysqld();
        }
        //try to create service
        try {
            // Creation errors are ignored because the service may already be registered; a start
            // failure, by contrast, ends the process without waiting.
            ScmConnection.get().createService(ServiceCommon.getMysqlServiceName(),
                ServiceCommon.getMysqlBinName(), null);
        } catch (Exception e) {
            //service may already exist. keep going.
        }
        //try to start service
        try {
            ScmConnection.get().startService(ServiceCommon.getMysqlServiceName(), null);
        } catch (Exception e) {
            //Unable to start service.
            return;
        }

        //DB start may take some time. wait and re-check the status, asking the user whether to keep waiting after each timeout.
        long startTime = System.nanoTime();
        // Thirty seconds, in nanoseconds to match System.nanoTime.
        final long timeout = 30L * 1000000000L;
        // Clearing the cached state makes the first poll query the service again rather than
        // return the state from before the start.
        ServiceMonitor.get().clearDbState();
        while (true) {
            ServiceState state = ServiceMonitor.get().getDbState();
            if (state.getState() == ServiceState.State.SERVICE_RUNNING) {
                break;
            }
            long timeElap = System.nanoTime() - startTime;

            // Progress is the share of the timeout elapsed: 15 s gives 100 * 15e9 / 30e9 = 50, and
            // the value goes just past 100 before the prompt appears.
            setProgressValue((double) (100 * timeElap) / timeout);
            if (timeElap > timeout) {
                // Yes restarts the 30-second window, so the bar starts again from zero. No leaves
                // the loop, and the service may still not be running.
                boolean contWaiting = Common.askConfirm(StartDbDialog.this, Common.getStr("AdminUI.db.confirmWaitMore.Text"), Common.getStr("AdminUI.db.confirmWaitMore.Title"));
                if (contWaiting) {
                    startTime = System.nanoTime();
                } else {
                    break;
                }
            }
            Common.sleep(500);
        }
    }

    /**
     * Builds the dialog and starts it; SetMysqlAutoPassword checks the database state again itself
     * after this call.
     */
    public static void execute(JFrame owner) {
        StartDbDialog instance = new StartDbDialog(owner);
        instance.start();
    }

    /**
     * Same as the JFrame overload, for a dialog owner.
     */
    public static void execute(JDialog owner) {
        StartDbDialog instance = new StartDbDialog(owner);
        instance.start();
    }
}
