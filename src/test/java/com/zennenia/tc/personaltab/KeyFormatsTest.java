package com.zennenia.tc.personaltab;

import org.junit.jupiter.api.Test;

import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Card and PIN codes as the key editor shows, converts and accepts them: the 8-byte key (type byte
 * first), its display per format, the conversion between Wiegand widths and the PIN field's input
 * rule. No database is needed.
 */
class KeyFormatsTest {

    /**
     * Builds an 8-byte key with the given bytes from index 0 and zeros after them. More than eight
     * bytes throws.
     */
    private static byte[] key(int... bytes) {
        byte[] k = new byte[8];
        for (int i = 0; i < bytes.length; i++)
            k[i] = (byte) bytes[i];
        return k;
    }

    @Test
    void wiegand26ShowsFacilityAndCardNumberAndRejectsOtherTypes() {
        // 0x012C is 300. It shows as facility 005 and card 00300, zero-padded to three and five
        // digits.
        byte[] w26 = key(0x18, 5, 0x01, 0x2C);
        assertEquals("005,00300", CodeKeyDispFormat.W26.keyToString(w26));
        assertEquals(CodeKeyDispFormat.W26, CodeKeyDispFormat.detect(w26));
        // a W34 key is not a W26 one: the zero text, and counted as empty
        byte[] w34 = key(0x20, 1, 2, 3, 4);
        assertEquals("000,00000", CodeKeyDispFormat.W26.keyToString(w34));
        assertTrue(CodeKeyDispFormat.W26.isEmpty(w34));
        assertEquals(CodeKeyDispFormat.W34, CodeKeyDispFormat.detect(w34));
    }

    @Test
    void convertingBetweenWidthsPadsOrKeepsTheLowOrderBytes() {
        byte[] w34 = key(0x20, 0x11, 0x22, 0x33, 0x44);
        // Widening puts the four payload bytes at the end of seven, with zeros before them.
        // Narrowing to W26 keeps the low three bytes and drops 0x11.
        assertArrayEquals(key(0x38, 0, 0, 0, 0x11, 0x22, 0x33, 0x44),
                KeyEditor.convertKey(w34, CodeKeyDispFormat.W58));
        assertArrayEquals(key(0x18, 0x22, 0x33, 0x44),
                KeyEditor.convertKey(w34, CodeKeyDispFormat.W26));
        // A key shorter than 8 bytes converts to null.
        assertNull(KeyEditor.convertKey(new byte[]{0x18, 1, 2}, CodeKeyDispFormat.W34));
    }

    @Test
    void wiegand37KeepsItsFifthPayloadByte() {
        // 35 bits take five payload bytes
        byte[] w37 = key(0x23, 0x05, 0x11, 0x22, 0x33, 0x44);
        assertArrayEquals(w37, KeyEditor.convertKey(w37, CodeKeyDispFormat.W37));
    }

    @Test
    void legacyPinStoresZeroAsTheNibbleA() {
        // "105" is stored as 18 00 01 A5: padding zeros, then one nibble per digit, 'A' for 0
        assertEquals("105", CodeKeyDispFormat.PIN_LEGACY.keyToString(key(0x18, 0x00, 0x01, 0xA5)));
        // a real zero nibble between digits is not a valid PIN
        assertEquals("", CodeKeyDispFormat.PIN_LEGACY.keyToString(key(0x18, 0x00, 0x1A, 0x05)));
        // PIN reads the seven payload bytes as one unsigned number, so seven 0xFF bytes give 2^56
        // - 1.
        assertEquals("72057594037927935", CodeKeyDispFormat.PIN.keyToString(key(0x38, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF)));
    }

    @Test
    void pinFieldTakesDigitsOnlyUpToItsLength() throws BadLocationException {
        PlainDocument doc = new PlainDocument();
        PinDocumentFilter filter = new PinDocumentFilter(7);
        doc.setDocumentFilter(filter);
        // One non-digit rejects the whole insert; it is not filtered out.
        doc.insertString(0, "12a4", null);
        assertEquals("", doc.getText(0, doc.getLength()));
        doc.insertString(0, "1234567", null);
        doc.insertString(7, "8", null);
        assertEquals("1234567", doc.getText(0, doc.getLength()));
        // a shorter PIN length applies to the next edit
        filter.setMaxLength(4);
        // The limit applies to the result of an edit. Five digits are refused and the old seven
        // stay, while four are accepted.
        doc.replace(0, 7, "98765", null);
        assertEquals("1234567", doc.getText(0, doc.getLength()));
        doc.replace(0, 7, "9876", null);
        assertEquals("9876", doc.getText(0, doc.getLength()));
    }
}
