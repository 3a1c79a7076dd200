/*
 * Checked base exception for chooser failures; the select button handler catches it and shows its
 * message.
 */
package com.zennenia.tc.misc.controllers.exceptions;

public abstract class ObjectChooserException extends Exception {

    public ObjectChooserException(String message){
        super(message);
    }
    public ObjectChooserException(String message, Throwable cause) {
        super(message, cause);
    }
}
