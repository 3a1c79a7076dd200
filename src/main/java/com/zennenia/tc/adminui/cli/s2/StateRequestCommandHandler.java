/*
 * Handles "status" by delegating to CommandLine.executeStatusRequest. The command argument is
 * ignored, and any exception from that call reaches the caller.
 */
package com.zennenia.tc.adminui.cli.s2;

import com.zennenia.tc.adminui.CommandLine;
import com.zennenia.tc.adminui.cli.CommandHandler;

public class StateRequestCommandHandler implements CommandHandler {
    @Override
    public void run(String command) throws Exception {
        CommandLine.executeStatusRequest();
    }

    @Override
    public String getHelp() {
        return "\"status\" for show request status";
    }

    @Override
    public String getCommand() {
        return "status";
    }
}
