/*
 * Holds a FRAM image, a flash image and a fixed table of 52 FRAM byte offsets. loadVasMapping
 * gathers the bytes at those offsets in table order and allocates 32 shorts for the mapping. parse
 * returns an empty string.
 */
package com.zennenia.tc.devel.fastcond.controllermemory;

public class FastCondMemoryParser
{
    private byte[] fram;
    private byte[] flash;

    private short[] vasMapping;

    private static int[] vasMappingBytes;

    private static final int vasMappingSize = 52;
    private static final int compressedPtrSize = 13;

    /**
     * The table is offsets 1, 7, 10 to 26 and 994 to 1026: 1 + 1 + 17 + 33 = 52 entries.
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

    public FastCondMemoryParser(byte[] fram, byte[] flash)
    {
        this.fram = fram;
        this.flash = flash;
    }

    public String parse()
    {
        StringBuilder result = new StringBuilder();

        return result.toString();
    }

    private void loadVasMapping()
    {
        byte[] compressedVasMapping = new byte[vasMappingSize];
        for(int i = 0; i < vasMappingSize; i++)
        {
            compressedVasMapping[i] = fram[vasMappingBytes[i]];
        }

        // 32 pointers of 13 bits take 416 bits, exactly the 52 gathered bytes. Pointer i starts at
        // bit i*13, so at byte i*13/8; for example, pointer 3 starts at byte 4.
        vasMapping = new short[32];
        for(int i = 0; i < 32; i++)
        {
            int startByte = i * compressedPtrSize / 8;
        }
    }
}
