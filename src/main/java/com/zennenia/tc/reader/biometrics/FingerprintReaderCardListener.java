package com.zennenia.tc.reader.biometrics;

/**
 * Receives the card key resolved from a fingerprint, as a 16-character hex string.
 */
public interface FingerprintReaderCardListener {

	public void onFingerprintReaderCard(final String x_sKey);

	/**
	 * The server knows no card for the scanned fingerprint.
	 */
	public void onFingerprintReaderUnknownCard();
}
