/*
 * Declares the scanning library's native entry points as static methods that each return a long;
 * the two scan methods take either a file name or image bytes, plus data keys and an
 * integer-to-string map.
 */
package com.zennenia.tc.platform.regula;

import java.util.HashMap;

public class RegulaImpl {
	public native static long loadLibrary();
	public native static long init();
	public native static long free();
	public native static long connectDevice();
	public native static long disconnectDevice();
	public native static long scanFileImage(String fileName, String[] data_keys, HashMap<Integer, String> data_values);
	public native static long scan(byte[] image, String[] data_keys, HashMap<Integer, String> data_values);
	public native static long freeLibrary();
}
