/*
 * Writes Prox reader configuration onto MIFARE Classic cards through a PC/SC reader. The runner
 * calls executeImpl, which rejects any card that is not a MifareClassicCard and hands the rest to
 * a nested variant's executeClassic. Both variants authenticate sector 1 with the transport key,
 * optionally retrying for about a second, and refuse to write unless the sector trailer still
 * holds the transport access bytes. The initialization variant then writes a fixed block to block
 * 4. The programming variant writes blocks 4 to 6, built by getProgrammingCardData from database
 * parameters, plus a trailer whose Key A is zeroed.
 */
package com.zennenia.tc.reader.mifare.Classic;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.reader.mifare.MifareDbParams;
import com.zennenia.tc.tools.DebugTrace;
import com.dralevel.reader.pcsc.DescribedPcscException;
import com.dralevel.reader.pcsc.PcscCard;
import com.dralevel.reader.pcsc.PcscCardReaderTask;
import com.dralevel.reader.pcsc.PcscException;
import com.dralevel.reader.pcsc.Tools;
import com.dralevel.reader.pcsc.WiegandMode;
import com.dralevel.reader.pcsc.mifare.Classic.MifareClassicCard;
import com.dralevel.reader.pcsc.mifare.Classic.MifareClassicCard.MifareClassicCardType;
import com.dralevel.reader.pcsc.mifare.MifareIdGenMode;

public abstract class ProxEmissionTask extends PcscCardReaderTask {
    /**
     * Variant that checks sector "C" database parameters, then writes the sector 1 data blocks and
     * replaces the trailer's Key A.
     */
    public static class ProxProgrammingCardEmissionTask extends ProxEmissionTask {
        public ProxProgrammingCardEmissionTask() {
            DebugTrace.trace("prox programming card emission task created");
        }

