/*
 * Recoverable card failure carrying only a message, constructible only inside this package.
 */
package com.zennenia.tc.platform.spnxsmartcard;

public class SpnxCardException extends Exception {
	
	SpnxCardException(String message) {
		super(message);
	}
}
