/*
 * Checked exception thrown by IssWebClient and IssVideoChannelsManager, with an optional cause.
 */
package com.zennenia.tc.Integration.ISS.exceptions;

public class IssException extends Exception
{
    public IssException(String msg)
    {
        super(msg);
    }
    public IssException(String msg, Throwable t)
    {
        super(msg, t);
    }
}
