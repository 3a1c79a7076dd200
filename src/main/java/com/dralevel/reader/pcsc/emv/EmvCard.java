/*
 * Detects an EMV contactless card and turns its PAN into key data. test selects the PPSE and
 * collects the AIDs listed there; getKeyDataFromMemory then calls getPan, which tries each AID in
 * turn: it selects the application, looks for the PAN or Track 2 data in the returned FCI, and
 * otherwise issues GET PROCESSING OPTIONS and follows the returned AFL with record reads. Card I/O
 * goes through Response, which splits off the two-byte status word, and any status but 9000 counts
 * as failure. The found PAN is then converted according to the ENCODING parameter into a digest,
 * an FF3-encrypted Wiegand value or a truncated HMAC.
 */
package com.dralevel.reader.pcsc.emv;

import com.zennenia.tc.platform.spnxsmartcard.SpnxCard;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCardException;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCardTerminal;
import com.zennenia.tc.reader.mifare.emv.FF3;
import com.zennenia.tc.tools.PassTools;
import com.dralevel.reader.ReaderParams;
import com.dralevel.reader.Tracer;
import com.dralevel.reader.pcsc.DescribedPcscException;
import com.dralevel.reader.pcsc.PcscCard;
import com.dralevel.reader.pcsc.PcscDataMode;
import com.dralevel.reader.pcsc.PcscException;
import com.dralevel.reader.pcsc.Tools;
import com.dralevel.reader.pcsc.WiegandMode;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * EMV card: reads the PAN via the PPSE applications and turns it into key data
 * (hashed, FF3 encrypted or HMAC based, depending on the ENCODING parameter).
 */
public class EmvCard extends PcscCard {

    /**
     * AIDs from the PPSE directory in the order they appeared; the list can be empty, in which
     * case getPan finds nothing.
     */
    private final List<byte[]> aidList;

    /**
     * Returns EMV card detected at this terminal, or null if disabled or not an EMV card.
     */
    public static EmvCard test(ReaderParams readerParams, SpnxCardTerminal terminal, SpnxCard card) throws SpnxCardException, InterruptedException {
        // An ENABLED value of 0 turns detection off, so no command is sent to the card at all.
        if (readerParams.getInt("", "ENABLED") == 0) {
            return null;
        }

        // A card whose PPSE selection fails is reconnected with RESET_CARD in exclusive mode and
        // reported as not EMV; an SpnxCardException from that reconnect is thrown to the caller
        // instead of returning null. An EmvCard is still built when PPSE succeeds but lists no
        // AIDs.
        try {
            return new EmvCard(terminal, card, selectPpse(card), readerParams);
        } catch (PcscException ignored) {
        }

        // reset card on fail
        card.reconnect(SpnxCard.SpnxCardDisposition.RESET_CARD, SpnxCardTerminal.SpnxCardSharing.EXCLUSIVE, 5000);
        return null;
    }
    
    private EmvCard(SpnxCardTerminal terminal, SpnxCard card, List<byte[]> aidList, ReaderParams readerParams) {
        super(terminal, card, readerParams);
        this.aidList = aidList;
    }

    @Override
    protected PcscDataMode getDataMode() {
        return PcscDataMode.MEMORY;
    }

    /**
     * Tries the AIDs in order and returns the first non-null result; the stream is lazy, so once
     * one yields a PAN the later applications are never selected. Returns null when none do.
     */
    public byte[] getPan() throws PcscException {
        return aidList.stream()
                .map(this::processAid)
                .filter(Objects::nonNull)
                .findFirst().orElse(null);
    }

    /**
     * Returns the encoded PAN of this card as key data.
     */
    @Override
    protected byte[] getKeyDataFromMemory() throws PcscException {
        // Errors are wrapped twice: the inner catch turns PcscException and the crypto exceptions
        // into a PcscException, which the outer catch wraps with the GetKeyDataFromMemory message,
        // so FailedToGetPan also arrives wrapped. Runtime exceptions, such as a
        // NumberFormatException from BigInteger, are not caught here.
        try {
            try{

                byte[] pan = getPan();

                // Null means no AID produced a PAN; an empty array is rejected the same way.
                if (pan == null || pan.length == 0) {
                    throw new DescribedPcscException("Mifare.EMV.Error.FailedToGetPan");
                }

                //encryption of PAN
                return encryptPan(pan);
            }catch (PcscException | NoSuchAlgorithmException | InvalidKeyException e){
                throw new PcscException(e);
            }
        } catch (PcscException e) {
            throw new DescribedPcscException("Mifare.EMV.Error.GetKeyDataFromMemory", e);
        }
    }

