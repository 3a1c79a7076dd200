/*
 * Turns a key store into JSSE key managers and exposes the store's type and aliases. Subclasses
 * only choose which store and which password to pass in. Each call to getKeyStoreAliases or
 * getKeyManagers asks the store for its KeyStore again, so a file-backed store is reread every
 * time.
 */
package com.zennenia.tc.security.keymanager;

import com.zennenia.tc.security.keystore.AbstractKeyStore;
import com.zennenia.tc.security.keystore.KeyStoreExportPassword;
import com.zennenia.tc.security.keystore.KeyStoreType;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

public abstract class AbstractKeyManagerProvider {

	private final AbstractKeyStore abstractKeyStore;
	/**
	 * May be null, and getKeyManagers then initialises the factory with a null key password.
	 */
	private final KeyStoreExportPassword exportPassword;

	protected AbstractKeyManagerProvider(
			AbstractKeyStore abstractKeyStore,
			KeyStoreExportPassword exportPassword) {
		this.abstractKeyStore = Objects.requireNonNull(abstractKeyStore);
		this.exportPassword = exportPassword;
	}

	public KeyStoreType getStoreType() {
		return abstractKeyStore.getStoreType();
	}

	public Collection<String> getKeyStoreAliases() throws Exception {
		return Collections.list(abstractKeyStore.getKeyStore().aliases());
	}

	public KeyManager[] getKeyManagers() throws Exception {
		// Uses the platform default algorithm, so the kind of key manager follows the JVM's
		// ssl.KeyManagerFactory.algorithm security setting.
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagerFactory.init(abstractKeyStore.getKeyStore(), exportPassword == null ? null
				: exportPassword.getPassword());
		return keyManagerFactory.getKeyManagers();
	}

}
