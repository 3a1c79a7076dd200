/*
 * Wiegand output formats, each stating how many data bytes it carries, with localized display text
 * and a lookup by exact name that returns null when nothing matches.
 */
package com.zennenia.tc.reader.mifare;

import com.zennenia.tc.Common;

public enum MifareWiegandMode {
	W26 {

		@Override
		public int getByteCount() {
			return 3;
		}
		
	},
	W34 {

		@Override
		public int getByteCount() {
			return 4;
		}
		
	},
	W58 {

		@Override
		public int getByteCount() {
			return 7;
		}
		
	};
	
	/**
	 * The counts agree with addParityBitsToBytes, which adds two bits: 3 bytes give 24 + 2 = 26
	 * bits, 4 give 34 and 7 give 58.
	 */
	public abstract int getByteCount();
	
	@Override
	public String toString() {
		return Common.getStr("MifareWiegandMode." + name());
	}
	
	public static MifareWiegandMode fromName(String name) {
		for (MifareWiegandMode value : values()) {
			if (value.name().equals(name)) {
				return value;
			}
		}
		
		return null;
	}

}
