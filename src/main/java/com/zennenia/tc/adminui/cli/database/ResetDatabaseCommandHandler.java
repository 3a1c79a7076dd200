/*
 * Resets the database from the command line, with two paths that both run a ResetDbTask and block
 * on its Future. The interactive path makes the operator type "yes" first and echoes each task log
 * message to standard output. The parameterized path skips confirmation and prints an error text
 * when the future yields false. Any exception from either path is rethrown as an
 * IllegalStateException carrying a localized message.
 */
package com.zennenia.tc.adminui.cli.database;

import com.zennenia.tc.Common;
import com.zennenia.tc.adminui.cli.CommandHandler;
import com.zennenia.tc.adminui.dbservice.ResetDbTask;

import java.io.Console;
import java.util.concurrent.Future;

public class ResetDatabaseCommandHandler implements CommandHandler {
    @Override
    public void run(String command) {
        System.out.println(Common.getStr("AdminUI.resetDb.confirmText"));
        System.out.println(Common.getStr("AdminUI.CLI.AskConfirm"));
        Console c = System.console();
        // String.valueOf turns a null readLine result (end of input) into the text "null", which
        // then fails the yes check and aborts instead of throwing.
        String line = String.valueOf(c.readLine());
        if (!line.equalsIgnoreCase("yes")) {
            System.out.println(Common.getStr("AdminUI.CLI.ResetAborted"));
            return;
        }
        // The anonymous subclass prints every log line and ignores isAlarming; try-with-resources
        // closes the task once get returns or throws.
        try (ResetDbTask resetDbTask = new ResetDbTask() {
            @Override
            public void onLog(String message, boolean isAlarming) {
                System.out.println(message);
            }
        }) {
            Future<Boolean> resetFuture = resetDbTask.execute();
            // Blocks until the reset finishes; the boolean result is not inspected here, so only
            // an exception reports failure on this path.
            resetFuture.get();
        } catch (Exception e) {
            throw new IllegalStateException(Common.getStr("AdminUI.ResetDb.Log.ErrorRunningReset") + " " + e);
        }
    }

    @Override
    public void runWithParameters(String[] parameters) {
        try (ResetDbTask resetDbTask = new ResetDbTask()) {
            Future<Boolean> resetFuture = resetDbTask.execute();
            // A false result prints the error text and returns before the success message.
            if (!resetFuture.get()) {
                System.out.println(Common.getStr("Common.error"));
                return;
            }
        } catch (Exception e) {
            throw new IllegalStateException(Common.getStr("AdminUI.ResetDb.Log.ErrorRunningReset") + " " + e);
        }
        System.out.println("Database was reseted successfully!");
    }

    @Override
    public String getHelp() {
        return "\"reset\" for reset database";
    }

    @Override
    public String getCommand() {
        return "Reset";
    }
}
