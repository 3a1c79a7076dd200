/*
 * Ten access levels, each shown by its localized label, with L05 as the default.
 */
package com.zennenia.tc.misc.simonsvossclub2.base;

import com.zennenia.tc.Common;

public enum AccessLevel {
	L01, L02, L03, L04, L05, L06, L07, L08, L09, L10;
	
	public String toString() {
		return Common.getStr("SimonsVossClub2.AccessLevel." + name());
	}
	public static AccessLevel getDefault() {
		return L05;
	}
}
