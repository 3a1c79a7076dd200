/*
 * File key store fixed to PKCS12, both for its enum tag and for KeyStore.getInstance.
 */
package com.zennenia.tc.security.keystore;

import java.nio.file.Path;

public final class PKCS12KeyStore extends FileKeyStore {

	public PKCS12KeyStore(Path storePath, KeyStoreExportPassword exportPassword) {
		super(KeyStoreType.PKCS12, "PKCS12", storePath, exportPassword);
	}

}
