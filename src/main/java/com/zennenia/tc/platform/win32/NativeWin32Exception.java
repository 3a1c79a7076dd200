package com.zennenia.tc.platform.win32;

/**
 * Failure of a Windows native call of the GUI's native library (guinative), or of the Windows
 * tools built on it.
 */
public class NativeWin32Exception extends Exception {

	/**
	 * Only a message is kept; no error code or cause is attached.
	 */
	public NativeWin32Exception(String message) {
		super(message);
	}
}
