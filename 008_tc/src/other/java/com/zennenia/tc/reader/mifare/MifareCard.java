/*
 * Identifies the kind of MIFARE card on a terminal and turns it into a key string. connect opens
 * an exclusive connection and picks a subclass from the card's ATS or, when there is none, from
 * its ATR. On any failure it resets the card and throws MifareException. getKey reads raw bytes
 * from the UID or from card memory, depending on the subclass's data mode, then formats them by
 * the global Wiegand mode. The request helpers transmit APDUs over the shared card field with
 * tracing, turning transport errors into MifareException. Subclasses supply the data mode and the
 * memory read.
 */
package com.zennenia.tc.reader.mifare;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCard;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCardException;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCardTerminal;
import com.zennenia.tc.reader.mifare.Classic.MifareClassicCard;
import com.zennenia.tc.reader.mifare.DesfireEv1.MifareDesfireEv1Card;
import com.zennenia.tc.reader.mifare.Other.MifareOtherCard;
import com.zennenia.tc.reader.mifare.Plus.MifarePlusCard;
import com.zennenia.tc.tools.DebugTrace;

import java.util.Arrays;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public abstract class MifareCard {
    /**
     * Connection opened by connect and used by every request, reconnect and disconnect for the
     * object's lifetime.
     */
    protected SpnxCard card;

    /**
     * The returned object holds the open connection until disconnect is called; failures never
     * return a partly built card.
     */
    static MifareCard connect(SpnxCardTerminal terminal) throws MifareException {
        DebugTrace.trace("called. terminal=[" + terminal.toString() + "]");
        SpnxCard card = null;
        try {
            card = terminal.connect(SpnxCardTerminal.SpnxCardProtocol.PROTOCOL_ALL,
                    SpnxCardTerminal.SpnxCardSharing.EXCLUSIVE);
            DebugTrace.trace("card = [" + card.toString() + "]");
            byte[] ats = card.getAts();
            // Only a null ATS selects the ATR path; any non-null ATS, even an empty one, goes to
            // the else branch.
            if (ats == null) {
                DebugTrace.trace(
                        "received card does not operate on ISO 14443-4-A. going to try ISO 14443-3-A");
                // No ATS, so try ISO 14443-3-A
                byte[] atr = card.getAtr();
                DebugTrace.trace("ATR=[" + Common.bytesToHexString(atr) + "]");
                // The standard byte sits 8 bytes from the end of the ATR. An ATR shorter than 8
                // bytes is read as standard 00 and falls back to MifareOtherCard.
                byte standard = atr.length >= 8 ? atr[atr.length - 8] : 0;
                if (standard != 0x03) {
                    DebugTrace.trace("received card does not operate on ISO 14443-3-A (standard="
                            + String.format("%02X", standard) + ")");
                    // We do not know this card. all we can do is to return
                    // MifareOtherCard.
                    return new MifareOtherCard(card);
                }

                DebugTrace.trace("received card operates on ISO 14443-3-A (standard=03)");

                // Card name is needed to detect the 14443-3-A card
                // MIFARE CLASSIC 1K: 0001
                // MIFARE CLASSIC 4K: 0002
                // MIFARE MINI: 0026
                // MIFARE PLUS on SL1: 0036, 0037

                // In the ATR the standard byte (<03> = 14443-3A) is followed
                // by the two card name bytes

                byte[] cardName = Arrays.copyOfRange(atr, atr.length - 7, atr.length - 5);
                if (Arrays.equals(cardName, Common.hexStringToBytes("0001"))) {
                    // MIFARE CLASSIC 1K card
                    DebugTrace.trace("received card is MIFARE CLASSIC 1K card (card name = ["
                            + Common.bytesToHexString(cardName) + "])");
                    return new MifareClassicCard(card,
                            MifareClassicCard.MifareClassicCardType.CLASSIC_1K);
                } else if (Arrays.equals(cardName, Common.hexStringToBytes("0002"))) {
                    // MIFARE CLASSIC 4K card
                    DebugTrace.trace("received card is MIFARE CLASSIC 4K card (card name = ["
                            + Common.bytesToHexString(cardName) + "])");
                    return new MifareClassicCard(card,
                            MifareClassicCard.MifareClassicCardType.CLASSIC_4K);
                } else if (Arrays.equals(cardName, Common.hexStringToBytes("0026"))) {
                    // MIFARE MINI card
                    DebugTrace.trace("received card is MIFARE MINI card (card name = ["
                            + Common.bytesToHexString(cardName) + "])");
                    return new MifareClassicCard(card,
                            MifareClassicCard.MifareClassicCardType.MINI);
                } else if (Arrays.equals(cardName, Common.hexStringToBytes("0036"))
                        || Arrays.equals(cardName, Common.hexStringToBytes("0037"))) {
                    // MIFARE PLUS SL1 card
                    DebugTrace.trace("received card is MIFARE PLUS card on SL1 (card name = ["
                            + Common.bytesToHexString(cardName) + "])");

                    // The data mode comes from the database parameters under "P"; any result other
                    // than MEMORY, null included, yields MifareOtherCard.
                    MifareDataMode dataMode = MifareDataMode
                            .fromName(MifareDbParams.getString("P", "DATA_MODE"));
                    if (dataMode == MifareDataMode.MEMORY) {
                        // Memory data mode: use the MifarePlus card implementation
                        DebugTrace.trace(
                                "going to return MIFARE PLUS card due to memory data mode is active");
                        // The true flag marks this SL1 construction, unlike the SL3 case below,
                        // which passes false.
                        return new MifarePlusCard(card, true);
                    } else {
                        DebugTrace.trace(
                                "going to return MIFARE OTHER card due to memory data mode is active");
                        return new MifareOtherCard(card);
                    }
                } else {
                    // We do not know this card. all we can do is to return
                    // MifareOtherCard.
                    DebugTrace.trace("received card is OTHER card (card name = ["
                            + Common.bytesToHexString(cardName) + "])");
                    return new MifareOtherCard(card);
                }
            } else {
                DebugTrace.trace("received card operates on ISO 14443-4-A. ATS=["
                        + Common.bytesToHexString(ats) + "]");
                // ATS bytes 1 to 4 are compared, skipping byte 0. copyOfRange pads a 1 to 4 byte
                // ATS with zeros, and both patterns end in 02, so such an ATS never matches and
                // becomes MifareOtherCard. An empty ATS makes copyOfRange throw, which the catch
                // below handles.
                if (Arrays.equals(Common.hexStringToBytes("75778102"),
                        Arrays.copyOfRange(ats, 1, 5))) {
                    // MIFARE DESFIRE EV1
                    DebugTrace.trace("received card is MIFARE DESFIRE EV1 card");
                    return new MifareDesfireEv1Card(card);
                } else if (Arrays.equals(Common.hexStringToBytes("75778002"),
                        Arrays.copyOfRange(ats, 1, 5))) {
                    // MIFARE PLUS SL3
                    DebugTrace.trace("received card is MIFARE PLUS card");
                    return new MifarePlusCard(card, false);
                } else {
                    DebugTrace.trace("received card is OTHER card");
                    return new MifareOtherCard(card);
                }
            }
        } catch (Exception ex) {
            if (card != null) {
                try {
                    // A failed disconnect is logged so that it does not replace the original
                    // error.
                    card.disconnect(SpnxCard.SpnxCardDisposition.RESET_CARD);
                } catch (SpnxCardException e) {
                    DebugTrace.trace(e);
                    Common.logException(e);
                }
            }
            DebugTrace.trace(ex);
            Common.logException(ex);
            throw new MifareException(Common.getStr("Mifare.Card.Error.Connect"));
        }
    }

    protected MifareCard(SpnxCard card) {
        this.card = card;
    }

    /**
     * Resets the card and reopens it exclusively on the same object; the card field stays the
     * same, so existing callers keep working.
     */
    protected void reconnect() throws MifareException {
        DebugTrace.trace("called. card=[" + card.toString() + "]");
        try {
            card.reconnect(SpnxCard.SpnxCardDisposition.RESET_CARD, SpnxCardTerminal.SpnxCardSharing.EXCLUSIVE);
        } catch (SpnxCardException ex) {
            DebugTrace.trace(ex);
            Common.logException(ex);
            throw new MifareException(Common.getStr("Mifare.Card.Error.Reconnect"));
        }
    }

    /**
     * Returns the trailing UID bytes whose count is set by the global Wiegand mode, W26 when
     * unset.
     */
    protected byte[] getKeyDataFromUid() throws MifareException {
        DebugTrace.trace("called");
        try {
            DebugTrace.trace("going to get UID");
            byte[] uid = Tools.reverseBytes(getUid());
            DebugTrace.trace("UID=[" + Common.bytesToHexString(uid) + "]");
            MifareWiegandMode mode = MifareWiegandMode
                    .fromName(Globals.get().getString("MF_WIEGAND_MODE"));
            if (mode == null) {
                DebugTrace.trace("wiegand mode is not set. going to use MifareWiegandMode.W26");
                mode = MifareWiegandMode.W26;
            }
            // Example: with a 7-byte array and a mode of byte count 4, indices 3 to 6 are kept.
            // The UID must be at least that long, or copyOfRange throws an unchecked exception
            // that the catch below does not wrap.
            byte[] data = Arrays.copyOfRange(uid, uid.length - mode.getByteCount(), uid.length);
            DebugTrace.trace("key data = [" + Common.bytesToHexString(data) + "]");
            return data;
        } catch (MifareException ex) {
            throw new MifareException(ex, Common.getStr("Mifare.Card.Error.GetKeyDataFromUid"));
        }
    }

    /**
     * Thin wrapper that binds the static helper to this object's connection.
     */
    protected ResponseAPDU request(CommandAPDU command) throws MifareException {
        return requestImpl(card, command);
    }

    protected byte[] request(byte[] command) throws MifareException {
        return requestImpl(card, command);
    }

    /**
     * Used only for trace text. Each field is masked to its low byte, so for example an Ne of 256
     * prints as 00.
     */
    protected static String commandToString(CommandAPDU command) {
        StringBuffer sb = new StringBuffer();
        sb.append("command. ");
        sb.append("CLA=" + String.format("%02X", (int) (command.getCLA() & 0xFF)) + ". INS="
                + String.format("%02X", (int) (command.getINS() & 0xFF)) + ". ");
        sb.append("P1=" + String.format("%02X", (int) (command.getP1() & 0xFF)) + ". P2="
                + String.format("%02X", (int) (command.getP2() & 0xFF)) + ". ");
        sb.append("NC=" + String.format("%02X", (int) (command.getNc() & 0xFF)) + ". NE="
                + String.format("%02X", (int) (command.getNe() & 0xFF)) + " . ");
        sb.append("data=[" + Common.bytesToHexString(command.getData()) + "]");
        return sb.toString();
    }

    /**
     * Same masking as commandToString, so Nr above 255 prints only its low byte.
     */
    protected static String responseToString(ResponseAPDU response) {
        StringBuffer sb = new StringBuffer();
        sb.append("response. ");
        sb.append("SW1=" + String.format("%02X", (int) (response.getSW1() & 0xFF)) + ". SW2="
                + String.format("%02X", (int) (response.getSW2() & 0xFF)) + ". ");
        sb.append("NR=" + String.format("%02X", (int) (response.getNr() & 0xFF)) + ". ");
        sb.append("data=[" + Common.bytesToHexString(response.getData()) + "]");
        return sb.toString();
    }

    /**
     * A null result is treated as UID mode by getKey.
     */
    protected abstract MifareDataMode getDataMode();

    /**
     * Called by getKey only when the data mode is not UID.
     */
    protected abstract byte[] getKeyDataFromMemory() throws MifareException;

    /**
     * A null UID and a transport error produce the same message, so callers cannot tell them
     * apart.
     */
    public byte[] getUid() throws MifareException {
        try {
            byte[] uid = card.getUid();
            if (uid == null) {
                throw new MifareException(Common.getStr("Mifare.Card.Error.GetUid"));
            }
            return uid;
        } catch (SpnxCardException ex) {
            DebugTrace.trace(ex);
            Common.logException(ex);
            throw new MifareException(Common.getStr("Mifare.Card.Error.GetUid"));
        }
    }

    /**
     * Chooses the byte source by data mode, then formats it with the Wiegand mode into the key
     * string passed to read listeners.
     */
    public String getKey() throws MifareException {
        DebugTrace.trace("called");
        byte[] data = null;

        MifareDataMode dataMode = getDataMode();
        if (dataMode == null) {
            DebugTrace.trace("data mode is not set. going to use MifareDataMode.UID");
            dataMode = MifareDataMode.UID;
        }

        if (dataMode == MifareDataMode.UID) {
            // Getting key from UID.
            DebugTrace.trace("going to read key from UID");
            data = getKeyDataFromUid();
        } else {
            // Getting key from memory.
            DebugTrace.trace("going to read key from memory");
            data = getKeyDataFromMemory();
        }
        // Reads the same global setting, with the same W26 default, as getKeyDataFromUid, so on
        // the UID path the slice width and the formatting agree.
        MifareWiegandMode wiegandMode = MifareWiegandMode
                .fromName(Globals.get().getString("MF_WIEGAND_MODE"));
        if (wiegandMode == null) {
            wiegandMode = MifareWiegandMode.W26;
        }
        String key = Tools.bytesToKey(data, wiegandMode);
        DebugTrace.trace("key=[" + key + "]");
        return key;
    }

    /**
     * Transport errors are logged, not thrown, so this can be called from cleanup code without its
     * own try block.
     */
    public void disconnect() {
        DebugTrace.trace("called");
        try {
            card.disconnect(SpnxCard.SpnxCardDisposition.RESET_CARD);
        } catch (SpnxCardException ex) {
            Common.logException(ex);
            DebugTrace.trace(ex);
        }
    }

    /**
     * Only SpnxCardException is converted. Status words are not checked here, so callers must
     * inspect SW1 and SW2 themselves.
     */
    private static ResponseAPDU requestImpl(SpnxCard card, CommandAPDU command)
            throws MifareException {
        DebugTrace.trace("called. command=[" + commandToString(command) + "]");
        try {
            ResponseAPDU r = card.transmit(command);
            DebugTrace.trace("got response=[" + responseToString(r) + "]");
            return r;
        } catch (SpnxCardException ex) {
            DebugTrace.trace(ex);
            Common.logException(ex);
            throw new MifareException(Common.getStr("Mifare.Card.Error.Request"));
        }
    }

    /**
     * Raw byte variant with the same error handling; the returned array is passed through
     * unparsed.
     */
    private static byte[] requestImpl(SpnxCard card, byte[] command) throws MifareException {
        DebugTrace.trace("called. command=[" + Common.bytesToHexString(command) + "]");
        try {
            byte[] r = card.transmit(command);
            DebugTrace.trace("got response=[" + Common.bytesToHexString(r) + "]");
            return r;
        } catch (SpnxCardException ex) {
            DebugTrace.trace(ex);
            Common.logException(ex);
            throw new MifareException(Common.getStr("Mifare.Card.Error.Request"));
        }
    }

}
