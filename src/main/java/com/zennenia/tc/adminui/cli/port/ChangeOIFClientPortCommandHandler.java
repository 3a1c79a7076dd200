/*
 * Changes the value of one named port in the "Integrations" group. Availability is held in
 * isDisplay, set at construction and refreshed by every getHelp call. The help text lists only the
 * "oif" entry, yet run accepts any short name that getPort resolves in this group.
 */
package com.zennenia.tc.adminui.cli.port;

import com.zennenia.tc.Common;
import com.zennenia.tc.adminui.cli.CommandHandler;
import com.zennenia.tc.adminui.cli.UnavailableCommandException;
import com.zennenia.tc.adminui.tab.port.model.NamedServerPort;
import com.zennenia.tc.adminui.tab.port.model.ServerPort;

import java.io.IOException;

public class ChangeOIFClientPortCommandHandler implements CommandHandler {
    /**
     * True when any port in the group is enabled, not only oif.
     */
    private boolean isDisplay = PortCommandHandler.getPortGroup("Integrations").stream().anyMatch(ServerPort::isEnabled);

    @Override
/*
 * {PORT_TYPE} {PORT}
 */
    public void run(String command) throws IOException, UnavailableCommandException {
        if (!isDisplay) {
            throw new UnavailableCommandException("Integration ports group is disable");
        }
        String[] commands = command.split(" ");
        if (commands.length != 2) {
            throw new IllegalArgumentException("Unsupported value");
        }
        // A value rejected by isCorrectPortValue leaves the port unchanged with no message.
        int port = Common.parseIntFromStringOrZero(commands[1]);
        NamedServerPort namedPort = PortCommandHandler.getPort("Integrations", commands[0]);
        if (PortCommandHandler.isCorrectPortValue(port)) {
            namedPort.setPortValue(port);
            PortCommandHandler.setPort(namedPort);
        }
    }

    @Override
    public String getHelp() {
        boolean isDisplay = false;
        StringBuilder result = new StringBuilder("\"setIntegrationPort {TYPE} {VALUE}\"");
        for (NamedServerPort namedServerPort : PortCommandHandler.getPortGroup("Integrations")) {
            // Any enabled port in the group makes the command available, even if oif itself is
            // disabled.
            isDisplay = isDisplay || namedServerPort.isEnabled();
            // The match is case-insensitive, so the oif row is shown whatever case its short name
            // uses.
            if (namedServerPort.getShortName().equalsIgnoreCase("oif")) {
                result.append("\n\t\t ").append(namedServerPort.getShortName()).append(":[").append(namedServerPort.getPortValue()).append("](").append(namedServerPort.getDisplayName()).append(")");
            }
        }
        // This refresh is what run later checks.
        this.isDisplay = isDisplay;
        return isDisplay ? result.toString() : "";
    }

    @Override
    public String getCommand() {
        return "setIntegrationPort";
    }
}
