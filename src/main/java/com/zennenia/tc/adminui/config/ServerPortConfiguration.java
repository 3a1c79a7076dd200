package com.zennenia.tc.adminui.config;

import com.zennenia.tc.adminui.tab.port.model.DBProxyNamedTCPServerPort;
import com.zennenia.tc.adminui.tab.port.model.NamedServerPort;
import com.zennenia.tc.adminui.tab.port.model.NamedServerPortGroup;
import com.zennenia.tc.adminui.tab.port.model.NamedTCPServerPort;
import com.zennenia.tc.adminui.tab.port.model.NamedTLSServerPort;
import com.zennenia.tc.server.ServerDefaults;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The ports the server listens on, in four groups: plain client ports, TLS client ports,
 * integration ports and the REST API. Each port is stored as "<group>.<port>.Port",
 * "<group>.<port>.Enabled" (and ".UseTls" for ports with a TLS switch).
 */
public class ServerPortConfiguration extends AbstractServerConfiguration {

    /**
     * Each instance owns its port objects; clone builds new ones so copies share no port state.
     */
    private List<NamedServerPortGroup<NamedServerPort>> portGroups = createPortGroups();

    @Override
    public String getConfigFileName() {
        return "ports.cfg";
    }

    private static List<NamedServerPortGroup<NamedServerPort>> createPortGroups() {
        List<NamedServerPortGroup<NamedServerPort>> groups = new ArrayList<>();
        // A port's key is its group's short name plus its own, e.g. "ClientGroup.Gate"; the plain
        // and secure groups reuse port names, so only the group prefix keeps their keys apart.
        groups.add(new NamedServerPortGroup<>("ClientGroup", Arrays.<NamedServerPort>asList(
                new NamedTCPServerPort("Gate", "ClientGroup.Gate", ServerDefaults.DEFAULT_GATE_PORT, true),
                new DBProxyNamedTCPServerPort("DBProxy", "ClientGroup.DBProxy", ServerDefaults.DEFAULT_DB_PROXY_PORT, true),
                new NamedTCPServerPort("FramesGrabber", "ClientGroup.FramesGrabber", ServerDefaults.DEFAULT_FG_PORT, true)), false));
        groups.add(new NamedServerPortGroup<>("ClientSecureGroup", Arrays.<NamedServerPort>asList(
                new NamedTCPServerPort("Gate", "ClientSecureGroup.Gate", ServerDefaults.DEFAULT_SECURE_GATE_PORT, false),
                new DBProxyNamedTCPServerPort("DBProxy", "ClientSecureGroup.DBProxy", ServerDefaults.DEFAULT_SECURE_DB_PROXY_PORT, false),
                new NamedTCPServerPort("FramesGrabber", "ClientSecureGroup.FramesGrabber", ServerDefaults.DEFAULT_SECURE_FG_PORT, false)), true));
        groups.add(new NamedServerPortGroup<>("Integrations", Arrays.<NamedServerPort>asList(
                new NamedTLSServerPort("oif", "Integrations.oif", ServerDefaults.DEFAULT_OIF_PORT, false, false)), false));
        groups.add(new NamedServerPortGroup<>("RestApi", Arrays.<NamedServerPort>asList(
                new NamedTLSServerPort("gateway", "RestApi.gateway", ServerDefaults.DEFAULT_REST_PORT, false, false)), false));
        return groups;
    }

    /**
     * Reads the file and sets every port from it (absent values give the port's defaults).
     */
    @Override
    public void loadConfiguration() throws IOException {
        // The file is read first so every port reads the freshly loaded values.
        super.loadConfiguration();
        for (NamedServerPortGroup<NamedServerPort> group : portGroups) {
            for (NamedServerPort port : group.getAllPorts()) {
                port.readPortConfiguration(this);
            }
        }
    }

    /**
     * Writes the current state of every port into the configuration values.
     */
    public void savePortConfigurations() {
        for (NamedServerPortGroup<NamedServerPort> group : portGroups) {
            for (NamedServerPort port : group.getAllPorts()) {
                port.savePortConfiguration(this);
            }
        }
    }

    public Collection<NamedServerPortGroup<NamedServerPort>> getAllPorts() {
        // Read-only list; the groups and ports in it can still be changed.
        return Collections.unmodifiableList(portGroups);
    }

    /**
     * The groups with the given short names, in the order of the names; unknown names are skipped.
     */
    public List<NamedServerPortGroup<NamedServerPort>> getPortGroups(String[] shortNames) {
        List<NamedServerPortGroup<NamedServerPort>> result = new ArrayList<>();
        for (String shortName : shortNames) {
            for (NamedServerPortGroup<NamedServerPort> group : portGroups) {
                if (group.getShortName().equals(shortName)) {
                    // A group is added once per matching name, e.g. {"RestApi", "ClientGroup"}
                    // returns those two in that order, and a repeated name repeats its group.
                    result.add(group);
                }
            }
        }
        return result;
    }

    /**
     * A database proxy port is open only while the proxy is enabled and its group is enabled.
     */
    public void setDatabaseProxyEnabled(boolean enabled) {
        for (NamedServerPortGroup<NamedServerPort> group : portGroups) {
            boolean groupEnabled = group.isEnabled();
            for (NamedServerPort port : group.getAllPorts()) {
                if (port instanceof DBProxyNamedTCPServerPort) {
                    // E.g. enabling the proxy while "ClientSecureGroup" is disabled still leaves
                    // its DBProxy off; each changed port is written into the configuration values
                    // at once.
                    port.setEnabled(enabled && groupEnabled);
                    port.savePortConfiguration(this);
                }
            }
        }
    }

    @Override
    public ServerPortConfiguration clone() {
        ServerPortConfiguration copy = (ServerPortConfiguration) super.clone();
        // New port objects read from the copy's values, so port changes not yet saved into the
        // original's values are not carried over.
        copy.portGroups = createPortGroups();
        for (NamedServerPortGroup<NamedServerPort> group : copy.portGroups) {
            for (NamedServerPort port : group.getAllPorts()) {
                port.readPortConfiguration(copy);
            }
        }
        return copy;
    }
}
