package com.zennenia.tc.tools;

import java.nio.charset.StandardCharsets;

/**
 * Base64 (RFC 2045 alphabet with padding) for byte arrays and strings. With lineSep the encoded
 * text is broken into lines of 76 characters separated by CRLF. Decoding skips characters outside
 * the alphabet, such as line breaks, so text from either encoder form decodes. A null string
 * decodes to null.
 */
public final class Base64 {

    private static final byte[] CRLF = {'\r', '\n'};

    private Base64() {
    }

    public static byte[] encodeToByte(byte[] data, boolean lineSep) {
        java.util.Base64.Encoder encoder = lineSep
                ? java.util.Base64.getMimeEncoder(76, CRLF)
                : java.util.Base64.getEncoder();
        // The plain encoder adds no line breaks. The MIME encoder puts CRLF between 76-character
        // lines but not after the last one.
        return encoder.encode(data);
    }

    public static String encodeToString(byte[] data, boolean lineSep) {
        return new String(encodeToByte(data, lineSep), StandardCharsets.US_ASCII);
    }

    public static byte[] decode(byte[] data) {
        // Unlike the String overload, this one has no null check. Wrong padding still throws
        // IllegalArgumentException.
        return java.util.Base64.getMimeDecoder().decode(data);
    }

    public static byte[] decode(String data) {
        if (data == null) {
            return null;
        }
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}
