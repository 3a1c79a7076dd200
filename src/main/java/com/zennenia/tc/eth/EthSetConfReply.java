/*
 * Decodes a set-configuration reply from received UDP bytes. getFromBuffer chooses the class by
 * the type byte: V1 carries a one-byte result, and V2 carries a two-byte result followed by
 * per-parameter errors that EthSetConfReplyV2.parseBuffer reads. It returns null for any other
 * type or a packet that is too short. Here result 0 means OK and 1 means wrong password, and
 * getErrors gives exactly one message.
 */
package com.zennenia.tc.eth;

import com.zennenia.tc.Common;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;

public class EthSetConfReply
{
    public static final int SETCONFREPLY_PKT_LEN = 2;
    public static final int SETCONFREPLY_PKT_LEN_V2 = 3;

    protected int result;

    public enum Result
    {
        OK,
        WRONG_PASSWORD;

        public static Result getByCode(int iCode)
        {
            if(iCode == 0)
                return OK;
            if(iCode == 1)
                return WRONG_PASSWORD;

            return null;
        }
    }

    protected EthSetConfReply()
    {
    }

    public static EthSetConfReply getFromBuffer(byte[] buffer, int len)
    {
        // Only the first len bytes are visible; with len 0 the type read throws
        // BufferUnderflowException.
        ByteBuffer buf = ByteBuffer.wrap(buffer, 0, len).order(ByteOrder.LITTLE_ENDIAN);

        byte type = buf.get();
        EthSetConfReply reply = null;
        // The minimum lengths include the type byte; for example, a V1 reply needs 2 bytes, type
        // plus result.
        if
            (
                type == EthTools.UDP_PACKET_TYPE_SETCONFREPLY
                &&
                buf.limit() >= SETCONFREPLY_PKT_LEN
            )
                {
                reply = new EthSetConfReply();
                // The byte is signed, so 0xFF becomes -1, which matches no Result.
                reply.result = buf.get();
             }
        else if
            (
                type == EthTools.UDP_PACKET_TYPE_SETCONFREPLY_V2
                &&
                buf.limit() >= SETCONFREPLY_PKT_LEN_V2
             )
             {
                reply = new EthSetConfReplyV2();
                // A little-endian short result; the remaining bytes are handed to the subclass's
                // error parser.
                reply.result = buf.getShort();
                reply.parseBuffer(buf);
            }

        return reply;
    }

    public boolean resultIsOk()
    {
        return Result.getByCode(result) == Result.OK;
    }

    public boolean isWrongPass()
    {
        return Result.getByCode(result) == Result.WRONG_PASSWORD;
    }

    public boolean isBusy()
    {
        // V1 has no busy code, so only V2 can report busy.
        return false;
    }

    public void parseBuffer(ByteBuffer buffer)
    {
        // Do nothing
    }

    /**
     * Any result other than wrong password, OK included, produces the generic unknown-error text.
     */
    public Vector<String> getErrors()
    {
        Vector<String> errors = new Vector<>();
        if(isWrongPass())
        {
            errors.add(Common.getStr("EthSetConfProgressDialog.Error.WrongPass"));
        }
        else
        {
            errors.add(Common.getStr("EthSetConfProgressDialog.Error.Unknown"));
        }
        return errors;
    }
}
