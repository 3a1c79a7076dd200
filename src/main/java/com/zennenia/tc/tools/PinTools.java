/*
 * Answers whether PINs are in use anywhere in the database, and derives a numeric PIN from an
 * eight-byte key and an int haspId. arePinsUsed borrows one pooled connection for two COUNT
 * queries and returns it on every exit. getPin is pure computation, apart from an MD5 digest that
 * is created on first use, kept in a static field and reused by later calls.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.security.MessageDigest;
import java.sql.ResultSet;

public class PinTools
{
   public static final int MIN_LENGTH = 4;
   public static final int MAX_LENGTH = 7;

   /**
    * Returns true as soon as either count is positive, checking access rules first, so the device
    * query runs only when no rule qualifies. Any exception is logged and reported and then false
    * is returned, so callers cannot tell a database failure from PINs being unused.
    */
   public static boolean arePinsUsed()
   {
      SqlConnection sqlConnection = null;
      try
      {
         String query;
         ResultSet sqlResult;

         // check if there are any AccessRule entries using pins
         query = "SELECT COUNT(*) AS R FROM ACCESSRULES WHERE STATUS='AVAILABLE'"
                 + " AND (SPEC_REQPINA=1 OR SPEC_REQPINB=1)"
                 + " AND (POWERIDX BETWEEN 12 AND 15)";

         sqlConnection = SqlPool.alloc();
         sqlResult = sqlConnection.query(query);
         sqlResult.next();
         if (sqlResult.getInt("R") > 0)
            return true;

         // check if there are any devices using pins
         query = "SELECT COUNT(*) AS R FROM DEVICES WHERE"
                 + " PINMAGICA='ON' OR PINMAGICB='ON'";

         sqlResult = sqlConnection.query(query);
         sqlResult.next();
         if (sqlResult.getInt("R") > 0)
            return true;

         return false;
      } catch (Exception ex)
      {
         Common.logException(ex);
         Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
         return false;
      } finally
      {
         // Runs on every exit path, including both early returns, so the connection always goes
         // back to the pool.
         SqlPool.release(sqlConnection);
         sqlConnection = null;
      }
   }

   private static MessageDigest md5 = null;

   /**
    * Returns 0 when key is null or is not exactly eight bytes long, and 0 is also a value the hash
    * path can produce.
    */
   public static int getPin(byte[] key, int haspId)
   {
      if (key != null && key.length == 8)
      {
         // Sixteen-byte input: the key in bytes 0 to 7, haspId big-endian in bytes 8 to 11
         // (0x01020304 gives 01 02 03 04) and zeros in bytes 12 to 15, after which every byte is
         // XORed with a fixed mask.
         byte srcBuffer[] = new byte[16];
         srcBuffer[0] = key[0];
         srcBuffer[1] = key[1];
         srcBuffer[2] = key[2];
         srcBuffer[3] = key[3];
         srcBuffer[4] = key[4];
         srcBuffer[5] = key[5];
         srcBuffer[6] = key[6];
         srcBuffer[7] = key[7];
         srcBuffer[8] = (byte) ((haspId >> 24) & 0xff);
         srcBuffer[9] = (byte) ((haspId >> 16) & 0xff);
         srcBuffer[10] = (byte) ((haspId >> 8) & 0xff);
         srcBuffer[11] = (byte) (haspId & 0xff);
         srcBuffer[12] = (byte) (0x00);
         srcBuffer[13] = (byte) (0x00);
         srcBuffer[14] = (byte) (0x00);
         srcBuffer[15] = (byte) (0x00);

         srcBuffer[0] ^= (byte) (0x8d);
         srcBuffer[1] ^= (byte) (0x94);
         srcBuffer[2] ^= (byte) (0xf2);
         srcBuffer[3] ^= (byte) (0x77);
         srcBuffer[4] ^= (byte) (0xef);
         srcBuffer[5] ^= (byte) (0x08);
         srcBuffer[6] ^= (byte) (0x96);
         srcBuffer[7] ^= (byte) (0x03);
         srcBuffer[8] ^= (byte) (0x84);
         srcBuffer[9] ^= (byte) (0x36);
         srcBuffer[10] ^= (byte) (0x10);
         srcBuffer[11] ^= (byte) (0xf0);
         srcBuffer[12] ^= (byte) (0xd4);
         srcBuffer[13] ^= (byte) (0xbc);
         srcBuffer[14] ^= (byte) (0xe3);
         srcBuffer[15] ^= (byte) (0x3d);

         byte dstBuffer[] = null;
         try
         {
            if (md5 == null)
               md5 = MessageDigest.getInstance("MD5");
            dstBuffer = md5.digest(srcBuffer);
         } catch (Exception e)
         {
            Common.logException(e);
            Common.fatalErrorNoOwner(Common.getStr("Common.genericInternalError"));
         }

         // Folds the 16-byte digest into two bytes: the even-indexed bytes are XORed into byte 0
         // and the odd-indexed bytes into byte 1.
         dstBuffer[0] = (byte) (dstBuffer[0] ^ dstBuffer[2] ^ dstBuffer[4] ^ dstBuffer[6] ^ dstBuffer[8] ^ dstBuffer[10] ^ dstBuffer[12] ^ dstBuffer[14]);
         dstBuffer[1] = (byte) (dstBuffer[1] ^ dstBuffer[3] ^ dstBuffer[5] ^ dstBuffer[7] ^ dstBuffer[9] ^ dstBuffer[11] ^ dstBuffer[13] ^ dstBuffer[15]);

         // The two bytes form an unsigned 16-bit value from 0 to 65535, reduced modulo 10000, so
         // the PIN is 0 to 9999; bytes 0xAB and 0xCD give 43981, which is returned as 3981.
         int pin = (dstBuffer[0] & 0xff);
         pin <<= 8;
         pin += (dstBuffer[1] & 0xff);
         pin %= 10000;

         return pin;
      } else
         return 0;
   }
}