        /**
         * Every parameter is checked before the card is touched, so a bad configuration fails
         * without any write. Any PcscException raised inside the try is rethrown as the
         * emission-failed error with the original as cause.
         */
        @Override
        protected void executeClassic(MifareClassicCard card) throws PcscException {
            DebugTrace.trace("called");

            try {
                MifareClassicCardType cardType = card.getType();

                if (cardType == MifareClassicCardType.MINI)
                    throw new DescribedPcscException("Mifare.Classic.Error.MiniCardNotSupported");

                String sector = "C";
                // Only the Wiegand mode comes from the WIEGAND section; every other setting is
                // read from sector "C".
                WiegandMode wiegandMode = WiegandMode.fromName(MifareDbParams.getString("WIEGAND", "MODE"));
                if (wiegandMode == null)
                    throw new DescribedPcscException("Mifare.Classic.Error.WiegandModeNotSpecified");

                // Parity is on only when PARITY is exactly 1; any other number turns it off.
                boolean parity = MifareDbParams.getInt(sector, "PARITY") == 1;
                MifareIdGenMode idGenMode = MifareIdGenMode.fromName(MifareDbParams.getString(sector, "ID_GEN_MODE"));
                if (idGenMode == null)
                    throw new DescribedPcscException("Mifare.Classic.Error.IdGenModeNotSpecified");

                int dataBlock = MifareDbParams.getInt(sector, "BLOCK");

                // First pass rejects block 0, blocks past the card's end and sector trailers. On
                // 4K cards the trailers above block 127 sit at positions that leave 15 when
                // divided by 16. Example: on a 1K card block 63 is in range but 63 % 4 == 3, so it
                // is refused.
                if (cardType == MifareClassicCardType.CLASSIC_1K) {
                    if (dataBlock < 1 || dataBlock > 63 || dataBlock % 4 == 3)
                        throw new DescribedPcscException("Mifare.Classic.Error.InvalidBlock");
                } else if (cardType == MifareClassicCardType.CLASSIC_2K) {
                    if (dataBlock < 1 || dataBlock > 127 || dataBlock % 4 == 3)
                        throw new DescribedPcscException("Mifare.Classic.Error.InvalidBlock");
                } else if (cardType == MifareClassicCardType.CLASSIC_4K) {
                    if (dataBlock < 1 || dataBlock > 255 || (dataBlock <= 127 && dataBlock % 4 == 3) ||
                            (dataBlock > 127 && dataBlock % 16 == 15))
                        throw new DescribedPcscException("Mifare.Classic.Error.InvalidBlock");
                } else if (cardType == MifareClassicCardType.MINI) {
                    if (dataBlock < 1 || dataBlock > 19 || dataBlock % 4 == 3)
                        throw new DescribedPcscException("Mifare.Classic.Error.InvalidBlock");
                }

                int offset = MifareDbParams.getInt(sector, "OFFSET");
                // An unusable offset falls back to 0 instead of failing. Example: offset 14 with a
                // 3-byte mode plus parity leaves 16 - 14 = 2 bytes, fewer than the 4 needed, so
                // offset becomes 0.
                if (offset < 0 || offset >= 16 || (16 - offset < wiegandMode.getByteCount() + (parity ? 1 : 0))) {
                    DebugTrace.trace("invalid offset=" + offset + ". going to default to 0");
                    offset = 0;
                }

                String key = MifareDbParams.getString(sector, "KEY");
                // The key must be exactly 12 hex digits, which hexStringToBytes turns into six
                // bytes.
                if (key.length() != 12 || !key.matches("[0-9A-Fa-f]+"))
                    throw new DescribedPcscException("Mifare.Classic.Error.InvalidKey");

                DebugTrace.trace("dataBlock=" + dataBlock + ". offset=" + offset + ". key=[" + key + "]. parity=" +
                        parity + ". idGenMode=[" + idGenMode.name() + "]. wiegandMode=[" + wiegandMode.name() + "]");

                // Second pass requires the first block of a sector: a multiple of 4 on 1K, 2K and
                // the lower half of 4K, and a multiple of 16 from 128 to 255. Together with the
                // first pass, a 1K card accepts 4, 8 and so on up to 60; a 4K card accepts 128 but
                // not 132. Other card types raise IllegalStateException, which the PcscException
                // handler does not catch.
                if (cardType == MifareClassicCardType.CLASSIC_1K) {
                    if (dataBlock % 4 != 0)
                        throw new DescribedPcscException("Mifare.Classic.Error.InvalidBlock");
                } else if (cardType == MifareClassicCardType.CLASSIC_2K) {
                    if (dataBlock % 4 != 0)
                        throw new DescribedPcscException("Mifare.Classic.Error.InvalidBlock");
                } else if (cardType == MifareClassicCardType.CLASSIC_4K) {
                    if (dataBlock < 128) {
                        if (dataBlock % 4 != 0)
                            throw new DescribedPcscException("Mifare.Classic.Error.InvalidBlock");
                    } else if (dataBlock < 256) {
                        if (dataBlock % 16 != 0)
                            throw new DescribedPcscException("Mifare.Classic.Error.InvalidBlock");
                    } else {
                        throw new IllegalStateException();
                    }
                } else {
                    throw new IllegalStateException();
                }

                byte[] keyArr = Tools.hexStringToBytes(key);

                // Authenticating block 4 opens sector 1 (blocks 4 to 7), which every later read
                // and write uses.
                if (!card.authenticateKeyA((byte) 4, MifareClassicCard.TRANSPORT_KEY)) {
                    boolean ok = false;
                    DebugTrace.trace("going to check MifareOperatingDistanceWorkaround flag due to authentication failed");
                    // With the flag set, Key A is retried until it succeeds or more than 1000 ms
                    // have passed since the first retry. The clock is checked before each attempt.
                    if(Configuration.get().getValueBoolean("MifareOperatingDistanceWorkaround")){
                        DebugTrace.trace("flag is set. additional authentication attempts required");
                        long start = System.currentTimeMillis();
                        do{
                            if(System.currentTimeMillis() - start > 1000){
                                DebugTrace.trace("going to end attempts due to timeout");
                                break;
                            }
                            ok = card.authenticateKeyA((byte)4, MifareClassicCard.TRANSPORT_KEY);
                        }
                        while(!ok);
                        if(ok)
                            DebugTrace.trace("going to end attempts due to authentication succeed");
                    }
                    else{
                        DebugTrace.trace("flag is not set. no additional authentication attempts required");
                    }

                    if(!ok) {
                        DebugTrace.trace("going to throw exception due to authentication is unsuccessful");
                        throw new DescribedPcscException("Mifare.Classic.Error.TransportKeyAuthenticationFailed");
                    }
                }
                // Block 7 is the trailer of sector 1.
                byte[] sectorTrailerData = card.readSectorTrailer((byte) 7);
                DebugTrace.trace("sector trailer = [" + Tools.bytesToHexString(sectorTrailerData) + "]");
                // Bytes 6 to 8 must equal FF 07 80, the transport access conditions; any other
                // value stops the task before anything is written. Byte 9 is not compared.
                if (sectorTrailerData[6] != (byte) 0xff || sectorTrailerData[7] != (byte) 0x07
                        || sectorTrailerData[8] != (byte) 0x80) {
                    DebugTrace.trace("going to throw exception due to non transport access bytes");
                    throw new DescribedPcscException("Mifare.Classic.Error.NonTransportAccessBytes");
                }
                byte[][] programmingCardData =
                        getProgrammingCardData(dataBlock, keyArr, wiegandMode, parity);

                DebugTrace.trace("going to make sector trailer");
                // Only bytes 0 to 5 (Key A) are replaced, with the zeros from element 3. The
                // access bytes and bytes 9 to 15 keep the values just read.
                System.arraycopy(programmingCardData[3], 0, sectorTrailerData, 0, 6);

                DebugTrace.trace("going to write block4 = [" + Tools.bytesToHexString(programmingCardData[0]) + "]");
                // The three data blocks are written before the trailer, so they are all stored
                // before sector 1's Key A changes.
                card.writeData(4, programmingCardData[0]);

                DebugTrace.trace("going to write block5 = [" + Tools.bytesToHexString(programmingCardData[1]) + "]");
                card.writeData(5, programmingCardData[1]);

                DebugTrace.trace("going to write block6 = [" + Tools.bytesToHexString(programmingCardData[2]) + "]");
                card.writeData(6, programmingCardData[2]);

                DebugTrace.trace("going to write sector trailer = [" +
                        Tools.bytesToHexString(sectorTrailerData) + "]");
                card.writeSectorTrailer((byte) 7, sectorTrailerData);
            } catch (PcscException ex) {
                throw new DescribedPcscException("Mifare.Classic.Error.ProxProgrammingCardEmissionFailed", ex);
            }
        }