    /**
     * The encoding comes from the ENCODING parameter through EncryptionType.fromInt, so MD5 and
     * any unrecognised number both reach the final branch.
     */
    private byte[] encryptPan(byte[] pan) throws NoSuchAlgorithmException, InvalidKeyException {
        int encoding = readerParams.getInt("", "ENCODING");
        EncryptionType encryptionType = EncryptionType.fromInt(encoding);

        if (encryptionType == EncryptionType.FF3) {
            String key = PassTools.dc(readerParams.getString("", "FF3_KEY"));
            if (key == null || !key.matches("")) {
                // missing or malformed key - fall back to the plain hash of the PAN
                return MessageDigest.getInstance("").digest(pan);
            }

            // FF3 is applied to the Wiegand-sized number derived from the PAN, not to the raw PAN
            // bytes, with the key converted from hex to bytes.
            byte[] wiegand = generateWiegandFromPan(readerParams, pan);

            return FF3.encrypt(wiegand, Tools.hexStringToBytes(key));
        } else if (encryptionType == EncryptionType.SHA_1 || encryptionType == EncryptionType.SHA_256) {
            return encryptPanWithSHA(readerParams, pan, encryptionType);
        } else {
            return MessageDigest.getInstance("").digest(pan);
        }
    }

    /**
     * Reads the PAN's BCD digits as a decimal number after turning F padding nibbles into 0.
     * Example: a hex string 12345F becomes 123450, which BigInteger parses as 123450 and
     * toByteArray returns as 01 E2 3A; these bytes go to Tools.getLSBits with the Wiegand mode's
     * byte count times eight bits and are then byte-reversed. Any non-digit left in the string
     * makes the BigInteger constructor throw NumberFormatException.
     */
    private static byte [] generateWiegandFromPan(ReaderParams readerParams, byte[] pan){
        String hexString = Tools.bytesToHexString(pan);
        hexString = hexString.replace('F', '0');

        BigInteger bigInteger = new BigInteger(hexString);
        byte[] byteArray = bigInteger.toByteArray();

        // A null from fromName, for an unknown or missing WIEGAND/MODE, falls back to W26.
        WiegandMode wiegand = WiegandMode.fromName(readerParams.getString("WIEGAND", "MODE"));
        if (wiegand == null) {
            wiegand = WiegandMode.W26;
        }

        byteArray = Tools.getLSBits(byteArray, wiegand.getByteCount() * 8);

        byteArray = Tools.reverseBytes(byteArray);
        return byteArray;
    }

