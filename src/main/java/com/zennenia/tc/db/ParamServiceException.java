/*
 * Checked exception for a failed parameter write, carrying the original cause.
 */
package com.zennenia.tc.db;

public class ParamServiceException extends Exception
{
    public ParamServiceException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
