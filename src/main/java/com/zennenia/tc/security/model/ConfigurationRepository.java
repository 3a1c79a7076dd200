/*
 * Repository of store configurations keyed by an enum type: loadConfigurations fills it, and
 * getConfiguration looks one up by that type.
 */
package com.zennenia.tc.security.model;

import java.util.Collection;
import java.util.Optional;

public interface ConfigurationRepository<T extends EnumerationBasedStoreConfiguration<? extends E>, E extends Enum<E>> {

	void loadConfigurations();

	Collection<T> getStoreConfigurations();

	Optional<? extends T> getConfiguration(E configType);

}
