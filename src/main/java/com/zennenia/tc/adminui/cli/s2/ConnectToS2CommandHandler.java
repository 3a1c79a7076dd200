/*
 * Splits the argument into exactly four values and passes them to
 * ApplicationTrackerRest.setProvisionRequest as name, key, host and port.
 */
package com.zennenia.tc.adminui.cli.s2;

import com.zennenia.tc.adminui.cli.CommandHandler;
import com.zennenia.tc.tools.https.ApplicationTrackerRest;

public class ConnectToS2CommandHandler implements CommandHandler {
    @Override
    public void run(String command) throws Exception {
        if (command == null) {
            return;
        }
        // Splitting on a single space means a double space yields an empty token. For example, "a
        // b c d" gives five parts and is rejected.
        runWithParameters(command.split(" "));
    }

    @Override
    public void runWithParameters(String[] parameters) throws Exception {
        if (parameters.length != 4) {
            throw new IllegalArgumentException("Command 'connect' must have 4 parameters");
        }

        // The key is passed as a char array. A non-numeric port throws NumberFormatException
        // before the request is made.
        ApplicationTrackerRest.setProvisionRequest(parameters[0], parameters[1].toCharArray(), parameters[2], Integer.parseInt(parameters[3]));
    }

    @Override
    public String getHelp() {
        return "\"connect [name] [key_connection] [ip_or_domain] [port]\" for connection to central server";
    }

    @Override
    public String getCommand() {
        return "connect";
    }
}
