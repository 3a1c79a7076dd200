/*
 * Exposes two native TWAIN calls, one that acquires an image and one that selects the default
 * source, both reporting failures as JTwainException, with the library loaded only on Windows.
 */
package com.zennenia.tc.platform.win32;

import com.zennenia.tc.Common;
import com.zennenia.tc.OsType;

import java.awt.Image;

/**
 * Native scanning TWAIN library
 *
 */
public class JTwain {
	
	static {
		if (Common.getOsType() == OsType.WINDOWS)
			System.loadLibrary("guinative");
	}
	
	public static class JTwainException extends Exception {
		public JTwainException(String message) {
			super(message);
		}
	}
	
	public static native Image acquire() throws JTwainException;
	public static native void selectSourceAsDefault() throws JTwainException;

}
