/*
 * Opens the Windows-ROOT system store, creating and loading a new instance on each call.
 */
package com.zennenia.tc.security.keystore;

import java.security.KeyStore;

public final class WindowsRootKeyStore extends AbstractKeyStore {

	public WindowsRootKeyStore() {
		super(KeyStoreType.WINDOWS);
	}

	@Override
	public KeyStore getKeyStore() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("Windows-ROOT");
		// A KeyStore must be loaded before use; this platform store takes no stream or password,
		// so both are null.
		keyStore.load(null, null);
		return keyStore;
	}

}
