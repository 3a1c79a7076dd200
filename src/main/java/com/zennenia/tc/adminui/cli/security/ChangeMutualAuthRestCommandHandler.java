/*
 * Parses the setMutualAuthRest argument, TRUE or FALSE in any case or 1 or 0, and passes it to
 * SecurityCommandHandler.setMutualAuthRestEnabled, which stores it and writes the security
 * configuration to file.
 */
package com.zennenia.tc.adminui.cli.security;

import com.zennenia.tc.adminui.cli.CLIHelper;
import com.zennenia.tc.adminui.cli.CommandHandler;

import java.io.IOException;

public class ChangeMutualAuthRestCommandHandler implements CommandHandler {
    @Override
    public void run(String command) throws IOException {
        Boolean result = null;
        if (command.equalsIgnoreCase("TRUE") || command.equals("1")) result = true;
        if (command.equalsIgnoreCase("FALSE") || command.equals("0")) result = false;

        if (result == null) throw new IllegalArgumentException("Unsupported value");
        SecurityCommandHandler.setMutualAuthRestEnabled(result);
    }

    @Override
    public String getHelp() {
        // An empty help string keeps the command out of the listing while TLS is not allowed.
        if (!SecurityCommandHandler.isTlsAllowed()) return "";
        return CLIHelper.get("setMutualAuthRest {VALUE}", String.valueOf(SecurityCommandHandler.securityConfiguration.isMutualAuthRestEnabled()), new String[]{"TRUE", "FALSE"});
    }

    @Override
    public String getCommand() {
        return "setMutualAuthRest";
    }
}
