package com.zennenia.tc.reader.biometrics;

/**
 * Receives each template (or Anviz feature) a biometric reader scanned; null when the reader
 * could not be opened.
 */
public interface FingerprintReaderTemplateListener {

	/**
	 * BioSmartPVReader also sends null on any template read error other than code 11.
	 */
	public void onFingerprintReaderTemplate(byte[] template);
}
