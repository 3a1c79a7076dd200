/*
 * Handles "disconnect" by calling ApplicationTrackerRest.deprovisionServerRequest. The command
 * argument is ignored, and any exception from that call reaches the caller.
 */
package com.zennenia.tc.adminui.cli.s2;

import com.zennenia.tc.adminui.cli.CommandHandler;
import com.zennenia.tc.tools.https.ApplicationTrackerRest;

public class DisconnectServerCommandHandler implements CommandHandler {

    @Override
    public void run(String command) throws Exception {
        ApplicationTrackerRest.deprovisionServerRequest();
    }

    @Override
    public String getHelp() {
        return "\"disconnect\" for disconnect central server";
    }

    @Override
    public String getCommand() {
        return "disconnect";
    }
}
