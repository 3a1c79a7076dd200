/*
 * Message wraps a byte array used as a wire message. The first 4 bytes hold the total length as a
 * big-endian int, and one cursor, pos, serves both for appending with put methods and for reading
 * with extract methods. Each put method rewrites the length to pos, so after building, the length
 * field equals the bytes written. Request and async headers add type, transaction id and code
 * after the length. Replies are read from pos 4 onward after setBuffer. Running out of room raises
 * EndOfBufferException instead of growing, except in putStr with isLongMessage. The request
 * builders recreate the buffer, fill it and swallow errors.
 */
package com.zennenia.tc.server;

import com.zennenia.tc.Common;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;

public class Message
{
    /**
     * The length prefix occupies offsets 0 to 3.
     */
    public static final int HEADER_SIZE = 4;
    public static final int DEFAULT_SIZE = 12;
    private byte[] buffer = null;
    /**
     * One cursor for reads and writes: after building it marks the end of data, and after
     * setBuffer it marks the next field to read.
     */
    private int pos = 0;

    public class EndOfBufferException extends Exception
    {
        public EndOfBufferException()
        {
            super("End of buffer");
        }
    }

    /**
     * Returns -1 when no buffer exists.
     */
    public int getPosition()
    {
        if(buffer == null)
            return -1;

        return pos;
    }

    /**
     * Accepts only 0 to length-1; any other value leaves pos unchanged without error.
     */
    public void setPosition(int iPos)
    {
        if(
                (buffer != null)
                        &&
                        (iPos >= 0)
                        &&
                        (iPos < buffer.length)
        )
            pos = iPos;
    }

    /**
     * Scans from iPos for a zero byte and is true only if one exists before the array ends, so the
     * string extractors' scanning loops stay inside the array.
     */
    protected boolean isItSafeToExtractString(int iPos)
    {
        if(buffer == null)
            return false;

        int l = buffer.length;

        while(iPos < l)
        {
            if(buffer[iPos++] == 0)
                return true;
        }

        return false;
    }

    /**
     * Big-endian unsigned 16 bits: bytes 12 34 give 0x1234 = 4660. The &0xff stops sign extension,
     * which would otherwise turn byte FF into -1.
     */
    public static int getShort(byte[] b, int iOffset)
    {
        int byte0 = b[iOffset+0] &0xff;
        int byte1 = b[iOffset+1] &0xff;

        return ((byte0<<8) | byte1);
    }

    protected void setShort(int iOffset, int value)
    {
        buffer[iOffset+0] = (byte)((value>>8)&0xff);
        buffer[iOffset+1] = (byte)(value&0xff);
    }

    /**
     * Big-endian: bytes 00 00 01 02 give 258.
     */
    public static int getInt(byte[] b, int iOffset)
    {
        int byte0 = b[iOffset+0] &0xff;
        int byte1 = b[iOffset+1] &0xff;
        int byte2 = b[iOffset+2] &0xff;
        int byte3 = b[iOffset+3] &0xff;

        return (
                  (byte0<<24)
                | (byte1<<16)
                | (byte2<<8)
                | byte3
        );
    }

    /**
     * Little-endian reading of the same four bytes: 00 00 01 02 give 0x02010000.
     */
    public static int getIntRev(byte[] b, int iOffset)
    {
        int byte0 = b[iOffset+3] &0xff;
        int byte1 = b[iOffset+2] &0xff;
        int byte2 = b[iOffset+1] &0xff;
        int byte3 = b[iOffset+0] &0xff;

        return (
                  (byte0<<24)
                | (byte1<<16)
                | (byte2<<8)
                | byte3
        );
    }

    protected int getInt(int iOffset)
    {
        return getInt(buffer, iOffset);
    }

    protected int getIntRev(int iOffset)
    {
        return getIntRev(buffer, iOffset);
    }

    protected void setInt(int iOffset, int value)
    {
        buffer[iOffset+0] = (byte)((value>>24)&0xff);
        buffer[iOffset+1] = (byte)((value>>16)&0xff);
        buffer[iOffset+2] = (byte)((value>>8)&0xff);
        buffer[iOffset+3] = (byte)(value&0xff);
    }

    /**
     * The length is the int at offset 0.
     */
    public int getMsgLen() throws EndOfBufferException
    {
        if(buffer == null || buffer.length < HEADER_SIZE)
            throw new EndOfBufferException();

        return getInt(0);
    }

