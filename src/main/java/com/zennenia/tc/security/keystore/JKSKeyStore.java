/*
 * File key store fixed to JKS, both for its enum tag and for KeyStore.getInstance.
 */
package com.zennenia.tc.security.keystore;

import java.nio.file.Path;

public final class JKSKeyStore extends FileKeyStore {

	public JKSKeyStore(Path storePath, KeyStoreExportPassword exportPassword) {
		super(KeyStoreType.JKS, "JKS", storePath, exportPassword);
	}
}
