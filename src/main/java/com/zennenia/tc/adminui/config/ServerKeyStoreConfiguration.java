package com.zennenia.tc.adminui.config;

import com.zennenia.tc.security.model.FileUserKeyStoreConfiguration;
import com.zennenia.tc.security.ui.UserKeyStoreType;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The server's PKCS12 key store (file and password), kept in the server security configuration
 * under "KeyStore.FilePath" and "KeyStore.Password" next to "KeyStore.Type". Saving only sets the
 * values; the security configuration is written to its file by its owner.
 */
public class ServerKeyStoreConfiguration extends FileUserKeyStoreConfiguration {

    /**
     * Each parameter name is stored with this prefix, e.g. "FilePath" as "KeyStore.FilePath".
     */
    private static final String PARAM_PREFIX = "KeyStore.";

    private final ServerSecurityConfiguration securityConfiguration;

    public ServerKeyStoreConfiguration(ServerSecurityConfiguration securityConfiguration) {
        // The key store type is fixed to PKCS12.
        super(UserKeyStoreType.PKCS12);
        this.securityConfiguration = securityConfiguration;
    }

    /**
     * Builds the configuration and reads its current values at once.
     */
    public static ServerKeyStoreConfiguration readConfiguration(ServerSecurityConfiguration securityConfiguration) {
        ServerKeyStoreConfiguration configuration = new ServerKeyStoreConfiguration(securityConfiguration);
        configuration.updateConfiguration();
        return configuration;
    }

    /**
     * Reads the file path and password again from the (reloaded) security configuration.
     */
    public void updateConfiguration() {
        readParameters(this);
    }

    @Override
    public void saveParameters(Map<String, String> parameters) {
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            // Only the given keys are set; other "KeyStore.*" values keep their state.
            securityConfiguration.setValue(PARAM_PREFIX + entry.getKey(), entry.getValue());
        }
    }

    @Override
    public Map<String, String> getParameters(Collection<String> paramNames) {
        Map<String, String> result = new HashMap<>();
        for (String paramName : paramNames) {
            String value = securityConfiguration.getValue(PARAM_PREFIX + paramName);
            // Absent keys are left out of the result rather than mapped to null.
            if (value != null) {
                result.put(paramName, value);
            }
        }
        return result;
    }
}
