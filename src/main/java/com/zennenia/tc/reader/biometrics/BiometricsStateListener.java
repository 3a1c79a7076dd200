package com.zennenia.tc.reader.biometrics;

/**
 * Receives the scanning state code the biometric reader reports while it waits for a finger or
 * palm.
 */
public interface BiometricsStateListener {

	/**
	 * Called about every 100 ms on the state polling thread, under the reader's lock.
	 */
	public void onBiometricsState(long state);
}
