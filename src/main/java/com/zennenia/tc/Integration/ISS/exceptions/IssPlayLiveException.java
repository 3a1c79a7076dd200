/*
 * IssException subtype whose static helper builds the localized ISS.ErrorPlayLive text, using the
 * generic ISS.BadResponse message as its argument.
 */
package com.zennenia.tc.Integration.ISS.exceptions;

import com.zennenia.tc.Common;

public class IssPlayLiveException extends IssException
{
    public IssPlayLiveException(String msg) 
    { 
        super(msg); 
    }
    public IssPlayLiveException(String msg, Throwable t) 
    { 
        super(msg, t);  
    }
    
    
    public static String getMessageLive()
    {
        return Common.getStr("ISS.ErrorPlayLive", Common.getStr("ISS.BadResponse"));
    }
}
