/*
 * Turns TLS on or off for the "oif" port in the "Integrations" group and saves it. The whole
 * command string is the value, so "TRUE", "1", "FALSE" or "0" are accepted with case ignored only
 * for the words. The port must be enabled, and only enabling checks whether TLS is allowed.
 */
package com.zennenia.tc.adminui.cli.port;

import com.zennenia.tc.adminui.cli.CLIHelper;
import com.zennenia.tc.adminui.cli.CommandHandler;
import com.zennenia.tc.adminui.cli.UnavailableCommandException;
import com.zennenia.tc.adminui.cli.security.SecurityCommandHandler;
import com.zennenia.tc.adminui.tab.port.model.NamedServerPort;
import com.zennenia.tc.adminui.tab.port.model.NamedTLSServerPort;

import java.io.IOException;

public class EnableOIFTLSCommandHandler implements CommandHandler {

    @Override
    public void run(String command) throws IOException, UnavailableCommandException {
        Boolean result = null;
        // A padded value such as " true" matches neither test and ends as unsupported.
        if (command.equalsIgnoreCase("TRUE") || command.equals("1")) {
            result = true;
        }
        if (command.equalsIgnoreCase("FALSE") || command.equals("0")) {
            result = false;
        }
        if (result == null) {
            throw new IllegalArgumentException("Unsupported value");
        }
        NamedServerPort namedPort = PortCommandHandler.getPort("Integrations", "oif");
        if (!namedPort.isEnabled()) {
            throw new UnavailableCommandException("Integration ports group is disable");
        }
        // Disabling TLS skips this check, so it works even when TLS is not allowed.
        if ((result && !SecurityCommandHandler.isTlsAllowed())) {
            throw new IllegalStateException("Tls is not allowed");
        }
        ((NamedTLSServerPort) namedPort).setUseTls(result);
        PortCommandHandler.setPort(namedPort);
    }

    @Override
    public String getHelp() {
        NamedServerPort namedPort = PortCommandHandler.getPort("Integrations", "oif");
        if (!namedPort.isEnabled()) {
            return "";
        }
        // The current useTls value and the two allowed words are passed to CLIHelper to form the
        // help line.
        return CLIHelper.get("setEnableOifTls {VALUE}", String.valueOf(((NamedTLSServerPort) namedPort).isUseTls()), new String[]{"TRUE", "FALSE"});
    }

    @Override
    public String getCommand() {
        return "setEnableOifTls";
    }
}
