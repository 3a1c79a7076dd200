/*
 * A named TCP port that, unlike the base port, always gives a security match: port groups use it
 * to hide and disable this port while the database proxy is off.
 */
package com.zennenia.tc.adminui.tab.port.model;

import com.zennenia.tc.adminui.config.ServerSecurityConfiguration;

import java.util.Optional;

/**
 * A database proxy server port.
 */
public class DBProxyNamedTCPServerPort extends NamedTCPServerPort {

    public DBProxyNamedTCPServerPort(String shortName, String configPrefix, int defaultPortValue,
            boolean isEnabledByDefault) {
        super(shortName, configPrefix, defaultPortValue, isEnabledByDefault);
    }

    @Override
    public Optional<Boolean> portMatchSecurityConfiguration(ServerSecurityConfiguration configuration) {
        return Optional.of(configuration.isDatabaseProxyEnabled());
    }
}
