/*
 * Names the SMS sender kinds; each constant gives a localized display name, and stored text maps
 * back to a constant, with null or unknown text becoming NONE.
 */
package com.zennenia.tc.param.sms;

import com.zennenia.tc.Common;

public enum SMSSenderType
{
    NONE,
    SMSC,
    GSM_MODEM,
    SMPP,
    SPHINX_SERVICE;
    
    public String getName()
    {
        // The resource key is built from the constant name, e.g. SMSC reads
        // "SmsParamEditTab.Sender.Type.SMSC".
        return Common.getStr("SmsParamEditTab.Sender.Type." + toString());
    }
    
    public static SMSSenderType valueOfStr(String name)
    {
        // Unlike valueOf, this method never throws.
        if(name == null){
            return NONE;
        }
        
        if(name.equals(SMSC.toString())){
            return SMSC;
        }
        
        if(name.equals(GSM_MODEM.toString())){
            return GSM_MODEM;
        }
        
        if(name.equals(SPHINX_SERVICE.toString())){
            return SPHINX_SERVICE;
        }
        
        if(name.equals(SMPP.toString())){
            return SMPP;
        }
        
        return NONE;
    }
   
}
