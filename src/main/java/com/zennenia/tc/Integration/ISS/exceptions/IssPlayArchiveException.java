/*
 * IssException subtype whose static helper builds the localized ISS.ErrorPlayArchive text, using
 * the generic ISS.BadResponse message as its argument.
 */
package com.zennenia.tc.Integration.ISS.exceptions;

import com.zennenia.tc.Common;

public class IssPlayArchiveException extends IssException
{
    public IssPlayArchiveException(String msg) 
    { 
        super(msg); 
    }
    public IssPlayArchiveException(String msg, Throwable t) 
    { 
        super(msg, t);  
    }

    public static String getMessageArchive() {
        return Common.getStr("ISS.ErrorPlayArchive", Common.getStr("ISS.BadResponse"));
    }

}
