/*
 * Simulates controller memory with two byte arrays, an 8 KiB FRAM and a 4 MiB flash. write sends
 * addresses at or above flashStartAddress to flash and all others to FRAM. Flash writes are
 * counted per sector and in total. dumpToFile saves both arrays as two regions of one binary
 * image.
 */
package com.zennenia.tc.devel.fastcond.controllermemory;

import com.zennenia.tc.unit1.fw.UnitMemory;

import java.io.File;

public class VirtualControllerMemory extends ControllerMemory
{
    public static final int flashSize = 4 * 1024 * 1024;
    public static final int framSize = 8 * 1024;

    public static final int framStartAddress = 0x0000000;
    public static final int flashStartAddress = 0x1000000;

    private byte[] fram;
    private byte[] flash;

    private int[] flashResource;

    private int totalFlashRewrites = 0;
    private int lastFlashRewrites = 0;

    public VirtualControllerMemory(int iDevId)
    {
        super(iDevId);
        fram = new byte[framSize];
        flash = new byte[flashSize];

        // One counter per 512-byte sector: 4 MiB / 512 = 8192 counters.
        flashResource = new int[flashSize/flashSectorSize];
    }


    @Override
    public boolean write(int address, int size, byte[] data)
    {
        boolean writeFlash = false;
        if(address >= flashStartAddress)
        {
            // Flash accepts only whole sectors. For example, address 0x1000200 with size 1024
            // passes, while size 100, or an offset of 0x10 into a sector, returns false without
            // writing anything.
            if((size % flashSectorSize != 0) || ((address - flashStartAddress) % flashSectorSize != 0))
            {
                return false;
            }
            writeFlash = true;
            address -= flashStartAddress;
            // Only the sector where the write starts is counted, once per call, whatever the size.
            flashResource[address/flashSectorSize]++;
            totalFlashRewrites++;
            lastFlashRewrites++;
        }
        for(int i = 0; i < size; i++)
        {
            if(writeFlash)
            {
                flash[address + i] = data[i];
            }
            else
            {
                fram[address + i] = data[i];
            }
        }
        return true;
    }

    @Override
    public int[] getApId()
    {
        int[] apId = new int[1];
        apId[0] = 1;
        return apId;
    }

    public int getTotalFlashRewrites()
    {
        return totalFlashRewrites;
    }

    public int getLastFlashRewrites()
    {
        // Reading resets the counter, so each call reports the flash writes made since the
        // previous call.
        int result = lastFlashRewrites;
        lastFlashRewrites = 0;
        return result;
    }

    public void dumpToFile(File file)
    {
        try
        {
            UnitMemory toSave = new UnitMemory(framStartAddress, framSize);
            toSave.addRegion(flashStartAddress, flashSize);
            toSave.setBytes(framStartAddress, fram);
            toSave.setBytes(flashStartAddress, flash);
            toSave.saveBin(file);
        }
        catch (Exception xE)
        {
        }
    }


    public void parseMemory()
    {
    }
}
