/*
 * Checked exception that carries only a message string.
 */
package com.zennenia.tc.Integration.ISS.exceptions;

public class CreatePlayerException extends Exception
{
    public CreatePlayerException(String msg)
    {
        super(msg);
    }
}