    /**
     * Computes an HMAC over the PAN's hex string encoded as UTF-8 text, not over the raw PAN
     * bytes, then shifts it left by the configured offset and keeps the first byteCount bytes of
     * the selected Wiegand mode.
     */
    private static byte[] encryptPanWithSHA(ReaderParams readerParams, byte[] pan, EncryptionType encryptionType)throws NoSuchAlgorithmException, InvalidKeyException {
        String hexString = Tools.bytesToHexString(pan);
        hexString = hexString.replace("", "");

        String dbKey = encryptionType.equals(EncryptionType.SHA_1) ? SHA1_DB_KEY : SHA256_DB_KEY;
        String key = PassTools.dc(readerParams.getString("", dbKey));
        if (key == null || key.isEmpty()) {
            key = "00";
        }

        String reg = "";
        if (!key.matches(reg)) {
            return MessageDigest.getInstance("").digest(pan);
        }

        // The same SHA_1 test picks the key parameter, the HMAC algorithm and the offset
        // parameter, so the three always match.
        String algorithm = encryptionType.equals(EncryptionType.SHA_1) ? hmacAlgorithmSHA1 : hmacAlgorithmSHA256;
        SecretKeySpec secretKey = new SecretKeySpec(Tools.hexStringToBytes(key), algorithm);
        Mac mac = Mac.getInstance(algorithm);
        mac.init(secretKey);

        // HmacSHA1 yields 20 bytes and HmacSHA256 yields 32.
        byte[] encryptedPan = mac.doFinal(hexString.getBytes(StandardCharsets.UTF_8));

        WiegandMode wiegand = WiegandMode.fromName(readerParams.getString("WIEGAND", "MODE"));

        if (wiegand == null) {
            wiegand = WiegandMode.W26;
        }

        // SHA1_OFFSET or SHA256_OFFSET gives the shift count passed to Tools.leftShiftUnsigned
        // before truncation.
        int offset = readerParams.getInt("", encryptionType.equals(EncryptionType.SHA_1) ? SHA1_OFFSET : SHA256_OFFSET);

        encryptedPan = Tools.leftShiftUnsigned(encryptedPan, offset);

        byte[] result = new byte[wiegand.getByteCount()];
        // System.arraycopy throws IndexOutOfBoundsException if the shifted array is shorter than
        // the mode's byte count.
        System.arraycopy(encryptedPan, 0, result, 0, wiegand.getByteCount());

        return result;
    }


    /**
     * HMAC algorithm names, plus the reader parameter names that hold each SHA variant's key and
     * offset.
     */
    private static final String hmacAlgorithmSHA1 = "HmacSHA1";
    private static final String hmacAlgorithmSHA256 = "HmacSHA256";
    private static final String SHA1_DB_KEY = "SHA1_KEY";
    private static final String SHA256_DB_KEY = "SHA256_KEY";
    private static final String SHA1_OFFSET = "SHA1_OFFSET";
    private static final String SHA256_OFFSET = "SHA256_OFFSET";
    /**
     * PAN resolution for specific AID
     */
    private byte[] processAid(byte[] aid) {
        // Walks the SELECT response through 6F (FCI) and then A5 (proprietary template) and checks
        // each child: BF61 is searched for tag 5A, BF62 for Track 2, and 9F38 (the PDOL) triggers
        // GET PROCESSING OPTIONS with that PDOL. The first non-empty result wins; if none, GPO is
        // sent with no PDOL. Any PcscException or runtime failure, including TLV decode errors and
        // a GPO error on the 9F38 path, ends here with a trace and null, skipping the no-PDOL
        // retry, so getPan moves to the next AID.
        try {

            return tlvStream(selectApplication(aid), Tlv.DecodeMode.NORMAL)
                    .filter(t -> t.tag() == 0x6F)
                    .flatMap(t -> tlvStream(t.value(), Tlv.DecodeMode.NORMAL))
                    .filter(t -> t.tag() == 0xA5)
                    .flatMap(t -> tlvStream(t.value(), Tlv.DecodeMode.NORMAL))
                    .map(t -> {
                        if (t.tag() == 0xBF61) {
                            return findAndProcessPan(t.value());
                        } else if (t.tag() == 0xBF62) {
                            return findAndProcessTrack2(t.value());
                        } else if (t.tag() == 0x9F38) {
                            return processPdol(t.value());
                        } else {
                            return null;
                        }
                    })
                    .filter(r -> r != null && r.length > 0)
                    .findFirst().orElseGet(
                            () -> processPdol(null) // process pdol with no value if pan was not found
                    );

        } catch (PcscException | RuntimeException e) {
            Tracer.trace(e);
            return null;
        }
    }


