/*
 * Wraps a WindowsMyKeyStore with no password, so the key manager factory is initialised with a
 * null password.
 */
package com.zennenia.tc.security.keymanager;

import com.zennenia.tc.security.keystore.WindowsMyKeyStore;

public final class WindowsKeyManagerProvider extends AbstractKeyManagerProvider {

	public WindowsKeyManagerProvider(WindowsMyKeyStore abstractKeyStore) {
		super(abstractKeyStore, null);
	}

}
