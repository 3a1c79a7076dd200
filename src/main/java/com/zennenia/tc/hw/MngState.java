/*
 * Management states, each with localized display text and an integer code. getByCode maps 0, 1 and
 * 2 back to their constants and any other code, including -1, to UNKNOWN.
 */
package com.zennenia.tc.hw;

import com.zennenia.tc.Common;

public enum MngState {
	
	UNKNOWN 			{ public String toString() { return Common.getStr("MngState.Unknown");}
						  public int getCode() {return -1;} },
	NORMAL				{ public String toString() { return Common.getStr("MngState.Normal");}
						  public int getCode() {return 0;} },
	LOCKED				{ public String toString() { return Common.getStr("MngState.Locked");}
						  public int getCode() {return 1;} },
	UNLOCKED			{ public String toString() { return Common.getStr("MngState.Unlocked");}
						  public int getCode() {return 2;} };
	



	/**
	 * Because toString is overridden to return localized text, name() is what gives the constant's
	 * identifier.
	 */
	public abstract String toString();
	
	public abstract int getCode();
	
	public static MngState getByCode(int iCode) {
		if (iCode == 0) return NORMAL;
		else if (iCode == 1) return LOCKED;
		else if (iCode == 2) return UNLOCKED;
		else
			return UNKNOWN;
	}


}
