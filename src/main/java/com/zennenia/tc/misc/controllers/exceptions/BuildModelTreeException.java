/*
 * Chooser failure carrying only a message, without an underlying cause.
 */
package com.zennenia.tc.misc.controllers.exceptions;

public class BuildModelTreeException extends ObjectChooserException {
    public BuildModelTreeException(String s) {
        super(s);
    }
}
