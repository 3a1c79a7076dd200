/*
 * Trust manager provider backed by a PKCS12KeyStore; all trust logic is inherited from the base
 * class.
 */
package com.zennenia.tc.security.trustmanager;

import com.zennenia.tc.security.keystore.PKCS12KeyStore;

public final class PKCS12TrustManagerProvider extends AbstractTrustManagerProvider {

	public PKCS12TrustManagerProvider(PKCS12KeyStore keyStore) {
		super(keyStore);
	}
}