    /**
     * PAN resolution via GPO command with the given PDOL.
     */
    private byte[] processPdol(byte[] pdol) {
        // Sends GET PROCESSING OPTIONS and inspects the reply: a 77 template is searched for Track
        // 2 and then for an AFL, while a format-1 80 reply has its first two bytes (the
        // Application Interchange Profile) dropped and the rest followed as the AFL. Returns null
        // when no branch yields a non-empty PAN; a failed command propagates as RuntimeException.
        return tlvStream(getProcessingOptions(pdol), Tlv.DecodeMode.NORMAL)
                .map(t -> {
                    if (t.tag() == 0x77) {
                        byte[] r = findAndProcessTrack2(t.value());
                        if (r != null && r.length > 0) {
                            return r;
                        } else {
                            // try resolve AFL
                            r = findAndProcessAfl(t.value());
                            return r;
                        }
                    } else if (t.tag() == 0x80) {
                        byte[] bytes = t.value();
                        // Fewer than two bytes cannot hold the AIP; with exactly two the AFL is
                        // empty and processAfl returns null.
                        if (bytes.length < 2) {
                            return null;
                        }

                        return processAfl(Arrays.copyOfRange(bytes, 2, bytes.length));
                    } else {
                        return null;
                    }
                }).filter(r -> r != null && r.length > 0)
                .findFirst().orElse(null);
    }


    /**
     * Search Track 2 data (tags 57 and 9F6B) and process if found.
     */
    private static byte[] findAndProcessTrack2(byte[] bytes) {
        // Scans only the direct children of the given template for tag 57 (Track 2 Equivalent
        // Data) or 9F6B and returns the PAN part of the first one that contains a separator;
        // decode errors give null.
        try {
            Optional<byte[]> pan = Tlv.decode(bytes, Tlv.DecodeMode.NORMAL).stream()
                    .filter(t -> t.tag() == 0x57 || t.tag() == 0x9F6B)
                    .map(t -> processTrack2(t.value()))
                    .filter(r -> r != null && r.length > 0)
                    .findFirst();

            if (!pan.isPresent()) {
                return null;
            }

            return pan.get();
        } catch (Tlv.UnderflowError | Tlv.TlvError e) {
            Tracer.trace(e);
            return null;
        }
    }

    /**
     * Track2 processing
     */
    private static byte[] processTrack2(byte[] bytes) {
        // Track 2 holds the PAN as BCD digits ending at a D separator nibble. Example: 54 13 33 D2
        // stops at the fourth byte because its high nibble is D and returns 54 13 33, while 54 13
        // 3D returns 54 13 30, keeping the last digit and clearing the separator nibble. Data with
        // no separator gives null.
        for (int i = 0; i < bytes.length; i++) {
            if ((bytes[i] & (byte) 0xF0) == (byte) 0xD0) { // high nibble is separator, so pan is ended
                return Arrays.copyOf(bytes, i);
            } else if ((bytes[i] & 0x0F) == 0x0D) {// low nibble is separator, so pan is ended
                byte [] r = Arrays.copyOf(bytes, i + 1);
                r[r.length - 1] &= 0xF0; //clear separator nibble
                return r;
            }
        }

        return null;
    }

    /**
     * Search AFL and process if found.
     */
    private byte[] findAndProcessAfl(byte[] bytes) {
        // Looks for an AFL (tag 94) among the template's children and follows the first one that
        // yields a PAN; decode errors give null.
        try {
            Optional<byte[]> pan = Tlv.decode(bytes, Tlv.DecodeMode.NORMAL).stream()
                    .filter(t -> t.tag() == 0x94)
                    .map(t -> processAfl(t.value()))
                    .filter(r -> r != null && r.length > 0)
                    .findFirst();

            if (!pan.isPresent()) {
                return null;
            }

            return pan.get();
        } catch (Tlv.UnderflowError | Tlv.TlvError e) {
            Tracer.trace(e);
            return null;
        }
    }

