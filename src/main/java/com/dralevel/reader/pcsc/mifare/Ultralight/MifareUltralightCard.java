/*
 * Represents a MIFARE Ultralight card identified only by its UID, and writes a contact to it as an
 * NDEF vCard record. performVCardEmission reads the capability container to find the capacity. It
 * then repeatedly builds the vCard text, wraps it in an NDEF record, an NDEF TLV and a terminator,
 * and shortens the contact until the bytes fit. The fitted data is written four bytes at a time
 * from page 4 on, and the nested VCard class renders the vCard 2.1 text.
 */
package com.dralevel.reader.pcsc.mifare.Ultralight;

import com.zennenia.tc.platform.spnxsmartcard.SpnxCard;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCardTerminal;
import com.dralevel.reader.ReaderParams;
import com.dralevel.reader.pcsc.PcscCard;
import com.dralevel.reader.pcsc.PcscDataMode;
import com.dralevel.reader.pcsc.PcscException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

public class MifareUltralightCard extends PcscCard
{

    public MifareUltralightCard( final SpnxCardTerminal rawTerminal,
            final SpnxCard card, final ReaderParams readerParams )
    {
        super( rawTerminal, card, readerParams );
    }

    @Override
    protected PcscDataMode getDataMode()
    {
        return PcscDataMode.UID;
    }

    @Override
    protected byte[] getKeyDataFromMemory() throws PcscException
    {
        // Key data cannot be read from memory here; the card is identified in UID mode instead.
        throw new PcscException( "unsupported operation" );
    }


    public void performVCardEmission( String fn, String org, String title,
            String email, String tel )
            throws PcscException
    {
        final int CMD_LEN = 9;
        final int PAYLOAD_LEN = 4;

        byte[] response;

        // PC/SC read binary of 4 bytes from page 3, where the capability container sits; its byte
        // 2 gives the data area size.
        final byte[] READ_CAPA_CNTNR = new byte[]{ (byte) 0xFF, (byte) 0xB0,
                                                   (byte) 0x00, (byte) 0x03,
                                                   (byte) 0x04 };

        response = request( READ_CAPA_CNTNR );
        // A valid reply is 4 data bytes plus status 90 00, hence a length of exactly 6.
        if( response.length != 6 ||
                response[4] != (byte) 0x90 || response[5] != (byte) 0x00 )
            throw new PcscException( "failed to read CC" );

        int max = 0;

        // CC byte 2 is the data area size divided by 8: 0x12 gives 144 bytes (0x90), 0x3E gives
        // 496 (0x1F0) and 0x6D gives 872 (0x368).
        switch( response[2] )
        {
            case (byte) 0x12:
                max = 0x90;
                break;
            case (byte) 0x3E:
                max = 0x1F0;
                break;
            case (byte) 0x6D:
                max = 0x368;
                break;
            default:
                throw new PcscException( "unexpected CC" );
        }

        // Each pass rebuilds every byte from the current, possibly shortened fields; the loop ends
        // only by writing or by throwing.
        while( true )
        {
            byte[] type = "text/vcard".getBytes( StandardCharsets.UTF_8 );

            byte[] payload = new VCard( fn, org, title, email, tel )
                    .toString().getBytes( StandardCharsets.UTF_8 );

            // A short record has a 1-byte payload length and a long one a 4-byte length, so the
            // header of flags, type length and payload length is 3 or 6 bytes.
            boolean shortRecord = payload.length <= 0xFF;

            final ByteBuffer NDEF_RECORD = ByteBuffer
                    .allocate( (shortRecord ? 3 : 6) + type.length +
                            payload.length );

            // 0xD2 sets MB, ME, SR and TNF media type; 0xC2 is the same without SR.
            NDEF_RECORD.put( shortRecord ? (byte) 0xD2 : (byte) 0xC2 )
                    .put( (byte) type.length );
            if( shortRecord )
                NDEF_RECORD.put( (byte) payload.length );
            else
                NDEF_RECORD.putInt( payload.length );
            NDEF_RECORD.put( type )
                    .put( payload );

            // Flip switches the buffer to reading, so remaining() is the record length used for
            // the TLV header.
            NDEF_RECORD.flip();

            // An NDEF message TLV of 255 bytes or more needs the 0xFF marker plus a 2-byte length, so
            // the header is 4 bytes instead of 2.
            boolean longTLV = NDEF_RECORD.remaining() >= 0xFF;

            final ByteBuffer TLV_RECORD = ByteBuffer.allocate( NDEF_RECORD
                    .remaining() + (longTLV ? 4 : 2) );

            // 0x03 is the NDEF message TLV tag.
            TLV_RECORD.put( (byte) 0x03 );
            if( longTLV )
                TLV_RECORD.put( (byte) 0xFF ).putShort( (short) NDEF_RECORD
                        .remaining() );
            else
                TLV_RECORD.put( (byte) NDEF_RECORD.remaining() );
            TLV_RECORD.put( NDEF_RECORD );

            TLV_RECORD.flip();

            // One extra byte for the 0xFE terminator TLV; for example, a 10-byte type and 100-byte
            // payload give a 113-byte record, a 115-byte TLV and 116 bytes that fit a 144-byte
            // card.
            final ByteBuffer DATA = ByteBuffer
                    .allocate( TLV_RECORD.remaining() + 1 );

            DATA.put( TLV_RECORD )
                    .put( (byte) 0xFE );

            DATA.flip();

            // Shortening order: drop title, then cut a three-word fn to first and last, then a
            // two-word fn to the first word, then trim org by one character per pass. Trimming
            // throws once org is null or 8 characters or fewer; email and tel are never shortened.
            if( DATA.remaining() > max )
            {
                if( title != null )
                {
                    title = null;
                } else
                {
                    String[] fnParts = fn.split( " " );
                    if( fnParts.length == 3 )
                        fn = String.join( " ", fnParts[0], fnParts[2] );
                    else if( fnParts.length == 2 )
                        fn = fnParts[0];
                    else
                    {
                        if( org == null || org.length() <= 8 )
                            throw new PcscException( "not enough space" );
                        org = org.substring( 0, org.length() - 1 );
                    }
                }
                continue;
            }

            // Each command is a PC/SC update binary of 4 bytes to page i + 4. The final chunk is
            // zero-padded because the new array starts zeroed; 116 bytes make 29 writes, to pages
            // 4 through 32.
            for( int i = 0; DATA.hasRemaining(); ++i )
            {
                byte[] writeCommand = new byte[CMD_LEN];
                writeCommand[0] = (byte) 0xFF;
                writeCommand[1] = (byte) 0xD6;
                writeCommand[2] = (byte) 0x00;
                writeCommand[3] = (byte) (i + 4);
                writeCommand[4] = (byte) PAYLOAD_LEN;

                DATA.get( writeCommand, 5,
                        Math.min( PAYLOAD_LEN, DATA.remaining() ) );

                response = request( writeCommand );

                // Every write must answer exactly 90 00; a failure throws with the earlier pages
                // already written.
                if( response.length != 2 ||
                        response[0] != (byte) 0x90 || response[1] != (byte) 0x00 )
                    throw new PcscException( "failed to write vcard" );
            }

            break;
        }
    }

