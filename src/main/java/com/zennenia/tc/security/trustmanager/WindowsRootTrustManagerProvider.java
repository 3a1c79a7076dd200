/*
 * Trust manager provider backed by a WindowsRootKeyStore; all trust logic comes from the base
 * class.
 */
package com.zennenia.tc.security.trustmanager;

import com.zennenia.tc.security.keystore.WindowsRootKeyStore;

public final class WindowsRootTrustManagerProvider extends AbstractTrustManagerProvider {

	public WindowsRootTrustManagerProvider(WindowsRootKeyStore keyStore) {
		super(keyStore);
	}

}
