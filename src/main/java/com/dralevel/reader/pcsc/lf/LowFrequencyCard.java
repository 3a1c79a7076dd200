package com.dralevel.reader.pcsc.lf;

import com.zennenia.tc.platform.spnxsmartcard.SigurCardTerminal;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCard;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCardTerminal;
import com.dralevel.reader.Common;
import com.dralevel.reader.ReaderParams;
import com.dralevel.reader.Tracer;
import com.dralevel.reader.pcsc.DescribedPcscException;
import com.dralevel.reader.pcsc.EmMarine.EmMarineCard;
import com.dralevel.reader.pcsc.HID.HIDProxIICard;
import com.dralevel.reader.pcsc.PcscCard;
import com.dralevel.reader.pcsc.PcscDataMode;
import com.dralevel.reader.pcsc.PcscException;
import com.dralevel.reader.pcsc.Tools;
import com.dralevel.reader.pcsc.WiegandMode;

import java.nio.ByteBuffer;

/**
 * This class represents a general low-frequency card with limited functionality. Used for low-frequency cards that are not recognized as a more specific type.
 */
public class LowFrequencyCard extends PcscCard {
    protected final byte[] historicalBytes;

    /**
     * for all subclasses
     */
    protected LowFrequencyCard(SpnxCardTerminal terminal, SpnxCard card, byte[] historicalBytes, ReaderParams readerParams) {
        super(terminal, card, readerParams);
        this.historicalBytes = historicalBytes;
    }

    public static LowFrequencyCard createLowFrequencyCard(SpnxCardTerminal terminal, SpnxCard card, byte[] atr, ReaderParams readerParams) {
        // extract historical bytes and pass them further
        int historicalBytesLength = atr[1] & 0x0F; // T0 byte, hist bytes length
        // The low nibble of T0 gives the historical byte count, and the ATR must hold exactly 5
        // other bytes. For example, T0=0x8F means 15 historical bytes, so the ATR must be 20 bytes
        // long.
        if (historicalBytesLength != atr.length - 5) {
            throw new IllegalStateException("ATR length mismatch. HB length: " + historicalBytesLength + ", ATR length: " + atr.length);
        }
        byte[] historicalBytes = new byte[historicalBytesLength];
        // The historical bytes start at index 4, after the four leading ATR bytes.
        System.arraycopy(atr, 4, historicalBytes, 0, historicalBytesLength);
        Tracer.trace(String.format("Going to create low frequency card from ATR=[%s]. Historical bytes length=%d, content=[%s].", Common.bytesToHexString(atr), historicalBytesLength, Common.bytesToHexString(historicalBytes)));

        // Sigur terminals can detect the card type, so EmMarine and HID Prox II cards get their dedicated classes
        if(terminal instanceof SigurCardTerminal) {
            // An empty detection result becomes null, which matches neither class and falls
            // through to the generic card.
            Class<? extends PcscCard> cardClass = ((SigurCardTerminal) terminal).detectCardType(card).orElse(null);
            if(cardClass == EmMarineCard.class) {
                return new EmMarineCard(terminal, card, historicalBytes, readerParams);
            } else if (cardClass == HIDProxIICard.class) {
                return new HIDProxIICard(terminal, card, historicalBytes, readerParams);
            }
        }

        return new LowFrequencyCard(terminal, card, historicalBytes, readerParams);
    }

    @Override
    /**
     * Builds key data from the card UID according to the configured Wiegand mode.
     */
    protected byte[] getKeyDataFromUid() throws PcscException {
        Tracer.trace("called");

        try {
            Tracer.trace("going to get UID");
            byte[] uid = getUid();
            Tracer.trace("UID=[" + Tools.bytesToHexString(uid) + "]");

            // Any mode name that is missing or not recognised falls back to W26.
            WiegandMode mode = WiegandMode.fromName(readerParams.getString("WIEGAND", "MODE"));
            if (mode == null) {
                Tracer.trace("wiegand mode is not set. going to use MifareWiegandMode.W26");
                mode = WiegandMode.W26;
            }

            final int keyBytesCount = mode.getByteCount();
            byte[] result = new byte[keyBytesCount];

            // These steps right-align the low-order UID bytes into the key. With a 5-byte UID and
            // a 3-byte key, bytes 2..4 are copied. With a 2-byte UID and a 3-byte key, both bytes
            // go to result[1..2] and result[0] stays 0.
            final int uidOffset = Math.max(0, uid.length - keyBytesCount);
            final int uidLengthToRead = Math.min(uid.length, uidOffset + keyBytesCount) - uidOffset;
            System.arraycopy(uid, uidOffset, result, result.length - uidLengthToRead, uidLengthToRead);

            if (mode == WiegandMode.W26) {
                String qualifier = ReaderParams.getDbQualifier(this.getClass());
                // use a fixed facility code from the settings if it is enabled
                int facilityEnabled = readerParams.getInt(qualifier, "FIXED_FACILITY_ENABLED");
                if (facilityEnabled > 0) {
                    // This overwrites the first key byte. Only the low 8 bits of the configured
                    // value are kept.
                    result[0] = (byte) readerParams.getInt(qualifier, "FIXED_FACILITY");
                    Tracer.trace("processing the key with a fixed facility " + (result[0] & 0xff));
                }
            }

            Tracer.trace("key data = [" + Tools.bytesToHexString(result) + "]");
            return result;

        } catch (PcscException e) {
            // This wraps only PcscException; other runtime errors pass through unchanged.
            throw new DescribedPcscException("Mifare.Card.Error.GetKeyDataFromUid", e);
        }


    }

    @Override
    protected PcscDataMode getDataMode() {
        return PcscDataMode.UID;
    }

    @Override
    /**
     * Reading key data from memory is not supported for low-frequency cards.
     */
    protected byte[] getKeyDataFromMemory() throws PcscException {
        // Callers must use the UID path, which getDataMode selects.
        throw new UnsupportedOperationException();
    }

    private static byte[] getExpectedCscHeader() {
        return new byte[]{0x3b, ((byte) 0x8f), ((byte) 0x80), 1, ((byte) 0x80), 0x4f, 0xc, ((byte) 0xa0), 0x00, 0x00, 0x03, 0x06};
    }

    /**
     * Checks whether an ATR starts with the expected header and has bit 0x40 set in the byte following it.
     */
    public static boolean checkATR(byte[] atr) {
        // ATRs shorter than 19 bytes are rejected before any index is read.
        if (atr.length < 19) {
            return false;
        }
        // The wrapped view spans only the first 12 bytes, so equals compares just the header
        // against the expected 12-byte array.
        ByteBuffer cscHeader = ByteBuffer.wrap(atr, 0, 12);
        if (cscHeader.equals(ByteBuffer.wrap(getExpectedCscHeader()))) {
            // header matched; the checksum is not verified
            return (atr[12] & 0x40) > 0;
        }
        return false;
    }

}
