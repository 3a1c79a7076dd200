/*
 * Key manager provider for a PKCS12 file store, with all behaviour inherited.
 */
package com.zennenia.tc.security.keymanager;

import com.zennenia.tc.security.keystore.PKCS12KeyStore;

public final class PKCS12KeyManagerProvider extends FileKeyManagerProvider {

	public PKCS12KeyManagerProvider(PKCS12KeyStore fileKeyStore) {
		super(fileKeyStore);
	}

}
