package com.zennenia.tc.adminui.tab.port.model;

import com.zennenia.tc.adminui.config.ServerPortConfiguration;

/**
 * Represents a named TLS server port configuration.
 *
 * <p>This class extends {@link NamedTCPServerPort} and adds specific configuration
 * for TLS (Transport Layer Security) usage in server ports. It allows to dynamically
 * manage whether TLS should be used and store or retrieve its configuration.
 *
 */
public class NamedTLSServerPort extends NamedTCPServerPort {
    /**
     * Stored as "<configPrefix>.UseTls" next to the base Port and Enabled keys.
     */
    private static final String USE_TLS = "UseTls";
    private final boolean useTlsByDefault;
    private boolean useTls;

    public NamedTLSServerPort(String shortName, String configPrefix, int defaultPortValue, boolean isEnabledByDefault, boolean useTlsByDefault) {
        super(shortName, configPrefix, defaultPortValue, isEnabledByDefault);
        this.useTlsByDefault = useTlsByDefault;
        // Sets the initial state through the setter, so an override of setUseTls also applies at
        // construction.
        setUseTls(useTlsByDefault);
    }

    public boolean isUseTls() {
        return useTls;
    }

    public void setUseTls(boolean useTls) {
        this.useTls = useTls;
    }

    @Override
    public void savePortConfiguration(ServerPortConfiguration configuration) {
        super.savePortConfiguration(configuration);
        // Save parameter for useTls
        configuration.setBoolValue(getParamFullName(USE_TLS), useTls);
    }

    /**
     * The base values are read first; an absent UseTls entry falls back to the constructor
     * default, not to the current value.
     */
    @Override
    public void readPortConfiguration(ServerPortConfiguration configuration) {
        super.readPortConfiguration(configuration);
        // Read parameter for useTls
        setUseTls(configuration.getBoolValue(getParamFullName(USE_TLS), useTlsByDefault));
    }
}
