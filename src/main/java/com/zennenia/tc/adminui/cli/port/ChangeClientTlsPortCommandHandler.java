/*
 * Changes the value of one named port in "ClientSecureGroup" from a "TYPE VALUE" command. The
 * isDisplay flag gates run: it is set at construction and recomputed by each getHelp call, so
 * availability follows the latest help build. When security configuration forbids TLS, getHelp
 * returns early and leaves the flag untouched. An accepted value is written back through
 * PortCommandHandler.setPort.
 */
package com.zennenia.tc.adminui.cli.port;

import com.zennenia.tc.Common;
import com.zennenia.tc.adminui.cli.CommandHandler;
import com.zennenia.tc.adminui.cli.UnavailableCommandException;
import com.zennenia.tc.adminui.cli.security.SecurityCommandHandler;
import com.zennenia.tc.adminui.tab.port.model.NamedServerPort;
import com.zennenia.tc.adminui.tab.port.model.ServerPort;

import java.io.IOException;

public class ChangeClientTlsPortCommandHandler implements CommandHandler {

    /**
     * The initial value counts any enabled port, DBProxy included, while getHelp ignores DBProxy
     * when it recomputes the flag.
     */
    private boolean isDisplay = PortCommandHandler.getPortGroup("ClientSecureGroup").stream().anyMatch(ServerPort::isEnabled);

    @Override
    public void run(String command) throws IOException, UnavailableCommandException {
        if (!isDisplay) {
            throw new UnavailableCommandException("TLS ports group is disable");
        }
        // Splitting on single spaces means "a  b" yields three tokens and is rejected just like a
        // missing value.
        String[] commands = command.split(" ");
        if (commands.length != 2) {
            throw new IllegalArgumentException("Unsupported value");
        }
        // The new value is applied only if isCorrectPortValue accepts it; otherwise run returns
        // silently and changes nothing.
        int port = Common.parseIntFromStringOrZero(commands[1]);
        NamedServerPort namedPort = PortCommandHandler.getPort("ClientSecureGroup", commands[0]);
        if (PortCommandHandler.isCorrectPortValue(port)) {
            namedPort.setPortValue(port);
            PortCommandHandler.setPort(namedPort);
        }
    }

    @Override
    public String getHelp() {
        if (!SecurityCommandHandler.securityConfiguration.isTlsAllowed()) {
            return "";
        }
        boolean isDisplay = false;
        StringBuilder result = new StringBuilder("\"setTlsPort {TYPE} {VALUE}\"");
        for (NamedServerPort port : PortCommandHandler.getPortGroup("ClientSecureGroup")) {
            // Only an enabled port other than DBProxy makes the command available, so an enabled
            // DBProxy alone leaves the help empty.
            isDisplay = isDisplay || (port.isEnabled() && !port.getShortName().equalsIgnoreCase("DBProxy"));
            // A disabled DBProxy is left out of the listing, while other disabled ports are still
            // shown.
            if (port.getShortName().equalsIgnoreCase("DBProxy") && !port.isEnabled()) {
                continue;
            }
            // Each row reads as a tab-indented "NAME:[VALUE](DISPLAY)" line, built from short
            // name, current value and display name.
            result.append("\n\t\t ").append(port.getShortName()).append(":[").append(port.getPortValue()).append("](").append(port.getDisplayName()).append(")");
        }
        // This side effect is what later lets or stops run.
        this.isDisplay = isDisplay;
        return isDisplay ? result.toString() : "";
    }

    @Override
    public String getCommand() {
        return "setTlsPort";
    }
}
