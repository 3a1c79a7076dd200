/*
 * Sets the database password from the CLI, taken either from the argument or from a repeated
 * console prompt. For the internal MySQL type the password is applied to the running server, or
 * generated when the value is AUTO. For other types it is only written to the config through
 * DatabaseCommandHandler. The command name and help text follow the DBMS type: changePassword for
 * internal MySQL, setPassword otherwise.
 */
package com.zennenia.tc.adminui.cli.database;

import com.zennenia.tc.Common;
import com.zennenia.tc.adminui.CommandLine;
import com.zennenia.tc.adminui.SetMysqlAutoPassword;
import com.zennenia.tc.adminui.cli.CLIHelper;
import com.zennenia.tc.adminui.cli.CommandHandler;
import com.zennenia.tc.adminui.servicecntl.ServiceMonitor;
import com.zennenia.tc.adminui.servicecntl.ServiceState;
import com.zennenia.tc.db.DbUsersCfg;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;

import java.io.Console;

public class ChangeDatabasePasswordCommandHandler implements CommandHandler {

    @Override
    public void run(String command) {
        // An argument containing spaces splits into several tokens, which runWithParameters
        // rejects.
        if (!command.isEmpty()) {
            runWithParameters(command.split(" "));
        } else {
            System.out.println(Common.getStr("AdminUI.CLI.EnterPassword"));
            // The password is read twice without echo, and the command stops if the two entries
            // differ.
            Console c = System.console();
            String pass = String.valueOf(c.readPassword());
            System.out.println(Common.getStr("AdminUI.CLI.EnterPasswordRepeat"));
            if (!String.valueOf(c.readPassword()).equals(pass)) {
                System.err.println(Common.getStr("AdminUI.CLI.EnterPasswordError"));
                return;
            }
            runWithParameters(new String[]{pass});
        }
    }

    @Override
    public void runWithParameters(String[] parameters) {
        if (parameters.length > 1) {
            throw new IllegalArgumentException("Unsupported value");
        }
        // Zero parameters give an empty password.
        String pass = parameters.length == 1 ? parameters[0] : "";
        if (DatabaseCommandHandler.config.getDbmsType().equals(SqlConnection.DbmsType.INTERNAL_MYSQL)) {
            // "AUTO" in any letter case hands off to SetMysqlAutoPassword and reports its result,
            // instead of using the literal text as the password.
            if (pass.equalsIgnoreCase("AUTO")) {
                boolean autoPass = new SetMysqlAutoPassword().run(null);
                System.out.println(autoPass ? "Operation complete!" : "Operation ended with error!");
                return;
            }
            saveInternalPass(pass);
        } else {
            DatabaseCommandHandler.setConfigValue("pass", pass);
        }
    }

    /**
     * First brings the services into the needed state: the database must be running, and sphinxd
     * must be stopped or not registered. If either state cannot be reached, an error is shown and
     * nothing is changed.
     */
    private void saveInternalPass(String newPass) {
        DbUsersCfg conf = DatabaseCommandHandler.config;
        SqlConnection dbConnection = null;

        if (ServiceMonitor.get().getDbState().getState() != ServiceState.State.SERVICE_RUNNING) {
            CommandLine.executeStartDB(true);
            if (ServiceMonitor.get().getDbState().getState() != ServiceState.State.SERVICE_RUNNING) {
                Common.error(null, Common.getStr("AdminUI.db.EditDialog.DbStartError"));
                return;
            }
        }

        if (ServiceMonitor.get().getSphinxdState().getState() != ServiceState.State.NOT_REGISTERED
                && ServiceMonitor.get().getSphinxdState().getState() != ServiceState.State.SERVICE_STOPPED) {
            CommandLine.executeStop(CommandLine.ServiceType.SPHINXD);
            if (ServiceMonitor.get().getSphinxdState().getState() != ServiceState.State.SERVICE_STOPPED) {
                Common.error(null, Common.getStr("AdminUI.db.EditDialog.SphinxdStopError"));
                return;
            }
        }

        try {
            dbConnection = SqlConnectionFactory.createSqlConnection();
            // Stores the current password again and saves the config before the root password is
            // changed on the server.
            conf.setPass("internal.pass", conf.getValue("internal.pass"));
            conf.saveToCfg();

            dbConnection.initMysqlRoot(newPass);

            // The new password is saved only after initMysqlRoot succeeds; on failure the
            // error is shown and the old config stays.
            conf.setPass("internal.pass", newPass);
            conf.saveToCfg();

            // Reinitialises the connection factory from the updated config and clears the
            // monitored database state.
            SqlConnectionFactory.init(conf);
            ServiceMonitor.get().clearDbState();
        } catch (Exception e) {
            Common.logException(e);
            Common.error(null, Common.getStr("AdminUI.db.EditDialog.Test.n") + "[" + e.getMessage() + "].");
        } finally {
            // Null here means connection creation itself failed, so there is nothing to close.
            if (dbConnection != null) {
                dbConnection.close();
            }
        }

    }

    @Override
    public String getHelp() {
        // Help shows "free" when no internal password is stored and "by password" otherwise, and
        // offers AUTO or a literal password as values.
        if (DatabaseCommandHandler.config.getDbmsType().equals(SqlConnection.DbmsType.INTERNAL_MYSQL)) {
            return CLIHelper.get("changePassword {VALUE}",
                    DatabaseCommandHandler.config.getPass(SqlConnection.DbmsType.INTERNAL_MYSQL).isEmpty()?"free":"by password",
                    new String[]{"AUTO", "your password"});
        }
        return CLIHelper.get("setPassword");
    }

    @Override
    public String getDeepHelp() {
        return CLIHelper.get("setPassword {VALUE}");
    }

    @Override
    public String getCommand() {
        return DatabaseCommandHandler.config.getDbmsType().equals(SqlConnection.DbmsType.INTERNAL_MYSQL)
                ? "changePassword" : "setPassword";
    }
}
