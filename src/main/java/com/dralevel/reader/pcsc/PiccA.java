/*
 * Drives an ISO 14443-A card through a PC/SC reader using reader commands with class byte 0xFF.
 * getAts reads the ATS with a get-data command. The other helpers move the reader's transparent
 * session between protocol levels 2, 3 and 4 by sending switchToLevel requests, then parse the
 * replies: level 3 yields the SAK and level 4 yields an ATR. Reaching level 4 or going back to
 * level 3 always passes through level 2 first. The runInIso14443a3 wrappers switch to level 3
 * inside runInTransparentSession before running caller code.
 */
package com.dralevel.reader.pcsc;

import com.zennenia.tc.platform.spnxsmartcard.SpnxCard;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCardException;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCardTerminal;
import com.dralevel.reader.Common;
import com.dralevel.reader.ReaderParams;
import com.dralevel.reader.Tracer;

import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public abstract class PiccA extends PcscCard {

    /**
     * The reply ends with a two-byte status word. 6A81 returns null, and any status other than
     * 9000 throws. Otherwise the status is stripped, so a 7-byte reply gives a 5-byte ATS. Reader
     * exceptions are rethrown as PcscException.
     */
    public static byte[] getAts(SpnxCard card) throws PcscException {
        Tracer.trace("called");
        try {
            Tracer.trace("going to request ATS");
            byte[] response = card.transmit(Common.hexStringToBytes("FFCA010000"));
            if (response.length < 2) {
                Tracer.trace("going to throw exception due to invalid response length (less than 2)");
                throw new PcscException("ATS request failed: invalid response length (less than 2)");
            }
            byte[] sw = Arrays.copyOfRange(response, response.length - 2, response.length);
            if (sw[0] == (byte)0x6A && sw[1] == (byte)0x81) {
                Tracer.trace("going to return NULL due to function not supported");
                return null;
            }
            if (sw[0] != (byte)0x90 || sw[1] != 0x00) {
                Tracer.trace("going to throw exception due to request failed with code "+ Common.bytesToHexString(sw));
                throw new PcscException("ATS request failed with code " + Common.bytesToHexString(sw));
            }
            byte[] ats = Arrays.copyOfRange(response, 0, response.length - 2);
            Tracer.trace("ATS=[" + Common.bytesToHexString(ats) + "]");
            return ats;
        } catch (SpnxCardException ex) {
            Tracer.trace(ex);
            throw new PcscException("ATS request failed: " + ex.getMessage());
        }
    }

    protected PiccA(SpnxCardTerminal terminal, SpnxCard card, ReaderParams params) {
        super(terminal, card, params);
    }

    /**
     * The callable gets no card argument and works through this instance. A PcscException passes
     * through unchanged, and any other exception is wrapped, so the session lambda only throws
     * PcscException.
     */
    public <T> T runInIso14443a3(Callable<T> cardConsumer) throws PcscException {
        return runInTransparentSession(card, c -> {
            switchToIso14443a3(c);
            try {
                return cardConsumer.call();
            } catch (PcscException e) {
                throw e;
            } catch (Exception e) {
                throw new PcscException(e);
            }
        });
    }

    /**
     * Unlike the instance variant, this passes the session card to the function after the switch
     * to level 3.
     */
    protected static <T> T runInIso14443a3(
            SpnxCard card, PcscCard.ThrowingFunction<SpnxCard, T> cardConsumer) throws PcscException {
        return runInTransparentSession(card, c -> {
            switchToIso14443a3(c);
            return cardConsumer.apply(c);
        });
    }

    /**
     * switchToLevel has already checked the 5-byte C0 03 00 90 00 prefix. Bytes 5 and 6 must be 8F
     * 01, and byte 7 is the SAK that gets returned, so at least 8 bytes are needed.
     */
    protected static byte switchToIso14443a3(SpnxCard card) throws PcscException {
        byte[] data = switchToLevel(card, (byte)3);
        if (data.length < 8 || data[5] != (byte)0x8F || data[6] != 0x01) {
            throw new PcscException("Failed to find SAK: " + Common.bytesToHexString(data));
        }
        // The mask logs the SAK unsigned, so 0x88 prints as 136 rather than -120.
        Tracer.trace("SAK: " + (data[7] & 0xff));
        return data[7];
    }

    /**
     * The count comes from the low nibble of atr[1], and the bytes start at index 4. This matches
     * the 3B 8x 80 01 shape enforced by switchToIso14443a4. For example, atr[1] = 0x8A gives 10
     * bytes, which needs at least 14 ATR bytes and copies indices 4 to 13.
     */
    public static byte[] getHistoricalBytes(byte[] atr) throws PcscException {
        int hbLength = atr[1] & 0x0F;
        if (hbLength == 0) {
            throw new PcscException("No historical bytes found.");
        }
        if (atr.length < 4 + hbLength) {
            throw new PcscException("Failed to extract historical bytes (bad ATR length).");
        }
        byte[] hb = Arrays.copyOfRange(atr, 4, 4 + hbLength);
        if (hb.length != hbLength) {
            String msg = "Wrong result historical bytes length: " + hb.length + ", ATR: " + Common.bytesToHexString(atr);
            Tracer.trace(msg);
            throw new PcscException(msg);
        }
        Tracer.trace("Historical bytes: " + Common.bytesToHexString(hb));
        return hb;
    }

    /**
     * The ATR length is in byte 7, after the 5F 51 tag at bytes 5 and 6, and the ATR itself starts
     * at byte 8. For example, data[7] = 0x0E takes 14 bytes from indices 8 to 21.
     */
    protected static byte[] switchToIso14443a4(SpnxCard card) throws PcscException {
        switchToLevel(card, (byte)2);
        byte[] data = switchToLevel(card, (byte)4);
        if (data.length < 8 || data[5] != (byte)0x5F || data[6] != (byte)0x51) {
            String msg = "Got bad ISO-14443-4a data: " + Common.bytesToHexString(data);
            Tracer.trace(msg);
            throw new PcscException(msg);
        }
        int atrLength = data[7] & 0xFF;
        if (data.length < 7 + atrLength) {
            String msg = "Cannot extract ATR (too small buffer). AtrLength: " + atrLength + ", data: " + Common.bytesToHexString(data);
            Tracer.trace(msg);
            throw new PcscException(msg);
        }
        byte[] atr = Arrays.copyOfRange(data, 8, 8 + atrLength);
        if (atr.length != atrLength) {
            String msg = "Wrong result ATR length: " + atr.length + ", data: " + Common.bytesToHexString(data);
            Tracer.trace(msg);
            throw new PcscException(msg);
        }
        Tracer.trace("ATR: " + Common.bytesToHexString(atr));
        // The ATR must be at least 4 bytes and start with 3B. The high nibble of T0 must be 8,
        // followed by 80 01.
        if (atr.length < 4 || atr[0] != (byte)0x3B || (atr[1] & 0xF0) != 0x80 || atr[2] != (byte)0x80 || atr[3] != (byte)0x01) {
            throw new PcscException("Unexpected ATR: " + Common.bytesToHexString(atr));
        }
        return atr;
    }

    /**
     * Going down to level 2 and back up to level 3 reactivates the card and returns the SAK it
     * reports afresh.
     */
    protected static byte reactivateIso1444a3(SpnxCard card) throws PcscException {
        switchToLevel(card, (byte)2);
        return switchToIso14443a3(card);
    }

    /**
     * Sends FF C2 00 02 with data 8F 02 00 followed by the level. It returns the whole reply data,
     * including the checked 5-byte prefix, which is why callers read from index 5.
     */
    protected static byte[] switchToLevel(SpnxCard card, byte level) throws PcscException {
        try {
            CommandAPDU requestCommand;
            Tracer.trace("Trying to switch to ISO-14443-" + level + "A");
            requestCommand = new CommandAPDU(
                    0xFF,
                    0xC2,
                    0x00,
                    0x02,
                    new byte[] {(byte)0x8F, 0x02, 0x00, level});
            ResponseAPDU response = card.transmit(requestCommand);
            // getSW packs SW1 and SW2 into one int, for example 0x6A81, and the message prints it
            // in decimal.
            if (response.getSW() != 0x9000) {
                throw new PcscException("Got error response on switch to ISO-14443-" + level + "A: "+ response.getSW());
            }
            byte[] data = response.getData();
            if (data.length < 5 || data[0] != (byte)0xC0
                    || data[1] != 0x03 || data[2] != 0x00
                    || data[3] != (byte)0x90 || data[4] != 0x00) {
                // This is a PcscException subtype, so callers that catch PcscException also catch
                // it.
                throw new PiccLevelSwitchException("Got error data response on switch to ISO-14443-" + level + "A: "
                                                    + Common.bytesToHexString(data));
            }
            return data;
        } catch (SpnxCardException ex) {
            throw new PcscException(ex);
        }
    }
}
