/*
 * Abstract base for a controller's memory: it keeps the device id given at construction and leaves
 * writing and access-point ids to subclasses.
 */
package com.zennenia.tc.devel.fastcond.controllermemory;

public abstract class ControllerMemory
{
    private int iDevId;

    public static final int flashSectorSize = 512;

    public ControllerMemory(int iDevId)
    {
        this.iDevId = iDevId;
    }

    public int getDevId()
    {
        return iDevId;
    }


    public abstract boolean write(int address, int size, byte[] data);

    public abstract int[] getApId();
}
