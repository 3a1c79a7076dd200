/*
 * Wraps a string naming the kind of Mifare Classic card emission requested, normally one of the
 * three constants below.
 */
package com.zennenia.tc.param.mifare.Classic;

public class MifareClassicEmissionRequest {

	public static final String PROX_INITIALIZATION_CARD_EMISSION_REQUEST = "prox_initialization_card_emission_request";
	public static final String PROX_PROGRAMMING_CARD_EMISSION_REQUEST = "prox_programming_card_emission_request";
	public static final String PARSEC_MASTER_CARD_EMISSION_REQUEST = "parsec_master_card_emission_request";
	
	private String type;
	
	/**
	 * Package-private, so requests can only be built inside this package; the given string is
	 * stored unchanged.
	 */
	MifareClassicEmissionRequest(String type) {
		this.type = type;
	}
	
	public String getType() {
		return type;
	}
	
}
