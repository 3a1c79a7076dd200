/*
 * Writes and reads store parameters in the shared Configuration, with each subclass deciding how a
 * parameter name becomes a full key.
 */
package com.zennenia.tc.security.model;

import com.zennenia.tc.Configuration;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

abstract class AbstractStoreConfiguration implements BaseStoreConfiguration {

	@Override
	public void saveParameters(Map<String, String> parameters) {
		for (Map.Entry<String, String> entry : parameters.entrySet()) {
			Configuration.get().setValue(formatParamName(entry.getKey()), entry.getValue());
		}
		// Flushes once after all values are set, even when the map is empty.
		Configuration.get().flush();
	}

	@Override
	public Map<String, String> getParameters(Collection<String> paramNames) {
		// Names with no stored value are left out rather than mapped to null. Duplicate names in
		// paramNames make Collectors.toMap throw IllegalStateException.
		return paramNames.stream()
				.map(paramName -> new AbstractMap.SimpleEntry<>(paramName,
						Configuration.get().getValue(formatParamName(paramName))))
				.filter(entry -> Objects.nonNull(entry.getValue()))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}

	protected abstract String formatParamName(String parameterName);

}
