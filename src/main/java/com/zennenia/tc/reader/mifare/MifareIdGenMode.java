/*
 * ID generation modes with localized display text; fromName matches the exact constant name and
 * returns null otherwise.
 */
package com.zennenia.tc.reader.mifare;

import com.zennenia.tc.Common;

public enum MifareIdGenMode {
	AUTO,
	UID;
	
	@Override
	public String toString() {
		return Common.getStr("MifareIdGenMode." + name());
	}
	
	public static MifareIdGenMode fromName(String name) {
		for (MifareIdGenMode value : values()) {
			if (value.name().equals(name)) {
				return value;
			}
		}
		
		return null;
	}

}
