/*
 * Supplies a store password on demand as a char array, so callers can pass a method reference.
 */
package com.zennenia.tc.security.keystore;

@FunctionalInterface
public interface KeyStoreExportPassword {

	char[] getPassword();

}
