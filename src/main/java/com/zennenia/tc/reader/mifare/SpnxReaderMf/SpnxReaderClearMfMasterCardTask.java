/*
 * Clears a MIFARE Classic master card by calling Cleanup.performCleanup over and over, each time
 * with a new counter string and the same fixed string argument. Any card type other than
 * MifareClassicCard is rejected with a DescribedPcscException before any cleanup runs.
 */
package com.zennenia.tc.reader.mifare.SpnxReaderMf;

import com.zennenia.tc.Common;
import com.zennenia.tc.reader.mifare.Classic.Cleanup;
import com.dralevel.reader.pcsc.DescribedPcscException;
import com.dralevel.reader.pcsc.PcscCard;
import com.dralevel.reader.pcsc.PcscCardReaderTask;
import com.dralevel.reader.pcsc.PcscException;
import com.dralevel.reader.pcsc.mifare.Classic.MifareClassicCard;

public class SpnxReaderClearMfMasterCardTask extends PcscCardReaderTask
  {

   @Override
   protected void executeImpl(final PcscCard card) throws PcscException
    {
      if(card==null)
       {
        Common.fatalErrorNoOwner(this.getClass().getName()+
         ". executeImpl(). card is null");
       }

      if(!(card instanceof MifareClassicCard))
        throw new DescribedPcscException("Mifare.Classic.Cleanup.Error.NonClassicCard");

      MifareClassicCard classicCard=(MifareClassicCard)card;

      boolean bSuccess=false;

      // The counter is post-incremented inside the call, so the passes receive "1", "2", "3" and
      // so on.
      int i=1;

      // Cleanup is repeated until it fails; a failure after at least one success ends the task normally
      while(true)
       {
        try
         {
          // The loop has no other exit: it ends only when this call throws.
          Cleanup.performCleanup(classicCard, Integer.toString(i++), "F89ABC0AAF77");
          bSuccess=true;
         }
        catch(final PcscException xE)
         {
          // If the very first pass fails, bSuccess is still false and the original exception
          // reaches the caller unchanged.
          if (bSuccess) return;
          else throw xE;
         }
       }
    }

    /**
     * Returns true, while both master card creation tasks return false for the same query.
     */
    @Override
    public boolean treatMfPlusSl1AsOther()
     {
      return true;
     }
  }
