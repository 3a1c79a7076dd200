/*
 * Parses a yes/no argument and stores it as the TLS flag of the "gateway" port in the "RestApi"
 * group, then persists the change through PortCommandHandler. The help line is empty while that
 * port is disabled; otherwise it shows the current TLS state as the value.
 */
package com.zennenia.tc.adminui.cli.port;

import com.zennenia.tc.adminui.cli.CLIHelper;
import com.zennenia.tc.adminui.cli.CommandHandler;
import com.zennenia.tc.adminui.cli.UnavailableCommandException;
import com.zennenia.tc.adminui.cli.security.SecurityCommandHandler;
import com.zennenia.tc.adminui.tab.port.model.NamedServerPort;
import com.zennenia.tc.adminui.tab.port.model.NamedTLSServerPort;

import java.io.IOException;

public class EnableRestApiTLSCommandHandler implements CommandHandler {

    @Override
    public void run(String command) throws IOException, UnavailableCommandException {

        // A boxed Boolean lets null mean "not recognised". "true" and "false" match in any letter
        // case, along with "1" and "0"; anything else, such as "yes", is rejected.
        Boolean result = null;

        if (command.equalsIgnoreCase("TRUE") || command.equals("1")) {
            result = true;
        }

        if (command.equalsIgnoreCase("FALSE") || command.equals("0")) {
            result = false;
        }

        if (result == null) {
            throw new IllegalArgumentException("Unsupported value");
        }

        // getPort throws NullPointerException if this group or port is absent from the loaded
        // configuration.
        NamedServerPort namedPort = PortCommandHandler.getPort("RestApi", "gateway");
        if (!namedPort.isEnabled()) {
            throw new UnavailableCommandException("RestApi ports group is disable");
        }

        // Only enabling is gated by the security setting, so TLS can always be switched off.
        if (result && !SecurityCommandHandler.isTlsAllowed()) {
            throw new IllegalStateException("Tls is not allowed");
        }

        ((NamedTLSServerPort) namedPort).setUseTls(result);
        // The cast above requires the gateway port to be a NamedTLSServerPort. setPort then writes
        // the change into the shared configuration and flushes it to file.
        PortCommandHandler.setPort(namedPort);
    }

    @Override
    public String getHelp() {
        NamedServerPort namedPort = PortCommandHandler.getPort("RestApi", "gateway");
        if (!namedPort.isEnabled()) {
            return "";
        }
        return CLIHelper.get("setEnableRestApiTls {VALUE}", String.valueOf(((NamedTLSServerPort) namedPort).isUseTls()), new String[]{"TRUE", "FALSE"});
    }

    @Override
    public String getCommand() {
        return "setEnableRestApiTls";
    }
}
