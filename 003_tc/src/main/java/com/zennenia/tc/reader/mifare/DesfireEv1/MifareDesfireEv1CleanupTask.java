package com.zennenia.tc.reader.mifare.DesfireEv1;

import com.zennenia.tc.reader.mifare.MifareCard;
import com.zennenia.tc.reader.mifare.MifareCardReaderTask;
import com.zennenia.tc.reader.mifare.MifareException;
import com.zennenia.tc.tools.DebugTrace;

/**
 * Cleans a DESFire EV1 card and rejects any other card type.
 */
public class MifareDesfireEv1CleanupTask extends MifareCardReaderTask
{
    @Override
    protected void executeImpl(MifareCard card) throws MifareException
    {
        if (!(card instanceof MifareDesfireEv1Card))
        {
            DebugTrace.trace("non desfire ev1 card");
            throw new MifareException("got not Desfire EV1 card");
        }
        
        MifareDesfireEv1Card desfireCard = (MifareDesfireEv1Card)card;
        desfireCard.clean();
    }
}