    protected void setMsgLen(int l) throws EndOfBufferException
    {
        if(buffer == null || buffer.length < HEADER_SIZE)
            throw new EndOfBufferException();

        setInt(0, l);
    }

    /**
     * Does no size check; it places the cursor after the length prefix so the first extract reads
     * the first field that follows it.
     */
    public void setBuffer(byte[] buff)
    {
        buffer = buff;
        pos = HEADER_SIZE;
    }

    /**
     * The new array is zero-filled and its length field is set to 4, meaning only the prefix. If
     * iBuffLen is below 4, setMsgLen throws, the exception is ignored and no length is written.
     */
    public void create(int iBuffLen)
    {
        buffer = new byte[iBuffLen];

        try
        {
            setMsgLen(HEADER_SIZE);
        }
        catch(EndOfBufferException e)
        {
        }

        pos = HEADER_SIZE;
    }

    /**
     * An 8500-byte capacity, which the put methods never enlarge except putStr with isLongMessage.
     */
    public void create()
    {
        create(8500);
    }

    public Message()
    {
        create();
    }

    public Message(int iBuffLen)
    {
        create(iBuffLen);
    }

    /**
     * With cloneBuff false, the array is shared, so writes through either Message show up in both.
     */
    public Message(byte[] buff, boolean cloneBuff)
    {
        setBuffer(cloneBuff ? buff.clone() : buff);
    }

    /**
     * The transaction id sits at offset 8, after the length (0) and the type (4), as written by
     * putRequestHeader; -1 is returned when the array is shorter than 12 bytes.
     */
    public int getTrId()
    {
        if(buffer == null || buffer.length < (HEADER_SIZE+8))
            return -1;

        return getInt(HEADER_SIZE+4);
    }

    public byte extractByte() throws EndOfBufferException
    {
        if(buffer == null || pos+1 > buffer.length)
            throw new EndOfBufferException();

        return buffer[pos ++];
    }

    /**
     * Reads big-endian and advances the cursor by 4 only when all four bytes exist.
     */
    public int extractInt() throws EndOfBufferException
    {
        if(buffer == null || pos+4 > buffer.length)
            throw new EndOfBufferException();

        int r = getInt(pos);
        pos += 4;
        return r;
    }

    public int extractIntRev() throws EndOfBufferException
    {
        if(buffer == null || pos+4 > buffer.length)
            throw new EndOfBufferException();

        int r = getIntRev(pos);
        pos += 4;
        return r;
    }

    /**
     * Decodes the bytes before the zero terminator with the platform default charset, then steps
     * past the terminator.
     */
    public String extractNonUnicodeStr() throws EndOfBufferException
    {
        if(buffer == null || !isItSafeToExtractString(pos))
            throw new EndOfBufferException();

        int iPos0 = pos;

        while(buffer[pos] != 0)
            pos ++;

        String s = new String(buffer, iPos0, pos - iPos0);
        pos ++;

        return s;
    }

    /**
     * Same scan as extractNonUnicodeStr, but decodes as UTF-8; the terminator is consumed, and an
     * empty string results when pos already sits on a zero.
     */
    public String extractStr() throws EndOfBufferException
    {
        if(buffer == null || !isItSafeToExtractString(pos))
            throw new EndOfBufferException();

        int iPos0 = pos;

        while(buffer[pos] != 0)
            pos ++;

        String s = null;
        try
        {
            // Every Java platform must support UTF-8, so the catch is not expected to run.
            s = new String(buffer, iPos0, pos - iPos0,"UTF-8");
        }
        catch (Exception xE)
        {
            Common.fatalErrorNoOwner(xE.toString());
        }

        pos ++;

        return s;
    }

    /**
     * Copies exactly l bytes and advances past them; a negative l makes the bounds check pass and
     * yields an empty array.
     */
    public byte[] extractBin(int l) throws EndOfBufferException
    {
        if(buffer == null || pos+l > buffer.length)
            throw new EndOfBufferException();

        byte[] r = new byte[l];

        for(int i=0;i<l;i++)
            r[i] = buffer[pos ++];

        return r;
    }