    /**
     * Holds the contact fields and renders them as vCard 2.1 text with CRLF line ends; fn is
     * required, and other fields are skipped when null or empty.
     */
    private static class VCard
    {

        private final String fn;
        private final String org;
        private final String title;
        private final String email;
        private final String tel;

        VCard( String fn, String org, String title, String email, String tel )
        {
            Objects.requireNonNull( fn );

            this.fn = fn;
            this.org = org;
            this.title = title;
            this.email = email;
            this.tel = tel;
        }

        @Override
        public String toString()
        {
            String DELIMITER = "\r\n";

            String[] fnParts = fn.split( " " );

            String res =
                    "BEGIN:VCARD" + DELIMITER +
                            "VERSION:2.1" + DELIMITER;

            // N comes from the space-separated fn: three words give last;first with the middle
            // dropped, two give last;first, and one is used as is. Four or more words leave an
            // empty line where N would be.
            if( fnParts.length == 3 )
                res +=
                        "N:" + String.join( ";", fnParts[2], fnParts[0] );
            else if( fnParts.length == 2 )
                res +=
                        "N:" + String.join( ";", fnParts[1], fnParts[0] );
            else if( fnParts.length == 1 )
                res +=
                        "N:" + fnParts[0];

            res += DELIMITER;

            res +=
                    "FN:" + fn + DELIMITER;

            if( org != null && !org.isEmpty() )
                res +=
                        "ORG:" + org + DELIMITER;

            if( title != null && !title.isEmpty() )
                res +=
                        "TITLE:" + title + DELIMITER;

            if( email != null && !email.isEmpty() )
                res +=
                        "EMAIL:" + email + DELIMITER;

            if( tel != null && !tel.isEmpty() )
                res +=
                        "TEL:" + tel + DELIMITER;

            res +=
                    "END:VCARD";

            return res;
        }

    }

}
