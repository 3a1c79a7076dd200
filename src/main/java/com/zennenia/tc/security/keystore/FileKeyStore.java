/*
 * Loads a KeyStore of a named type, such as JKS or PKCS12, from a file, using a password obtained
 * only at load time.
 */
package com.zennenia.tc.security.keystore;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

public abstract class FileKeyStore extends AbstractKeyStore {

	private final String keyStoreInstanceType;
	private final Path storePath;
	private final KeyStoreExportPassword exportPassword;

	protected FileKeyStore(
			KeyStoreType storeType,
			String keyStoreInstanceType,
			Path storePath,
			KeyStoreExportPassword exportPassword) {
		super(storeType);
		this.keyStoreInstanceType = keyStoreInstanceType;
		this.storePath = storePath;
		this.exportPassword = exportPassword;
	}

	public KeyStoreExportPassword getExportPassword() {
		return exportPassword;
	}

	@Override
	public KeyStore getKeyStore() throws Exception {
		// A new KeyStore is built and the file reread on every call. Try-with-resources closes the
		// stream even when load fails, for example with an IOException on a wrong password.
		KeyStore keyStore = KeyStore.getInstance(keyStoreInstanceType);
		try (InputStream storeStream = Files.newInputStream(storePath)) {
			keyStore.load(storeStream, exportPassword.getPassword());
		}
		return keyStore;
	}

}
