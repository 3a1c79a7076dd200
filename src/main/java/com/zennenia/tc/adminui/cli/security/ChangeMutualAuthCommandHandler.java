/*
 * Parses the setMutualAuth argument, TRUE or FALSE in any case or 1 or 0, and hands it to
 * SecurityCommandHandler.setMutualAuthEnabled, which writes the configuration to file and also
 * switches CRL checking off when the value is false.
 */
package com.zennenia.tc.adminui.cli.security;

import com.zennenia.tc.adminui.cli.CLIHelper;
import com.zennenia.tc.adminui.cli.CommandHandler;

import java.io.IOException;

public class ChangeMutualAuthCommandHandler implements CommandHandler {
    @Override
    public void run(String command) throws IOException {
        Boolean result = null;
        if (command.equalsIgnoreCase("TRUE") || command.equals("1")) result = true;
        if (command.equalsIgnoreCase("FALSE") || command.equals("0")) result = false;

        // The whole argument must match, so "yes" or " true" with a leading space is rejected.
        if (result == null) throw new IllegalArgumentException("Unsupported value");
        SecurityCommandHandler.setMutualAuthEnabled(result);
    }

    @Override
    public String getHelp() {
        if (!SecurityCommandHandler.isTlsAllowed()) return "";
        return CLIHelper.get("setMutualAuth {VALUE}", String.valueOf(SecurityCommandHandler.securityConfiguration.isMutualAuthEnabled()), new String[]{"TRUE", "FALSE"});
    }

    @Override
    public String getCommand() {
        return "setMutualAuth";
    }
}