    /**
     * Reads exactly l bytes with no terminator, using the default charset; any zero bytes inside
     * stay in the string.
     */
    public String extractFixedLenStr(int l) throws EndOfBufferException
    {
        if(buffer == null || pos+l > buffer.length)
            throw new EndOfBufferException();

        String s = new String(buffer, pos, l);
        pos += l;

        return s;
    }

    /**
     * Seven bytes: a big-endian 2-byte year, then month (1 to 12), day, hour, minute and second.
     * All zeros stand for no value and return null. The month is decremented because Calendar
     * months count from 0.
     */
    public Date extractDatetime() throws EndOfBufferException
    {
        byte[] bData = extractBin(7);

        int year  = (bData[0]&0xff)*256 + (bData[1]&0xff);
        int month =  bData[2]&0xff;
        int day   =  bData[3]&0xff;
        int hour  =  bData[4]&0xff;
        int minute = bData[5]&0xff;
        int second = bData[6]&0xff;

        if(year == 0 && month == 0 && day == 0
                && hour == 0 && minute == 0 && second == 0)
            return null;

        Calendar xCalendar = Common.createCalendar();
        xCalendar.set(year,month-1,day,hour,minute,second);
        xCalendar.set(Calendar.MILLISECOND, 0);

        return xCalendar.getTime();
    }

    /**
     * Like every put method, it rewrites the length field to the new pos.
     */
    public void putByte(byte b) throws EndOfBufferException
    {
        if(buffer == null || pos+1 > buffer.length)
            throw new EndOfBufferException();

        buffer[pos++] = b;
        setMsgLen(pos);
    }

    public void putShort(int i) throws EndOfBufferException
    {
        if(buffer == null || pos+2 > buffer.length)
            throw new EndOfBufferException();

        setShort(pos, i);
        pos += 2;
        setMsgLen(pos);
    }

    public void putInt(int i) throws EndOfBufferException
    {
        if(buffer == null || pos+4 > buffer.length)
            throw new EndOfBufferException();

        setInt(pos, i);
        pos += 4;
        setMsgLen(pos);
    }

    public void putStr(String s) throws EndOfBufferException
    {
        putStr(s, false);
    }

    /**
     * Writes UTF-8 bytes plus a zero terminator, which is what the extract methods look for.
     */
    public void putStr(String s, boolean isLongMessage) throws EndOfBufferException
    {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);

        if(isLongMessage)
        {
            if (buffer == null)
                throw new EndOfBufferException();

            //Расширяем буфер если он маленький
            if(pos + b.length + 1 >= buffer.length)
            {
                // Copies the first pos bytes, then makes the buffer exactly pos + bytes + 1 long,
                // so it is full once the string is written. A Message sharing the old array
                // through cloneForRead keeps the old one.
                byte[] tempBuffer = new byte[pos];
                System.arraycopy(buffer, 0, tempBuffer, 0, pos);

                buffer = new byte[pos + b.length + 1];
                System.arraycopy(tempBuffer, 0, buffer, 0, pos);
            }
        }
        else
        {
            // Needs pos + bytes + 1 to be strictly below the array length: at pos 10 with 3 string
            // bytes, a 14-byte array throws and a 15-byte one fits.
            if (buffer == null || pos + b.length + 1 >= buffer.length)
                throw new EndOfBufferException();
        }

        for(byte value : b)
            buffer[pos++] = value;

