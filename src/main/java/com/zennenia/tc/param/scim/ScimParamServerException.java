/*
 * Checked exception carrying a message and the underlying cause.
 */
package com.zennenia.tc.param.scim;

public class ScimParamServerException extends Exception
{
    public ScimParamServerException( final String message,
                                     final Throwable cause )
    {
        super ( message, cause );
    }
}
