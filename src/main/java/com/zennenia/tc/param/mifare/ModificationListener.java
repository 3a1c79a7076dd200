/*
 * Declares a single callback, onModification, for reporting that edited values changed.
 */
package com.zennenia.tc.param.mifare;

interface ModificationListener {
	public void onModification();
}
