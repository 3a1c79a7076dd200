/*
 * Declares a single contract for objects whose state is filled from a byte array.
 */
package com.zennenia.tc.cacheddata;

public interface BinObject {
	public void fromBytes(byte[] bytes);
}
