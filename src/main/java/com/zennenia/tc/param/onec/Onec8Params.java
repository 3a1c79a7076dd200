package com.zennenia.tc.param.onec;

/**
 * A 1C 8 server entry as a list item: its ID in the 1C servers table (-1 while not yet stored).
 * Sync sources refer to it by EXTDBSYNC_SOURCES.ONEC_SERVER_ID.
 */
public class Onec8Params {
	/**
	 * Every new instance starts unsaved; no constructor sets the ID.
	 */
	public int id = -1;
}
