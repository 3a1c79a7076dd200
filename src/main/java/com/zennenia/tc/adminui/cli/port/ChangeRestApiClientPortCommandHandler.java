/*
 * Changes the value of one named port in the "RestApi" group. Availability is held in isDisplay,
 * set at construction and refreshed by every getHelp call. The help text shows only the "gateway"
 * entry, though run accepts any short name in the group.
 */
package com.zennenia.tc.adminui.cli.port;

import com.zennenia.tc.Common;
import com.zennenia.tc.adminui.cli.CommandHandler;
import com.zennenia.tc.adminui.cli.UnavailableCommandException;
import com.zennenia.tc.adminui.tab.port.model.NamedServerPort;
import com.zennenia.tc.adminui.tab.port.model.ServerPort;

import java.io.IOException;

public class ChangeRestApiClientPortCommandHandler implements CommandHandler {
    /**
     * True when any port of the group is enabled.
     */
    private boolean isDisplay = PortCommandHandler.getPortGroup("RestApi").stream().anyMatch(ServerPort::isEnabled);

    @Override
    public void run(String command) throws IOException, UnavailableCommandException {
        if (!isDisplay) {
            throw new UnavailableCommandException("RestApi ports group is disable");
        }
        // The command must be exactly two tokens, for example "gateway 8080".
        String[] commands = command.split(" ");
        if (commands.length != 2) {
            throw new IllegalArgumentException("Unsupported value");
        }
        int port = Common.parseIntFromStringOrZero(commands[1]);
        NamedServerPort namedPort = PortCommandHandler.getPort("RestApi", commands[0]);
        // A rejected value is dropped silently and nothing is saved.
        if (PortCommandHandler.isCorrectPortValue(port)) {
            namedPort.setPortValue(port);
            PortCommandHandler.setPort(namedPort);
        }
    }

    @Override
    public String getHelp() {
        boolean isDisplay = false;
        StringBuilder result = new StringBuilder("\"setRestApiPort {TYPE} {VALUE}\"");
        for (NamedServerPort namedServerPort : PortCommandHandler.getPortGroup("RestApi")) {
            // The flag becomes true if any port is enabled, whichever port it is.
            isDisplay = isDisplay || namedServerPort.isEnabled();
            // Only the gateway row goes into the listing.
            if (namedServerPort.getShortName().equalsIgnoreCase("gateway")) {
                result.append("\n\t\t ").append(namedServerPort.getShortName()).append(":[").append(namedServerPort.getPortValue()).append("](").append(namedServerPort.getDisplayName()).append(")");
            }
        }
        this.isDisplay = isDisplay;
        return isDisplay ? result.toString() : "";
    }

    @Override
    public String getCommand() {
        return "setRestApiPort";
    }
}
