package com.zennenia.tc.reader.mifare.Classic;

import com.zennenia.tc.reader.mifare.MifareDbParams;
import com.zennenia.tc.tools.DebugTrace;
import com.dralevel.reader.pcsc.DescribedPcscException;
import com.dralevel.reader.pcsc.PcscCard;
import com.dralevel.reader.pcsc.PcscCardReaderTask;
import com.dralevel.reader.pcsc.PcscException;
import com.dralevel.reader.pcsc.Tools;
import com.dralevel.reader.pcsc.mifare.Classic.MifareClassicCard;
import com.dralevel.reader.pcsc.mifare.Classic.MifareClassicCard.MifareClassicCardType;
import com.dralevel.reader.pcsc.mifare.Plus.MifarePlusCard;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Card-reader task that runs Parsec emission on a MIFARE Classic card and rejects any other card
 * type.
 */
public class ParsecEmissionTask extends PcscCardReaderTask
{
    public ParsecEmissionTask()
    {
        DebugTrace.trace("parsec emission task created");
    }
    
    @Override
    protected void executeImpl(PcscCard card) throws PcscException
    {
        // Only MifareClassicCard is emitted here, so other card types fail with a localized error.
        if (!(card instanceof MifareClassicCard))
        {
            DebugTrace.trace("non classic card");
            throw new DescribedPcscException("Mifare.ParsecEmission.Error.NotClassicCard");
        }
        
        MifareClassicCard classicCard = (MifareClassicCard)card;
        performParsecEmission(classicCard);
    }

    /**
     * Writes the Parsec master record into sector 1 of a card still in its transport state: block
     * 4 holds "MASTER", block 5 the configured key, Parsec key B, the sector of the "C" BLOCK and a
     * checksum; the sector trailer gets the Parsec keys and access bytes 78 77 88 69.
     */
    private static void performParsecEmission(MifareClassicCard card) throws PcscException
    {
        try
        {
            MifareClassicCardType type = card.getType();
            if (type == MifareClassicCardType.MINI)
            {
                throw new DescribedPcscException("Mifare.Classic.Error.MiniCardNotSupported");
            }

            int dataBlock = MifareDbParams.getInt("C", "BLOCK");
            // the data block must be a data block and the first block of its sector
            if (!card.isDataBlock(dataBlock) || (dataBlock <= 127 ? dataBlock % 4 != 0 : dataBlock % 16 != 0))
            {
                throw new DescribedPcscException("Mifare.Classic.Error.InvalidBlock");
            }
            String keyString = MifareDbParams.getString("C", "KEY");
            if (keyString.length() != 12 || !keyString.matches("[0-9A-Fa-f]+"))
            {
                throw new DescribedPcscException("Mifare.Classic.Error.InvalidKey");
            }
            byte[] key = Tools.hexStringToBytes(keyString);

            if (!card.authenticateKeyA(4, MifareClassicCard.TRANSPORT_KEY))
            {
                throw new DescribedPcscException("Mifare.Classic.Error.TransportKeyAuthenticationFailed");
            }
            byte[] sectorTrailer = card.readSectorTrailer(7);
            if ((sectorTrailer[6] != (byte)0xFF) || (sectorTrailer[7] != 0x07) || (sectorTrailer[8] != (byte)0x80))
            {
                throw new DescribedPcscException("Mifare.Classic.Error.NonTransportAccessBytes");
            }

            byte[] keyA = Tools.hexStringToBytes("2FF3B9A696EE");
            byte[] keyB = Tools.hexStringToBytes("C364B78A4EAF");

            byte[] block4 = new byte[16];
            System.arraycopy("MASTER".getBytes(StandardCharsets.US_ASCII), 0, block4, 10, 6);
            card.writeData(4, block4);

            byte[] block5 = new byte[16];
            System.arraycopy(key, 0, block5, 0, 6);
            System.arraycopy(keyB, 0, block5, 6, 6);
            block5[12] = (byte) MifarePlusCard.getSector(dataBlock);
            // the checksum starts at A5 and is XORed with bytes 0 to 14
            block5[15] = (byte) 0xA5;
            for (int i = 0; i < 15; i++)
                block5[15] ^= block5[i];
            card.writeData(5, block5);

            System.arraycopy(keyA, 0, sectorTrailer, 0, 6);
            sectorTrailer[6] = 0x78;
            sectorTrailer[7] = 0x77;
            sectorTrailer[8] = (byte)0x88;
            sectorTrailer[9] = 0x69;
            System.arraycopy(keyB, 0, sectorTrailer, 10, 6);
            DebugTrace.trace("sector trailer = [" + Tools.bytesToHexString(Arrays.copyOfRange(sectorTrailer, 6, 10)) + "]");
            card.writeSectorTrailer(7, sectorTrailer);
        }
        catch (PcscException ex)
        {
            throw new DescribedPcscException("Mifare.Classic.Error.ParsecEmissionFailed", ex);
        }
    }

    /**
     * A Mifare Plus on level 1 is not taken for a Classic card here.
     */
    @Override
    public boolean treatMfPlusSl1AsOther()
    {
        return true;
    }
}
