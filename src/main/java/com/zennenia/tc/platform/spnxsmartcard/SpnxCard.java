/*
 * Wraps one native card handle opened by SpnxCardTerminal.connect and sends commands through
 * SpnxSCard with the protocol settled at connect time. getAts and getUid send GET DATA commands
 * and strip the trailing status word, getAtr reads the ATR from the card status and checks its
 * layout, and reconnect retries the native reconnect until it works, the card is gone or time runs
 * out. The handle is the shared state for every call, and disconnect does not clear it.
 */
package com.zennenia.tc.platform.spnxsmartcard;

import com.dralevel.reader.Common;
import com.dralevel.reader.Tracer;

import java.util.Arrays;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public class SpnxCard {
    /**
     * What happens to the card on disconnect or reconnect; each constant maps to the matching
     * native SCARD value and prints in plain words for traces.
     */
    public enum SpnxCardDisposition {
        LEAVE_CARD {
            int getNativeDisposition() {
                return SpnxSCard.SCARD_LEAVE_CARD;
            }

            @Override
            public String toString() {
                return "leave card";
            }
        },

        RESET_CARD {
            int getNativeDisposition() {
                return SpnxSCard.SCARD_RESET_CARD;
            }

            @Override
            public String toString() {
                return "reset card";
            }
        },

        UNPOWER_CARD {
            int getNativeDisposition() {
                return SpnxSCard.SCARD_UNPOWER_CARD;
            }

            @Override
            public String toString() {
                return "unpower card";
            }
        };

        abstract int getNativeDisposition();

        public abstract String toString();
    }


    /**
     * Native card handle from SCardConnect; it stays the same across reconnect.
     */
    private final long handle;
    /**
     * When built by SpnxCardTerminal.connect this is PROTOCOL_T0 or PROTOCOL_T1, never
     * PROTOCOL_ALL, so transmit and reconnect pass a single protocol bit.
     */
    private final SpnxCardTerminal.SpnxCardProtocol protocol;
    /**
     * Only read by toString; reconnect takes its own sharing mode and leaves this field as it was
     * at connect.
     */
    private final SpnxCardTerminal.SpnxCardSharing  sharing;


    SpnxCard(long handle,
                     SpnxCardTerminal.SpnxCardProtocol protocol,
                     SpnxCardTerminal.SpnxCardSharing sharing) {
        Tracer.trace("called. handle=" + handle + ". protocol=[" + protocol.name() + "]. sharing=[" + sharing.name() + "]");
        this.handle   = handle;
        this.protocol = protocol;
        this.sharing  = sharing;
    }


    public byte[] getAtr() throws SpnxCardException {
        Tracer.trace("called");
        byte[] atr;
        try {
            Tracer.trace("going to request ATR");
            int[] state = new int[1];
            atr = SpnxSCard.SCardStatus(handle, state);
            Tracer.trace("ATR=[" + Common.bytesToHexString(atr) + "]");
            Tracer.trace("going to check ATR");
            // checkAtr failures are caught below together with native ones and rethrown with the
            // prefix ATR request failed.
            checkAtr(atr);
        } catch (SpnxCardException ex) {
            Tracer.trace(ex);
            throw new SpnxCardException("ATR request failed: " + ex.getMessage());
        }
        return atr;
    }


    /**
     * Sends the GET DATA command FFCA010000. It returns the ATS without the two trailing status
     * bytes, or null when the reader answers 6A81 (the card is not ISO 14443-4).
     */
    public byte[] getAts() throws SpnxCardException {
        Tracer.trace("called");
        byte[] response = transmit(Common.hexStringToBytes("FFCA010000"));
        if (response.length < 2)
            throw new SpnxCardException("ATS request failed: invalid response length (less than 2)");
        // The status word is the last two bytes of a raw response, after any data.
        byte sw1 = response[response.length - 2];
        byte sw2 = response[response.length - 1];
        if (sw1 == (byte) 0x6A && sw2 == (byte) 0x81)
            return null;
        if (sw1 != (byte) 0x90 || sw2 != 0x00)
            throw new SpnxCardException("ATS request failed with code " + String.format("%02X%02X", sw1, sw2));
        return Arrays.copyOf(response, response.length - 2);
    }


    public byte[] getUid() throws SpnxCardException {
        Tracer.trace("called");
        byte[] uid;
        try {
            Tracer.trace("going to request UID");
            byte[] response = transmit(Common.hexStringToBytes("FFCA000000"));
            if (response.length < 2) {
                Tracer.trace("going to throw exception due to invalid response length (less than 2)");
                throw new SpnxCardException("UID request failed: invalid response length (less than 2)");
            }

            byte[] responseCode = Arrays.copyOfRange(response, response.length - 2, response.length);
            // A null result means the reader answered 6A81, so callers must treat null apart from
            // an exception; any word other than 9000 fails.
            if (responseCode[0] == (byte)0x6A && responseCode[1] == (byte)0x81) {
                // function not supported
                Tracer.trace("going to return NULL due to function not supported");
                return null;
            } else if (responseCode[0] != (byte)0x90 || responseCode[1] != (byte)0x00) {
                Tracer.trace("going to throw exception due to request failed with code " + Common.bytesToHexString(responseCode));
                throw new SpnxCardException("UID request failed with code = [" + Common.bytesToHexString(responseCode) + "]");
            }

            // For example a 4-byte UID followed by 90 00 makes a 6-byte response, of which bytes 0
            // to 3 are returned.
            uid = Arrays.copyOfRange(response, 0, response.length - 2);
            Tracer.trace("UID=[" + Common.bytesToHexString(uid) + "]");

        } catch (SpnxCardException ex) {
            Tracer.trace(ex);
            throw new SpnxCardException("UID request failed: " + ex.getMessage());
        }
        return uid;
    }


    public byte[] transmit(byte[] command) throws SpnxCardException {
        Tracer.trace("called. command=[" + Common.bytesToHexString(command) + "]");
        // Uses the concrete protocol from connect so the native call frames the command for the
        // protocol the session runs.
        byte[] response = SpnxSCard.SCardTransmit(handle, this.protocol.getNativeProtocol(), command);
        Tracer.trace("command=[" + Common.bytesToHexString(command) + "]. response=[" + Common.bytesToHexString(response) + "]");
        return response;
    }


    public ResponseAPDU transmit(CommandAPDU command) throws SpnxCardException {
        // ResponseAPDU rejects arrays shorter than two bytes with IllegalArgumentException, which
        // is not a SpnxCardException.
        return new ResponseAPDU(transmit(command.getBytes()));
    }


    public void disconnect(SpnxCardDisposition disposition) throws SpnxCardException {
        Tracer.trace("called. disposition=[" + disposition.name() + "]");
        SpnxSCard.SCardDisconnect(handle, disposition.getNativeDisposition());
    }


    public void reconnect(SpnxCardDisposition disposition,
                          SpnxCardTerminal.SpnxCardSharing  sharing,
                          long timeout) throws SpnxCardException, InterruptedException {
        Tracer.trace("called. disposition=[" + disposition.name() + "]. sharing=[" + sharing.name() + "]. timeout=" + timeout);
        // Start of the retry window; with timeout 100 a failing reconnect is tried about every 25
        // ms until more than 100 ms have passed, so roughly four tries plus call time.
        long now = System.currentTimeMillis();
        while (true) {
            try {
                int[] actualProtocol = new int[1];
                SpnxSCard.ScardReconnect(handle, sharing.getNativeSharing(), protocol.getNativeProtocol(), disposition.getNativeDisposition(), actualProtocol);
                Tracer.trace("reconnected. actual protocol = " + actualProtocol[0]);
                // Landing on another protocol than the stored one is handled like a failed call
                // and retried, since transmit keeps sending with the stored protocol.
                if (protocol.getNativeProtocol() != actualProtocol[0])
                    throw new SpnxCardException("Expected protocol " + protocol.getNativeProtocol() + ". Got " + actualProtocol[0]);
                return;
            } catch (SpnxCardException e) {
                Tracer.trace(e);
                int[] state = new int[1];
                // Presence comes from the status of this handle; if SCardStatus itself fails, that
                // new exception escapes instead of e.
                SpnxSCard.SCardStatus(handle, state);
                if ((state[0] & SpnxSCard.SCARD_STATE_PRESENT) == 0)
                    // there is no card inserted
                    throw e;

                // With timeout 0 this is normally true after the first try, though a failure
                // within the same millisecond gets one more.
                if (System.currentTimeMillis() > now + timeout) {
                    Tracer.trace("going to throw exception");
                    throw e;
                } else
                    Tracer.trace("going to perform one more try");

                // Fixed pause between tries; an interrupt during it ends the loop with
                // InterruptedException.
                Thread.sleep(25L);
            }
        }
    }


    @Override
    public String toString(){
        return "protocol=[" + protocol.toString() + "]. sharing=[" + sharing.toString() + "]";
    }


    /**
     * Accepts only the layout TS, T0, TD1, TD2, K historical bytes, TCK, where K is the low nibble
     * of T0; for example 3B 8F 80 01 needs 15 historical bytes and a total length of 20.
     */
    private void checkAtr(byte[] atr) throws SpnxCardException {
        if (atr == null)
            throw new SpnxCardException("ATR is NULL");

        if (atr.length < 5)
            throw new SpnxCardException("invalid ATR length (less than 5)");

        if (atr[0] != (byte)0x3B)
            throw new SpnxCardException("invalid initial header");

        // High nibble 8 means TD1 is the only interface byte after T0.
        if ((atr[1] & 0xF0) != 0x80)
            throw new SpnxCardException("invalid T0 header");

        if (atr.length != 5 + (atr[1] & 0x0F))
            throw new SpnxCardException("invalid ATR length (must be " + (5 + (atr[1] & 0x0F)) + ")");

        if (atr[2] != (byte)0x80)
            throw new SpnxCardException("invalid TD1 header");

        if (atr[3] != 0x01)
            throw new SpnxCardException("invalid TD2 header");

        // TCK must equal the XOR of every byte from T0 through the last historical byte, so all
        // bytes after TS including TCK XOR to zero.
        byte xor = 0;
        for (int i = 1; i < atr.length - 1; i++)
            xor ^= atr[i];
        if (atr[atr.length - 1] != xor)
            throw new SpnxCardException("invalid TCK header");
    }
}
