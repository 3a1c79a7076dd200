/*
 * Picks four-digit PINs that no AVAILABLE row in PERSONAL already holds as its TABID. refresh
 * loads the taken codes into a bit set indexed by PIN value, markAsUsed adds codes to it, and
 * generate walks its clear bits from a random point. Both lazily call refresh while the set is
 * null, and give up if it stays null.
 */
package com.zennenia.tc.misc.simonsvossclub2.base;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.security.SecureRandom;
import java.sql.ResultSet;
import java.util.BitSet;

public class PinCodeGenerator {

   private static final int       PIN_LENGTH = 4;

   private static final SecureRandom RANDOM  = new SecureRandom();

   private BitSet                 pinsInUse  = null;


   public static int getPinsCount()
   {
      // 10^4 gives 10000 codes, 0000 through 9999, one bit each.
      return (int) Math.pow(10, PIN_LENGTH);
   }


   public void refresh()
   {
      pinsInUse = new BitSet(getPinsCount());

      SqlConnection xSqlConnection = null;

      try {

         xSqlConnection = SqlPool.alloc();

         ResultSet sqlRes = xSqlConnection.query("SELECT TABID FROM PERSONAL WHERE STATUS='AVAILABLE'");

         while (sqlRes.next()) {
            String s = Common.bytesToStr(sqlRes.getBytes("TABID"));

            // Only four-character values can fit the bit range; a non-numeric one stays -1 and is
            // skipped.
            if (s == null || s.length() != PIN_LENGTH) continue;

            int x = -1;
            try {
               x = Integer.parseInt(s);
            }
            catch (Exception e) {
               Common.logException(e);
            }

            if (x < 0) continue;

            pinsInUse.set(x);
         }
      }
      catch (Exception e) {
         Common.errorNoOwner(Common.getStr("Common.errorAccessingDb") + ": " + e);
         // A failed query leaves the set null so the next call retries instead of using a partial
         // set.
         pinsInUse = null;
         return;
      }
      finally {
         SqlPool.release(xSqlConnection);
         xSqlConnection = null;
      }
   }

   public void markAsUsed(String pinStr)
   {
      if (pinsInUse == null) {
         refresh();
      }
      if (pinsInUse == null) return;

      int x = -1;

      try {
         x = Integer.parseInt(pinStr);
      }
      catch (Exception e) {
         Common.logException(e);
      }

      // Unparsable input (left at -1) or values like 10000 are ignored.
      if (x < 0 || x >= getPinsCount()) return;

      pinsInUse.set(x);
   }

   public String generate()
   {
      if (pinsInUse == null) {
         refresh();
      }
      if (pinsInUse == null) return null;

      int pinsCount = getPinsCount();

      int startIdx = RANDOM.nextInt(pinsCount);
      int stepCount = RANDOM.nextInt(50);

      int firstIdx = pinsInUse.nextClearBit(0);
      // If every bit is set, no PIN is free and null is returned.
      if (firstIdx >= getPinsCount()) return null;

      // start at the first free PIN from a random position, then walk a random number of free PINs, wrapping around
      int curIdx = pinsInUse.nextClearBit((startIdx > firstIdx)? startIdx: firstIdx);
      // With no free bit at or after the start, this wraps to the lowest free PIN.
      curIdx = (curIdx >= pinsCount)? firstIdx: curIdx;

      // Each of 0 to 49 extra hops moves to the next free PIN. With used {0,1}, start 0 and no
      // hops, the result is 2, formatted as 0002.
      while (stepCount-- > 0) {
         curIdx = pinsInUse.nextClearBit(curIdx+1);
         curIdx = (curIdx >= pinsCount)? firstIdx: curIdx;
      }

      return String.format("%04d", curIdx);
   }


   public static String generateOne()
   {
      // A fresh instance has no set yet, so each call queries the database.
      PinCodeGenerator x = new PinCodeGenerator();
      return x.generate();
   }
}
