/*
 * Prints the role model information returned by RolesUtils to standard output for the "info"
 * command, and does nothing when CLIHelper.checkDb returns false.
 */
package com.zennenia.tc.adminui.cli.roles;

import com.zennenia.tc.adminui.cli.CLIHelper;
import com.zennenia.tc.adminui.cli.CommandHandler;
import com.zennenia.tc.param.operatorrights.RolesUtils;

public class RoleModelInfoCommandHandler implements CommandHandler {

    @Override
    public void run(String command) throws Exception {
        if (!CLIHelper.checkDb()) {
            return;
        }
        // The command argument is not used.
        String info = RolesUtils.getRoleModelInfo();
        System.out.println(info);
    }

    @Override
    public String getHelp() {
        return "\"info\" to display information about role model.";
    }

    @Override
    public String getCommand() {
        return "info";
    }
}
