package com.zennenia.tc.tools;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class Base64Test
{
    @Test
    void encodesBasicAuthCredentialsOnOneLine()
    {
        // HttpURLConnectionEx sends this as the Basic authorization value.
        assertEquals("YWRtaW46c2VjcmV0", Base64.encodeToString("admin:secret".getBytes(StandardCharsets.US_ASCII), false));
    }

    @Test
    void lineSeparatedTextDecodesBackToTheSameBytes()
    {
        byte[] data = new byte[200];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 7);

        String text = Base64.encodeToString(data, true);
        assertTrue(text.contains("\r\n"));
        assertEquals(76, text.indexOf("\r\n"));
        assertArrayEquals(data, Base64.decode(text));
        assertArrayEquals(data, Base64.decode(Base64.encodeToByte(data, true)));
    }
}