        /**
         * Always answers true; the initialization variant does the same.
         */
        public boolean treatMfPlusSl1AsOther() {
            return true;
        }
    }

    /**
     * Variant that leaves the trailer untouched and writes only the fixed block returned by
     * getInitializationCardData.
     */
    public static class ProxInitializationCardEmissionTask extends ProxEmissionTask {
        public ProxInitializationCardEmissionTask() {
            DebugTrace.trace("prox initialization card emission task created");
        }

        public boolean treatMfPlusSl1AsOther() {
            return true;
        }

        @Override
        protected void executeClassic(MifareClassicCard card) throws PcscException {
            DebugTrace.trace("called");

            // getType runs outside the try, so a PcscException from it propagates unwrapped,
            // unlike in the programming variant.
            MifareClassicCardType cardType = card.getType();

            try {
                if (cardType == MifareClassicCardType.MINI)
                    throw new DescribedPcscException("Mifare.Classic.Error.MiniCardNotSupported");

                // Same transport-key authentication and optional one-second retry loop as the
                // programming variant.
                if (!card.authenticateKeyA((byte) 4, MifareClassicCard.TRANSPORT_KEY)) {
                    boolean ok = false;
                    DebugTrace.trace("going to check MifareOperatingDistanceWorkaround flag due to authentication failed");
                    if(Configuration.get().getValueBoolean("MifareOperatingDistanceWorkaround")){

                        DebugTrace.trace("flag is set. additional authentication attempts required");
                        long start = System.currentTimeMillis();

                        do{
                            if(System.currentTimeMillis() - start > 1000){
                                DebugTrace.trace("going to end attempts due to timeout");
                                break;
                            }

                            ok = card.authenticateKeyA((byte) 4, MifareClassicCard.TRANSPORT_KEY);
                        }
                        while(!ok);

                        if(ok)
                            DebugTrace.trace("going to end attempts due to authentication succeed");
                    }
                    else{
                        DebugTrace.trace("flag is not set. no additional authentication attempts required");
                    }

                    if(!ok) {
                        DebugTrace.trace("going to throw exception due to authentication is unsuccessful");
                        throw new DescribedPcscException("Mifare.Classic.Error.TransportKeyAuthenticationFailed");
                    }
                }

                byte[] sectorTrailerData = card.readSectorTrailer((byte) 7);

                DebugTrace.trace("sector trailer = [" + Tools.bytesToHexString(sectorTrailerData) + "]");

                // Same transport access check as the programming variant: bytes 6 to 8 must be FF
                // 07 80.
                if (sectorTrailerData[6] != (byte) 0xff || sectorTrailerData[7] != (byte) 0x07
                        || sectorTrailerData[8] != (byte) 0x80) {
                    DebugTrace.trace("going to throw exception due to non transport access bytes");
                    throw new DescribedPcscException("Mifare.Classic.Error.NonTransportAccessBytes");
                }

                byte[] initializationCardData = getInitializationCardData();

                DebugTrace.trace("initialization card data = [" + Tools.bytesToHexString(initializationCardData) + "]");

                // Only block 4 is written; blocks 5 to 7 keep their contents.
                card.writeData(4, initializationCardData);
            }
            catch(PcscException ex) {
                throw new DescribedPcscException("Mifare.Classic.Error.ProxInitializationCardEmissionFailed", ex );
            }
        }
    }

