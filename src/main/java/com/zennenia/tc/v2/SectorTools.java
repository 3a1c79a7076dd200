/*
 * Holds the sector size in bytes that hashing pads short data up to.
 */
package com.zennenia.tc.v2;

public class SectorTools {
	static final public int BYTES_PER_SECTOR=512;
}
