/*
 * Two-valued enum; declaration order gives EARLY ordinal 0 and LATE ordinal 1.
 */
package com.zennenia.tc.reports.workuniversal;

public enum RPMode {
	EARLY,
	LATE
}