    /**
     * AFL processing.
     */
    private byte[] processAfl(byte[] bytes) {
        // Each AFL entry is four bytes: an SFI byte, first record, last record, and a fourth byte
        // that is skipped. Records are read in ascending order from first to last, compared
        // unsigned, and each record's 70 template is searched for tag 5A first, then Track 2.
        // Example: entry 08 01 03 00 reads records 1, 2 and 3. A record that fails to read or
        // decode is traced and skipped, trailing bytes fewer than four are ignored, and first
        // greater than last reads nothing.
        ByteBuffer buffer = ByteBuffer.wrap(bytes);

        while (buffer.remaining() >= 4) {
            byte sfi = buffer.get();
            byte first = buffer.get();
            byte last = buffer.get();
            buffer.get();
            for (int i = first & 0xFF; i <= (last & 0xFF); ++i) {
                try {
                    Optional<byte[]> pan = Tlv.decode(readRecord(sfi, (byte) i), Tlv.DecodeMode.NORMAL).stream()
                            .filter(t -> t.tag() == 0x70)
                            .map(t -> {
                                byte[] r = findAndProcessPan(t.value());
                                if (r != null && r.length > 0) {
                                    return r;
                                }
                                r = findAndProcessTrack2(t.value());
                                return r;
                            })
                            .filter(r -> r != null && r.length > 0)
                            .findFirst();
                    if (!pan.isPresent()) {
                        continue;
                    }

                    return pan.get();
                } catch (PcscException | Tlv.UnderflowError | Tlv.TlvError e) {
                    Tracer.trace(e);
                }
            }
        }

        return null;
    }

    /**
     * PAN obtaining from field with tag 5A
     */
    private static byte[] findAndProcessPan(byte[] bytes) {
        // Returns the value of the first direct child tagged 5A (Application PAN) unchanged, even
        // if it is empty, because callers filter out empty results; decode errors give null.
        try {
            Optional<byte[]> pan = Tlv.decode(bytes, Tlv.DecodeMode.NORMAL).stream()
                    .filter(t -> t.tag() == 0x5A)
                    .map(Tlv::value)
                    .findFirst();
            if (!pan.isPresent()) {
                return null;
            }
            return pan.get();
        } catch (Tlv.UnderflowError | Tlv.TlvError e) {
            Tracer.trace(e);
            return null;
        }
    }

    /**
     * Command to select PPSE (Proximity Payment System Environment)
     */
    public static byte[] selectPpseCommand() {
        return new byte[]{};
    }


    private static List<byte[]> selectPpse(SpnxCard card) throws PcscException {
        // Transmits straight on the card rather than through transfer, because this static method
        // runs before any EmvCard exists. A non-9000 or too-short reply, a TLV decode error and a
        // transmit SpnxCardException all end as the SelectPpse message.
        try {


            Response response = Response.fromRawResponse(
                    card.transmit(selectPpseCommand())
            );

            if (response == null || response.code != 0x9000) {
                throw new DescribedPcscException("Mifare.EMV.Error.UnexpectedCode");
            }

            // AIDs are found along the tag path 6F -> A5 -> BF0C -> 61 -> 4F

            try {
                // Wraps decode errors so the function can be used in flatMap; the catch of
                // Exception below turns them back into PcscException.
                Function<byte[], Stream<Tlv>> decodeTlv = v -> {
                    try {
                        return Tlv.decode(v, Tlv.DecodeMode.NORMAL).stream();
                    } catch (Tlv.UnderflowError | Tlv.TlvError decodeError) {
                        throw new RuntimeException(decodeError);
                    }
                };

                List<byte[]> values;
                // Each level is decoded from every value kept at the previous level, so repeated
                // templates are all followed, not just the first.
                values = decodeTlv.apply(response.data)
                        .filter(t -> t.tag() == 0x6F)
                        .map(Tlv::value).collect(Collectors.toList());

                values = values.stream()
                        .flatMap(decodeTlv)
                        .filter(t -> t.tag() == 0xA5)
                        .map(Tlv::value).collect(Collectors.toList());

                values = values.stream()
                        .flatMap(decodeTlv)
                        .filter(t -> t.tag() == 0xBF0C)
                        .map(Tlv::value).collect(Collectors.toList());

                // Every 61 directory entry contributes its 4F values, so a card listing several
                // applications yields several AIDs in directory order.
                values = values.stream()
                        .flatMap(decodeTlv)
                        .filter(t -> t.tag() == 0x61)
                        .map(Tlv::value).collect(Collectors.toList());

                return values.stream()
                                .flatMap(decodeTlv)
                        .filter(t -> t.tag() == 0x4F)
                                .map(Tlv::value).collect(Collectors.toList());
            } catch (Exception e) {
                throw new PcscException(e);
            }
        } catch (PcscException e) {
            throw new DescribedPcscException("Mifare.EMV.Error.SelectPpse", e);
        } catch (SpnxCardException e) {
            Tracer.trace("got SCard exception.", e);
            throw new DescribedPcscException("Mifare.EMV.Error.SelectPpse");
        }
    }

