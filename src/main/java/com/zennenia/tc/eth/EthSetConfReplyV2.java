/*
 * Interprets a V2 set-configuration reply: a global code from 0 to 3 (OK, busy, incorrect
 * configuration, wrong password) plus a list of per-parameter errors. getFromBuffer in the base
 * class sets result and then calls parseBuffer, which collects the error pairs unless the result
 * is OK. getErrors turns the global code and each pair into localized messages.
 */
package com.zennenia.tc.eth;

import com.zennenia.tc.Common;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Vector;

public class EthSetConfReplyV2 extends EthSetConfReply
{
    /**
     * One parameter code and its error code, kept exactly as read from the wire.
     */
    private static class SpecificResult
    {
        short type;
        short error;

        SpecificResult(short type, short error)
        {
            this.type = type;
            this.error = error;
        }
    }

    private final Vector<SpecificResult> specificResult = new Vector<>();

    public enum GlobalResult
    {
        OK,
        BUSY,
        INCORRECT_CONFIG,
        WRONG_PASSWORD;

        public static GlobalResult getByCode(int iCode)
        {
            if(iCode == 0)
                return OK;
            if(iCode == 1)
                return BUSY;
            if(iCode == 2)
                return INCORRECT_CONFIG;
            if(iCode == 3)
                return WRONG_PASSWORD;

            return null;
        }

        @Override
        public String toString()
        {
            // Localized through the key "EthSetConfReplay." followed by the constant name.
            return Common.getStr("EthSetConfReplay." + name());
        }
    }

    private enum SpecificError
    {
        LESS_THEN_MIN,
        MORE_THEN_MAX,
        UNKNOWN_VALUE,
        UNKNOWN_PARAMETER_ID;

        public static SpecificError getByCode(int iCode)
        {
            if(iCode == 1)
                return LESS_THEN_MIN;
            if(iCode == 2)
                return MORE_THEN_MAX;
            if(iCode == 3)
                return UNKNOWN_VALUE;

            // This code arrives as the signed short -32768; getErrors masks it with 0xFFFF so that
            // it matches here.
            if(iCode == 0x8000)
                return UNKNOWN_PARAMETER_ID;


            return null;
        }

        @Override
        public String toString()
        {
            return Common.getStr("EthSetConfReplay.SpecificError." + name());
        }
    }

    protected EthSetConfReplyV2(){}

    @Override
    public boolean resultIsOk()
    {
        return GlobalResult.getByCode(result) == GlobalResult.OK;
    }

    @Override
    public boolean isWrongPass()
    {
        return GlobalResult.getByCode(result) == GlobalResult.WRONG_PASSWORD;
    }

    @Override
    public boolean isBusy()
    {
        return GlobalResult.getByCode(result) == GlobalResult.BUSY;
    }

    @Override
    public void parseBuffer(ByteBuffer buffer)
    {
        // An OK reply carries no error list; result must already be set when this runs.
        if(resultIsOk())
        {
            return;
        }

        // Read error groups until the buffer runs out
        try
        {
            // Groups of a 2-byte count followed by that many (parameter, error) short pairs, read
            // until the bytes run out. For example, count 1, param 5, error 2 adds one entry. A
            // pair cut short by the end of the data is dropped, and a negative count adds nothing.
            while(true)
            {
                short count = buffer.getShort();
                for(short i = 0; i < count; ++i)
                {
                    short param = buffer.getShort();
                    short error = buffer.getShort();
                    specificResult.add(new SpecificResult(param, error));
                }
            }
        }
        catch (BufferUnderflowException ignored)
        {
            // it's oK
        }
    }

    @Override
    public Vector<String> getErrors()
    {
        Vector<String> errors = new Vector<>();

        final GlobalResult r = GlobalResult.getByCode(result);
        // An unknown global code is reported with its number. OK adds no global message, though
        // any specific errors are still listed below.
        if(r == null)
            errors.add(Common.getStr("EthSetConfProgressDialog.Error.UnknownWithCode", result));
        else if(r != GlobalResult.OK)
            errors.add(r.toString());

        for(SpecificResult specRes : specificResult)
        {
            final EthTools.SnmpParam param = EthTools.SnmpParam.getByCode(specRes.type);
            // The mask turns the signed short back into its unsigned wire value before the lookup.
            final SpecificError specError = SpecificError.getByCode(specRes.error & 0xFFFF);
            // A pair whose parameter or error code is unrecognised yields the generic unknown
            // message rather than being skipped.
            if(param == null || specError == null)
            {
                errors.add(Common.getStr("EthSetConfProgressDialog.Error.Unknown"));
            }
            else
            {
                errors.add(param.toString() + " " + specError.toString());
            }
        }
        return errors;
    }
}
