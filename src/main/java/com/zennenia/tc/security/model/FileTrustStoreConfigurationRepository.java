/*
 * Keeps one FileTrustStoreConfiguration for each file-based trust store type, PKCS12 and JKS,
 * rebuilt from Configuration whenever loadConfigurations runs.
 */
package com.zennenia.tc.security.model;

import com.zennenia.tc.security.ui.TrustStoreType;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class FileTrustStoreConfigurationRepository
		implements ConfigurationRepository<FileTrustStoreConfiguration, TrustStoreType> {

	private static final Collection<TrustStoreType> fileTrustStoreTypes = Arrays.asList(
			TrustStoreType.PKCS12,
			TrustStoreType.JKS);

	private final Map<TrustStoreType, FileTrustStoreConfiguration> configurationMap = new HashMap<>();

	@Override
	public void loadConfigurations() {
		// Clearing first means each load replaces every entry with a newly read instance instead
		// of updating the old ones.
		configurationMap.clear();
		for (TrustStoreType trustStoreType : fileTrustStoreTypes) {
			configurationMap.put(trustStoreType, FileTrustStoreConfiguration.readParameters(trustStoreType));
		}
	}

	@Override
	public Collection<FileTrustStoreConfiguration> getStoreConfigurations() {
		// Returns the map's live values view, so it reflects later loads.
		return configurationMap.values();
	}

	@Override
	public Optional<FileTrustStoreConfiguration> getConfiguration(TrustStoreType configType) {
		// Empty for any type other than PKCS12 and JKS, and for every type before the first load.
		return Optional.ofNullable(configurationMap.get(configType));
	}

}