    /**
     *  Command to select application with given AID.
     */
    public static byte[] selectApplicationCommand(byte[] aid) {
        // Builds SELECT by name: 00 A4 04 00, then Lc set to the AID length, the AID, and Le 00.
        // Example: a 7-byte AID gives a 13-byte command. The length is cast to a byte, so it is
        // only meaningful for AIDs up to 255 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(6 + aid.length);

        buffer.put((byte) 0).put((byte) 0xA4).put((byte) 4).put((byte) 0);
        buffer.put((byte) aid.length).put(aid);
        buffer.put((byte) 0);
        return buffer.array();
    }

    private byte[] selectApplication(byte[] aid) throws PcscException {
        try {
            // Any status other than 9000 counts as failure, and every error is rewrapped with the
            // SelectApplication message, which processAid traces before returning null.
            Response response = transfer(selectApplicationCommand(aid));

            if (response.code != 0x9000) {
                throw new DescribedPcscException("Mifare.EMV.Error.UnexpectedCode");
            }

            return response.data;
        } catch (PcscException e) {
            throw new DescribedPcscException("Mifare.EMV.Error.SelectApplication", e);
        }

    }

    /**
     *  Command to get GPO (Get Processing Options)
     */
    public static byte[] getProcessingOptionsCommand(byte[] pdol) throws Tlv.TlvError, Tlv.UnderflowError {
        // Builds GET PROCESSING OPTIONS, 80 A8 00 00, with a command template 83 holding the PDOL
        // data. The PDOL decode mode yields tag and length entries; each tag gets its pdolMap
        // value, zero-padded or cut to the requested length, and unlisted tags get zeros. Example:
        // a PDOL asking for 9F66 (4 bytes) and 9F02 (6 bytes) gives 10 data bytes and the command
        // 80 A8 00 00 0C 83 0A, the data, then 00. More than 1024 data bytes overflows pdolBuffer.
        ByteBuffer pdolBuffer = ByteBuffer.allocate(1024);
        ByteBuffer buffer;

        if (pdol != null) {

            Tlv.decode(pdol, Tlv.DecodeMode.PDOL).forEach(t ->
                    pdolBuffer.put(Arrays.copyOf(pdolMap.getOrDefault(t.tag(), new byte[t.length()]), t.length()))
            );
            // flip switches the buffer to reading, so remaining() is the number of data bytes
            // written.
            pdolBuffer.flip();

            buffer = ByteBuffer.allocate(8 + pdolBuffer.remaining());

            buffer.put((byte) 0x80).put((byte) 0xA8).put((byte) 0).put((byte) 0)
                    .put((byte) (2 + pdolBuffer.remaining()))
                    .put((byte) 0x83).put((byte) pdolBuffer.remaining());
            buffer.put(pdolBuffer).put((byte) 0).flip();

        } else {
            // With no PDOL the 83 template is empty, and this 7-byte command has no trailing Le
            // byte.
            buffer = ByteBuffer.allocate(7);
            buffer.put((byte) 0x80).put((byte) 0xA8).put((byte) 0).put((byte) 0)
                    .put((byte) (2)).put((byte) 0x83).put((byte) 0)
                    .flip();

        }


        byte[] request = new byte[buffer.remaining()];
        buffer.get(request);
        return request;

    }

