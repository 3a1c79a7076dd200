/*
 * Holds one port's protocol type, port number and enabled flag. Both values start from the
 * defaults given to the constructor. They are copied to and from a ServerPortConfiguration under
 * keys built from the config prefix: prefix "X" gives "X.Port" and "X.Enabled". The base port
 * gives no opinion on the security configuration, and NamedServerPortGroup treats that as a match.
 */
package com.zennenia.tc.adminui.tab.port.model;

import com.zennenia.tc.adminui.config.ServerPortConfiguration;
import com.zennenia.tc.adminui.config.ServerSecurityConfiguration;

import java.util.Objects;
import java.util.Optional;

/**
 * Represents a server port configuration.
 *
 * <p>This class holds information about the port's type, value, enabled state, and corresponding server configuration settings.
 * It allows setting and reading the port configuration, as well as matching it against security configurations.
 */
public class ServerPort {
    private static final String PORT_VALUE = "Port";
    private static final String IS_ENABLED = "Enabled";
    private final String configPrefix;
    private final ServerNetworkPortType networkPortType;
    private final int defaultPortValue;
    private final boolean isEnabledByDefault;
    private int portValue;
    private boolean isEnabled;

    public ServerPort(String configPrefix, ServerNetworkPortType networkPortType, int defaultPortValue, boolean isEnabledByDefault) {
        this.configPrefix = configPrefix;
        this.networkPortType = Objects.requireNonNull(networkPortType);
        this.defaultPortValue = defaultPortValue;
        this.isEnabledByDefault = isEnabledByDefault;
        // Goes through the setter, so an out-of-range default throws here instead of being stored.
        setPortValue(defaultPortValue);
        setEnabled(isEnabledByDefault);
    }

    public ServerNetworkPortType getNetworkPortType() {
        return networkPortType;
    }

    public int getPortValue() {
        return portValue;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setPortValue(int portValue) {
        // Accepts 0 through 65535, the unsigned 16-bit port range; -1 or 65536 throws.
        if (portValue < 0 || portValue > 65535) {
            throw new IllegalArgumentException("Illegal port value: " + portValue);
        }
        this.portValue = portValue;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public void savePortConfiguration(ServerPortConfiguration configuration) {
        // The port is written as its decimal string, which is the form readPortConfiguration
        // parses back.
        configuration.setValue(getParamFullName(PORT_VALUE), String.valueOf(getPortValue()));
        configuration.setBoolValue(getParamFullName(IS_ENABLED), isEnabled());
    }

    public void readPortConfiguration(ServerPortConfiguration configuration) {
        // A value that does not parse as an int, or parses outside 0..65535, falls back to the
        // default port instead of propagating the exception.
        try {
            setPortValue(Integer.parseInt(configuration.getValue(getParamFullName(PORT_VALUE))));
        } catch (Exception ex) {
            setPortValue(defaultPortValue);
        }
        setEnabled(configuration.getBoolValue(getParamFullName(IS_ENABLED), isEnabledByDefault));
    }

    /**
     * An empty result means no opinion. Subclasses return a present value so groups can show or
     * hide them based on the security configuration.
     */
    public Optional<Boolean> portMatchSecurityConfiguration(ServerSecurityConfiguration configuration) {
        return Optional.empty();
    }

    /**
     * Joins the prefix and parameter with a dot. Subclasses reuse it for their own keys, such as
     * the TLS port's UseTls.
     */
    protected String getParamFullName(String paramName) {
        return configPrefix + "." + paramName;
    }


}
