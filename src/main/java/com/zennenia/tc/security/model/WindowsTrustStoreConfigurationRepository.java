/*
 * Repository holding just the Windows root trust store configuration. loadConfigurations must run
 * before lookups; until then getStoreConfigurations is empty and getConfiguration returns empty.
 */
package com.zennenia.tc.security.model;

import com.zennenia.tc.security.ui.TrustStoreType;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class WindowsTrustStoreConfigurationRepository implements ConfigurationRepository<TrustStoreConfiguration, TrustStoreType> {

    private final Map<TrustStoreType, TrustStoreConfiguration> configurationMap = new HashMap<>();

    @Override
    public void loadConfigurations() {
        // Each load replaces the entry with a new instance, so references to an earlier one become
        // stale.
        configurationMap.clear();
        configurationMap.put(TrustStoreType.WINDOWS_ROOT, new WindowsRootTrustStoreConfiguration());
    }

    @Override
    public Collection<TrustStoreConfiguration> getStoreConfigurations() {
        return configurationMap.values();
    }

    @Override
    public Optional<? extends TrustStoreConfiguration> getConfiguration(TrustStoreType configType) {
        return Optional.ofNullable(configurationMap.get(configType));
    }
}
