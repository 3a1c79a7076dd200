/*
 * Writes a master card onto the presented card, choosing the writer by runtime type.
 * ClassicMasterCard handles MifareClassicCard and PlusMasterCard handles MifarePlusCard. Any other
 * type raises IllegalStateException, and null raises IllegalArgumentException.
 */
package com.zennenia.tc.reader.mifare.SpnxReaderMf;

import com.zennenia.tc.reader.mifare.Classic.ClassicMasterCard;
import com.zennenia.tc.reader.mifare.Plus.PlusMasterCard;
import com.dralevel.reader.pcsc.PcscCard;
import com.dralevel.reader.pcsc.PcscCardReaderTask;
import com.dralevel.reader.pcsc.PcscException;
import com.dralevel.reader.pcsc.mifare.Classic.MifareClassicCard;
import com.dralevel.reader.pcsc.mifare.Plus.MifarePlusCard;

public class SpnxReaderEmissionMfMasterCardTask extends PcscCardReaderTask
  {
   @Override
   protected void executeImpl(final PcscCard card)
     throws PcscException, InterruptedException
    {
     if (card==null) throw new IllegalArgumentException();

     // The Classic check comes first, so a card that is an instance of both types is written as
     // Classic.
     if(card instanceof MifareClassicCard)
       ClassicMasterCard.createMasterCard((MifareClassicCard)card);
     else if(card instanceof MifarePlusCard)
       PlusMasterCard.createMasterCard((MifarePlusCard)card);
     else
       throw new IllegalStateException("Unsupported master card type: "+card.getClass().getName());

     return;
    }

   /**
    * Returns false, unlike the clear task, which returns true.
    */
   @Override
   public boolean treatMfPlusSl1AsOther()
     { return false; }
  }
