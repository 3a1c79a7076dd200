/*
 * Scopes parameter names by a prefix and an enum store type.
 */
package com.zennenia.tc.security.model;

abstract class EnumerationBasedStoreConfiguration<E extends Enum<E>> extends AbstractStoreConfiguration {

	private final String storePrefix;
	protected final E storeType;

	protected EnumerationBasedStoreConfiguration(String storePrefix, E storeType) {
		this.storePrefix = storePrefix;
		this.storeType = storeType;
	}

	public E getStoreType() {
		return storeType;
	}

	@Override
	protected String formatParamName(String paramName) {
		// For prefix P and store type JKS, parameter FilePath becomes P.JKS.FilePath.
		return String.format("%s.%s.%s", storePrefix, storeType.name(), paramName);
	}

}
