package com.zennenia.tc.param.mifare.Plus;

/**
 * Receives the Plus emission requests of the button panel; the receiver decides whether, and when,
 * to run them through performProxEmissionAccordingToRequest.
 */
public interface MifarePlusEmissionRequestListener {
	/**
	 * Called on the event thread, from the buttons' action listeners.
	 */
	void onPlusEmissionRequest(MifarePlusEmissionRequest request);
}
