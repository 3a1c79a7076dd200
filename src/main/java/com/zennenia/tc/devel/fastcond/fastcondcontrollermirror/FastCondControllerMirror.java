/*
 * Mirrors a controller's file system in memory and pushes it out through a ControllerMemory. The
 * constructor calls formatMemory, which builds a new VAS object, the key, condition and events
 * files on top of it, and a BDSynchronizer, then writes the file descriptor table. The controller
 * field must be set before that because the table write goes through it. synchronize reconciles
 * the files with the database, then has each file and the VAS write themselves out.
 */
package com.zennenia.tc.devel.fastcond.fastcondcontrollermirror;

import com.zennenia.tc.devel.fastcond.controllermemory.ControllerMemory;
import com.zennenia.tc.devel.fastcond.fastcondcontrollermirror.bdsynchronizer.BDSynchronizer;
import com.zennenia.tc.devel.fastcond.fastcondcontrollermirror.condfile.CondFile;
import com.zennenia.tc.devel.fastcond.fastcondcontrollermirror.eventsfile.EventsFile;
import com.zennenia.tc.devel.fastcond.fastcondcontrollermirror.keyfile.KeyFile;
import com.zennenia.tc.devel.fastcond.fastcondcontrollermirror.vas.FastCondFile;
import com.zennenia.tc.devel.fastcond.fastcondcontrollermirror.vas.FastCondVas;
import com.zennenia.tc.unit1.fw.PersonalDbData;

public class FastCondControllerMirror
{
    FastCondVas vas;
    KeyFile keyFile;
    CondFile condFile;
    EventsFile eventsFile;

    BDSynchronizer bdSynchronizer;

    ControllerMemory controller;

    int lastCondId;

    private static final int fileDescriptorsOffset = 0x11C;
    private static final int fileDescriptorSize = 24;
    private static final int maxDescriptionNumber = 8;

    private static int[] vasMappingBytes;

    private static final int vasMappingSize = 52;
    private static final int compressedPtrSize = 13;

    /**
     * Offsets 1, 7, 10 to 26 and 994 to 1026, 52 entries in all, the same table
     * FastCondMemoryParser builds.
     */
    static
    {
        vasMappingBytes = new int[vasMappingSize];
        int pos = 0;
        for(int i = 1; i < 2; i++)
        {
            vasMappingBytes[pos++] = i;
        }
        vasMappingBytes[pos++] = 7;

        for(int i = 10; i < 27; i++)
        {
            vasMappingBytes[pos++] = i;
        }

        for(int i = 994; pos < vasMappingSize; i++)
        {
            vasMappingBytes[pos++] = i;
        }
    }

    public FastCondControllerMirror(ControllerMemory controller)
    {
        this.controller = controller;
        formatMemory();
    }


    public ControllerMemory getController()
    {
        return controller;
    }

    public KeyFile getKeyFile()
    {
        return keyFile;
    }

    public CondFile getCondFile()
    {
        return condFile;
    }

    public EventsFile getEventsFile()
    {
        return eventsFile;
    }

    public void formatMemory()
    {
        lastCondId = 0;
        vas = new FastCondVas(this);
        keyFile = new KeyFile(vas);
        condFile = new CondFile(vas);
        eventsFile = new EventsFile(vas);
        bdSynchronizer = new BDSynchronizer(this);

        writeFileDescriptors();
    }

    private void writeFileDescriptors()
    {
        // Eight 24-byte slots make a 192-byte table written at offset 0x11C. Slots that no file
        // fills stay zero because a new array starts zeroed. With VirtualControllerMemory, 0x11C
        // is below flashStartAddress, so the table lands in FRAM.
        byte[] descriptorsMemory = new byte[maxDescriptionNumber * fileDescriptorSize];

        writeDescriptor(descriptorsMemory, keyFile);
        writeDescriptor(descriptorsMemory, condFile);
        writeDescriptor(descriptorsMemory, eventsFile);

        write(fileDescriptorsOffset, descriptorsMemory.length, descriptorsMemory);
    }

    private void writeDescriptor(byte[] descriptorsMemory, FastCondFile file)
    {
        // A file's slot is chosen by its descriptor number; for example, number 2 starts at byte
        // 48. The start sector pointer is stored big-endian, followed by the version byte.
        int offset = file.getDescriptorNumber() * fileDescriptorSize;
        short startPtr = file.getStartSectorPtr();
        byte version = file.getFileVersion();
        descriptorsMemory[offset++] = (byte) ((startPtr >> 8) & 0xFF);
        descriptorsMemory[offset++] = (byte) (startPtr & 0xFF);
        descriptorsMemory[offset++] = version;
        while(offset < fileDescriptorSize)
        {
            descriptorsMemory[offset++] = 0;
        }
    }


    public void writeVasMapping(short[] vasMapping)
    {
    }


    /**
     * Pre-increments, so the first id after formatMemory is 1, then 2, and so on.
     */
    public int getNewCondId()
    {
        return ++lastCondId;
    }

    public boolean write(int address, int size, byte[] data)
    {
        return controller.write(address, size, data);
    }


    public void synchronize(PersonalDbData xPersonalDbData)
    {
        // The synchronizer's result is not checked here, so the three files and the VAS are
        // written out after every call.
        bdSynchronizer.synchronize(xPersonalDbData);

        keyFile.writeToController();
        condFile.writeToController();
        eventsFile.writeToController();

        vas.saveVas();
    }
}
