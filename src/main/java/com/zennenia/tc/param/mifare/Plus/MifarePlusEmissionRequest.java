package com.zennenia.tc.param.mifare.Plus;

/**
 * Immutable value carrying the type string of a Plus prox emission request
 * ("prox_initialization_card_emission_request" or "prox_programming_card_emission_request"); only
 * the emission control creates requests.
 */
public class MifarePlusEmissionRequest {
	private final String type;

	/**
	 * Package-private and unchecked; unknown types are ignored on performing.
	 */
	MifarePlusEmissionRequest(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