    /**
     * Every failure, including a non-9000 status and PDOL decode errors, leaves as
     * RuntimeException so it can escape the stream lambdas in processPdol and processAid.
     */
    private byte[] getProcessingOptions(byte[] pdol) throws RuntimeException {
        try {
            Response response = transfer(getProcessingOptionsCommand(pdol));

            if (response.code != 0x9000) {
                throw new DescribedPcscException("Mifare.EMV.Error.UnexpectedCode");
            }

            return response.data;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reading record
     */
    private byte[] readRecord(byte sfi, byte i) throws PcscException {
        try {
            byte[] request = new byte[]{};

            request [2] = i;
            request [3] = (byte)(sfi | 4);

            Response response = transfer(request);

            if (response.code != 0x9000) {
                throw new DescribedPcscException("Mifare.EMV.Error.UnexpectedCode");
            }

            return response.data;
        } catch (PcscException e) {
            throw new PcscException(e);
        }
    }

    /**
     * Sends through the base class request and parses the reply; a reply shorter than two bytes
     * becomes NoResponse, and any PcscException, that one included, is replaced by the Transfer
     * message.
     */
    private Response transfer(byte[] command) throws PcscException {
        try {

            Response response = Response.fromRawResponse(
                    request(command)
            );

            if (response == null) {
                throw new DescribedPcscException("Mifare.EMV.Error.NoResponse");
            }

            return response;
        } catch (PcscException e) {
            throw new DescribedPcscException("Mifare.EMV.Error.Transfer");
        }


    }

    /**
     * Splits a raw APDU reply into data and the trailing two-byte status word, read as an unsigned
     * big-endian value; a reply ending 90 00 gives code 0x9000, and a reply of exactly two bytes
     * gives empty data.
     */
    private static class Response {
        final byte[] data;
        final int code;

        public static Response fromRawResponse(byte[] response) {
            // Too short to hold a status word; both selectPpse and transfer treat null as failure.
            if (response.length < 2) {
                return null;
            }

            ByteBuffer buffer = ByteBuffer.wrap(response);
            byte[] data = new byte[response.length - 2];
            buffer.get(data);
            int code = buffer.getShort() & 0x0000FFFF;

            return new Response(data, code);
        }

        private Response(byte[] data, int code) {
            this.data = data;
            this.code = code;
        }
    }

    /**
     * Values supplied for tags a PDOL requests in getProcessingOptionsCommand; the map is filled
     * once in the static block and never changed afterwards.
     */
    private static final Map<Integer, byte[]> pdolMap = new HashMap<>();
    static {
        pdolMap.put(0x95, new byte[]{}); // Terminal Verification Results
        pdolMap.put(0x9A, new byte[]{}); // Transaction Date
        pdolMap.put(0x9C, new byte[]{}); // Transaction Type
        pdolMap.put(0x5F2A, new byte[]{}); // Transaction Currency Code
        pdolMap.put(0x9F01, new byte[]{}); // Acquirer Identifier
        pdolMap.put(0x9F02, new byte[]{}); // Amount, Authorized (Numeric)
        pdolMap.put(0x9F03, new byte[]{}); // Amount, Other (Numeric)
        pdolMap.put(0x9F09, new byte[]{}); // Application Version Number
        pdolMap.put(0x9F15, new byte[]{}); // Merchant Category Code
        pdolMap.put(0x9F16, new byte[]{}); // Merchant Identifier
        pdolMap.put(0x9F1A, new byte[]{}); // Terminal Country Code
        pdolMap.put(0x9F1C, new byte[]{}); // Terminal Identification
        pdolMap.put(0x9F1D, new byte[]{}); // Terminal Risk Management Data
        pdolMap.put(0x9F1E, new byte[]{}); // Interface Device (IFD) Serial Number
        pdolMap.put(0x9F33, new byte[]{}); // Terminal Capabilities
        pdolMap.put(0x9F35, new byte[]{}); // Terminal Type
        pdolMap.put(0x9F37, new byte[]{}); // Unpredictable Number
        pdolMap.put(0x9F39, new byte[]{}); // Point-of-Service (POS) Entry Mode
        pdolMap.put(0x9F4E, new byte[]{}); // Merchant Name and Location
        pdolMap.put(0x9F66, new byte[]{}); // Terminal Transaction Qualifiers
        pdolMap.put(0x9F7E, new byte[]{});
    }

    /**
     * Turns checked TLV decode errors into RuntimeException so decoding can sit inside stream
     * lambdas; processAid catches these.
     */
    private static Stream<Tlv> tlvStream(byte[] data, Tlv.DecodeMode decodeMode) {
        try {
            return Tlv.decode(data, decodeMode).stream();
        } catch (Tlv.TlvError | Tlv.UnderflowError ex) {
            throw new RuntimeException(ex);
        }


    }
}
