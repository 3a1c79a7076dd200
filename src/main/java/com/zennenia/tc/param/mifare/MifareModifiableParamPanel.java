/*
 * Swing panel holding a single modification listener, which subclasses notify by calling
 * fireModification; a later setter call replaces the earlier listener.
 */
package com.zennenia.tc.param.mifare;

import javax.swing.JPanel;

public class MifareModifiableParamPanel extends JPanel {
	private MifareParamModificationListener listener;

	public void setModificationListener(MifareParamModificationListener l) {
		listener = l;
	}

	protected void fireModification() {
		// With no listener set, the call does nothing.
		if (listener == null)
			return;
		listener.onModification();
	}
}
