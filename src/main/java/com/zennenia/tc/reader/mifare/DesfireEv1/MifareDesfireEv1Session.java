/*
 * Holds the authentication state for one DESFire EV1 application: the AID, the key and key number
 * used to authenticate, and a CBC crypto object built from the session key. Full authentication
 * state and a live crypto object are tracked separately, because invalidation drops only the
 * crypto. cmacOnCommand feeds commands into that crypto object, which advances its shared IV.
 */
package com.zennenia.tc.reader.mifare.DesfireEv1;

import com.zennenia.tc.Common;
import com.zennenia.tc.reader.mifare.MifareException;
import com.zennenia.tc.tools.DebugTrace;

import javax.smartcardio.CommandAPDU;

public class MifareDesfireEv1Session
{
    private byte[] aid;
    private MifareDesfireEv1Key key;
    private int keyNumber;
    private MifareDesfireEv1CbcCrypto crypto;
    
    MifareDesfireEv1Session(byte[] aid)
    {
        DebugTrace.trace(
                "called. AID=[" + Common.bytesToHexString(aid) + "]");
        
        this.aid = aid;
        this.key = null;
        // A keyNumber of -1 means no key has been set, and authenticationSet depends on this.
        this.keyNumber = -1;
        this.crypto = null;
    }
    
    byte[] getAid()
    {
        return aid;
    }
    
    MifareDesfireEv1Key getKey()
    {
        return key;
    }
    
    int getKeyNumber()
    {
        return keyNumber;
    }
    
    MifareDesfireEv1CbcCrypto getCrypto()
    {
        return crypto;
    }
    
    boolean authenticationValid()
    {
        return crypto != null;
    }
    
    /**
     * This can remain true after invalidateAuthentication, while authenticationValid turns false.
     */
    boolean authenticationSet()
    {
        return key != null && keyNumber != -1;
    }
    
    void setAuthentication(MifareDesfireEv1Key key, int keyNumber,
            MifareDesfireEv1Key sessionKey) throws MifareException
    {
        DebugTrace.trace(
                "called. key=[" + key.toString() + "]. keyNumber=" +
                keyNumber + ". sessionKey=[" + sessionKey.toString() +
                "]");
        
        this.key = key;
        this.keyNumber = keyNumber;
        // The crypto object is built from sessionKey, not key. key and keyNumber are assigned
        // before create, which can throw, so they are already stored if it does.
        this.crypto = MifareDesfireEv1CbcCrypto.create(sessionKey);
    }
    
    void resetAuthentication()
    {
        DebugTrace.trace("called");
        
        this.key = null;
        this.keyNumber = -1;
        this.crypto = null;
    }
    
    void invalidateAuthentication()
    {
        DebugTrace.trace("called");
        
        // key and keyNumber are kept, so the session still reports authenticationSet.
        this.crypto = null;
    }
    
    /**
     * Returns null when there is no crypto object. Otherwise the CMAC input is the INS byte
     * followed by the command data; for example, 3 data bytes give a 4-byte input with INS at
     * index 0.
     */
    byte[] cmacOnCommand(CommandAPDU command) throws MifareException
    {
        if (crypto == null) return null;
        
        byte[] dataFromCommand = command.getData();
        
        byte[] dataForCmac = new byte[dataFromCommand.length + 1];
        dataForCmac[0] = (byte)command.getINS();
        
        if (dataFromCommand.length != 0)
        {
            System.arraycopy(
                    dataFromCommand, 0, dataForCmac, 1,
                    dataFromCommand.length);
        }
        
        return crypto.cmac(dataForCmac);
    }
}
