/*
 * Initializes the database through InitDbTask after asking for a login and password. The
 * credentials go into the shared config with setTempConfigValue, so they reach
 * SqlConnectionFactory without being saved to the file. InitDbTask's progress and log callbacks
 * drive a console progress bar, and the call blocks on the task's Future until it finishes. Any
 * failure is rethrown as IllegalStateException with the localized error text. run reloads the
 * config from disk afterwards in every case, while runWithParameters does not.
 */
package com.zennenia.tc.adminui.cli.database;

import com.zennenia.tc.Common;
import com.zennenia.tc.adminui.cli.CommandHandler;
import com.zennenia.tc.adminui.cli.tools.CommandLineProgressBar;
import com.zennenia.tc.adminui.dbservice.InitDbTask;

import java.io.Console;
import java.io.IOException;
import java.util.concurrent.Future;

public class InitDatabaseCommandHandler implements CommandHandler {

    @Override
    public void run(String command) throws IOException, InterruptedException {

        Console c = System.console();

        // readLine returns null at end of input, and String.valueOf turns that into the text
        // "null".
        String login = String.valueOf(c.readLine(Common.getStr("AdminUI.CLI.AskLogin")));
        String password = String.valueOf(c.readPassword(Common.getStr("AdminUI.CLI.AskPassword")));
        // The login is set before the password, and each call re-initializes the factory. The
        // first init therefore runs with the new login and the old password.
        DatabaseCommandHandler.setTempConfigValue("login", login);
        DatabaseCommandHandler.setTempConfigValue("pass", password);

        System.out.println(Common.getStr("AdminUI.InitDb.Log.InitStarted"));
        // try-with-resources closes the task when the block ends, even if the wait throws.
        try (InitDbTask initDbTask = new InitDbTask() {
            final CommandLineProgressBar bar = new CommandLineProgressBar();

            @Override
            public void onProgress(double progress) {
                // Progress is truncated to an int, so 42.9 is shown as 42.
                bar.setProgressValue(Double.valueOf(progress).intValue());
            }

            @Override
            public void onLog(String message, boolean isAlarming) {
                bar.displayInfo(message);
            }
        }) {
            Future<Boolean> initFuture = initDbTask.execute();
            // The Boolean result is not checked here, so a task that returns false still leads to
            // the completion message.
            initFuture.get(); // start and wait for finish;
        } catch (Exception e) {
            throw new IllegalStateException(Common.getStr("AdminUI.InitDb.Log.ErrorRunningInit") + " " + e);
        } finally {
            // Reloading drops the temporary login and password from memory and re-initializes the
            // factory from the saved file.
            DatabaseCommandHandler.reloadConfig();
        }
        System.out.println(Common.getStr("AdminUI.InitDb.Log.InitCompleted"));
    }

    @Override
    public void runWithParameters(String[] parameters) {
        Console console = System.console();
        String login;
        // With no arguments the login is asked for; otherwise the first argument is the login. The
        // password is always asked for.
        if (parameters.length == 0) {
            login = String.valueOf(console.readLine(Common.getStr("AdminUI.CLI.AskLogin")));
        } else {
            login = parameters[0];
        }

        char[] pass = console.readPassword(Common.getStr("AdminUI.CLI.AskPassword"));
        DatabaseCommandHandler.setTempConfigValue("login", login);
        DatabaseCommandHandler.setTempConfigValue("pass", String.valueOf(pass));

        System.out.println(Common.getStr("AdminUI.InitDb.Log.InitStarted"));
        try (InitDbTask initDbTask = new InitDbTask() {
            final CommandLineProgressBar bar = new CommandLineProgressBar();

            @Override
            public void onProgress(double progress) {
                bar.setProgressValue(Double.valueOf(progress).intValue());
            }

            @Override
            public void onLog(String message, boolean isAlarming) {
                bar.displayInfo(message);
            }
        }) {
            Future<Boolean> initFuture = initDbTask.execute();
            // A false result prints the generic error text, but the completion message below is
            // still printed.
            if (!initFuture.get()) System.out.println(Common.getStr("Common.error"));
        } catch (Exception e) {
            throw new IllegalStateException(Common.getStr("AdminUI.InitDb.Log.ErrorRunningInit") + " " + e);
        }
        System.out.println(Common.getStr("AdminUI.InitDb.Log.InitCompleted"));
    }

    @Override
    public String getHelp() {
        return "\"init\" to initialize the database";
    }

    @Override
    public String getCommand() {
        return "Init";
    }
}
