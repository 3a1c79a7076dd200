/*
 * Keeps condition records in chains of 62-byte blocks spread over 512-byte CondSectors, and pushes
 * the sectors to the controller. addCond gives a record an id, serialises it and stores the head
 * pointer returned by writeData. removeCondData and updateCondData release the old chain through
 * freePtr, which follows next-block pointers from sector to sector. writeData puts the data in one
 * existing sector when one has room, otherwise across the sectors with the most free blocks,
 * otherwise in new sectors. writeToController drops empty sectors at the end and writes every
 * remaining one.
 */
package com.zennenia.tc.devel.fastcond.fastcondcontrollermirror.condfile;

import com.zennenia.tc.devel.fastcond.fastcondcontrollermirror.vas.FastCondFile;
import com.zennenia.tc.devel.fastcond.fastcondcontrollermirror.vas.FastCondVas;

import java.util.Vector;

public class CondFile extends FastCondFile {
    private static final byte condFileDescriptorNumber = 2;
    private static final byte condFileVersion = 1;
    private Vector<CondData> condData = new Vector<CondData>(); // Все, все до последнего
    /**
     * Sector i covers global block pointers i*8 through i*8+7, so a pointer's sector is ptr / 8.
     */
    private Vector<CondSector> condSectors = new Vector<CondSector>();

    public CondFile(FastCondVas vas) {
        super(vas);
    }

    public void addCond(CondData cond) {
        // A record that already has an id is ignored, so the same object is never stored twice.
        if (cond.getCondId() != -1) {
            return;
        }
        cond.setCondId(vas.getController().getNewCondId());
        condData.add(cond);

        // Bytes are taken once, at add time; later changes to the record reach the sectors only
        // through updateCondData.
        byte[] dataBytes = cond.getBytes();

        short startPtr = writeData(dataBytes, CondSector.endOfBlocks);
        cond.setPtr(startPtr);
    }

    /**
     * Stores dataBytes as a chain and returns its head pointer, or endOfBlocks when startPtr is
     * given but lies past the known sectors or is not free. With a startPtr, the sector holding it
     * takes the leading bytes that fit its free blocks and is written last, so its head block can
     * point to the rest.
     */
    private short writeData(byte[] dataBytes, short startPtr) {
        CondSector startSector = null;
        int startSectorFreeBlocks = 0;
        byte[] startSectorDataByte = null;
        if (startPtr != CondSector.endOfBlocks) {
            if (startPtr / CondSector.maxBlocksInSector >= condSectors.size()) {
                return CondSector.endOfBlocks;
            }
            startSector = condSectors.get(startPtr / CondSector.maxBlocksInSector);
            if (!startSector.isFree(startPtr)) {
                return CondSector.endOfBlocks;
            }
            startSectorFreeBlocks = startSector.getFreeBlocks();
            // Example: a start sector with 3 free blocks and 300 bytes of data keeps the first 186
            // bytes; the other 114 are placed elsewhere.
            startSectorDataByte = new byte[Math.min(startSectorFreeBlocks * CondSector.blockSize, dataBytes.length)];
            for (int i = 0; i < startSectorDataByte.length; i++) {
                startSectorDataByte[i] = dataBytes[i];
            }

            byte[] newDataBytes = new byte[dataBytes.length - startSectorDataByte.length];
            for (int i = 0; i < newDataBytes.length; i++) {
                newDataBytes[i] = dataBytes[i + startSectorDataByte.length];
            }
            dataBytes = newDataBytes;
        }

        int dataSizeInBlocks = CondSector.dataSizeInBlocks(dataBytes);

        if (dataSizeInBlocks == 0) {
            startSector.writeData(startSectorDataByte, CondSector.endOfBlocks);
            return startSector.getLastPtr();
        }

        // Поиск в существующих секторах свободного сектора достаточного размера
        if (startSector == null) {
            // First fit: the first sector whose free blocks cover the whole record takes it, so
            // the chain stays in one sector.
            for (int i = 0; i < condSectors.size(); i++) {
                if (condSectors.get(i).getFreeBlocks() >= dataSizeInBlocks) {
                    condSectors.get(i).writeData(dataBytes, CondSector.endOfBlocks);
                    return condSectors.get(i).getLastPtr();
                }
            }
        }


        // Room for ceil(2 × blocks / 8) candidate sectors; 10 blocks give 3 slots.
        int[] sectorsId = new int[(dataSizeInBlocks * 2) / CondSector.maxBlocksInSector + ((dataSizeInBlocks * 2) % CondSector.maxBlocksInSector == 0 ? 0 : 1)];
        int[] blocksAvailable = new int[(dataSizeInBlocks * 2) / CondSector.maxBlocksInSector + ((dataSizeInBlocks * 2) % CondSector.maxBlocksInSector == 0 ? 0 : 1)];   // все размеры свободных блоков (отсортированны) / 8

        // Inserts into a list kept in descending order of free blocks: a sector with more free
        // blocks than slot j takes that slot and pushes slots j onwards down by one, dropping the
        // smallest. The start sector is skipped because it already takes the leading bytes.
        for (int i = 0; i < condSectors.size(); i++) {
            if (condSectors.get(i) == startSector) {
                continue;
            }

            for (int j = 0; j < blocksAvailable.length; j++) {
                if (condSectors.get(i).getFreeBlocks() > blocksAvailable[j]) {
                    int tempBlockAvailable = blocksAvailable[j];
                    int tempBlockId = sectorsId[j];
                    blocksAvailable[j] = condSectors.get(i).getFreeBlocks();
                    sectorsId[j] = i;
                    for (int k = j + 1; k < blocksAvailable.length; k++) {
                        int temp = blocksAvailable[k];
                        blocksAvailable[k] = tempBlockAvailable;
                        tempBlockAvailable = temp;

                        temp = sectorsId[k];
                        sectorsId[k] = tempBlockId;
                        tempBlockId = temp;
                    }
                    break;
                }
            }
        }

        int summBlocksAvailable = 0;

        // Takes the largest candidates until their free counts reach the need; with free counts 5,
        // 4 and 3 and 10 blocks needed, all three are used.
        for (int i = 0; i < blocksAvailable.length; i++) {
            summBlocksAvailable += blocksAvailable[i];
            if (summBlocksAvailable >= dataSizeInBlocks) {
                short lastPtr = CondSector.endOfBlocks;

                // Each sector writes as much of the tail as it can and returns the unwritten
                // prefix; its head block becomes the next pointer of the following sector's last
                // chunk, so the chain runs from the last sector used back to the first.
                for (int j = 0; j <= i; j++) {
                    dataBytes = condSectors.get(sectorsId[j]).writeData(dataBytes, lastPtr);
                    lastPtr = condSectors.get(sectorsId[j]).getLastPtr();
                }

                if (startSector != null) {
                    startSector.writeData(startSectorDataByte, lastPtr);
                    lastPtr = startSector.getLastPtr();
                }

                return lastPtr;
            }
        }

        // Reached when the candidates together are too small: new sectors are appended, each
        // numbered by its index, and filled until no bytes remain.
        short lastPtr = CondSector.endOfBlocks;

        // Пока не вышло начало данных и стартовый сектор не заполнен до конца, пишем новые сектора
        while (dataBytes != null) {
            addData();
            condSectors.add(new CondSector(vas, (short) condSectors.size()));
            dataBytes = condSectors.get(condSectors.size() - 1).writeData(dataBytes, lastPtr);
            lastPtr = condSectors.get(condSectors.size() - 1).getLastPtr();

            // Once the rest is fully placed, the start sector's leading bytes are written with a
            // link to it.
            if (startSector != null && dataBytes == null) {
                startSector.writeData(startSectorDataByte, lastPtr);
                lastPtr = startSector.getLastPtr();
            }
        }

        return lastPtr;
    }

