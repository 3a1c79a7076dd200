package com.zennenia.tc.unit1.fw;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The firmware file that the firmware update reads: its header (signature, format version, model
 * branch, revision and date, big-endian) and the files it refuses.
 */
class McuFileTest {
    @TempDir
    Path dir;

    /**
     * Writes a file of size bytes, zero except for the header: the signature from offset 0, the
     * version byte at 8, the sub-branch (short) at 12, the branch (short) at 14, the revision
     * (int) at 16, the year (short) at 20, the month at 22 and the day at 23. ByteBuffer writes
     * big-endian by default, as the header is stored.
     */
    private File write(String name, int size, String sign, int version) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(size);
        b.put(sign.getBytes(StandardCharsets.US_ASCII));
        b.put(8, (byte) version);
        b.putShort(12, (short) 3);
        b.putShort(14, (short) 0x0102);
        b.putInt(16, 1234);
        b.putShort(20, (short) 2023);
        b.put(22, (byte) 7);
        b.put(23, (byte) 9);
        File f = dir.resolve(name).toFile();
        Files.write(f.toPath(), b.array());
        return f;
    }

    @Test
    void readsTheHeader() throws Exception {
        McuFile mcu = new McuFile(write("ok.mcu", 64, McuFile.MCU_FILE_SIGN, 2));

        assertEquals(3, mcu.getSubBranch());
        assertEquals(0x0102, mcu.getBranch());
        assertEquals(1234, mcu.getRevision());
        // The date is built from year 2023, month 7 and day 9 and padded to two digits.
        assertEquals("2023-07-09", mcu.getRevisionDate());
        assertEquals(64, mcu.getFileBuffer().length);
    }

    @Test
    void refusesShortFilesForeignSignaturesAndUnknownVersions() throws Exception {
        // 63 bytes is one short of the 64-byte file that readsTheHeader accepts.
        File tooShort = write("short.mcu", 63, McuFile.MCU_FILE_SIGN, 1);
        File foreign = write("foreign.mcu", 64, "NOTACODE", 1);
        // Only version 2 is shown to be read; 3 is refused.
        File version3 = write("v3.mcu", 64, McuFile.MCU_FILE_SIGN, 3);

        assertThrows(McuFile.McuFileException.class, () -> new McuFile(tooShort));
        assertThrows(McuFile.McuFileException.class, () -> new McuFile(foreign));
        assertThrows(McuFile.McuFileException.class, () -> new McuFile(version3));
    }
}
