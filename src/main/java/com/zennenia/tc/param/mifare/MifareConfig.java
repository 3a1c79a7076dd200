/*
 * Builds the reader configuration package as bytes. It loads parameters from the database into a
 * config object and adds a facility byte and a holding byte from global settings. It then converts
 * the config to JSON, encrypts the UTF-8 text with AES/CBC/PKCS5Padding, and stores the result as
 * the single entry "configuration.1" of a zip archive.
 */
package com.zennenia.tc.param.mifare;

import com.zennenia.tc.db.Globals;
import com.zennenia.tc.reader.mifare.MifareDbParams;
import com.zennenia.tc.reader.mifare.SpnxReaderMf.SpnxReaderMfConfig;
import com.zennenia.tc.reader.mifare.SpnxReaderMf.SpnxReaderMfConfigByteValue;
import org.json.JSONException;
import org.json.JSONObject;
import com.dralevel.reader.pcsc.WiegandMode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MifareConfig {

    public static byte[] getMfConfigAsZip() throws JSONException, IOException {
        SpnxReaderMfConfig cfg = SpnxReaderMfConfig.createFromDbParams();

        // An unknown or missing mode name gives null, which falls back to W26. Only W26 gets a
        // facility entry, and only when MF_W26_FACILITY_ENABLED is above zero.
        WiegandMode wiegandMode = WiegandMode.fromName(MifareDbParams.getString("WIEGAND", "MODE"));
        if (wiegandMode == null) wiegandMode = WiegandMode.W26;
        if (wiegandMode == WiegandMode.W26) {
            if (Globals.get().getInt("MF_W26_FACILITY_ENABLED") > 0) {
                // The byte cast keeps the low 8 bits. For example, 300 becomes 44 and 255 becomes
                // -1.
                cfg.put("w26Facility", new SpnxReaderMfConfigByteValue((byte) Globals.get().getInt("MF_W26_FACILITY")));
            }
        }

        // The holding entry is always added, taken from the enable flag and cast to a byte.
        cfg.put("holding", new SpnxReaderMfConfigByteValue((byte) Globals.get().getInt("MR_CARD_HOLD_ENABLED")));

        JSONObject object = cfg.toJson();

        return jsonToZip(object);
    }

    private static byte[] jsonToZip(JSONObject object) throws IOException {
        // Key and IV are 16 bytes each, the AES-128 key size and the AES block size.
        byte[] key = new byte[]{
                0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00
        };
        byte[] iv = new byte[]{
                0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00
        };
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] rawJson = object.toString().getBytes(StandardCharsets.UTF_8);
            // PKCS5 padding rounds up to the next multiple of 16. For example, 40 bytes of JSON
            // give 48 bytes, and exactly 48 bytes give 64.
            byte[] encrJson = cipher.doFinal(rawJson);
            try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {

                // Closing the zip stream writes the archive's central directory into bos. That is
                // why toByteArray is called only after this inner block ends.
                try (ZipOutputStream zos = new ZipOutputStream(bos)) {
                    ZipEntry zipEntry = new ZipEntry("configuration.1");
                    zos.putNextEntry(zipEntry);
                    zos.write(encrJson);
                    zos.closeEntry();
                    zos.flush();
                }

                bos.flush();
                return bos.toByteArray();
            }

        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException |
                 InvalidAlgorithmParameterException |
                 IllegalBlockSizeException | BadPaddingException e) {
            // Cipher setup and padding errors are rethrown unchecked. IOException and
            // JSONException still reach the caller as declared.
            throw new RuntimeException(e);
        }
    }
}
