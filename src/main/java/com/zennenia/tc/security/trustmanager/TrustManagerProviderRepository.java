/*
 * Maps a trust store configuration to a new trust manager provider. PKCS12 and JKS stores are file
 * based and take their path and password from a FileStoreConfiguration. WINDOWS_ROOT takes nothing
 * from the configuration. Every call builds a new key store and provider, and nothing is cached
 * between calls.
 */
package com.zennenia.tc.security.trustmanager;

import com.zennenia.tc.security.keystore.JKSKeyStore;
import com.zennenia.tc.security.keystore.PKCS12KeyStore;
import com.zennenia.tc.security.keystore.WindowsRootKeyStore;
import com.zennenia.tc.security.model.FileStoreConfiguration;
import com.zennenia.tc.security.model.TrustStoreConfiguration;
import com.zennenia.tc.security.ui.TrustStoreType;

import java.nio.file.Paths;
import java.util.Optional;

public class TrustManagerProviderRepository {

	public TrustManagerProviderRepository() {

	}

	/**
	 * Returns empty for a null configuration, or for a store type with no case, which leaves
	 * provider null. The store type must be a TrustStoreType, otherwise the switch throws
	 * ClassCastException.
	 */
	public Optional<AbstractTrustManagerProvider> getProvider(TrustStoreConfiguration configuration) {
		if (configuration == null) {
			return Optional.empty();
		}
		
		AbstractTrustManagerProvider provider = null;
		// The arrow-form switch statement does not have to cover every constant, so an unmatched
		// type simply falls through to the Optional below.
		switch (configuration.getStoreType()) {
		case PKCS12 -> provider = getPKCS12TrustProvider(configuration);
		case JKS -> provider = getJKSTrustProvider(configuration);
		case WINDOWS_ROOT -> provider = getWindowsRootTrustProvider();
		}
		return Optional.ofNullable(provider);
	}

	private PKCS12TrustManagerProvider getPKCS12TrustProvider(TrustStoreConfiguration configuration) {
		// File-based types need a path and a password, so a configuration of any other kind is
		// rejected with a message-less IllegalStateException rather than an empty Optional.
		if (!(configuration instanceof FileStoreConfiguration fileConfig)) {
			throw new IllegalStateException();
		}

		// The password is handed over as a method reference, so getPassword is invoked by the key
		// store rather than here.
		return new PKCS12TrustManagerProvider(
				new PKCS12KeyStore(Paths.get(fileConfig.getFilePath()), fileConfig::getPassword));
	}

	private JKSTrustManagerProvider getJKSTrustProvider(TrustStoreConfiguration configuration) {
		// The same rule as for PKCS12 applies: JKS also needs a FileStoreConfiguration.
		if (!(configuration instanceof FileStoreConfiguration fileConfig)) {
			throw new IllegalStateException();
		}

		return new JKSTrustManagerProvider(
				new JKSKeyStore(Paths.get(fileConfig.getFilePath()), fileConfig::getPassword));
	}

	private WindowsRootTrustManagerProvider getWindowsRootTrustProvider() {
		return new WindowsRootTrustManagerProvider(new WindowsRootKeyStore());
	}

}
