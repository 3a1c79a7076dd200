/*
 * Contract for writing a map of named parameters and reading back those found among the given
 * names.
 */
package com.zennenia.tc.security.model;

import java.util.Collection;
import java.util.Map;

public interface BaseStoreConfiguration {

	void saveParameters(Map<String, String> parameters);

	Map<String, String> getParameters(Collection<String> paramNames);

}
