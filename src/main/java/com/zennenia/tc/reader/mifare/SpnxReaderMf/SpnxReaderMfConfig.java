/*
 * Builds a string-keyed set of reader settings for several card and tag technologies and encodes
 * it as a compact binary block with a CRC. Values come either from database parameters
 * (createFromDbParams) or from constants (createDefault). In both cases each technology builds a
 * small config of its own, and these are merged into one map, where a later value for the same key
 * overwrites an earlier one. serialize first rewrites the BLE tag settings and drops names the
 * dictionary cannot turn into a numeric id. It then sorts the rest by that id and writes a header
 * of id/offset/length triples, followed by the raw values. serialize changes the map it reads
 * from.
 */
package com.zennenia.tc.reader.mifare.SpnxReaderMf;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.reader.mifare.MifareDbParams;
import com.zennenia.tc.tools.Crc16Ccitt;
import com.zennenia.tc.tools.DebugTrace;
import com.zennenia.tc.tools.PassTools;
import org.json.JSONException;
import org.json.JSONObject;
import com.dralevel.reader.pcsc.PcscDataMode;
import com.dralevel.reader.pcsc.Tools;
import com.dralevel.reader.pcsc.WiegandMode;
import com.dralevel.reader.pcsc.emv.EncryptionType;
import com.dralevel.reader.pcsc.mifare.DesfireEv1.MifareDesfireEv1KeyType;
import com.dralevel.reader.pcsc.mifare.Plus.MifarePlusType;
import com.dralevel.reader.pcsc.mobile.Mobile;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Instances hold typed values under string names; the map is the only instance state, and every
 * factory method returns a new instance.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class SpnxReaderMfConfig {

  // Written as the third byte of the serialized block and as the first line of toString.
  private final static byte version = 1;

  // Replaces any value already stored under the same name.
  public void put(String key, SpnxReaderMfConfigValue<?> value) {
    config.put(key, value);
  }

  // Copies every entry of the other config into this one, and on a shared name the other config's
  // value wins, so the order of merges in the factory methods decides which value survives.
  public void put(SpnxReaderMfConfig config) {
    this.config.putAll(config.config);
  }

  private final Map<String, SpnxReaderMfConfigValue<?>> config = new HashMap<>();

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();

    builder.append("version=").append(String.format("%02X", version)).append("\n");

    // Entries follow HashMap iteration order, which is unspecified; a newline is added only
    // between entries, so the text has no trailing newline.
    for (Iterator<Map.Entry<String, SpnxReaderMfConfigValue<?>>> i = config.entrySet().iterator(); i.hasNext();) {
      Map.Entry<String, SpnxReaderMfConfigValue<?>> entry = i.next();
      builder.append("key=[").append(entry.getKey())
              .append("]. value=[").append(entry.getValue().toString()).append("]");
      if (i.hasNext()) builder.append("\n");
    }

    return builder.toString();
  }

  public JSONObject toJson() throws JSONException {
    JSONObject object = new JSONObject();
    // Each value is stored as its toString text, not as a number or byte array.
    for (Map.Entry<String, SpnxReaderMfConfigValue<?>> entry: config.entrySet())
      object.put(entry.getKey(), entry.getValue().toString());
    return object;
  }

  // Layout, big-endian as ByteBuffer writes by default: 2-byte total length, 1-byte version,
  // 1-byte entry count, then 5 bytes per entry (2-byte id, 2-byte offset of its value from the
  // start of the buffer, 1-byte value length), then the values in the same order, then a 2-byte
  // CRC16-CCITT over every byte before it.
  byte[] serialize() {
    final List<Map.Entry<String, SerializationEntry>> entries = toSerializationEntries();
    // Ascending by unsigned id, so an id such as 0x8001 sorts after 0x0010 instead of before it as
    // a signed short would; a null id would sort first, but toSerializationEntries has already
    // discarded those.
    entries.sort((o1, o2) -> {
      final Short mo1 = o1.getValue().getKey();
      final Short mo2 = o2.getValue().getKey();
      if (mo1 == null && mo2 == null)
        return 0;
      if (mo1 != null && mo2 == null)
        return 1;
      if (mo1 == null)
        return -1;
      return Short.toUnsignedInt(mo1) - Short.toUnsignedInt(mo2);
    });
    // Four fixed bytes plus five per entry; two entries give 14, so the first value starts at
    // offset 14.
    short headerLength = (short) (4 + 5*entries.size());

    short valuesLength = 0;
    // Example: values of 1 and 16 bytes give 17 here, a total of 14 + 17 + 2 = 33 bytes, and the
    // second entry's offset becomes 15.
    for (Map.Entry<String, SerializationEntry> entry: entries)
      valuesLength += entry.getValue().getValue().getLength();

    short valuesOffset = headerLength;
    ByteBuffer b = ByteBuffer.allocate(headerLength + valuesLength + 2);
    StringBuilder dump = new StringBuilder();
    // The length field counts itself and the trailing CRC.
    b.putShort((short) (headerLength + valuesLength + 2));
    dump.append(formatShortForDump((short) (headerLength + valuesLength + 2))).append(", // length including itself and crc").append("\n");
    b.put(version);
    dump.append(String.format("0x%02X", version)).append(", // version").append("\n");
    // The entry count is kept in a single byte.
    b.put((byte) entries.size());
    dump.append(String.format("0x%02X", entries.size())).append(", // entries count").append("\n");

    // The dump is a readable listing of the same bytes, built step by step and traced next to the
    // hex form.
    dump.append("/* entries as [key,offset,length] */").append("\n");
    for (Map.Entry<String, SerializationEntry> entry: entries) {
      byte length = entry.getValue().getValue().getLength();
      b.putShort(entry.getValue().getKey());
      dump.append(formatShortForDump(entry.getValue().getKey())).append(",");
      b.putShort(valuesOffset); // values offset from the beginning of the buffer
      dump.append(formatShortForDump(valuesOffset)).append(",");
      b.put(length);
      dump.append(String.format("0x%02X", length)).append(",");
      dump.append(" // ").append(entry.getKey()).append("\n");
      // Moves the running offset past this value so the next entry points directly after it.
      valuesOffset += length;
    }

    dump.append("/* values */").append("\n");
    // Values are written in the same sorted order as the header, which is what makes the offsets
    // computed above correct.
    for (Map.Entry<String, SerializationEntry> entry: entries) {
      b.put(entry.getValue().getValue().getBytes());
      dump.append(formatBytesForDump(entry.getValue().getValue().getBytes())).append(", // ").append(entry.getKey()).append("\n");
    }

    byte[] dataForCrc = new byte[headerLength + valuesLength];
    // clear only resets the position to 0, so the get below reads back the header and values just
    // written and leaves the position at their end, where putShort then places the CRC.
    b.clear();
    b.get(dataForCrc);
    Crc16Ccitt crc = new Crc16Ccitt();
    crc.update(dataForCrc);
    b.putShort(crc.get());
    dump.append(formatShortForDump(crc.get())).append(" // CRC of bytes 0..(length-2)");

    byte[] r = new byte[headerLength + valuesLength + 2];
    // Rewinds again to copy the whole buffer, CRC included.
    b.clear();
    b.get(r);
    DebugTrace.trace(Tools.bytesToHexString(r));
    DebugTrace.trace(dump.toString());
    return r;
  }

  // Prints the two bytes in the same big-endian order as the buffer, so 0x0121 becomes
  // "0x01,0x21".
  private String formatShortForDump(short s) {
    ByteBuffer b = ByteBuffer.allocate(2);
    b.putShort(s);
    b.flip();
    return String.format("0x%02X,0x%02X", b.get(), b.get());
  }

  // Separates bytes with commas and adds none after the last one; an empty array gives an empty
  // string.
  private String formatBytesForDump(byte[] b) {
    StringBuilder r = new StringBuilder();
    for (int i = 0; i < b.length - 1; ++i)
      r.append(String.format("0x%02X,", b[i]));
    if (b.length > 0)
      r.append(String.format("0x%02X", b[b.length - 1]));
    return r.toString();
  }

  // Before resolving names, turns the stored bleTagMode ordinal into bleTagEnabled and adjusts the
  // related tag keys in the map itself. Once bleTagMode had at least one byte, it is removed, and
  // a later call leaves the BLE keys as they are.
  private List<Map.Entry<String, SerializationEntry>> toSerializationEntries() {
    if (config.containsKey("bleTagMode")) {
      SpnxReaderMfConfigValue<?> bleTagMode4Conversion = Objects.requireNonNull(config.get("bleTagMode"));
      if (bleTagMode4Conversion.getBytes().length > 0) {
        // If fromOrdinal returns null for the stored ordinal, requireNonNull throws a
        // NullPointerException.
        Mobile.Mode mode = Objects.requireNonNull(Mobile.Mode.fromOrdinal(bleTagMode4Conversion.getBytes()[0]));
        // 0 only for DISABLED and 1 for every other mode.
        config.put("bleTagEnabled", new SpnxReaderMfConfigByteValue((byte) (mode == Mobile.Mode.DISABLED ? 0 : 1)));
        switch (mode) {
          // With the tag disabled, its distance, policy, UUID and key settings are dropped from
          // the map.
          case DISABLED:
            config.remove("bleTagRssi");
            config.remove("bleTagPolicy");
            config.remove("bleTagUuid");
            config.remove("bleTagKey");
            break;
          // SIMPLE stores a fixed UUID and key in place of any configured ones; createBleConfig
          // stores them only for ADVANCED.
          case SIMPLE:
            config.put("bleTagUuid", new SpnxReaderMfConfigBytesValue(Tools.hexStringToBytes("16D5A1066A9F4D1E88064A40B786A806")));
            config.put("bleTagKey", new SpnxReaderMfConfigBytesValue(Tools.hexStringToBytes("4804E65B827E4E2A8DEFAE254E33AA7B")));
            break;
          // Other modes, ADVANCED among them, keep whatever UUID and key are already in the map.
          default:
            break;
        }
        config.remove("bleTagMode");
      }
    }
    //remove unknown for the current version keys
    Map<String, SerializationEntry> m = new HashMap<>();
    final Set<Map.Entry<String, SpnxReaderMfConfigValue<?>>> entries = config.entrySet();
    for (Map.Entry<String, SpnxReaderMfConfigValue<?>> entry: entries) {
      // Entries whose name resolves to a null id are skipped, so an override name from
      // MF_MISC_CONFIG that the dictionary lacks is never serialized.
      SerializationEntry e = SerializationEntry.fromMapEntry(entry);
      if (e.getKey() != null) {
        m.put(entry.getKey(), e);
      }
    }
    // A modifiable list copy, because serialize sorts it in place.
    return new LinkedList<>(m.entrySet());
  }

  // Pairs the numeric id resolved from a setting's name with its value; the name itself stays as
  // the key of the surrounding map entry and is used only in the dump.
  private static class SerializationEntry {

    private SerializationEntry(Short key, SpnxReaderMfConfigValue<?> value) {
      this.key = key;
      this.value = value;
    }

    static SerializationEntry fromMapEntry(Map.Entry<String, SpnxReaderMfConfigValue<?>> entry) {
      return new SerializationEntry(
              SpnxReaderMfDictionary.resolve(entry.getKey()),
              entry.getValue());
    }

    Short getKey() {
      return key;
    }

    SpnxReaderMfConfigValue<?> getValue() {
      return value;
    }

    final Short key;
    final SpnxReaderMfConfigValue<?> value;

  }

  // Merge order is the card technologies first, then the miscellaneous keys, then the
  // MF_MISC_CONFIG overrides, and each step can overwrite names set by an earlier one.
  public static SpnxReaderMfConfig createFromDbParams() {
    SpnxReaderMfConfig config = new SpnxReaderMfConfig();
    config.put(createMifarePlusConfig());
    config.put(createMifarePlusByConfig());
    config.put(createMifareClassicConfig());
    config.put(createMifareDesfireEv1Config());
    config.put(createOtherCardsConfig());
    config.put(createBleConfig());
    config.put(createEmMarineConfig());
    config.put(createEmvConfig());
    config.put(createHIDProxIIConfig());
    // miscellaneous
    {
      // A missing or unrecognized Wiegand mode name falls back to W26, as in each per-technology
      // builder.
      WiegandMode mode = WiegandMode.fromName(MifareDbParams.getString("WIEGAND", "MODE"));
      if (mode == null) mode = WiegandMode.W26;
      // w26 facility
      if (mode == WiegandMode.W26 && Globals.get().getInt("MF_W26_FACILITY_ENABLED") > 0) {
        config.put("w26Facility", new SpnxReaderMfConfigByteValue((byte) Globals.get().getInt("MF_W26_FACILITY")));
      }
      // hold card time
      config.put("holdEnabled", new SpnxReaderMfConfigByteValue((byte) Globals.get().getInt("MR_CARD_HOLD_ENABLED")));
    }

    //override generated values with overrides
    {
      // Expected format is name=hexbytes separated by commas, e.g.
      // "mfClassicOffset=02,holdEnabled=01" sets those two names to one-byte values. An empty
      // setting splits into one empty string, which fails the two-part check below and is only
      // logged.
      String[] params = Globals.get().getString("MF_MISC_CONFIG").split(",");
      for (String param: params) {
        // "a=b=c" splits into three parts and is ignored, and "a=" gives one part because split
        // drops trailing empty strings.
        String[] parts = param.split("=");
        if (parts.length != 2) {
          Common.log("ignoring param=[" + param + "]. unexpected parts");
          continue;
        }
        String key = parts[0];
        String value = parts[1];
        if (key.isEmpty()) {
          Common.log("ignoring param=[" + param + "]. key is empty");
          continue;
        }
        // Needs at least one pair of hex digits and an even count overall, so every value converts
        // to whole bytes.
        if (!value.matches("^([0-9A-Fa-f]{2})+$")) {
          Common.log("ignoring param=[" + param + "]. value is not a hex string");
          continue;
        }
        // The override is stored as raw bytes and replaces the typed value set earlier under that
        // name.
        config.put(key, new SpnxReaderMfConfigBytesValue(Tools.hexStringToBytes(value)));
      }
    }

    return config;
  }

  // Built from constants only, with no database reads; the extra defaultConfig = 1 entry marks the
  // result as this default set.
  public static SpnxReaderMfConfig createDefault() {
    SpnxReaderMfConfig config = new SpnxReaderMfConfig();
    config.put(defaultMifarePlusConfig());
    config.put(defaultMifarePlusByConfig());
    config.put(defaultMifareClassicConfig());
    config.put(defaultMifareDesfireEv1Config());
    config.put(defaultOtherCardsConfig());
    config.put(defaultBleConfig());
    config.put(defaultEmMarineConfig());
    config.put(defaultEmvConfig());
    config.put(defaultHIDProxIIConfig());
    // indicate this is the default configuration
    config.put("defaultConfig", new SpnxReaderMfConfigByteValue((byte) 1));
    return config;
  }

  // Only PLUS_S (1) and PLUS_X (2) are mapped, and any other type throws
  // IncompatibleClassChangeError.
  private static byte mifarePlusTypeToByteValue(MifarePlusType pt) {
    byte r;
    switch (pt) {
      case PLUS_S:
        r = 0b1;
        break;
      case PLUS_X:
        r = 0b10;
        break;
      default:
        throw new IncompatibleClassChangeError();
    }
    return r;
  }

  private static SpnxReaderMfConfig createMifarePlusConfig() {
    WiegandMode wiegandMode = WiegandMode.fromName(MifareDbParams.getString("WIEGAND", "MODE"));
    if (wiegandMode == null) wiegandMode = WiegandMode.W26;
    final String qualifier = "P";

    // read values from the database with validation of values.

    PcscDataMode dataMode = PcscDataMode.fromName(MifareDbParams.getString(qualifier, "DATA_MODE"));
    if (dataMode == null) dataMode = PcscDataMode.UID;

    boolean isReverse = MifareDbParams.getInt(qualifier, "REVERSE") == 1;

    MifarePlusType type = MifarePlusType.fromName(MifareDbParams.getString(qualifier, "TYPE"));
    if (type == null) type = MifarePlusType.PLUS_S;

    int block = MifareDbParams.getInt(qualifier, "BLOCK");
    // The block must be 1..255 and not the last block of a sector: below 128 sectors have 4 blocks
    // (index % 4 == 3), from 128 on they have 16 (index % 16 == 15). So 7 and 143 both fall back
    // to 1, while 8 and 142 are kept.
    if (block <= 0 || block > 255 || (block < 128 && (block % 4) == 3) || (block >= 128 && (block % 16 == 15))) {
      block = 1;
    }

    String key = MifareDbParams.getString(qualifier, "KEY");
    // Anything other than 32 hex digits becomes the all-zero 16-byte key.
    if (key.length() != 32 || !key.matches("[0-9A-Fa-f]+") || key.equals("00000000000000000000000000000000")) {
      key = "00000000000000000000000000000000";
    }

    SpnxReaderMfConfig r = new SpnxReaderMfConfig();
    // Wiegand length as 8 bits per data byte plus 2, so a mode with a byte count of 3 gives 26.
    r.put("mfPlusWiegand", new SpnxReaderMfConfigByteValue((byte) (8*wiegandMode.getByteCount() + 2)));
    // Mode byte: 0 when disabled, 1 for UID and 2 for any other data mode, or 3 and 4 for the same
    // when REVERSE is 1; ENABLED is read with 1 as the extra argument.
    if (MifareDbParams.getInt(qualifier, "ENABLED", 1) == 1) {
      if (isReverse) {
        r.put("mfPlusMode", new SpnxReaderMfConfigByteValue((byte) (dataMode == PcscDataMode.UID ? 0x3 : 0x4)));
      } else {
        r.put("mfPlusMode", new SpnxReaderMfConfigByteValue((byte) (dataMode == PcscDataMode.UID ? 0x1 : 0x2)));
      }
    } else {
      r.put("mfPlusMode", new SpnxReaderMfConfigByteValue((byte) 0));
    }

    r.put("mfPlusBlock", new SpnxReaderMfConfigByteValue((byte) block));
    r.put("mfPlusKeyNumber", new SpnxReaderMfConfigByteValue((byte) 1));
    r.put("mfPlusKey", new SpnxReaderMfConfigBytesValue(Tools.hexStringToBytes(key)));
    r.put("mfPlusType", new SpnxReaderMfConfigByteValue(mifarePlusTypeToByteValue(type)));

    return r;
  }

  // Returns an empty config unless ENABLED is above zero, so with it off no mfPlusBy names are
  // produced from the database.
  private static SpnxReaderMfConfig createMifarePlusByConfig() {
    final String qualifier = "P_BY";
    boolean isEnabled = MifareDbParams.getInt(qualifier, "ENABLED") > 0;

    SpnxReaderMfConfig r = new SpnxReaderMfConfig();
    if (!isEnabled) return r;

    WiegandMode wiegandMode = WiegandMode.fromName(MifareDbParams.getString("WIEGAND", "MODE"));
    if (wiegandMode == null) wiegandMode = WiegandMode.W26;

    String key = MifareDbParams.getString(qualifier, "KEY");
    if (key.length() != 32 || !key.matches("[0-9A-Fa-f]+") || key.equals("00000000000000000000000000000000")) {
      key = "00000000000000000000000000000000";
    }

    r.put("mfPlusByWiegand", new SpnxReaderMfConfigByteValue((byte) (8*wiegandMode.getByteCount() + 2)));
    r.put("mfPlusByKeyNumber", new SpnxReaderMfConfigByteValue((byte) 1));
    r.put("mfPlusByKey", new SpnxReaderMfConfigBytesValue(Tools.hexStringToBytes(key)));

    return r;
  }

  private static SpnxReaderMfConfig createMifareClassicConfig() {
    final String qualifier = "C";
    WiegandMode wiegandMode = WiegandMode.fromName(MifareDbParams.getString("WIEGAND", "MODE"));
    if (wiegandMode == null) wiegandMode = WiegandMode.W26;

    PcscDataMode dataMode = PcscDataMode.fromName(MifareDbParams.getString(qualifier, "DATA_MODE"));
    if (dataMode == null) dataMode = PcscDataMode.UID;

    boolean isReverse = MifareDbParams.getInt(qualifier, "REVERSE") == 1;

    int block = MifareDbParams.getInt(qualifier, "BLOCK");
    if (block <= 0 || block > 255 || (block < 128 && (block % 4) == 3) || (block >= 128 && (block % 16 == 15))) {
      block = 1;
    }

    int offset = MifareDbParams.getInt(qualifier, "OFFSET");
    // The offset is the start byte inside the 16-byte block and must leave room for the Wiegand
    // bytes: with 3 bytes, 13 is kept (16 - 13 = 3) and 14 resets to 0.
    if (offset < 0 || offset >= 16 || 16 - offset < wiegandMode.getByteCount()) {
      offset = 0;
    }

    String key = MifareDbParams.getString(qualifier, "KEY");
    // A Classic key must be exactly 12 hex digits (6 bytes), otherwise the all-F key is used.
    if (key.length() != 12 || !key.matches("[0-9A-Fa-f]+")) {
      key = "FFFFFFFFFFFF";
    }

    SpnxReaderMfConfig r = new SpnxReaderMfConfig();
    r.put("mfClassicWiegand", new SpnxReaderMfConfigByteValue((byte) (8*wiegandMode.getByteCount() + 2)));
    if (MifareDbParams.getInt(qualifier, "ENABLED", 1) == 1) {
      if (isReverse) {
        r.put("mfClassicMode", new SpnxReaderMfConfigByteValue((byte) (dataMode == PcscDataMode.UID ? 0x3 : 0x4)));
      } else {
        r.put("mfClassicMode", new SpnxReaderMfConfigByteValue((byte) (dataMode == PcscDataMode.UID ? 0x1 : 0x2)));
      }
    } else {
      r.put("mfClassicMode", new SpnxReaderMfConfigByteValue((byte) 0));
    }
    r.put("mfClassicBlock", new SpnxReaderMfConfigByteValue((byte) block));
    r.put("mfClassicKeyNumber", new SpnxReaderMfConfigByteValue((byte) 1));
    r.put("mfClassicKey", new SpnxReaderMfConfigBytesValue(Tools.hexStringToBytes(key)));
    r.put("mfClassicOffset", new SpnxReaderMfConfigByteValue((byte) offset));

    return r;
  }

  // Only UID (1) and MEMORY (2) are mapped, matching the non-reversed mode bytes used by the
  // database builders; the defaults use it, and other modes throw.
  private static byte dataModeToByteValue(PcscDataMode dataMode) {
    byte r;
    switch (dataMode) {
      case UID:
        r = 0b1;
        break;
      case MEMORY:
        r = 0b10;
        break;
      default:
        throw new IncompatibleClassChangeError();
    }
    return r;
  }

  private static SpnxReaderMfConfig createMifareDesfireEv1Config() {
    final String qualifier = "DF";
    WiegandMode wiegandMode = WiegandMode.fromName(MifareDbParams.getString("WIEGAND", "MODE"));
    if (wiegandMode == null) wiegandMode = WiegandMode.W26;

    PcscDataMode dataMode = PcscDataMode.fromName(MifareDbParams.getString(qualifier, "DATA_MODE"));
    if (dataMode == null) dataMode = PcscDataMode.UID;

    boolean isReverse = MifareDbParams.getInt(qualifier, "REVERSE") == 1;

    String aid = MifareDbParams.getString(qualifier, "AID");
    // The AID must be 6 hex digits (3 bytes) and not all zero, otherwise the fixed fallback string
    // is used.
    if (aid.length() != 6 || !aid.matches("[0-9A-Fa-f]+") || aid.equals("000000"))
      aid = "108108";

    int fid = MifareDbParams.getInt(qualifier, "FID");
    // File ids outside 0..0x1F fall back to 0.
    if (fid < 0 || fid > 0x1F)
      fid = 0;

    int offset = MifareDbParams.getInt(qualifier, "OFFSET");
    // Must fit in the 3 bytes written below and stay under 0xFFFFFF; 0x012345 is stored as 0x45,
    // 0x23, 0x01.
    if (offset < 0 || offset >= 0xFFFFFF)
      offset = 0;

    int appKeyNumber = MifareDbParams.getInt(qualifier, "APP_KEY_NUMBER");
    // Key numbers outside 0..0x0D fall back to 0.
    if (appKeyNumber < 0 || appKeyNumber > 0x0D)
      appKeyNumber = 0;

    String appKey = MifareDbParams.getString(qualifier, "APP_KEY");
    // Anything other than 32 hex digits becomes all zeros; unlike the Plus keys, an all-zero value
    // is accepted as read.
    if (appKey.length() != 32 || !appKey.matches("[0-9A-Fa-f]+"))
      appKey = "00000000000000000000000000000000";

    // Read from PICC_MASTER_KEY_TYPE, falling back to AES, and stored below as its enum ordinal.
    MifareDesfireEv1KeyType appKeyType = MifareDesfireEv1KeyType.fromName(MifareDbParams.getString(qualifier, "PICC_MASTER_KEY_TYPE"));
    if (appKeyType == null) appKeyType = MifareDesfireEv1KeyType.AES;

    SpnxReaderMfConfig r = new SpnxReaderMfConfig();
    r.put("mfDesfireEV1Wiegand", new SpnxReaderMfConfigByteValue((byte) (8*wiegandMode.getByteCount() + 2)));
    if (MifareDbParams.getInt(qualifier, "ENABLED", 1) == 1) {
      if (isReverse) {
        r.put("mfDesfireEV1Mode", new SpnxReaderMfConfigByteValue((byte) (dataMode == PcscDataMode.UID ? 0x3 : 0x4)));
      } else {
        r.put("mfDesfireEV1Mode", new SpnxReaderMfConfigByteValue((byte) (dataMode == PcscDataMode.UID ? 0x1 : 0x2)));
      }
    } else {
      r.put("mfDesfireEV1Mode", new SpnxReaderMfConfigByteValue((byte) 0));
    }
    r.put("mfDesfireEV1Aid", new SpnxReaderMfConfigBytesValue(Tools.hexStringToBytes(aid)));
    r.put("mfDesfireEV1Fid", new SpnxReaderMfConfigByteValue((byte) fid));
    // offset as 3 bytes, least significant first
    r.put("mfDesfireEV1Offset", new SpnxReaderMfConfigBytesValue(new byte[]{
            (byte) (offset & 0xFF),
            (byte) ((offset >> 8) & 0xFF),
            (byte) ((offset >> 16) & 0xFF)}));
    // The APP_KEY_NUMBER, APP_KEY and key type values read above are stored under these three
    // names.
    r.put("mfLepgxiiAH6HhcSlfCmafaf", new SpnxReaderMfConfigByteValue((byte) appKeyNumber));
    r.put("mfYmiueesBC0FnfDdp", new SpnxReaderMfConfigBytesValue(Tools.hexStringToBytes(appKey)));
    r.put("mfKgqmxtoHD7AecUshUger", new SpnxReaderMfConfigByteValue((byte) appKeyType.ordinal()));

    return r;
  }

  private static SpnxReaderMfConfig createOtherCardsConfig() {
    WiegandMode wiegand = WiegandMode.fromName(MifareDbParams.getString("WIEGAND", "MODE"));
    if (wiegand == null) wiegand = WiegandMode.W26;

    SpnxReaderMfConfig r = new SpnxReaderMfConfig();
    // iso14443aEnabled is 1 when READ_UID is above zero, otherwise 0.
    r.put("iso14443aEnabled", new SpnxReaderMfConfigByteValue((byte) ((MifareDbParams.getInt("OTHER", "READ_UID") > 0 ? 1 : 0))));
    r.put("iso14443aWiegand", new SpnxReaderMfConfigByteValue((byte) (8*wiegand.getByteCount() + 2)));

    return r;
  }

  private static SpnxReaderMfConfig createBleConfig() {
    SpnxReaderMfConfig r = new SpnxReaderMfConfig();
    final String qualifier = "BLE";
    String servicePassword = MifareDbParams.getString(qualifier, "SERVICE_PASSWORD");
    try {
      // The service key is the 16-byte MD5 digest of the UTF-8 password; a missing MD5 algorithm
      // is rethrown as IllegalStateException.
      r.put("bleServiceKey", new SpnxReaderMfConfigBytesValue(MessageDigest.getInstance("MD5").digest(servicePassword.getBytes(StandardCharsets.UTF_8))));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
    // valueOf throws IllegalArgumentException for an unknown name, unlike the fromName lookups
    // elsewhere, which fall back to a default.
    Mobile.Mode mode = Mobile.Mode.valueOf(MifareDbParams.getString(qualifier, "TAG_MODE"));
    // Stored as an ordinal; toSerializationEntries later turns it into bleTagEnabled and removes
    // it.
    r.put("bleTagMode", new SpnxReaderMfConfigByteValue((byte) mode.ordinal()));
    boolean tagEnabled = mode != Mobile.Mode.DISABLED;
    // When DISABLED only the service key and the mode are stored.
    if (tagEnabled) {
      WiegandMode wiegandMode = WiegandMode.fromName(MifareDbParams.getString("WIEGAND", "MODE"));
      if (wiegandMode == null) wiegandMode = WiegandMode.W26;

      if (mode == Mobile.Mode.ADVANCED) {
        // ADVANCED needs a 32-hex-digit server UUID, and anything else throws, which aborts
        // createFromDbParams as a whole.
        String tagUuid = MifareDbParams.getString("SERVER", "UUID", "");
        if (tagUuid.length() != 32 || !tagUuid.matches("[0-9A-Fa-f]+")) {
          throw new RuntimeException("invalid server uuid: " + tagUuid);
        }
        r.put("bleTagUuid", new SpnxReaderMfConfigBytesValue(Tools.hexStringToBytes(tagUuid)));
      }
      if (mode == Mobile.Mode.ADVANCED) {
        String tagKey = MifareDbParams.getString(qualifier, "TAG_KEY");
        // An invalid tag key becomes all zeros instead of throwing.
        if (tagKey.length() != 32 || !tagKey.matches("[0-9A-Fa-f]+")) {
          tagKey = "00000000000000000000000000000000";
        }
        r.put("bleTagKey", new SpnxReaderMfConfigBytesValue(Tools.hexStringToBytes(tagKey)));
      }

      int tagRssi = MifareDbParams.getInt(qualifier, "TAG_DISTANCE");
      // Only -128..-1 is kept, so -60 stays while 0, any positive value or -129 becomes -45.
      if (tagRssi >= 0 || tagRssi < -128) tagRssi = -45;
      Mobile.Policy tagPolicy = Mobile.Policy.fromOrdinal(MifareDbParams.getInt(qualifier, "TAG_POLICY"));
      // An ordinal that fromOrdinal cannot map falls back to APP_LAUNCHED.
      if (tagPolicy == null) tagPolicy = Mobile.Policy.APP_LAUNCHED;

      r.put("bleWiegand", new SpnxReaderMfConfigByteValue((byte) (8*wiegandMode.getByteCount() + 2)));
      r.put("bleTagRssi", new SpnxReaderMfConfigByteValue((byte) tagRssi));
      r.put("bleTagPolicy", new SpnxReaderMfConfigByteValue((byte) tagPolicy.ordinal()));

    }
    return r;
  }

  private static SpnxReaderMfConfig createEmMarineConfig() {
    SpnxReaderMfConfig r = new SpnxReaderMfConfig();
    final String qualifier = "EMM";
    boolean enabled = MifareDbParams.getInt(qualifier, "ENABLED") != 0;
    boolean fixedFacilityCodeEnabled = MifareDbParams.getInt(qualifier, "FIXED_FACILITY_ENABLED") != 0;
    int fixedFacilityCode = MifareDbParams.getInt(qualifier, "FIXED_FACILITY");
    // The fixed facility code must fit in one byte, otherwise 0, and it is stored only when its
    // own flag is set.
    if (fixedFacilityCode < 0 || fixedFacilityCode > 0xFF) fixedFacilityCode = 0;

    r.put("emmEnabled", new SpnxReaderMfConfigByteValue(enabled ? (byte) 1 : (byte) 0));
    if (fixedFacilityCodeEnabled) {
      r.put("emmFixedFacility", new SpnxReaderMfConfigByteValue((byte) fixedFacilityCode));
    }

    return r;
  }

  private static SpnxReaderMfConfig createEmvConfig() {
    WiegandMode wiegandMode = WiegandMode.fromName(MifareDbParams.getString("WIEGAND", "MODE"));
    if (wiegandMode == null) wiegandMode = WiegandMode.W26;

    SpnxReaderMfConfig r = new SpnxReaderMfConfig();

    // EMV mode byte: 0 disabled, 1 for an encryption type not handled below, 2 FF3, 3 SHA-1, 4
    // SHA-256.
    boolean enabled = MifareDbParams.getInt("EMV_PAN", "ENABLED") != 0;
    int encoding = MifareDbParams.getInt("EMV_PAN", "ENCODING");
    EncryptionType encryptionType = EncryptionType.fromInt(encoding);
    if (!enabled) {
      r.put("emvPanEnabled", new SpnxReaderMfConfigByteValue((byte) 0));
      r.put("emvPanMode", new SpnxReaderMfConfigByteValue((byte) 0));
    } else {
      if (encryptionType == EncryptionType.FF3) {
        r.put("emvPanMode", new SpnxReaderMfConfigByteValue((byte) 2));
        // The stored key is first passed through PassTools.dc, and the result is used only when it
        // is exactly 32 hex digits.
        String key = PassTools.dc(MifareDbParams.getString("EMV_PAN", "FF3_KEY"));
        if (key != null && key.matches("[0-9A-Fa-f]{32}")) {
          r.put("emvPanFF3key", new SpnxReaderMfConfigBytesValue(Tools.hexStringToBytes(key)));
        }
      } else if (encryptionType == EncryptionType.SHA_1) {
        r.put("emvPanMode", new SpnxReaderMfConfigByteValue((byte) 3));
        String key = PassTools.dc(MifareDbParams.getString("EMV_PAN", "SHA1_KEY"));
        // Accepts 0 to 64 bytes as hex pairs, so an empty key is stored as an empty value.
        if (key != null && key.matches("([0-9A-Fa-f]{2}){0,64}")) {
          r.put("emvPanSHA1key", new SpnxReaderMfConfigBytesValue(Tools.hexStringToBytes(key)));
        }
        int bitOffset = MifareDbParams.getInt("EMV_PAN", "SHA1_OFFSET");
        // The bit offset must leave room for the Wiegand bits inside the 160-bit SHA-1 digest;
        // with 3 bytes the largest is 136, and an offset out of range is simply not stored.
        if (bitOffset >= 0 && bitOffset <= 160 - 8 * wiegandMode.getByteCount()) {
          r.put("emvPanBitOffset", new SpnxReaderMfConfigByteValue((byte) bitOffset));
        }
      } else if (encryptionType == EncryptionType.SHA_256) {
        r.put("emvPanMode", new SpnxReaderMfConfigByteValue((byte) 4));
        String key = PassTools.dc(MifareDbParams.getString("EMV_PAN", "SHA256_KEY"));
        if (key != null && key.matches("([0-9A-Fa-f]{2}){0,64}")) {
          r.put("emvPanSHA256key", new SpnxReaderMfConfigBytesValue(Tools.hexStringToBytes(key)));
        }
        int bitOffset = MifareDbParams.getInt("EMV_PAN", "SHA256_OFFSET");
        // Same rule for the 256-bit digest, so with 3 bytes the largest is 232, which the byte
        // cast stores as 0xE8.
        if (bitOffset >= 0 && bitOffset <= 256 - 8 * wiegandMode.getByteCount()) {
          r.put("emvPanBitOffset", new SpnxReaderMfConfigByteValue((byte) bitOffset));
        }
      } else {
        // Any other encryption type enables plain mode 1.
        r.put("emvPanEnabled", new SpnxReaderMfConfigByteValue((byte) 1));
        r.put("emvPanMode", new SpnxReaderMfConfigByteValue((byte) 1));
      }
    }
    // Added in every case, enabled or not.
    r.put("emvPanWiegand", new SpnxReaderMfConfigByteValue((byte) (8*wiegandMode.getByteCount() + 2)));

    return r;
  }

  private static SpnxReaderMfConfig createHIDProxIIConfig() {
    SpnxReaderMfConfig r = new SpnxReaderMfConfig();
    final String qualifier = "HID";
    boolean enabled = MifareDbParams.getInt(qualifier, "ENABLED") != 0;
    boolean fixedFacilityCodeEnabled = MifareDbParams.getInt(qualifier, "FIXED_FACILITY_ENABLED") != 0;
    int fixedFacilityCode = MifareDbParams.getInt(qualifier, "FIXED_FACILITY");
    // Same clamping as the EM-Marine facility code: outside 0..255 becomes 0, stored only when its
    // flag is set.
    if (fixedFacilityCode < 0 || fixedFacilityCode > 0xFF) fixedFacilityCode = 0;

    r.put("hidEnabled", new SpnxReaderMfConfigByteValue(enabled ? (byte) 1 : (byte) 0));
    if (fixedFacilityCodeEnabled) {
      r.put("hidFixedFacility", new SpnxReaderMfConfigByteValue((byte) fixedFacilityCode));
    }

    return r;
  }

  private static SpnxReaderMfConfig defaultMifarePlusConfig() {
    SpnxReaderMfConfig r = new SpnxReaderMfConfig();
    r.put("mfPlusWiegand", new SpnxReaderMfConfigByteValue((byte) (8*WiegandMode.W26.getByteCount() + 2)));
    // dataModeToByteValue(UID) gives 1, the same byte createMifarePlusConfig writes for
    // non-reversed UID.
    r.put("mfPlusMode", new SpnxReaderMfConfigByteValue(dataModeToByteValue(PcscDataMode.UID)));
    return r;
  }

  private static SpnxReaderMfConfig defaultMifarePlusByConfig() {
    SpnxReaderMfConfig r = new SpnxReaderMfConfig();
    r.put("mfPlusByKeyNumber", new SpnxReaderMfConfigByteValue((byte) 1));
    // A fixed 16-byte key used only by the default set.
    r.put("mfPlusByKey", new SpnxReaderMfConfigBytesValue(Tools.hexStringToBytes("4C005EB6652F4D5B9D3AB8187BDB28D1")));
    return r;
  }

  private static SpnxReaderMfConfig defaultMifareClassicConfig() {
    SpnxReaderMfConfig r = new SpnxReaderMfConfig();
    r.put("mfClassicWiegand", new SpnxReaderMfConfigByteValue((byte) (8*WiegandMode.W26.getByteCount() + 2)));
    r.put("mfClassicMode", new SpnxReaderMfConfigByteValue(dataModeToByteValue(PcscDataMode.UID)));
    return r;
  }

  private static SpnxReaderMfConfig defaultMifareDesfireEv1Config() {
    SpnxReaderMfConfig r = new SpnxReaderMfConfig();
    r.put("mfDesfireEV1Wiegand", new SpnxReaderMfConfigByteValue((byte) (8*WiegandMode.W26.getByteCount() + 2)));
    r.put("mfDesfireEV1Mode", new SpnxReaderMfConfigByteValue(dataModeToByteValue(PcscDataMode.UID)));
    return r;
  }

  private static SpnxReaderMfConfig defaultOtherCardsConfig() {
    SpnxReaderMfConfig r = new SpnxReaderMfConfig();
    r.put("iso14443aEnabled", new SpnxReaderMfConfigByteValue((byte) 1));
    r.put("iso14443aWiegand", new SpnxReaderMfConfigByteValue((byte) (8*WiegandMode.W26.getByteCount() + 2)));
    return r;
  }

  private static SpnxReaderMfConfig defaultBleConfig() {
    // Sets bleTagEnabled directly and no bleTagMode, so toSerializationEntries leaves these tag
    // values untouched.
    SpnxReaderMfConfig r = new SpnxReaderMfConfig();
    try {
      r.put("bleServiceKey", new SpnxReaderMfConfigBytesValue(MessageDigest.getInstance("MD5")
              .digest("sigur".getBytes(StandardCharsets.UTF_8))));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
    r.put("bleTagEnabled", new SpnxReaderMfConfigByteValue((byte) 1));
    r.put("bleWiegand", new SpnxReaderMfConfigByteValue((byte) (8*WiegandMode.W26.getByteCount() + 2)));
    r.put("bleTagUuid", new SpnxReaderMfConfigBytesValue(Tools.hexStringToBytes("16D5A1066A9F4D1E88064A40B786A806")));
    r.put("bleTagKey", new SpnxReaderMfConfigBytesValue(Tools.hexStringToBytes("4804E65B827E4E2A8DEFAE254E33AA7B")));
    // The same -45 that createBleConfig uses as its fallback distance.
    r.put("bleTagRssi", new SpnxReaderMfConfigByteValue((byte) -45));
    r.put("bleTagPolicy", new SpnxReaderMfConfigByteValue((byte) 0));
    return r;
  }

  private static SpnxReaderMfConfig defaultEmMarineConfig() {
    SpnxReaderMfConfig r = new SpnxReaderMfConfig();
    r.put("emmEnabled", new SpnxReaderMfConfigByteValue((byte) 1));
    return r;
  }

  private static SpnxReaderMfConfig defaultEmvConfig() {
    SpnxReaderMfConfig r = new SpnxReaderMfConfig();
    // EMV PAN reading stays off by default, with both flag and mode 0.
    r.put("emvPanEnabled", new SpnxReaderMfConfigByteValue((byte) 0));
    r.put("emvPanMode", new SpnxReaderMfConfigByteValue((byte) 0));
    r.put("emvPanWiegand", new SpnxReaderMfConfigByteValue((byte) (8*WiegandMode.W26.getByteCount() + 2)));
    return r;
  }

  private static SpnxReaderMfConfig defaultHIDProxIIConfig() {
    SpnxReaderMfConfig r = new SpnxReaderMfConfig();
    // HID reading is on by default, with no fixed facility code.
    r.put("hidEnabled", new SpnxReaderMfConfigByteValue((byte) 1));
    return r;
  }

}
