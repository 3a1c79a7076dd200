/*
 * Builds and keeps one FileUserKeyStoreConfiguration per file-based store type, each read from
 * stored parameters. loadConfigurations must run first; until then the map is empty and every
 * lookup returns an empty Optional.
 */
package com.zennenia.tc.security.model;

import com.zennenia.tc.security.ui.UserKeyStoreType;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class FileUserKeyStoreConfigurationRepository implements ConfigurationRepository<FileUserKeyStoreConfiguration, UserKeyStoreType> {

    /**
     * The fixed set of types handled here; only these get an entry on load.
     */
    private static final Collection<UserKeyStoreType> fileUserKeyStoreTypes = Arrays.asList(UserKeyStoreType.PKCS12, UserKeyStoreType.JKS);

    private final Map<UserKeyStoreType, FileUserKeyStoreConfiguration> configurationMap = new HashMap<>();

    @Override
    public void loadConfigurations() {
        // Clearing first makes each load a full rebuild from stored parameters, discarding any
        // unsaved edits to earlier instances.
        configurationMap.clear();
        for (UserKeyStoreType keyStoreType : fileUserKeyStoreTypes) {
            configurationMap.put(keyStoreType, FileUserKeyStoreConfiguration.readParameters(keyStoreType));
        }
    }

    @Override
    public Collection<FileUserKeyStoreConfiguration> getStoreConfigurations() {
        // Returns the map's live values view, not a copy, so it reflects later reloads.
        return configurationMap.values();
    }

    @Override
    public Optional<FileUserKeyStoreConfiguration> getConfiguration(UserKeyStoreType configType) {
        return Optional.ofNullable(configurationMap.get(configType));
    }
}
