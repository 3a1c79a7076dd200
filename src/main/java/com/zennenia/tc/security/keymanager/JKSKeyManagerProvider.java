/*
 * Key manager provider for a JKS file store, with all behaviour inherited.
 */
package com.zennenia.tc.security.keymanager;

import com.zennenia.tc.security.keystore.JKSKeyStore;

public final class JKSKeyManagerProvider extends FileKeyManagerProvider {

	public JKSKeyManagerProvider(JKSKeyStore fileKeyStore) {
		super(fileKeyStore);
	}

}
