/*
 * Trust manager provider backed by a JKSKeyStore; all trust logic is in the base class.
 */
package com.zennenia.tc.security.trustmanager;

import com.zennenia.tc.security.keystore.JKSKeyStore;

public final class JKSTrustManagerProvider extends AbstractTrustManagerProvider {

	public JKSTrustManagerProvider(JKSKeyStore keyStore) {
		super(keyStore);
	}
}
