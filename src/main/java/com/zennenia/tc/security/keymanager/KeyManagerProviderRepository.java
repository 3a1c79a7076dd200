/*
 * Picks and builds a key manager provider from a user key store configuration. A null
 * configuration or an unmatched store type gives an empty Optional. The PKCS12 and JKS cases need
 * a file-based configuration, while the WINDOWS_MY case ignores the configuration's contents.
 */
package com.zennenia.tc.security.keymanager;

import com.zennenia.tc.security.keystore.JKSKeyStore;
import com.zennenia.tc.security.keystore.PKCS12KeyStore;
import com.zennenia.tc.security.keystore.WindowsMyKeyStore;
import com.zennenia.tc.security.model.FileStoreConfiguration;
import com.zennenia.tc.security.model.UserKeyStoreConfiguration;

import java.nio.file.Paths;
import java.util.Optional;

public class KeyManagerProviderRepository {

	public Optional<AbstractKeyManagerProvider> getProvider(UserKeyStoreConfiguration configuration) {
		if (configuration == null) {
			return Optional.empty();
		}
		AbstractKeyManagerProvider provider;
		// Throws ClassCastException if the configuration's store type is not a
		// UserKeyStoreType.
		switch (configuration.getStoreType()) {
		case PKCS12:
			provider = getPKCS12Provider(configuration);
			break;

		case JKS:
			provider = getJKSProvider(configuration);
			break;

		case WINDOWS_MY:
			provider = getWindowsProvider();
			break;

		default:
			provider = null;
			break;
		}
		return Optional.ofNullable(provider);
	}

	private PKCS12KeyManagerProvider getPKCS12Provider(UserKeyStoreConfiguration configuration) {
		// A PKCS12 type on a configuration that is not a FileStoreConfiguration ends here with
		// IllegalStateException.
		if (!(configuration instanceof FileStoreConfiguration fileConfig)) {
			throw new IllegalStateException();
		}
		// The password is passed as a method reference, so it is read from the configuration each
		// time the store is loaded. A later setPassword call therefore affects later loads.
		return new PKCS12KeyManagerProvider(
				new PKCS12KeyStore(Paths.get(fileConfig.getFilePath()), fileConfig::getPassword));
	}

	private JKSKeyManagerProvider getJKSProvider(UserKeyStoreConfiguration configuration) {
		if (!(configuration instanceof FileStoreConfiguration fileConfig)) {
			throw new IllegalStateException();
		}
		return new JKSKeyManagerProvider(new JKSKeyStore(Paths.get(fileConfig.getFilePath()), fileConfig::getPassword));
	}

	private WindowsKeyManagerProvider getWindowsProvider() {
		return new WindowsKeyManagerProvider(new WindowsMyKeyStore());
	}

}
