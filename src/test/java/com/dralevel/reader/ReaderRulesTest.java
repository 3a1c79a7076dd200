package com.dralevel.reader;

import com.dralevel.reader.pcsc.Tools;
import com.dralevel.reader.pcsc.WiegandMode;
import com.dralevel.reader.pcsc.mifare.SmartMX.MifareSmartMXCard;
import com.dralevel.reader.readereh.SpnxCardReader;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Rules the card readers rest on, without a PC/SC reader: key formats, the proximity reader's key
 * handling, the card memory layout with parity bits, and the licence checks.
 */
class ReaderRulesTest
{
    /** Card parameters as the application stores them: "MF_" + qualifier + "_" + name. */
    private static ReaderParams params(Map<String, Object> values)
    {
        return new ReaderParams()
        {
            @Override
            public int getInt(String qualifier, String name, int defaultValue, String paramQualifier)
            {
                // The key is built as paramQualifier + qualifier + "_" + name, e.g. "MF_" + "EMM"
                // + "_" + "ENABLED"; a missing or non-Integer value gives the default.
                Object v = values.get(paramQualifier + qualifier + "_" + name);
                return v instanceof Integer i ? i : defaultValue;
            }

            @Override
            public String getString(String qualifier, String name, String paramQualifier)
            {
                Object v = values.get(paramQualifier + qualifier + "_" + name);
                // Missing or non-String values give "" rather than null.
                return v instanceof String s ? s : "";
            }
        };
    }

    private static List<String> subscribe(Reader reader)
    {
        List<String> keys = new ArrayList<>();
        reader.setCardReaderListener(new ReaderSubscriber()
        {
            @Override
            public void desktopReaderProcessKey(String key, String uid)
            {
                keys.add(key);
            }

            @Override
            public void desktopReaderProcessError(ReaderError error)
            {
            }
        });
        return keys;
    }

    @Test
    void wiegandKeysCarryTheirBitLengthAndArePaddedToSixteenDigits()
    {
        byte[] data = { 0x01, 0x02, (byte) 0xAB, 0x11, 0x22, 0x33, 0x44 };
        // The prefix is the mode's bit count less two, in hex: 26-2=24=0x18, 34-2=32=0x20,
        // 58-2=56=0x38. The data bytes follow, zero-filled to sixteen digits.
        assertEquals("180102AB00000000", Tools.bytesToKey(Arrays.copyOf(data, 3), WiegandMode.W26));
        assertEquals("200102AB11000000", Tools.bytesToKey(Arrays.copyOf(data, 4), WiegandMode.W34));
        assertEquals("380102AB11223344", Tools.bytesToKey(data, WiegandMode.W58));
        // short data is left-padded, long data keeps its leading bytes
        assertEquals("1800ABCD00000000", Tools.bytesToKey(new byte[] { (byte) 0xAB, (byte) 0xCD }, WiegandMode.W26));
        assertEquals("180102AB00000000", Tools.bytesToKey(data, WiegandMode.W26));
    }

    @Test
    void proximityReaderReportsW26KeysWithFixedFacilityAndRepeatSuppression()
    {
        Map<String, Object> values = new HashMap<>();
        values.put("MF_EMM_ENABLED", 1);
        SpnxCardReader reader = new SpnxCardReader(params(values));
        List<String> keys = subscribe(reader);

        reader.onKeyReceived(new byte[] { 0x01, 0x02, (byte) 0xAB }, 0);
        // An all-zero read yields no key.
        reader.onKeyReceived(new byte[] { 0x00, 0x00, 0x00 }, 0); // empty read
        assertEquals(List.of("180102AB00000000"), keys);

        // Parameters changed after construction take effect on the next key.
        values.put("MF_EMM_FIXED_FACILITY_ENABLED", 1);
        values.put("MF_EMM_FIXED_FACILITY", 200);
        reader.onKeyReceived(new byte[] { 0x01, 0x02, (byte) 0xAB }, 60000);
        reader.onKeyReceived(new byte[] { 0x01, 0x02, (byte) 0xAB }, 60000); // same card again within the timeout
        // Facility 200 is 0xC8 and replaces the first data byte 0x01; the repeated read adds
        // nothing.
        assertEquals(List.of("180102AB00000000", "18C802AB00000000"), keys);
    }

    @Test
    void keyDataWrittenWithParityBitsIsReadBackFromTheBlock()
    {
        // emission writes the key data with parity bits into a 16-byte block, reading skips the
        // leading parity bit
        byte[] keyData = { 0x12, 0x34, 0x56, 0x78 };
        // Parity bits make the data longer than four bytes, so it is zero-filled to a whole block.
        byte[] block = Arrays.copyOf(Tools.addParityBitsToBytes(keyData), 16);
        assertArrayEquals(keyData, Tools.extractBitsFromBytes(block, 1, 32));

        byte[] plain = Arrays.copyOf(keyData, 16);
        assertArrayEquals(keyData, Tools.extractBitsFromBytes(plain, 0, 32));
    }

    @Test
    void licencedCardTypesStayOffWithoutALicenceValue()
    {
        // Anything that is not an integer, including null, counts as 0.
        LicenseManager none = key -> "";
        LicenseManager garbage = key -> "yes";
        LicenseManager granted = key -> "2";
        assertEquals(0, none.getParamInt("Cards.SmartMX"));
        assertEquals(0, garbage.getParamInt("Cards.SmartMX"));
        assertEquals(0, ((LicenseManager) key -> null).getParamInt("Cards.SmartMX"));
        assertEquals(2, granted.getParamInt("Cards.SmartMX"));

        // no licence: the Smart.MX probe refuses before any card command is sent
        assertNull(assertDoesNotTouchTheCard(none));
    }

    private static Object assertDoesNotTouchTheCard(LicenseManager licenseManager)
    {
        try
        {
            // The card arguments are null, so any card command would throw; a null result means
            // the probe refused.
            return MifareSmartMXCard.testSmartMxCard(licenseManager, null, null, null, params(new HashMap<>()));
        }
        catch (Exception ex)
        {
            throw new AssertionError("the card was used", ex);
        }
    }
}
