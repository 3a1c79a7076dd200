/*
 * Groups the central server sub-commands "status", "disconnect" and "connect" under the
 * "CentralServer" console command by adding one instance of each to the inherited handler list.
 */
package com.zennenia.tc.adminui.cli.s2;

import com.zennenia.tc.adminui.cli.BaseConsoleLineHandler;
import com.zennenia.tc.adminui.cli.CommandHandler;

public class S2CommandHandler extends BaseConsoleLineHandler implements CommandHandler {
    public S2CommandHandler() {
        commandHandlerList.add(new StateRequestCommandHandler());
        commandHandlerList.add(new DisconnectServerCommandHandler());
        commandHandlerList.add(new ConnectToS2CommandHandler());
    }

    @Override
    public String getHelp() {
        return "\"CentralServer\" for change central server settings";
    }

    @Override
    public String getCommand() {
        return "CentralServer";
    }
}
