/*
 * Tracks authentication for one selected application: the key and key number last used, and a
 * crypto object built from the negotiated session key. The fields give three states: nothing set,
 * set but invalidated (key kept, crypto dropped) and valid. Only the valid state lets
 * cmacOnCommand produce a MAC.
 */
package com.dralevel.reader.pcsc.mifare.DesfireEv1;

import com.dralevel.reader.Tracer;
import com.dralevel.reader.pcsc.PcscException;
import com.dralevel.reader.pcsc.Tools;

import javax.smartcardio.CommandAPDU;

public class MifareDesfireEv1Session {

    private final byte[] aid;
    private MifareDesfireEv1Key key;
    private int keyNumber;
    private MifareDesfireEv1CbcCrypto crypto;

    MifareDesfireEv1Session(byte[] AID) {
        Tracer.trace("called. AID=[" + Tools.bytesToHexString(AID) + "]");
        this.aid = AID;
        this.key = null;
        // -1 marks that no key number is set, and authenticationSet tests for it.
        this.keyNumber = -1;
        this.crypto = null;
    }

    byte[] getAid() {
        return this.aid;
    }

    MifareDesfireEv1Key getKey() {
        return this.key;
    }

    int getKeyNumber() {
        return this.keyNumber;
    }

    MifareDesfireEv1CbcCrypto getCrypto() {
        return this.crypto;
    }

    boolean authenticationValid() {
        return this.crypto != null;
    }

    boolean authenticationSet() {
        return this.key != null && this.keyNumber != -1;
    }

    /**
     * key and keyNumber are assigned before create runs, so if create throws they hold the new
     * values while crypto keeps its previous one.
     */
    void setAuthentication(MifareDesfireEv1Key key, int keyNumber, MifareDesfireEv1Key sessionKey) throws PcscException {
        Tracer.trace("called. key=[" + key.toString() + "]. keyNumber=" + keyNumber + ". sessionKey=[" + sessionKey.toString() + "]");
        this.key = key;
        this.keyNumber = keyNumber;
        this.crypto = MifareDesfireEv1CbcCrypto.create(sessionKey);
    }

    void resetAuthentication() {
        Tracer.trace("called");
        this.key = null;
        this.keyNumber = -1;
        this.crypto = null;
    }

    void invalidateAuthentication() {
        Tracer.trace("called");
        this.crypto = null;
    }

    /**
     * MACs the INS byte followed by the command data; an INS with 3 data bytes feeds 4 bytes.
     * Returns null when not authenticated, and each call advances the shared IV.
     */
    byte[] cmacOnCommand(CommandAPDU command) throws PcscException {
        if (this.crypto == null)
            return null;

        byte[] dataFromCommand = command.getData();

        byte[] dataForCmac = new byte[dataFromCommand.length + 1];
        dataForCmac[0] = (byte) command.getINS();
        if (dataFromCommand.length != 0)
            System.arraycopy(dataFromCommand, 0, dataForCmac, 1, dataFromCommand.length);

        return this.crypto.cmac(dataForCmac);
    }
}
