/*
 * Enumerates the two Mifare data modes, each mapped to a one-byte configuration code, with
 * localized display text keyed by the constant name.
 */
package com.zennenia.tc.reader.mifare;

import com.zennenia.tc.Common;

public enum MifareDataMode {
	UID {

		@Override
		public byte toConfigValue() {
			return 0x01;
		}
		
	},
	MEMORY {

		@Override
		public byte toConfigValue() {
			return 0x02;
		}
		
	};
	
	public abstract byte toConfigValue();
	
	@Override
	public String toString() {
		return Common.getStr("MifareDataMode." + name());
	}
	
	/**
	 * Matches the exact, case-sensitive constant name and returns null for an unknown or null name
	 * instead of throwing.
	 */
	public static MifareDataMode fromName(String name) {
		for (MifareDataMode value : values()) {
			if (value.name().equals(name)) {
				return value;
			}
		}
		
		return null;
	}

}
