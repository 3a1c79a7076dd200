/*
 * No-op TurnQualChangeListener, so subclasses override only what they need.
 */
package com.zennenia.tc.hw;

public class TurnQualChangeAdapter implements TurnQualChangeListener {

	@Override
	public void onTurnQualChange() {
	}

}
