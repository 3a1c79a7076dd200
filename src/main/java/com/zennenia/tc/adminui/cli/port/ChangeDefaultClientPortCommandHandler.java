/*
 * Changes the value of one named port in "ClientGroup" from a "TYPE VALUE" command. The isDisplay
 * flag gates run and is recomputed whenever getHelp builds the port listing. An accepted value is
 * saved through PortCommandHandler.setPort.
 */
package com.zennenia.tc.adminui.cli.port;

import com.zennenia.tc.Common;
import com.zennenia.tc.adminui.cli.CommandHandler;
import com.zennenia.tc.adminui.cli.UnavailableCommandException;
import com.zennenia.tc.adminui.tab.port.model.NamedServerPort;

import java.io.IOException;

public class ChangeDefaultClientPortCommandHandler implements CommandHandler {
    /**
     * Starting at true lets run work before getHelp has ever been called.
     */
    private boolean isDisplay = true;

    @Override
    public void run(String command) throws IOException, UnavailableCommandException {
        if (!isDisplay) {
            throw new UnavailableCommandException("Default ports group is disable");
        }
        // "TYPE VALUE" must be exactly two single-space-separated tokens.
        String[] commands = command.split(" ");
        if (commands.length != 2) {
            throw new IllegalArgumentException("Unsupported value");
        }
        int port = Common.parseIntFromStringOrZero(commands[1]);
        NamedServerPort namedPort = PortCommandHandler.getPort("ClientGroup", commands[0]);
        // A value rejected by isCorrectPortValue is dropped silently without any message.
        if (PortCommandHandler.isCorrectPortValue(port)) {
            namedPort.setPortValue(port);
            PortCommandHandler.setPort(namedPort);
        }
    }

    @Override
    public String getHelp() {
        StringBuilder result = new StringBuilder("\"setDefaultPort {TYPE} {VALUE}\"");
        boolean isDisplay = false;
        for (NamedServerPort port : PortCommandHandler.getPortGroup("ClientGroup")) {
            // The flag turns true only for an enabled port whose short name is not DBProxy.
            isDisplay = isDisplay || (port.isEnabled() && !port.getShortName().equalsIgnoreCase("DBProxy"));
            // Only a disabled DBProxy is hidden; other disabled ports keep their rows.
            if (port.getShortName().equalsIgnoreCase("DBProxy") && !port.isEnabled()) {
                continue;
            }
            result.append("\n\t\t ").append(port.getShortName()).append(":[").append(port.getPortValue()).append("](").append(port.getDisplayName()).append(")");
        }
        // Overwrites the field, so a group with no qualifying enabled port makes the next run
        // throw.
        this.isDisplay = isDisplay;
        return isDisplay ? result.toString() : "";
    }
    @Override
    public String getCommand() {
        return "setDefaultPort";
    }
}
