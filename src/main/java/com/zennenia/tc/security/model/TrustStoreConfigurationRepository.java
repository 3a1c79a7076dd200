/*
 * Combines the file and Windows trust store repositories behind one interface. Loading is
 * delegated to each in list order, and getStoreConfigurations concatenates their results into a
 * new list. getConfiguration returns the first match, so which repository answers for a type
 * depends on the list order.
 */
package com.zennenia.tc.security.model;

import com.zennenia.tc.security.ui.TrustStoreType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;
import java.util.stream.Collectors;

public class TrustStoreConfigurationRepository implements ConfigurationRepository<TrustStoreConfiguration, TrustStoreType> {

    private final Collection<ConfigurationRepository<? extends TrustStoreConfiguration, TrustStoreType>> internalRepositories = Arrays.asList(
            new FileTrustStoreConfigurationRepository(),
            new WindowsTrustStoreConfigurationRepository()
    );

    @Override
    public void loadConfigurations() {
        internalRepositories.forEach(ConfigurationRepository::loadConfigurations);
    }

    @Override
    public Collection<TrustStoreConfiguration> getStoreConfigurations() {
        return internalRepositories.stream()
                .flatMap(repo -> repo.getStoreConfigurations().stream())
                .collect(Collectors.toList());
    }

    @Override
    public Optional<? extends TrustStoreConfiguration> getConfiguration(TrustStoreType configType) {
        // The file repository is asked before the Windows one; if both held the same type, the
        // file configuration would win.
        for (ConfigurationRepository<? extends TrustStoreConfiguration, TrustStoreType> repo : internalRepositories) {
            Optional<? extends TrustStoreConfiguration> configuration = repo.getConfiguration(configType);
            if (configuration.isPresent()) {
                return configuration;
            }
        }
        return Optional.empty();
    }
}
