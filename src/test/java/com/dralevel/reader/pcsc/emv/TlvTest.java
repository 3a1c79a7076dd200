package com.dralevel.reader.pcsc.emv;

import org.junit.jupiter.api.Test;

import java.util.HexFormat;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * BER-TLV decoding of EMV card answers, as EmvCard walks them to find the application ids.
 */
class TlvTest
{
    private static byte[] hex(String s)
    {
        // parseHex throws on an odd number of digits or a non-hex character.
        return HexFormat.of().parseHex(s);
    }

    @Test
    void ppseAnswerIsWalkedDownToTheApplicationId() throws Exception
    {
        // 6F { 84 "2PAY.SYS.DDF01", A5 { BF0C { 61 { 4F A0000000031010, 87 01 } } } }
        byte[] fci = hex("6F2E840E325041592E5359532E4444463031A51CBF0C1961174F07A00000000310108701019F0A080001050100000000");
        List<Tlv> top = Tlv.decode(fci, Tlv.DecodeMode.NORMAL);
        assertEquals(1, top.size());
        assertEquals(0x6F, top.get(0).tag());

        // Index 1 because the 84 name entry comes first.
        Tlv a5 = Tlv.decode(top.get(0).value(), Tlv.DecodeMode.NORMAL).get(1);
        assertEquals(0xA5, a5.tag());
        Tlv bf0c = Tlv.decode(a5.value(), Tlv.DecodeMode.NORMAL).get(0);
        assertEquals(0xBF0C, bf0c.tag());
        Tlv app = Tlv.decode(bf0c.value(), Tlv.DecodeMode.NORMAL).get(0);
        assertEquals(0x61, app.tag());
        List<Tlv> appEntries = Tlv.decode(app.value(), Tlv.DecodeMode.NORMAL);
        assertEquals(0x4F, appEntries.get(0).tag());
        assertArrayEquals(hex("A0000000031010"), appEntries.get(0).value());
        // Index 2 because 87 sits between 4F and 9F0A.
        assertEquals(0x9F0A, appEntries.get(2).tag());
    }

    @Test
    void longLengthFormAndPaddingBetweenObjects() throws Exception
    {
        byte[] value = new byte[200];
        value[199] = 0x55;
        // 3 header bytes (70 81 C8) + 200 value bytes + 2 padding bytes + 3 bytes for 5A 01 12 =
        // 208.
        byte[] data = new byte[3 + 200 + 2 + 3];
        data[0] = 0x70;
        // 0x81 says one length byte follows, needed because 200 is above 127.
        data[1] = (byte) 0x81;
        data[2] = (byte) 200;
        System.arraycopy(value, 0, data, 3, 200);
        // padding bytes 00 and FF, then 5A 01 12
        data[203] = 0x00;
        data[204] = (byte) 0xFF;
        data[205] = 0x5A;
        data[206] = 0x01;
        data[207] = 0x12;

        List<Tlv> tlvs = Tlv.decode(data, Tlv.DecodeMode.NORMAL);
        // The 00 and FF padding bytes yield no objects.
        assertEquals(2, tlvs.size());
        assertEquals(200, tlvs.get(0).length());
        assertArrayEquals(value, tlvs.get(0).value());
        assertEquals(0x5A, tlvs.get(1).tag());
        assertArrayEquals(new byte[] { 0x12 }, tlvs.get(1).value());
    }

    @Test
    void dataObjectListHoldsTagsAndLengthsOnly() throws Exception
    {
        // PDOL: 9F66 04, 9F02 06, 5F2A 02, 95 05
        List<Tlv> pdol = Tlv.decode(hex("9F66049F02065F2A029505"), Tlv.DecodeMode.PDOL);
        assertEquals(4, pdol.size());
        assertEquals(0x9F66, pdol.get(0).tag());
        assertEquals(4, pdol.get(0).length());
        assertEquals(0x5F2A, pdol.get(2).tag());
        assertEquals(5, pdol.get(3).length());
        assertEquals(0, pdol.get(3).value().length);
    }

    @Test
    void truncatedOrMalformedDataIsRejected()
    {
        // The first input declares 8 value bytes but has 4; a lone 9F needs a second tag byte;
        // length byte 80 is refused.
        assertThrows(Tlv.UnderflowError.class, () -> Tlv.decode(hex("5A0812345678"), Tlv.DecodeMode.NORMAL));
        assertThrows(Tlv.UnderflowError.class, () -> Tlv.decode(hex("9F"), Tlv.DecodeMode.NORMAL));
        assertThrows(Tlv.TlvError.class, () -> Tlv.decode(hex("5A80"), Tlv.DecodeMode.NORMAL));
    }
}