    /**
     * Package-private hook, so the subclasses must be in this package.
     */
    abstract void executeClassic(MifareClassicCard card) throws PcscException;

    @Override
    protected final void executeImpl(PcscCard card) throws PcscException, InterruptedException {
        // A card that is not Classic gets a plain PcscException, not the described variant the
        // subclasses use.
        if (!(card instanceof MifareClassicCard)) {
            DebugTrace.trace("non classic card");
            throw new PcscException(Common.getStr("Mifare.ProxEmission.Error.NotClassicCard"));
        }

        executeClassic((MifareClassicCard) card);
    }

    /**
     * Fixed 16-byte content written to block 4 by the initialization variant.
     */
    private static final byte[] initializationCardData = {(byte)0x8E, (byte)0x8E, (byte)0x8E, (byte)0x20, (byte)0x8F,
            (byte)0xE0, (byte)0xAE, (byte)0xAA, (byte)0xE1, (byte)0x20, (byte)0x28, (byte)0xE1, (byte)0x29,
            (byte)0x44, (byte)0x44, (byte)0x00};

    /**
     * Returns the shared array itself, so any write into the result would change it for every
     * later caller.
     */
    static byte[] getInitializationCardData(){
        return initializationCardData;
    }

    /**
     * Builds four arrays: three 16-byte data blocks and a 6-byte Key A. Only block4 carries
     * settings; bytes 0, 1, 8 and 9 stay zero.
     */
    static byte[][] getProgrammingCardData(int dataBlock, byte[] key, WiegandMode wiegandMode,
            boolean parity){
        DebugTrace.trace("called. data block = " + dataBlock + ". key=[" + Tools.bytesToHexString(key) +
                "]. wiegand mode = [" + wiegandMode.name() + "]");

        DebugTrace.trace("going to make block4");
        final byte[] block4 = new byte[16];

        // Byte 2 is 0x00 with parity and 0x83 without it.
        block4[2] = (byte)(parity?0x00:0x83);
        block4[3] = 0;
        block4[4] = 0;
        // Bit length of the frame. A 3-byte mode gives 3 * 8 + 2 = 26 with parity and 24 without.
        block4[5] = (byte)(wiegandMode.getByteCount() * 8 + (parity?2:0));
        // The cast keeps the low 8 bits, so 4K blocks above 127 are stored as their unsigned
        // value. For example, 240 becomes 0xF0.
        block4[6] = (byte)dataBlock;
        block4[7] = (byte)0x51;
        // The six key bytes fill bytes 10 to 15; a key shorter than six bytes makes arraycopy
        // throw.
        System.arraycopy(key, 0, block4, 10, 6);

        DebugTrace.trace("going to make block5");
        // Blocks 5 and 6 are written as all zeros.
        final byte[] block5 = new byte[16];

        DebugTrace.trace("going to make block6");
        final byte[] block6 = new byte[16];

        DebugTrace.trace("going to make key");
        // These six zero bytes become the new Key A of sector 1.
        final byte[] key0 = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

        // The order matches the indexes the caller uses: 0 to 2 for blocks 4 to 6, and 3 for Key
        // A.
        return new byte[][]{block4, block5, block6, key0};
    }
}
