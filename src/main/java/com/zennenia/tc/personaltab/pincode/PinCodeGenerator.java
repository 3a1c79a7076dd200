package com.zennenia.tc.personaltab.pincode;

import com.zennenia.tc.Common;
import com.zennenia.tc.personal.PersonalKeys;
import com.zennenia.tc.personaltab.CodeKeyDispFormat;
import com.zennenia.tc.tools.PinUtils;

import java.security.SecureRandom;

/**
 * Builds 8-byte PIN keys: byte 0 is the PIN layout marker, the PIN's hex bytes are right-aligned
 * at the end, zeros between.
 */
public class PinCodeGenerator {
    private static final int MAX_KEY_LEN = 8;
    private static final int MAX_ATTEMPT_NUMBER = 10;

    /**
     * Генерация PIN в виде байтового массива
     * @return сгенерированный PIN в виде байтового массива из 8 байт: [dispFormat, ..., байты PIN] (PIN выровнен по правому краю)
     * @throws PinGenerationException не удалось сгенерировать уникальный PIN за определенное число попыток
     */
    public static byte[] generatePinCode() throws PinGenerationException {
        int pinLen = PinUtils.getIdentificationPinLength();

        int i = 1;
        SecureRandom random = new SecureRandom();
        boolean codeKeyExists;

        // For pinLen 4 the range is 1000..9999, so the PIN always has exactly pinLen decimal
        // digits and no leading zero; pinLen above 10 overflows int.
        int minPinValue = (int)Math.pow(10, pinLen-1);
        int maxPinValue = (int)Math.pow(10, pinLen);
        Integer pin;
        do {
            // nextInt bound is max-min, so the upper value itself is excluded.
            pin = random.nextInt(maxPinValue - minPinValue) + minPinValue;
            // поиск совпадения и по закодированному ключу, и по самому PIN
            codeKeyExists = PersonalKeys.searchForKey(pinToBytes(pin), -1) > 0 || PersonalKeys.searchForPin(pin, -1) > 0;
            if (codeKeyExists){
                // The counter starts at 1 and is checked before increment, so at most
                // MAX_ATTEMPT_NUMBER draws are made before giving up.
                if(i >= MAX_ATTEMPT_NUMBER){
                    throw new PinGenerationException("Unique PIN is not generated in the specified number of attempts");
                }
            }
            i++;
        } while (codeKeyExists);

        // The PIN is re-encoded here; the caller gets the same layout that was searched for.
        return pinToBytes(pin);
    }

    /**
     * Кодирует целый (неотрицательный) PIN в виде массива байт
     * @param pin целый неотрицательный PIN
     * @return байтовый массив, содержащий PIN
     */
    public static byte[] pinToBytes(Integer pin) {
        int pinLen = PinUtils.getIdentificationPinLength();

        byte[] key = new byte[MAX_KEY_LEN];

        // символ раскладки
        byte disp = (byte) CodeKeyDispFormat.PIN.getBitCount();

        key[0] = disp;

        // Hex of the int value, e.g. 4660 gives "1234", which becomes bytes 0x12 0x34.
        String hexPin = Integer.toHexString(pin);
        // если число hex-цифр нечётно, дополним слева нулём, чтобы получить целое число байт
        if (hexPin.length() % 2 != 0) {
            hexPin = '0' + hexPin;
        }
        byte[] pinBytes = Common.hexStringToBytes(hexPin);

        // Byte 0 holds the layout marker, so at most 7 PIN bytes fit.
        if (pinBytes.length > MAX_KEY_LEN-1) {
            throw new RuntimeException("Generated pin len > " + (MAX_KEY_LEN-1));
        }

        // Copy length is capped by pinLen; the destination offset still uses the full pinBytes
        // length, so the PIN ends at the last byte.
        System.arraycopy(pinBytes, 0, key, MAX_KEY_LEN - pinBytes.length, Math.min(pinBytes.length, pinLen));

        return key;
    }

    /**
     * Кодирует целый (неотрицательный) PIN в виде массива байт по устаревшей схеме раскладки
     * @param pin целый неотрицательный PIN
     * @return байтовый массив, содержащий PIN, или null, если PIN не удалось закодировать
     */
    public static byte[] pinToLegacyBytes(Integer pin) {

        String hexString;
        int value;

        // замена нулей на A
        hexString = pin.toString().replaceAll("0", "A");
        try {
            value = Integer.parseInt(hexString, 16);
        } catch (final Exception e) {
            // Decimal strings too long for an int in hex (over 7 digits, or 8 starting above 7)
            // fail to parse and give null.
            return null;
        }

        // Only bytes 1..3 carry the value; anything above 24 bits is dropped by the byte casts.
        byte[] result = new byte[8];
        result[0] = (byte)(24);
        result[1] = (byte)(value >> 16);
        result[2] = (byte)((value >> 8) & 0xFF);
        result[3] = (byte)(value & 0xFF);

        return result;
    }
}
