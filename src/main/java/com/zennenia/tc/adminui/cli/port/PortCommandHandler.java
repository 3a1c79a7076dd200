/*
 * Groups the port console commands around one static port configuration that every sub-handler
 * reads and writes. The constructor loads that configuration and registers the sub-commands only
 * if loading succeeds. On failure it prints a message and leaves the list without them.
 * Sub-handlers find ports with getPort or getPortGroup and check new values with
 * isCorrectPortValue. They persist edits with setPort, which saves the port into the shared
 * configuration and then flushes it to file.
 */
package com.zennenia.tc.adminui.cli.port;

import com.zennenia.tc.adminui.cli.BaseConsoleLineHandler;
import com.zennenia.tc.adminui.cli.CommandHandler;
import com.zennenia.tc.adminui.config.ServerPortConfiguration;
import com.zennenia.tc.adminui.tab.port.model.NamedServerPort;
import com.zennenia.tc.adminui.tab.port.model.NamedServerPortGroup;

import java.io.IOException;
import java.util.Collection;

public class PortCommandHandler extends BaseConsoleLineHandler implements CommandHandler {

    /**
     * This field is shared by every instance and by the static helpers, so each constructor call
     * loads into this same object.
     */
    public final static ServerPortConfiguration portConfiguration = new ServerPortConfiguration();

    /**
     * This never returns false; each rejection is an IllegalArgumentException. Both 0 and 70000
     * fail as incorrect. 8080 fails as a duplicate only if an enabled port already uses it,
     * because disabled ports are not counted.
     */
    public static boolean isCorrectPortValue(int port) {
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("Incorrect port");
        }
        for (NamedServerPortGroup<NamedServerPort> clientPortGroup : portConfiguration.getAllPorts()) {
            for (NamedServerPort namedServerPort : clientPortGroup.getPorts()) {
                if (namedServerPort.isEnabled() && namedServerPort.getPortValue() == port) {
                    throw new IllegalArgumentException("Duplicate port");
                }
            }
        }

        return true;
    }

    /**
     * Group and port names match case-insensitively, and the first match in iteration order wins.
     * A missing port is reported by throwing NullPointerException rather than by returning null.
     */
    public static NamedServerPort getPort(String group, String name) {
        for (NamedServerPortGroup<NamedServerPort> portGroup : portConfiguration.getAllPorts()) {
            if (portGroup.getShortName().equalsIgnoreCase(group)) {
                for (NamedServerPort port : portGroup.getPorts()) {
                    if (port.getShortName().equalsIgnoreCase(name)) {
                        return port;
                    }
                }
            }
        }
        throw new NullPointerException("Cannot find port");
    }

    /**
     * The port must write its values into the configuration before flushToFile, or the file would
     * not contain the change.
     */
    public static void setPort(NamedServerPort port) throws IOException {
        port.savePortConfiguration(portConfiguration);
        portConfiguration.flushToFile();
    }

    public PortCommandHandler() {
        try {
            portConfiguration.loadConfiguration();
        } catch (Exception e) {
            System.out.println("Cannot load config file");
            return;
        }
        commandHandlerList.add(new EnablePortGroupCommandHandler());
        commandHandlerList.add(new ChangeDefaultClientPortCommandHandler());
        commandHandlerList.add(new ChangeClientTlsPortCommandHandler());
        commandHandlerList.add(new ChangeOIFClientPortCommandHandler());
        commandHandlerList.add(new EnableOIFTLSCommandHandler());
        commandHandlerList.add(new ChangeRestApiClientPortCommandHandler());
        commandHandlerList.add(new EnableRestApiTLSCommandHandler());
    }

    /**
     * Returns the ports of the first group whose short name matches case-insensitively. An unknown
     * group throws NullPointerException.
     */
    public static Collection<? extends NamedServerPort> getPortGroup(String group) {
        for (NamedServerPortGroup<NamedServerPort> clientPortGroup : portConfiguration.getAllPorts()) {
            if (clientPortGroup.getShortName().equalsIgnoreCase(group)) {
                return clientPortGroup.getPorts();
            }
        }
        throw new NullPointerException("Cannot find group");
    }

    @Override
    public String getHelp() {
        return "\"Ports\" for change port settings";
    }

    @Override
    public String getCommand() {
        return "Ports";
    }
}
