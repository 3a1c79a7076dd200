/*
 * Controller memory subclass whose write and getApId both throw UnsupportedOperationException, so
 * any caller that reaches them gets that exception instead of a result.
 */
package com.zennenia.tc.devel.fastcond.controllermemory;

public class HWControllerMemory extends ControllerMemory
{

    public HWControllerMemory(int iDevId)
    {
            super(iDevId);
    }

    @Override
    public boolean write(int address, int size, byte[] data)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int[] getApId() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
