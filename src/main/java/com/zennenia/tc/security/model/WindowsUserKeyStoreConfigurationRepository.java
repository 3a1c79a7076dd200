/*
 * Repository exposing one WindowsUserKeyStoreConfiguration created with the repository, so lookups
 * work even without a load. Loading does nothing, and listing always yields that single instance.
 */
package com.zennenia.tc.security.model;

import com.zennenia.tc.security.ui.UserKeyStoreType;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

public class WindowsUserKeyStoreConfigurationRepository implements ConfigurationRepository<WindowsUserKeyStoreConfiguration, UserKeyStoreType> {

    private final WindowsUserKeyStoreConfiguration configuration = new WindowsUserKeyStoreConfiguration();

    @Override
    public void loadConfigurations() {
        // Windows User KeyStore configuration is always ready (= the Windows My store).
    }

    @Override
    public Collection<WindowsUserKeyStoreConfiguration> getStoreConfigurations() {
        return Collections.singletonList(configuration);
    }

    @Override
    public Optional<? extends WindowsUserKeyStoreConfiguration> getConfiguration(UserKeyStoreType configType) {
        // Returns the instance only when its store type equals the requested one; any other type
        // gives an empty Optional.
        return configuration.getStoreType() == configType? Optional.of(configuration) : Optional.empty();
    }
}
