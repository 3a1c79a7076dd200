/*
 * Callback interface whose single method takes no arguments and returns nothing.
 */
package com.zennenia.tc.hw;

public interface TurnQualChangeListener {

	void onTurnQualChange();

}
