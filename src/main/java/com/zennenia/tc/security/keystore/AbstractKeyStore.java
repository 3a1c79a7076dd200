/*
 * Base for key stores: it holds a required, non-null store type and leaves loading the actual
 * KeyStore to each subclass, which may throw any exception.
 */
package com.zennenia.tc.security.keystore;

import java.security.KeyStore;
import java.util.Objects;

public abstract class AbstractKeyStore {

	private final KeyStoreType storeType;

	protected AbstractKeyStore(KeyStoreType storeType) {
		this.storeType = Objects.requireNonNull(storeType);
	}

	public KeyStoreType getStoreType() {
		return storeType;
	}

	public abstract KeyStore getKeyStore() throws Exception;

}
