/*
 * Enables or disables every port in a named group from a "GROUP VALUE" command. Enabling
 * "ClientSecureGroup" requires TLS to be allowed, matched without regard to case. Before enabling,
 * the group is scanned for repeated port values so that no port changes if any two clash. Each
 * port is then saved on its own through PortCommandHandler.setPort.
 */
package com.zennenia.tc.adminui.cli.port;

import com.zennenia.tc.adminui.cli.CommandHandler;
import com.zennenia.tc.adminui.cli.security.SecurityCommandHandler;
import com.zennenia.tc.adminui.tab.port.model.NamedServerPort;
import com.zennenia.tc.adminui.tab.port.model.NamedServerPortGroup;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class EnablePortGroupCommandHandler implements CommandHandler {

    @Override
    public void run(String command) throws IOException {
        String[] commands = command.split(" ");
        if (commands.length != 2) {
            throw new IllegalArgumentException("Unsupported value");
        }
        String groupName = commands[0];
        Boolean result = null;
        // TRUE and FALSE match in any case, while 1 and 0 must be exact.
        if (commands[1].equalsIgnoreCase("TRUE") || commands[1].equals("1")) {
            result = true;
        }
        if (commands[1].equalsIgnoreCase("FALSE") || commands[1].equals("0")) {
            result = false;
        }
        if (result == null) {
            throw new IllegalArgumentException("Unsupported value");
        }
        if ("ClientSecureGroup".equalsIgnoreCase(groupName) && result &&
                (!SecurityCommandHandler.isTlsAllowed())) {
            throw new IllegalStateException("Tls is not allowed");
        }
        Collection<? extends NamedServerPort> ports = PortCommandHandler.getPortGroup(groupName);
        // Disabling skips the duplicate scan, so clashing values can always be switched off.
        if (result) {
            Set<Integer> portValues = new HashSet<>();
            for (NamedServerPort port : ports) {
                int portValue = port.getPortValue();
                // Example: values 8080, 8443, 8080 throw on the third entry, before any port is
                // modified. Disabled DBProxy ports are scanned too, though the loop below leaves
                // them alone.
                if (portValues.contains(portValue)) {
                    throw new IllegalArgumentException("Duplicate port");
                }
                portValues.add(portValue);
            }
        }
        for (NamedServerPort port : ports) {
            // When enabling, a disabled DBProxy stays disabled; when disabling, DBProxy is
            // switched off along with the rest.
            if (result && port.getShortName().equalsIgnoreCase("DBProxy") && !port.isEnabled()) {
                continue;
            }
            port.setEnabled(result);
            // Ports are saved one at a time, so an IOException partway leaves the earlier ports
            // already changed.
            PortCommandHandler.setPort(port);
        }
    }

    @Override
    public String getHelp() {
        StringBuilder result = new StringBuilder("\"set {PORT_GROUP} {VALUE}\". Available types:[TRUE,FALSE]");
        // Lists every configured group with its enabled flag, whatever its ports allow.
        for (NamedServerPortGroup<NamedServerPort> clientPortGroup : PortCommandHandler.portConfiguration.getAllPorts()) {
            result.append("\n\t\t ").append(clientPortGroup.getShortName()).append(":[").append(clientPortGroup.isEnabled()).append("]");
        }
        return result.toString();
    }

    @Override
    public String getCommand() {
        return "set";
    }
}
