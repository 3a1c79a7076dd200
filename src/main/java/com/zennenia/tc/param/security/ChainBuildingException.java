package com.zennenia.tc.param.security;

/**
 * The certificates of a PEM text do not form one chain from a leaf up to its issuers.
 */
public class ChainBuildingException extends Exception {
    /**
     * Only the message is kept; there is no cause.
     */
    public ChainBuildingException(String message) {
        super(message);
    }
}
