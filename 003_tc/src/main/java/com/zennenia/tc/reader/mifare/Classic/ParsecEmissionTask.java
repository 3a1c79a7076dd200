package com.zennenia.tc.reader.mifare.Classic;

import com.zennenia.tc.Common;
import com.zennenia.tc.reader.mifare.MifareCard;
import com.zennenia.tc.reader.mifare.MifareCardReaderTask;
import com.zennenia.tc.reader.mifare.MifareException;
import com.zennenia.tc.tools.DebugTrace;

/**
 * Card-reader task that runs Parsec emission on a MIFARE Classic card and rejects any other card
 * type.
 */
public class ParsecEmissionTask extends MifareCardReaderTask
{
    public ParsecEmissionTask()
    {
        DebugTrace.trace("parsec emission task created");
    }
    
    @Override
    protected void executeImpl(MifareCard card) throws MifareException
    {
        // Only MifareClassicCard exposes performParsecEmission, so other card types fail here with
        // a localized error.
        if (!(card instanceof MifareClassicCard))
        {
            DebugTrace.trace("non classic card");
            throw new MifareException(Common.getStr("Mifare.ParsecEmission.Error.NotClassicCard"));
        }
        
        MifareClassicCard classicCard = (MifareClassicCard)card;
        classicCard.performParsecEmission();
    }
}
