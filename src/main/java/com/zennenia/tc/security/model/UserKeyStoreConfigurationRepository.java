/*
 * Combines the file and Windows user key store repositories behind one interface. Loading is
 * delegated to each in list order, and getStoreConfigurations builds a fresh combined list.
 * getConfiguration asks each repository in turn and returns the first non-empty result.
 */
package com.zennenia.tc.security.model;

import com.zennenia.tc.security.ui.UserKeyStoreType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;
import java.util.stream.Collectors;

public class UserKeyStoreConfigurationRepository implements ConfigurationRepository<UserKeyStoreConfiguration, UserKeyStoreType> {

    private final Collection<ConfigurationRepository<? extends UserKeyStoreConfiguration, UserKeyStoreType>> internalRepositories = Arrays.asList(
            new FileUserKeyStoreConfigurationRepository(),
            new WindowsUserKeyStoreConfigurationRepository()
    );

    @Override
    public void loadConfigurations() {
        internalRepositories.forEach(ConfigurationRepository::loadConfigurations);
    }

    @Override
    public Collection<UserKeyStoreConfiguration> getStoreConfigurations() {
        // A new list is built on every call, so changing it does not affect the inner
        // repositories.
        return internalRepositories.stream()
                .flatMap(repo -> repo.getStoreConfigurations().stream())
                .collect(Collectors.toList());
    }

    @Override
    public Optional<? extends UserKeyStoreConfiguration> getConfiguration(UserKeyStoreType configType) {
        // Order matters: the file repository is consulted first, then the Windows one; an empty
        // result from all means the type is unknown.
        for (ConfigurationRepository<? extends UserKeyStoreConfiguration, UserKeyStoreType> repo : internalRepositories) {
            Optional<? extends UserKeyStoreConfiguration> configuration = repo.getConfiguration(configType);
            if (configuration.isPresent()) {
                return configuration;
            }
        }
        return Optional.empty();
    }
}
