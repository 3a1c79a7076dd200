/*
 * Registers the role sub-commands "upload" and "info" under the "Roles" console command by adding
 * one instance of each to the inherited handler list.
 */
package com.zennenia.tc.adminui.cli.roles;

import com.zennenia.tc.adminui.cli.BaseConsoleLineHandler;
import com.zennenia.tc.adminui.cli.CommandHandler;

public class RolesCommandHandler extends BaseConsoleLineHandler implements CommandHandler {

    public RolesCommandHandler() {
        commandHandlerList.add(new UploadRolesCommandHandler());
        commandHandlerList.add(new RoleModelInfoCommandHandler());
    }

    @Override
    public String getHelp() {
        return "\"Roles\" for role management";
    }

    @Override
    public String getCommand() {
        return "Roles";
    }
}
