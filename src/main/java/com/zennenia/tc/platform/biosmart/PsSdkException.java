/*
 * Checked exception that carries a numeric status code from the native scanner calls; toString
 * gives a readable message for -10 and otherwise a generic message with the code.
 */
package com.zennenia.tc.platform.biosmart;

public class PsSdkException extends Exception {
    public int code = -100;
    
    public final int PS_USB_NOT_CONNECTED = -10;
    public final int PS_USB_SCANNER_ERROR = 5;

    public PsSdkException(int iCode) {
        code = iCode;
    }
    
    public void PsSdkException(int iCode)
    {
        code = iCode;
    }

    @Override
    public String toString() 
    {
        switch( code )
        {
            case PS_USB_NOT_CONNECTED:
                return "ProSoft SDK - Error -10 (USB scanner not connected)";
        }
        return "ProSoft SDK - Unknown error (" + code + ")";
    }
}
