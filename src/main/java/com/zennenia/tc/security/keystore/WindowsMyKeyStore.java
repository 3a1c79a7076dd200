package com.zennenia.tc.security.keystore;

import java.security.KeyStore;

/**
 * Reads the current user's personal ("My") Windows certificate store, which holds the client's own
 * keys; it works only where that store type is available.
 */
public final class WindowsMyKeyStore extends AbstractKeyStore {

	public WindowsMyKeyStore() {
		super(KeyStoreType.WINDOWS);
	}

	@Override
	public KeyStore getKeyStore() throws Exception {
		// Throws KeyStoreException where no installed provider offers the Windows-MY type, as on
		// other operating systems.
		KeyStore keyStore = KeyStore.getInstance("Windows-MY");
		// Null stream and password load the system-backed store instead of a file.
		keyStore.load(null, null);
		return keyStore;
	}

}
