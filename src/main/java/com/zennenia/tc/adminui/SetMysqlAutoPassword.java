package com.zennenia.tc.adminui;

import com.zennenia.tc.Common;
import com.zennenia.tc.adminui.servicecntl.ScmConnection;
import com.zennenia.tc.adminui.servicecntl.ServiceCommon;
import com.zennenia.tc.adminui.servicecntl.ServiceMonitor;
import com.zennenia.tc.adminui.servicecntl.ServiceState;
import com.zennenia.tc.db.DbUsersCfg;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.tools.PassTools;

import javax.swing.JFrame;

/**
 * Gives the internal MySQL root a generated password when none is configured yet. Returns true if
 * nothing needs doing or on success, false on any failure.
 */
public final class SetMysqlAutoPassword {

    /**
     * @param parentDialog if not null - dialogs will be used. If null - no dialogs must be used.
     */
    public boolean run(JFrame parentDialog) {
        //read mysql dbms configuration
        DbUsersCfg conf = new DbUsersCfg();
        conf.loadFromCfg();
        //automatically set mysql passwords only when current db is internal mysql
        SqlConnection.DbmsType dbmsType = conf.getDbmsType(); 
        // Other DBMS types manage their own passwords, so this counts as success.
        if (dbmsType != SqlConnection.DbmsType.INTERNAL_MYSQL) {
            return true;
        }
        
        //check that mysql password already set
        String initialPassword = conf.getPass(SqlConnection.DbmsType.INTERNAL_MYSQL);
        if (initialPassword != null && initialPassword.length() > 0) {
            //already set. no need to set new random password.
            return true;
        }
        //backup the configuration file before changing it
        DbUsersCfg.backupConfigurationFile();
        //generate new password for mysql root
        String newPassword = PassTools.genPass();
        /*
         check that database is started or start it.
         */
        if (ServiceMonitor.get().getDbState().getState() != ServiceState.State.SERVICE_RUNNING) {
            //try to create and start service
            if (parentDialog != null) {
                // The dialog both creates and starts the service; the state is rechecked below
                // either way.
                StartDbDialog.execute(parentDialog);
            } else {
                try {
                    ScmConnection.get().createService(ServiceCommon.getMysqlServiceName(), ServiceCommon.getMysqlBinName(), null);
                } catch (Exception e) {
                    String err = "Unable to create mysql service";
                    Common.logException("Unable to create mysql service", e);
                    System.err.println("Unable to create mysql service");
                    e.printStackTrace();
                    return false;
                }
                //try to start service
                try {
                    ScmConnection.get().startService(ServiceCommon.getMysqlServiceName(), null);
                } catch (Exception e) {
                    String err = "Unable to start mysql service";
                    Common.logException("Unable to start mysql service", e);
                    System.err.println("Unable to start mysql service");
                    e.printStackTrace();
                    return false;
                }
                //reset cached database state
                ServiceMonitor.get().clearDbState();
            }
            //recheck that database is started
            if (ServiceMonitor.get().getDbState().getState() != ServiceState.State.SERVICE_RUNNING) {
                if (parentDialog != null) {
                    Common.error(parentDialog, Common.getStr("AdminUI.db.EditDialog.DbStartError"));
                } else {
                    System.err.println("Database is not running");
                }
                return false;
            }
        }
        // Sphinxd must be stopped before the root password changes; a state it cannot leave as
        // stopped aborts with false.
        if (ServiceMonitor.get().getSphinxdState().getState() != ServiceState.State.NOT_REGISTERED
                && ServiceMonitor.get().getSphinxdState().getState() != ServiceState.State.SERVICE_STOPPED) {
            if (parentDialog != null) {
                //try to stop sphinxd
                StopSphinxdDialog.execute(parentDialog);
            } else {
                //try to stop sphinxd
                try {
                    ServiceCommon.get().stopSphinxd();
                } catch (Exception e) {
                }
                ServiceMonitor.get().clearSphinxdState();
            }
            if (ServiceMonitor.get().getSphinxdState().getState() != ServiceState.State.SERVICE_STOPPED) {
                if (parentDialog != null) {
                    Common.error(parentDialog, Common.getStr("AdminUI.db.EditDialog.SphinxdStopError"));
                } else {
                    System.err.println("Sphinxd is not stopped.");
                }
                return false;
            }
        }
        SqlConnection dbConnection = null;
        try {
            //connect to database with currently installed password
            try {
                dbConnection = SqlConnectionFactory.createSqlConnection();
            } catch (Exception e) {
                if (parentDialog != null) {
                    Common.error(parentDialog, Common.getStr("AdminUI.db.failedToConnectToMysql"));
                } else {
                    System.out.println("Unable to connect to database.");
                }
                return false;
            }

            //store current mysql password as internal password
            conf.setPass("internal.pass", conf.getValue("mysql.pass"));
            conf.saveToCfg();
            /*
             set new password for mysql root, authenticate with old password, set new password. 
             after this command execution, system is in temp state. we need to save new password in config.
             */
            dbConnection.initMysqlRoot(newPassword);
            //set new password in configuration
            conf.setPass("internal.pass", newPassword);
            //write new configuration to cfg
            conf.saveToCfg();
            //recreate sql connection factory with new password
            SqlConnectionFactory.init(conf);
            //recheck mysql service state
            ServiceMonitor.get().clearDbState();
        } catch (Exception e) {
            String err = "Got exception while trying to set new database password";
            Common.logException("Got exception while trying to set new database password", e);
            System.err.println("Got exception while trying to set new database password");
            e.printStackTrace();
            return false;
        } finally {
            if (dbConnection != null) {
                dbConnection.close();
            }
        }
        return true;
    }
}
