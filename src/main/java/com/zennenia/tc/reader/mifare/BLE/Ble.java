/*
 * Builds a keyed set of byte and byte-array settings for BLE tag reading, either from stored
 * parameters (getConfig) or from fixed values (getDefaultConfig). getConfig reads BLE-qualified
 * values through MifareDbParams and global ones through Globals, checks or clamps each, and stores
 * it under a named key. Mode and Policy are written as ordinals, so their declared order is part
 * of the output. Tag entries appear only when the tag mode is not DISABLED, and the UUID and key
 * only in ADVANCED mode.
 */
package com.zennenia.tc.reader.mifare.BLE;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.reader.mifare.MifareDbParams;
import com.zennenia.tc.reader.mifare.MifareWiegandMode;
import com.zennenia.tc.reader.mifare.SpnxReaderMf.SpnxReaderMfConfig;
import com.zennenia.tc.reader.mifare.SpnxReaderMf.SpnxReaderMfConfigByteValue;
import com.zennenia.tc.reader.mifare.SpnxReaderMf.SpnxReaderMfConfigBytesValue;
import com.zennenia.tc.reader.mifare.Tools;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Ble {
    public enum Policy {
        APP_LAUNCHED, DEV_UNLOCKED, ALWAYS;

        /**
         * Linear search by ordinal; returns null for any value outside 0..2, including negatives,
         * so callers must supply their own default.
         */
        public static Policy fromOrdinal(int ordinal) {
            for (Policy policy : Policy.values()) {
                if (policy.ordinal() == ordinal) {
                    return policy;
                }
            }

            return null;
        }

        @Override
        public String toString() {
            // Returns a localized label looked up under "BLE.Policy.<NAME>", so it is for display
            // only; stored and sent values use the name or ordinal.
            return Common.getStr("BLE.Policy." + this.name());
        }
    }

    public enum Mode {
        DISABLED, SIMPLE, ADVANCED;

        public static Mode fromOrdinal(int ordinal) {
            for (Mode mode : Mode.values()) {
                if (mode.ordinal() == ordinal) {
                    return mode;
                }
            }

            return null;
        }

        @Override
        public String toString() {
            return Common.getStr("BLE.Mode." + this.name());
        }
    }

    /**
     * An unknown TAG_MODE name makes Mode.valueOf throw before any tag entry is written.
     */
    public static SpnxReaderMfConfig getConfig() {
        SpnxReaderMfConfig r = new SpnxReaderMfConfig();

        String qualifier = "BLE";

        String servicePassword = MifareDbParams.getString(qualifier, "SERVICE_PASSWORD");
        try {
            // The service key is the 16-byte MD5 digest of the UTF-8 password bytes.
            r.put("bleServiceKey", new SpnxReaderMfConfigBytesValue(MessageDigest.getInstance("MD5").digest(servicePassword.getBytes("UTF-8"))));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Every Java platform must provide MD5 and UTF-8, so this wrap of checked exceptions
            // is not expected to run.
            throw new IllegalStateException(e);
        }

        // tags
        Mode mode = Mode.valueOf(MifareDbParams.getString(qualifier, "TAG_MODE"));

        // Sent as the ordinal: DISABLED=0, SIMPLE=1, ADVANCED=2.
        r.put("bleTagMode", new SpnxReaderMfConfigByteValue((byte) mode.ordinal()));

        boolean tagEnabled = mode != Mode.DISABLED;
        if (tagEnabled) {
            MifareWiegandMode wiegandMode = MifareWiegandMode.fromName(Globals.get().getString("MF_WIEGAND_MODE"));
            if (wiegandMode == null)
                wiegandMode = MifareWiegandMode.W26;

            if (mode == Mode.ADVANCED) {
                String tagUuid = Globals.get().getString("SERVER_UUID");
                // 32 hex characters yield the 16 bytes expected; unlike the tag key, a bad UUID
                // aborts the whole build.
                if (tagUuid.length() != 32 || !tagUuid.matches("[0-9A-Fa-f]+")) {
                    throw new RuntimeException("invalid server uuid: " + tagUuid);
                }

                r.put("bleTagUuid", new SpnxReaderMfConfigBytesValue(Tools.hexStringToBytes(tagUuid)));
            }

            if (mode == Mode.ADVANCED) {
                String tagKey = MifareDbParams.getString(qualifier, "TAG_KEY");
                if (tagKey.length() != 32 || !tagKey.matches("[0-9A-Fa-f]+")) {
                    tagKey = "00000000000000000000000000000000";
                }

                r.put("bleTagKey", new SpnxReaderMfConfigBytesValue(Tools.hexStringToBytes(tagKey)));
            }

            int tagRssi = MifareDbParams.getInt(qualifier, "TAG_DISTANCE");
            // Only -128..-1 fits a negative signed byte; for example 0 or -200 is replaced by -45.
            if (tagRssi >= 0 || tagRssi < -128) {
                tagRssi = -45;
            }

            // An out-of-range stored policy number makes fromOrdinal return null, so it falls back
            // to APP_LAUNCHED.
            Policy tagPolicy = Policy.fromOrdinal(MifareDbParams.getInt(qualifier, "TAG_POLICY"));
            if (tagPolicy == null)
                tagPolicy = Policy.APP_LAUNCHED;

            // Bit count of the Wiegand mode's bytes plus 2; a 3-byte mode gives 8*3+2 = 26.
            r.put("bleWiegand", new SpnxReaderMfConfigByteValue((byte) (8 * wiegandMode.getByteCount() + 2)));
            r.put("bleTagRssi", new SpnxReaderMfConfigByteValue((byte) tagRssi));
            r.put("bleTagPolicy", new SpnxReaderMfConfigByteValue((byte) tagPolicy.ordinal()));
        }

        return r;
    }

    /**
     * Uses no stored parameters, so it always includes the tag UUID and key regardless of any
     * mode.
     */
    public static SpnxReaderMfConfig getDefaultConfig() {
        SpnxReaderMfConfig r = new SpnxReaderMfConfig();

        // bleService
        try {
            r.put("bleServiceKey", new SpnxReaderMfConfigBytesValue(MessageDigest.getInstance("MD5").digest("BLE_SERVICE_PASSWORD_PLACEHOLDER".getBytes("UTF-8"))));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }

        // tags
        r.put("bleTagEnabled", new SpnxReaderMfConfigByteValue((byte) 1));
        r.put("bleWiegand", new SpnxReaderMfConfigByteValue((byte) (8 * MifareWiegandMode.W26.getByteCount() + 2)));
        r.put("bleTagUuid", new SpnxReaderMfConfigBytesValue(Tools.hexStringToBytes("16D5A1066A9F4D1E88064A40B786A806")));
        r.put("bleTagKey", new SpnxReaderMfConfigBytesValue(Tools.hexStringToBytes("BLE_TAG_KEY_PLACEHOLDER")));
        r.put("bleTagRssi", new SpnxReaderMfConfigByteValue((byte) -45));
        // 0 is the ordinal of APP_LAUNCHED, matching getConfig's fallback.
        r.put("bleTagPolicy", new SpnxReaderMfConfigByteValue((byte) 0));

        return r;
    }
}
