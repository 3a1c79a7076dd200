/*
 * Keeps an ordered list of 2-byte VAS pointers and stores it as a chain of 512-byte sectors, each
 * with up to 255 big-endian entries followed by a 2-byte pointer to the next sector. nextSector
 * lists the chain in order; its first element is allocated at construction and is never removed,
 * so it is the file's start pointer. The add and remove methods lower firstChangedSector to the
 * first chain index whose contents changed, and writeStartSectors rewrites from there, growing or
 * shrinking the chain to fit; -1 means nothing is pending.
 */
package com.zennenia.tc.devel.fastcond.fastcondcontrollermirror.vas;

import java.util.Vector;

public abstract class FastCondFile {
    protected FastCondVas vas;
    protected Vector<Short> data;
    protected Vector<Short> nextSector;

    protected int firstChangedSector;

    public FastCondFile(FastCondVas vas) {
        this.vas = vas;

        data = new Vector<Short>();
        nextSector = new Vector<Short>();

        firstChangedSector = 0;

        nextSector.add(vas.allocSector());
    }

    protected void writeStartSectors() {
        if (firstChangedSector == -1)
            return;
        // Sector k holds entries k*255 through k*255+254, so the rewrite begins at the first entry
        // of the first changed sector.
        int i = firstChangedSector*255;
        int sectorsIterator = firstChangedSector;
        byte[] writeData = new byte[512];
        int writeDataOffset = 0;
        while(true) {
            if (i < data.size()) {
                writeData[writeDataOffset  ] = (byte) ((data.get(i) >> 8) & 0xFF);
                writeData[writeDataOffset+1] = (byte) (data.get(i) & 0xFF);
                i++;
                writeDataOffset+=2;
                // After 255 entries only the pointer field is left, and a successor is linked only
                // while entries remain, allocated when the chain is too short.
                if (writeDataOffset == 510 && i < data.size()) {
                    if (sectorsIterator + 1 == nextSector.size())
                        nextSector.add(vas.allocSector());
                    writeData[writeDataOffset  ] = (byte) ((nextSector.get(sectorsIterator + 1) >> 8) & 0xFF);
                    writeData[writeDataOffset+1] = (byte) (nextSector.get(sectorsIterator + 1) & 0xFF);
                    writeDataOffset += 2;
                }
            } else {
                // Unused entry space is zero-filled, and an unlinked pointer field becomes 0xFFFF;
                // this also ends a sector that holds exactly 255 entries, and an empty list still
                // writes one such sector.
                if (writeDataOffset >= 510)
                    writeData[writeDataOffset] = (byte) 0xFF;
                else
                    writeData[writeDataOffset] = (byte) 0x00;
                writeDataOffset++;
            }
            if (writeDataOffset == 512) {
                vas.writeSector(nextSector.get(sectorsIterator), writeData);
                sectorsIterator++;
                writeDataOffset = 0;
                if (i >= data.size()) {
                    // Chain sectors past the last one written are freed, so a shrunken list
                    // releases its tail. Index 0 survives because sectorsIterator is at least 1
                    // here.
                    while (nextSector.size() > sectorsIterator)
                        vas.freeSector(nextSector.remove(sectorsIterator));
                    firstChangedSector = -1;
                    return;
                }
            }
        }
    }

    public short getStartSectorPtr() {
        return nextSector.get(0);
    }

    protected Short addData() {
        Short result = vas.allocSector();
        data.add(result);

        // Moves the rewrite start back to the sector that holds the new entry, or to the one
        // before it when the entry opens a new sector, since that sector gains the next pointer.
        if (firstChangedSector == -1 || firstChangedSector > (data.size() - 2)/255)
            firstChangedSector = (data.size() - 2)/255;

        return result;
    }

    protected Short addDataAt(int idx)
    {
        Short result = vas.allocSector();
        data.insertElementAt(result, idx);

        // (idx - 1)/255 truncates toward zero, so inserting at index 0 still selects sector 0.
        if (firstChangedSector == -1 || firstChangedSector > (idx - 1)/255)
            firstChangedSector = (idx - 1)/255;

        return result;
    }

    protected void removeData(Short ptr) {
        removeData(ptr, false);
    }

    protected void removeData(Short ptr, boolean freeSector) {
        int i;
        for(i = 0; i < data.size(); i++) {
            if (data.get(i) == ptr) {
                data.remove(i);
                break;
            }
        }

        // Releases the entry's own VAS slot as well; without the flag that slot stays allocated.
        if (freeSector)
            vas.freeSector(ptr);

        if (firstChangedSector == -1 || firstChangedSector > i/255)
            firstChangedSector = i/255;
    }

    public abstract byte getDescriptorNumber();
    public abstract byte getFileVersion();
}