        buffer[pos++] = 0;
        setMsgLen(pos);
    }

    /**
     * Copies the first len bytes of data under the same strict check: the end must stay below the
     * array length.
     */
    public void putBin(byte[] data, int len) throws EndOfBufferException
    {
        if(buffer == null || pos+len >= buffer.length)
            throw new EndOfBufferException();

        for(int i=0;i<len;i++)
            buffer[pos ++] = data[i];

        setMsgLen(pos);
    }

    public void putBin(byte[] data) throws EndOfBufferException
    {
        putBin(data,data.length);
    }

    /**
     * Writes the 7-byte layout that extractDatetime reads, taking fields from Common's calendar,
     * with the month converted back to 1 to 12.
     */
    public void putDatetime(Date xValue) throws EndOfBufferException
    {
        Calendar xCal = Common.createCalendar();
        xCal.setTime(xValue);

        int year  = xCal.get(Calendar.YEAR);
        int month = 1 + xCal.get(Calendar.MONTH);
        int day   = xCal.get(Calendar.DATE);
        int hour  = xCal.get(Calendar.HOUR_OF_DAY);
        int minute = xCal.get(Calendar.MINUTE);
        int second = xCal.get(Calendar.SECOND);

        byte[] bData = new byte[7];

        bData[0] = (byte)(year >> 8);
        bData[1] = (byte)(year & 0xff);
        bData[2] = (byte)month;
        bData[3] = (byte)day;
        bData[4] = (byte)hour;
        bData[5] = (byte)minute;
        bData[6] = (byte)second;

        putBin(bData);
    }

    /**
     * Four bytes: a big-endian year, then month (1 to 12) and day, with no time part.
     */
    public void putDate(Date xValue) throws EndOfBufferException
    {
        Calendar xCal = Common.createCalendar();
        xCal.setTime(xValue);

        int year  = xCal.get(Calendar.YEAR);
        int month = 1 + xCal.get(Calendar.MONTH);
        int day   = xCal.get(Calendar.DATE);

        byte[] bData = new byte[4];

        bData[0] = (byte)(year >> 8);
        bData[1] = (byte)(year & 0xff);
        bData[2] = (byte)month;
        bData[3] = (byte)day;

        putBin(bData);
    }

    /**
     * Writes the low 16 bits big-endian: 300 becomes 01 2C.
     */
    public void putTime(int xValue) throws EndOfBufferException
    {
        byte[] bData = new byte[2];

        bData[0] = (byte)(xValue >> 8);
        bData[1] = (byte)(xValue & 0xff);

        putBin(bData);
    }

    /**
     * With the length this makes a 16-byte prefix: type at 4, a new transaction id at 8 and the
     * code at 12, which getTrId and toString read back.
     */
    public void putRequestHeader(int iCode) throws EndOfBufferException
    {
        putInt(ServerProtocol.MSGTYPE_REQUEST);
        putInt(ServerTransactionManager.get().allocateTrid());
        putInt(iCode);
    }

    /**
     * Async messages carry -1 in place of a transaction id.
     */
    public void putAsyncHeader(int iCode) throws EndOfBufferException
    {
        putInt(ServerProtocol.MSGTYPE_ASYNC);
        putInt(-1);
        putInt(iCode);
    }

    /**
     * Sends bytes 0 to pos-1, so on a message being read it sends only what lies before the
     * cursor; any stream exception returns false.
     */
    public boolean write(OutputStream xStream)
    {
        if(buffer == null)
            return false;

        try
        {
            xStream.write(buffer,0,pos);
        }
        catch(Exception xE)
        {
            return false;
        }

        return true;
    }

    //Log in
    public void loginRequest(String sLogin, String sPass, int iRole)
    {
        // Building up:
        try
        {
            // create() discards any earlier content before the login fields are written: 1, login,
            // password, 0 and role.
            create();
            putRequestHeader(ServerProtocol.GATE_LOGIN_REQUEST);

            putInt(1);
            putStr(sLogin);
            putStr(sPass);
            putInt(0);
            putInt(iRole);
        }
        catch(Exception e)
        {
            // Otherwise ignore it; the message will be invalid.
        }
    }

    public void loginRequest(String sLogin, String sPass)
    {
        // Delegates with role 0.
        loginRequest(sLogin, sPass, 0);
    }

    //Reload DB request
    public void reloadDbRequest(int iArea)
    {
        // Building up:
        try
        {
            // The area value follows the request header; the no-argument overload sends -1.
            create();
            putRequestHeader(ServerProtocol.GATE_RELOADDB_REQUEST);
            putInt(iArea);
        }
        catch(Exception e)
        {
            // Otherwise ignore it; the message will be invalid.
        }
    }

    public void reloadDbRequest()
    {
        reloadDbRequest(-1);
    }

    //Request status for every device
    public void getDeviceStatesAsync()
    {
        // Building up:
        try
        {
            create();
            putAsyncHeader(ServerProtocol.GATE_ASYNC_SENDDEVSTATES);
        }
        catch(Exception e)
        {
            // Otherwise ignore it; the message will be invalid.
        }
    }

    //Request for variable value
    public void getVarRequest(int iDev, int iVarId)
    {
        try
        {
            // Device and variable ids follow the request header in that order.
            create();
            putRequestHeader(ServerProtocol.GATE_GETVAR_REQUEST);
            putInt(iDev);
            putInt(iVarId);
        }
        catch(Exception e)
        {
            // Otherwise ignore it; the message will be invalid.
        }
    }

    // Reset to default state
    public void resetDevAsync(int iDev)
    {
        try
        {
            // Async message, so no transaction id is allocated; the device id follows the code.
            create();
            putAsyncHeader(ServerProtocol.GATE_ASYNC_RESETDEVICE);
            putInt(iDev);
        }
        catch(Exception e)
        {
            // Otherwise ignore it; the message will be invalid.
        }
    }

    // WaybillAdd
    public void waybillAddAsync(int iWaybillId)
    {
        try
        {
            create();
            putAsyncHeader(26);
            putInt(iWaybillId);
        }
        catch(Exception e)
        {
            // Otherwise ignore it; the message will be invalid.
        }
    }

    // WaybillDel
    public void waybillDelAsync(int iWaybillId)
    {
        try
        {
            create();
            putAsyncHeader(27);
            putInt(iWaybillId);
        }
        catch(Exception e)
        {
            // Otherwise ignore it; the message will be invalid.
        }
    }

    // WaybillCha
    public void waybillChaAsync(int iWaybillId)
    {
        try
        {
            create();
            putAsyncHeader(28);
            putInt(iWaybillId);
        }
        catch(Exception e)
        {
            // Otherwise ignore it; the message will be invalid.
        }
    }

    // GuestBinding add
    public void guestBindingAddAsync(int iWaybillId)
    {
        try
        {
            create();
            putAsyncHeader(31);
            putInt(iWaybillId);
        }
        catch(Exception e)
        {
            // Otherwise ignore it; the message will be invalid.
        }
    }

    //Get a duplicate of this Message,
    //assuming that this message is a server reply!
    public Message cloneReply() throws EndOfBufferException
    {
        // Copies the array so reads on the clone leave this message intact.
        Message xClone = new Message(buffer, true);

        // Skip the header:
        xClone.extractInt();
        // With the first extractInt, three ints (type, transaction id, code) are skipped, leaving
        // the clone's pos at 16, the first reply field; a buffer under 16 bytes throws.
        xClone.extractInt();
        xClone.extractInt();

        return xClone;
    }

    //Get copy for reading message. Will not clone byte array!
    public Message cloneForRead()
    {
        // Shares the array but has its own cursor, starting where this one is, so both can read on
        // independently.
        Message xClone = new Message(buffer, false);

        xClone.pos = pos;

        return xClone;
    }

    // Info about message
    public String toString()
    {
        // The do/while(false) lets break end the summary early when there are fewer than 16 bytes
        // to read.
        StringBuffer sb = new StringBuffer();

        sb.append("Message[");

        do
        {
            if(buffer == null)
            {
                sb.append("buffer==null");
                break;
            }

            if(buffer.length < 16)
            {
                sb.append("buffer.length=").append(buffer.length);
                break;
            }

            // Can safely get first 4 int32s (16 bytes):
            int len  = getInt(0);
            int type = getInt(4);
            int trid = getInt(8);
            int code = getInt(12);

            if(type == ServerProtocol.MSGTYPE_ASYNC)
                sb.append("Async; ");
            else if(type == ServerProtocol.MSGTYPE_REQUEST)
                sb.append("Request; ");
            else if(type == ServerProtocol.MSGTYPE_REPLY)
                sb.append("Reply; ");
            else
                sb.append("Type=").append(type).append("; ");

            sb.append("Trid=").append(trid).append("; ");
            sb.append("Code=").append(code);
        }
        while(false);

        sb.append("]");

        return sb.toString();
    }

    public String getHexString()
    {
        // A missing or empty array gives "n/a".
        if(buffer == null || buffer.length == 0)
            return "n/a";

        StringBuffer sb = new StringBuffer();

        int len = buffer.length;
        if(len >= HEADER_SIZE)
        {
            // Dumps only the declared length, capped at the array size: a length field of 6 gives
            // "00 00 00 06" plus the next two bytes. A negative length gives an empty string.
            len = getInt(0);    // len
            if(len > buffer.length)
                len = buffer.length;
        }

        for(int i=0;i<len;i++)
        {
            if(sb.length() > 0)
                sb.append(" ");

            sb.append(String.format("%02X", buffer[i]&0xff));
        }

        return sb.toString();
    }
}
