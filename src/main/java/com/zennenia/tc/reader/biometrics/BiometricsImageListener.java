package com.zennenia.tc.reader.biometrics;

/**
 * Receives the current scan image of the biometric reader (size header followed by the pixels),
 * or null when there is none.
 */
public interface BiometricsImageListener {

	/**
	 * Called about every 100 ms on the image polling thread, under the reader's lock.
	 */
	public void onBiometricsImage(byte[] image);
}
