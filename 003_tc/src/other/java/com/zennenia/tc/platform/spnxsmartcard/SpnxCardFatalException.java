/*
 * Fatal card-layer failure holding a description and an optional cause, not passed to super;
 * toString appends both, the cause on its own line.
 */
package com.zennenia.tc.platform.spnxsmartcard;

public class SpnxCardFatalException extends Exception {
	
    private String description;
    private Throwable underlying;

    SpnxCardFatalException(String description, Throwable underlying) {
        this.description = description;
        this.underlying = underlying;
    }
    
    @Override public String toString() {
        return super.toString()+": "+description+
        	(underlying != null ? "\n"+underlying.toString() : "");
    }
}
