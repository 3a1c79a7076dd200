package com.zennenia.tc.adminui.tab.port.model;

import com.zennenia.tc.Common;
import com.zennenia.tc.adminui.config.ServerSecurityConfiguration;

import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

/**
 * Represents a named group of server ports.
 *
 * <p>This class handles the configuration and status of a group of server ports,
 * and provides methods to retrieve and manipulate the ports within the group.
 *
 * @param <T> the type of the server ports in the group, which must extend {@link NamedServerPort}.
 */
public class NamedServerPortGroup<T extends NamedServerPort> {
    private final String shortName;
    private final Collection<T> ports;
    private final boolean isTlsGroup;
    private ServerSecurityConfiguration securityConfiguration;

    public NamedServerPortGroup(String shortName, Collection<T> ports, boolean isTlsGroup) {
        this.shortName = shortName;
        this.ports = ports;
        this.isTlsGroup = isTlsGroup;
    }

    /**
     * Until a security configuration arrives, all ports come back read-only; afterwards only ports
     * whose match is true or absent, as a new list.
     */
    public Collection<T> getPorts() {
        if (securityConfiguration == null) {
            return Collections.unmodifiableCollection(ports);
        }
        return ports.stream()
                .filter(port -> port.portMatchSecurityConfiguration(securityConfiguration).orElse(true))
                .collect(Collectors.toList());
    }

    /**
     * Unlike getPorts, once a security configuration is set this returns the live backing
     * collection, so callers can change it.
     */
    public Collection<T> getAllPorts() {
        if (securityConfiguration == null) {
            return Collections.unmodifiableCollection(ports);
        }
        return ports;

    }

    /**
     * Database proxy ports are left out, so their forced-off state never makes the whole group
     * look disabled.
     */
    public boolean isEnabled() {
        return ports.stream()
                .filter(port -> !(port instanceof DBProxyNamedTCPServerPort))
                .anyMatch(ServerPort::isEnabled);
    }

    public boolean isTlsGroup() {
        return isTlsGroup;
    }

    /**
     * Database proxy ports turn on only if the proxy is enabled too; this reads
     * securityConfiguration, so it needs updateBySecurityConfig to have run first.
     */
    public void setEnabled(boolean enabled) {
        ports.forEach(port -> {
            if (port instanceof DBProxyNamedTCPServerPort) {
                port.setEnabled(enabled && securityConfiguration.isDatabaseProxyEnabled());
            } else {
                port.setEnabled(enabled);
            }
        });
    }

    /**
     * The field is stored before the loop because isEnabled and later setEnabled calls depend on
     * it.
     */
    public void updateBySecurityConfig(ServerSecurityConfiguration securityConfiguration) {
        this.securityConfiguration = securityConfiguration;
        // Keep the db proxy ports in sync with the group state and the security configuration.
        ports.stream()
                .filter(port -> port instanceof DBProxyNamedTCPServerPort)
                .forEach(port -> port.setEnabled(isEnabled() && securityConfiguration.isDatabaseProxyEnabled()));
    }

    /**
     * With no security configuration yet every port counts as configurable; ports without an
     * opinion (empty match) do too.
     */
    public boolean isPortConfigurable(T port) {
        if (securityConfiguration == null) {
            return true;
        }
        return port.portMatchSecurityConfiguration(securityConfiguration).orElse(true);
    }

    public String getShortName() {
        return shortName;
    }

    /**
     * Unlike the port description, the group description has no availability check, so both keys
     * must exist.
     */
    public String getDisplayName() {
        return Common.getStr("AdminUI.PortGroup." + shortName + ".DisplayName");
    }

    public String getDescription() {
        return Common.getStr("AdminUI.PortGroup." + shortName + ".Description");
    }


}
