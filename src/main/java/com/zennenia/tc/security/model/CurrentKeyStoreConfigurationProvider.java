/*
 * Saves and reads which trust store type and which user key store type are currently selected,
 * under two fixed Configuration keys. It also fetches the matching configuration from the
 * corresponding repository. Reads fall back to a default type, and the configuration getters
 * reload their repository before each lookup.
 */
package com.zennenia.tc.security.model;

import com.zennenia.tc.Configuration;
import com.zennenia.tc.security.ui.TrustStoreType;
import com.zennenia.tc.security.ui.UserKeyStoreType;

import java.util.Optional;

public class CurrentKeyStoreConfigurationProvider {

	private static final String TRUST_STORE_TYPE_CONFIG_KEY = "Security.TrustStoreType";
	private static final String USER_KEY_STORE_TYPE_CONFIG_KEY = "Security.UserKeyStoreType";

	private final TrustStoreConfigurationRepository trustConfigRepository = new TrustStoreConfigurationRepository();
	private final UserKeyStoreConfigurationRepository userKeyConfigRepository = new UserKeyStoreConfigurationRepository();

	public TrustStoreType getCurrentTrustStoreType() {
		TrustStoreType trustStoreType = TrustStoreType.DEFAULT;
		// valueOf throws NullPointerException when the stored value is null and
		// IllegalArgumentException for an unknown name; in either case DEFAULT is kept.
		try {
			trustStoreType = TrustStoreType.valueOf(Configuration.get().getValue(TRUST_STORE_TYPE_CONFIG_KEY));
		} catch (Exception ignore) {
		}
		return trustStoreType;
	}

	public UserKeyStoreType getCurrentUserKeyStoreType() {
		// Same fallback as for trust stores: a missing or unrecognised name leaves NOT_USED.
		UserKeyStoreType userKeyStoreType = UserKeyStoreType.NOT_USED;
		try {
			userKeyStoreType = UserKeyStoreType.valueOf(Configuration.get().getValue(USER_KEY_STORE_TYPE_CONFIG_KEY));
		} catch (Exception ignore) {
		}
		return userKeyStoreType;
	}

	public void saveCurrentTrustStoreType(TrustStoreType trustStoreType) {
		// A null type is ignored, so the stored selection stays unchanged.
		if (trustStoreType == null) {
			return;
		}
		Configuration.get().setValue(TRUST_STORE_TYPE_CONFIG_KEY, trustStoreType.name());
		Configuration.get().flush();
	}

	public void saveCurrentUserKeyStoreType(UserKeyStoreType userKeyStoreType) {
		if (userKeyStoreType == null) {
			return;
		}
		Configuration.get().setValue(USER_KEY_STORE_TYPE_CONFIG_KEY, userKeyStoreType.name());
		Configuration.get().flush();
	}

	public Optional<? extends TrustStoreConfiguration> getCurrentTrustStoreConfiguration() {
		// Reloading first lets the lookup see values saved since the last call.
		trustConfigRepository.loadConfigurations();
		return trustConfigRepository.getConfiguration(getCurrentTrustStoreType());
	}

	public Optional<? extends UserKeyStoreConfiguration> getCurrentUserKeyStoreConfiguration() {
		userKeyConfigRepository.loadConfigurations();
		return userKeyConfigRepository.getConfiguration(getCurrentUserKeyStoreType());
	}

}
