/*
 * Card-reader task that rejects any card that is not a DESFire EV1 card with a described error,
 * and otherwise delegates the whole job to that card's clean() method.
 */
package com.zennenia.tc.reader.mifare.DesfireEv1;

import com.zennenia.tc.tools.DebugTrace;
import com.dralevel.reader.pcsc.DescribedPcscException;
import com.dralevel.reader.pcsc.PcscCard;
import com.dralevel.reader.pcsc.PcscCardReaderTask;
import com.dralevel.reader.pcsc.PcscException;
import com.dralevel.reader.pcsc.mifare.DesfireEv1.MifareDesfireEv1Card;

public class MifareDesfireEv1CleanupTask extends PcscCardReaderTask
{
    @Override
    protected void executeImpl(PcscCard card) throws PcscException
    {
        // The type check runs before the cast, so the cast below cannot fail and other cards get a
        // localized error instead.
        if (!(card instanceof MifareDesfireEv1Card))
        {
            DebugTrace.trace("non desfire ev1 card");
            throw new DescribedPcscException("Mifare.DesfireEv1.Error.NotDesfireEv1Card");
        }
        
        MifareDesfireEv1Card desfireCard = (MifareDesfireEv1Card)card;
        desfireCard.clean();
    }

    /**
     * A Mifare Plus on level 1 is not taken for a DESFire card here.
     */
    @Override
    public boolean treatMfPlusSl1AsOther()
    {
        return true;
    }
}
