package com.zennenia.tc.tools;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;

class Crc16CcittTest
{
    @Test
    void checkValueOfStandardInputAccumulatesOverUpdates()
    {
        Crc16Ccitt whole = new Crc16Ccitt();
        whole.update("123456789".getBytes(StandardCharsets.US_ASCII));
        // 0x29B1 is the standard CRC-16/CCITT-FALSE check value for "123456789". The cast matches
        // the short that get() returns.
        assertEquals((short) 0x29B1, whole.get());

        Crc16Ccitt split = new Crc16Ccitt();
        split.update("1234".getBytes(StandardCharsets.US_ASCII));
        split.update("56789".getBytes(StandardCharsets.US_ASCII));
        // Splitting the input across updates must not change the result: the register carries over
        // between calls.
        assertEquals(whole.get(), split.get());
    }
}
