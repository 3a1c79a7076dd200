/*
 * Tags which kind of store an AbstractKeyStore wraps; WindowsRootKeyStore uses WINDOWS.
 */
package com.zennenia.tc.security.keystore;

public enum KeyStoreType {
	PKCS12,
	JKS,
	WINDOWS
}