    /**
     * Linear search by id; returns null when no record has it.
     */
    public CondData getCondById(int id) {
        for (int i = 0; i < condData.size(); i++) {
            if (condData.get(i).getCondId() == id) {
                return condData.get(i);
            }
        }
        return null;
    }

    public Vector<CondData> getCondData() {
        return condData;
    }

    public void removeCondData(CondData data) {
        if (!condData.contains(data)){
            return;
        }
        // The chain is freed before the record is dropped from the list.
        freePtr(data.getPtr());
        condData.remove(data);
    }

    public void updateCondData(CondData data) {
        // Only records already added to this file are rewritten.
        if (data.getCondId() == -1 || !condData.contains(data)) {
            return;
        }

        // The old chain is released first so its blocks, including the head at data.getPtr(), are
        // free for the new bytes, which are serialised again and written from that pointer.
        freePtr(data.getPtr());

        byte[] dataBytes = data.getBytes();

        writeData(dataBytes, data.getPtr());
    }

    private void freePtr(short ptr) {
        // Each sector frees the run of the chain inside it and returns the pointer that leaves it;
        // the loop stops at endOfBlocks or at a pointer past the last sector.
        while (ptr != CondSector.endOfBlocks && ptr / CondSector.maxBlocksInSector < condSectors.size()) {
            ptr = condSectors.get(ptr / CondSector.maxBlocksInSector).freeData(ptr);
        }
    }

    public byte getDescriptorNumber() {
        return condFileDescriptorNumber;
    }

    public byte getFileVersion() {
        return condFileVersion;
    }

    public void writeToController() {
        // Walks back from the last sector and removes fully free ones, together with the entry at
        // the same index in data, until it meets a sector holding data, so the two lists stay
        // aligned.
        for (int i = condSectors.size() - 1; i >= 0; i--) {
            if (condSectors.get(i).getFreeBlocks() == CondSector.maxBlocksInSector) {
                condSectors.remove(i);
                removeData(data.get(i));
            } else {
                break;
            }
        }
        // Each sector is written with the matching data entry as its target; sectors not modified
        // since their last write send nothing.
        for (int i = 0; i < condSectors.size(); i++){
            condSectors.get(i).writeToController(data.get(i).shortValue());
        }

        this.writeStartSectors();
    }
}
