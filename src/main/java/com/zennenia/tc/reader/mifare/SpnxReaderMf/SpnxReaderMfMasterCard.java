/*
 * Produces the byte image of a master card. create() starts from the database-backed configuration
 * and adds extra entries parsed from the MF_MISC_CONFIG global, while createDefault() uses the
 * default configuration with no extras. getBytes() then prefixes the serialized configuration with
 * a fixed marker.
 */
package com.zennenia.tc.reader.mifare.SpnxReaderMf;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.dralevel.reader.pcsc.Tools;

import java.nio.ByteBuffer;

/**
 Master card data for SpnxReaderMf: a marker followed by the serialized reader configuration.
 */
public class SpnxReaderMfMasterCard
  {
   /**
    * Fixed 16-byte prefix written at the start of every master card image by getBytes.
    */
   private static final byte[] marker={
    (byte)0xC7, (byte)0xA7, (byte)0xEA, (byte)0x18,
    (byte)0xBB, (byte)0x59, (byte)0xAF, (byte)0xA0,
    (byte)0x37, (byte)0x57, (byte)0x16, (byte)0x7D,
    (byte)0x62, (byte)0x43, (byte)0xBE, (byte)0xC9
   };


   private final SpnxReaderMfConfig config;


   private SpnxReaderMfMasterCard(final SpnxReaderMfConfig config)
    {
     this.config=config;
    }

   public static SpnxReaderMfMasterCard create()
    {
     final SpnxReaderMfMasterCard result=new SpnxReaderMfMasterCard(
      SpnxReaderMfConfig.createFromDbParams()
     );

     // Extra "key=hexvalue" entries, comma separated
     for (final String param : Globals.get().getString("MF_MISC_CONFIG").split(","))
      {
       {
        // A value containing "=" splits into more than two parts and is skipped. "key=" is also
        // skipped, because String.split drops trailing empty strings and leaves one part. "a=0A"
        // gives ["a","0A"].
        final String[] parts=param.split("=");

        if(parts.length!=2)
         {
          Common.log("ignoring param=["+param+"]. unexpected parts");
          continue;
         }

        final String key=parts[0];
        final String value=parts[1];

        if(key.isEmpty())
         {
          Common.log("ignoring param=["+param+"]. key is empty");
          continue;
         }

        // Requires at least one pair of hex digits and an even count: "0a1B" passes, while "ABC"
        // and an empty value are rejected.
        if(!value.matches("^([0-9A-Fa-f]{2})+$"))
         {
          Common.log("ignoring param=["+param+"]. value is not a hex string");
          continue;
         }

        // Each accepted entry is stored as raw bytes, decoded two hex digits per byte.
        result.config.put(key, new SpnxReaderMfConfigBytesValue(
         Tools.hexStringToBytes(value)
        ));
       }
      }

     return result;
    }

   public static SpnxReaderMfMasterCard createDefault()
    {
     return new SpnxReaderMfMasterCard(
      SpnxReaderMfConfig.createDefault()
     );
    }

   public byte[] getBytes()
    {
     final byte[] config=this.config.serialize();

     // The total length is the 16 marker bytes plus the length of the serialized configuration.
     final short length=(short)(marker.length+config.length);

     final byte[] result=new byte[length];
     final ByteBuffer buffer=ByteBuffer.allocate(length);

     buffer.put(marker);
     buffer.put(config);

     // flip moves the position back to 0. Without it, position equals limit after the puts, and
     // get would throw BufferUnderflowException.
     buffer.flip();

     buffer.get(result);

     return result;
    }

   /**
    * Returns a multi-line string with the marker and the configuration.
    */
   @Override
   public String toString()
    {
     return
      "marker=[" + Tools.bytesToHexString(marker) + "]\n" +
      "config=[" + config + "]\n";
    }
  }
