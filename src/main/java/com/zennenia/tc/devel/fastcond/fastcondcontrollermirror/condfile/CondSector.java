/*
 * Mirrors one 512-byte sector of eight 64-byte blocks, each holding 62 data bytes followed by a
 * pointer to the next block of the same chain, high byte first. A global pointer is blockNum * 8 +
 * block index, and endOfBlocks ends a chain. writeData fills free blocks from the last chunk to
 * the first, so each block can already carry its successor's pointer, and leaves lastPtr on the
 * chain's head; freeData walks a chain back out. The modified flag limits writeToController to
 * sectors changed since their last write.
 */
package com.zennenia.tc.devel.fastcond.fastcondcontrollermirror.condfile;

import com.zennenia.tc.Common;
import com.zennenia.tc.devel.fastcond.fastcondcontrollermirror.vas.FastCondVas;

public class CondSector {
    public static final int blockSize = 62;
    public static final int maxBlocksInSector = 8;
    /**
     * Equals -1 as a short, the same value an unset CondData pointer holds.
     */
    public static final short endOfBlocks = (short) 0xFFFF;

    // data[] Структура блока:
    // 0-61 : Данные условия.   (62 байта)
    // 62   : Ссылочная часть (Старший байт) (2 байта)
    // 63   : Ссылочная часть (Младший байт)
    // data[] : 64 байта * 8 блоков = 512 байт
    private byte[] data;
    /**
     * One flag per block; a block is in use from writeBlock until freeData clears it.
     */
    private boolean[] used;
    private short blockNum;

    /**
     * Index within this sector of the block written last, which after writeData is the head of
     * what it stored.
     */
    private short lastPtr;

    private FastCondVas vas;
    private boolean modified;

    public CondSector(FastCondVas vas, short blockNum) {
        this.vas = vas;
        this.blockNum = blockNum;
        data = new byte[512];
        used = new boolean[maxBlocksInSector];
        for (int i = 0; i < used.length; i++) {
            used[i] = false;
        }
        // New sectors start as modified so their first writeToController sends them.
        this.modified = true;
    }

    public int getFreeBlocks() {
        int result = 0;
        for (int i = 0; i < used.length; i++) {
            if (!used[i]) {
                result++;
            }
        }
        return result;
    }

    /**
     * Rounds up to whole blocks: 62 bytes need 1, 63 need 2, and an empty array needs 0.
     */
    public static int dataSizeInBlocks(byte[] data) {
        if (data.length == 0) {
            return 0;
        }
        return ((data.length - 1) / blockSize) + 1;
    }

    public byte[] writeData(byte[] condData, short nextPtr) {
        return writeData(condData, nextPtr, endOfBlocks);
    }

    /**
     * Returns null when every chunk was stored, otherwise the unwritten prefix. Without a
     * startPtr, the first free block is taken for chunk 0 and getFreeBlock skips it for the
     * others; a startPtr outside this sector leaves chunk 0 unwritten. Example: 130 bytes form 3
     * chunks, written in the order bytes 124–129, then 62–123, then 0–61 into the start block.
     */
    public byte[] writeData(byte[] condData, short nextPtr, short startPtr) {
        if ( startPtr == endOfBlocks) {
            for (int i = 0; i < used.length; i++) {
                if (!used[i]) {
                    startPtr = (short) (blockNum * maxBlocksInSector + i);
                    break;
                }
            }
        }

        int dataSize = dataSizeInBlocks(condData);
        for (int i = dataSize - 1; i >= 0; i--) {
            short block = endOfBlocks;
            if ( i != 0 ) {
                block = getFreeBlock(startPtr);
            }else if ( startPtr >= blockNum * maxBlocksInSector && startPtr < (blockNum+1) * maxBlocksInSector ) {
                block = (short) (startPtr - blockNum * maxBlocksInSector);
            }

            if (block == endOfBlocks) {
                // Returns the bytes up to the end of chunk i, which are all the bytes not yet
                // stored.
                byte[] result = new byte[Math.min((i + 1) * blockSize, condData.length)];
                for (int j = 0; j < Math.min((i + 1) * blockSize, condData.length); j++) {
                    result[j] = condData[j];
                }
                return result;
            } else {
                try {
                    writeBlock(block, condData, i * blockSize, nextPtr);
                } catch (Exception xE) {
                    Common.log(Common.getStackTraceForLogImpl(xE.getStackTrace()));
                    Common.log(xE.getMessage());
                }
                // The block just written becomes the next pointer for the preceding chunk.
                nextPtr = getLastPtr();
            }
        }

        return null;
    }


    /**
     * Frees consecutive chain blocks that lie in this sector and returns the first pointer outside
     * it, or endOfBlocks; a pointer that is out of range or already free frees nothing.
     */
    public short freeData(short ptr) {
        if (ptr < blockNum * maxBlocksInSector || ptr >= (blockNum + 1) * maxBlocksInSector || !used[ptr - blockNum * maxBlocksInSector]) {
            return endOfBlocks;
        }
        while (ptr >= blockNum * maxBlocksInSector && ptr < (blockNum + 1) * maxBlocksInSector && used[ptr - blockNum * maxBlocksInSector] && ptr != endOfBlocks) {
            int blockN = ptr - blockNum * maxBlocksInSector;
            used[blockN] = false;
            // The next pointer is read before the block is zeroed; the compound shift casts back
            // to short, so FF FF becomes -1, which is endOfBlocks.
            ptr = (short) (data[ blockN * 64 + 62] & 0xFF);
            ptr <<= 8;
            ptr += (short) (data[ blockN * 64 + 62 + 1] & 0xFF);

            for (int i = 0; i < 64; i++) {
                data[blockN * 64 + i] = (byte) 0;
            }
        }

        return ptr;
    }

    public boolean isFree(short ptr) {
        if (ptr < blockNum * maxBlocksInSector || ptr >= (blockNum + 1) * maxBlocksInSector) {
            return false;
        }
        return !used[ptr - blockNum * maxBlocksInSector];
    }

    public short getLastPtr() {
        return (short) (blockNum * maxBlocksInSector + lastPtr);
    }

    /**
     * Returns a local block index, not a global pointer, while except is compared as a global
     * pointer.
     */
    private short getFreeBlock(short except) {
        for ( short i = 0; i < used.length; i++ ) {
            if (! used[i] && except != (blockNum * maxBlocksInSector + i) ) {
                return i;
            }
        }
        return endOfBlocks;
    }

    private void writeBlock(short block, byte[] array, int offset, short nextBlock) throws Exception {
        // Writing into a used block throws; writeData catches the exception and logs it.
        if (used[block]) {
//            LOG WARNING, THIS METHOD CALL INCORRECT
            throw new Exception("writeBlock incorrect use warning");
        }

        int dataOffset = block * (blockSize + 2);
        int wBytes = 0;
        // Copies at most 62 bytes; a short last chunk leaves the rest of the block's data area as
        // it was.
        while (wBytes++ < blockSize) {
            if ( offset >= array.length){
                break;
            }
            data[dataOffset++] = array[offset++];
        }
        // The pointer goes into bytes 62–63 of the block, high byte first.
        data[block * (blockSize + 2) + blockSize] = (byte)(nextBlock >> 8 & 0xFF);
        data[block * (blockSize + 2) + blockSize + 1] = (byte)(nextBlock & 0xFF);

        this.lastPtr = block;
        used[block] = true;
        this.modified = true;
    }

    /**
     * ptr is the target sector number supplied by CondFile.
     */
    public void writeToController(short ptr) {
        if ( modified ){
            vas.writeSector(ptr, data);
            modified = false;
        }
    }
}
