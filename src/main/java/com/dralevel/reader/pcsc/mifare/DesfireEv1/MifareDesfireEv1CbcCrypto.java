/*
 * Wraps one DESFire EV1 session key in a CBC cipher whose IV carries over between calls, and
 * computes 8-byte CMACs with the same key. create picks DESede or AES from the key type, widens a
 * 16-byte DES key to 24 bytes and starts with a zero IV one block long. encrypt and decrypt accept
 * only whole blocks and store the last ciphertext block as the next IV. Every encrypt, decrypt and
 * cmac call therefore advances one shared chain. The CMAC subkeys are derived the first time cmac
 * runs and are cached after that.
 */
package com.dralevel.reader.pcsc.mifare.DesfireEv1;

import com.dralevel.reader.Tracer;
import com.dralevel.reader.pcsc.PcscException;
import com.dralevel.reader.pcsc.Tools;

import java.util.Arrays;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class MifareDesfireEv1CbcCrypto {
    /**
     * Length of the MAC that cmac returns: the first 8 bytes of the final CBC block, for both DES
     * (8-byte blocks) and AES (16-byte blocks).
     */
    public static final int CMAC_SIZE = 8;
    private static final byte[] DES_CMAC_R = new byte[8];
    private static final byte[] AES_CMAC_R = new byte[16];
    private static final String DES_ALGORITHM = "DESede";
    private static final String AES_ALGORITHM = "AES";
    private static final String DES_TRANSFORMATION = "DESede/CBC/NoPadding";
    private static final String AES_TRANSFORMATION = "AES/CBC/NoPadding";

    static {
        // Each constant is XORed into a subkey after its left shift when the bit shifted out was
        // set; its length must equal the block size, which is 8 for DESede and 16 for AES.
        DES_CMAC_R[7] = 0x1B;
        AES_CMAC_R[15] = (byte) 0x87;
    }

    private final Cipher cipher;
    private final SecretKey key;
    /**
     * Chaining IV, one block long; after every successful encrypt or decrypt it holds the last
     * ciphertext block.
     */
    private byte[] iv;
    /**
     * CMAC subkeys K1 and K2, null until the first cmac call; once derived they are not
     * recomputed, which matches the key being final.
     */
    private byte[] cmacKey1;
    private byte[] cmacKey2;

    private MifareDesfireEv1CbcCrypto(Cipher cipher, SecretKey key, byte[] iv) {
        this.cipher = cipher;
        this.key = key;
        this.iv = iv;
    }

    /**
     * Builds the crypto object for a session key; an unknown key type, or a failure in getInstance
     * or SecretKeySpec, is thrown as PcscException carrying the exception text.
     */
    public static MifareDesfireEv1CbcCrypto create(MifareDesfireEv1Key k) throws PcscException {
        Tracer.trace("called. k=[" + k.toString() + "]");

        String algorithm;
        byte[] keyBytes;

        MifareDesfireEv1KeyType keyType = k.getKeyType();

        String transformation;

        if (keyType == MifareDesfireEv1KeyType.DES) {
            algorithm = DES_ALGORITHM;
            transformation = DES_TRANSFORMATION;
            keyBytes = k.getKeyBytes();
            // expand a two-key 3DES key to the K1|K2|K1 form
            if (keyBytes.length == MifareDesfireEv1KeyType.DES_KEY_SIZE_16) {
                byte[] tmp = new byte[MifareDesfireEv1KeyType.DES_KEY_SIZE_24];
                System.arraycopy(keyBytes, 0, tmp, 0, MifareDesfireEv1KeyType.DES_KEY_SIZE_16);
                // Copies 24 - 16 = 8 bytes from offset 0, so the first 8-byte DES key appears
                // again in bytes 16..23; a 24-byte key is left as it is.
                System.arraycopy(keyBytes, 0, tmp, MifareDesfireEv1KeyType.DES_KEY_SIZE_16, MifareDesfireEv1KeyType.DES_KEY_SIZE_24 - MifareDesfireEv1KeyType.DES_KEY_SIZE_16);
                keyBytes = tmp;
            }

        } else if (keyType == MifareDesfireEv1KeyType.AES) {
            algorithm = AES_ALGORITHM;
            transformation = AES_TRANSFORMATION;
            keyBytes = k.getKeyBytes();
        } else {
            Tracer.trace("going to throw exception due to unreachable state (unknown key type)");
            throw new PcscException("unknown key type");
        }

        Cipher cipher;
        SecretKey key;
        try {
            cipher = Cipher.getInstance(transformation);
            key = new SecretKeySpec(keyBytes, algorithm);
        } catch (Exception ex) {
            throw new PcscException(ex.toString());
        }

        // DESede reports 8 and AES 16; this size sets the IV length here and the block checks in
        // encrypt, decrypt and cmac.
        int blockSize = cipher.getBlockSize();
        if (blockSize == 0) {
            Tracer.trace("going to throw exception due to unreachable state (block size = 0)");
            throw new PcscException("block size = 0");
        }

        // A new object starts its chain from a zero IV.
        byte[] iv = new byte[blockSize];

        return new MifareDesfireEv1CbcCrypto(cipher, key, iv);
    }

    public static byte[] getCrc32(byte[] bytes) {
        CRC32 crc32 = new CRC32();
        crc32.update(bytes);
        long l = crc32.getValue();
        // little-endian CRC32 without the final inversion
        byte[] r = new byte[4];
        // XOR with 0xFF undoes, byte by byte, the final one's complement that java.util.zip.CRC32
        // applies; r[0] receives the lowest byte.
        r[3] = (byte) ((l >>> 24 & 0xFF) ^ 0xFF);
        r[2] = (byte) ((l >>> 16 & 0xFF) ^ 0xFF);
        r[1] = (byte) ((l >>> 8 & 0xFF) ^ 0xFF);
        r[0] = (byte) (((l & 0xFF)) ^ 0xFF);
        return r;
    }

    /**
     * Input that is empty or not a multiple of the block size is rejected before the cipher is
     * used, so the IV stays unchanged.
     */
    public byte[] decrypt(byte[] bytes) throws PcscException {
        Tracer.trace("called. bytes=[" + Tools.bytesToHexString(bytes) + "]. iv=[" + Tools.bytesToHexString(this.iv) + "]");

        int length = bytes.length;
        if (length == 0)
            throw new PcscException("empty bytes");

        int blockSize = cipher.getBlockSize();
        if (blockSize == 0) {
            Tracer.trace("going to throw exception due to unreachable state (block size = 0)");
            throw new PcscException("block size = 0");
        }

        if (length % blockSize != 0)
            throw new PcscException("wrong padded bytes");

        byte[] r;

        try {
            // The Cipher is re-initialised on every call because encrypt and generateCmacSubkeys
            // also init it, and each mode needs the current IV.
            cipher.init(Cipher.DECRYPT_MODE, this.key, new IvParameterSpec(this.iv));
            r = cipher.doFinal(bytes);
            // The next IV is the last block of the input ciphertext; for 32 AES bytes that is
            // bytes 16..31. If the cipher throws, the IV keeps its old value.
            this.iv = Arrays.copyOfRange(bytes, length - blockSize, length);
        } catch (Exception ex) {
            Tracer.trace(ex);
            throw new PcscException(ex.toString());
        }

        Tracer.trace("r=[" + Tools.bytesToHexString(r)+ "]. iv=[" + Tools.bytesToHexString(this.iv) + "]");

        return r;
    }

    public byte[] encrypt(byte[] bytes) throws PcscException {
        Tracer.trace("called. bytes=[" + Tools.bytesToHexString(bytes) + "]. iv=[" + Tools.bytesToHexString(this.iv) + "]");

        int length = bytes.length;
        if (length == 0)
            throw new PcscException("empty bytes");


        int blockSize = cipher.getBlockSize();
        if (blockSize == 0) {
            Tracer.trace("going to throw exception due to unreachable state (block size = 0)");
            throw new PcscException("block size = 0");
        }

        if (length % blockSize != 0)
            throw new PcscException("wrong padded bytes");

        byte[] r;

        try {
            // The same length rules as in decrypt apply; the current IV continues the chain left
            // by the previous encrypt, decrypt or cmac call.
            cipher.init(Cipher.ENCRYPT_MODE, this.key, new IvParameterSpec(this.iv));
            r = cipher.doFinal(bytes);
            // The last output block becomes the next IV, so two 16-byte AES calls give the same
            // output as one 32-byte call.
            this.iv = Arrays.copyOfRange(r, length - blockSize, length);
        } catch (Exception ex) {
            Tracer.trace(ex);
            throw new PcscException(ex.toString());
        }

        Tracer.trace("r=[" + Tools.bytesToHexString(r)+ "]. iv=[" + Tools.bytesToHexString(this.iv) + "]");

        return r;
    }

    /**
     * Feeds the blocks through encrypt, so the MAC starts from the current session IV instead of a
     * zero IV and leaves the IV at the final MAC block.
     */
    byte[] cmac(byte[] bytes) throws PcscException {
        Tracer.trace("called. data=[" + Tools.bytesToHexString(bytes) + "]");

        if (cmacKey1 == null || cmacKey2 == null) {
            Tracer.trace("going to generate CMAC subkeys");
            generateCmacSubkeys();
        }

        byte[] r;

        int blockSize = cipher.getBlockSize();
        if (blockSize == 0) {
            Tracer.trace("going to throw exception due to unreachable state (block size = 0)");
            throw new PcscException("block size = 0");
        }

        // The block count rounds up, and empty or null input counts as one block; 17 bytes with
        // AES gives 17/16 = 1, plus 1 for the remainder, so n = 2.
        int n = bytes == null || bytes.length == 0 ? 1 : (bytes.length / blockSize + (bytes.length % blockSize == 0 ? 0 : 1));
        Tracer.trace("n=" + n);

        byte[][] m = new byte[n][];

        for (int i = 0; i < n; i++) {
            // Only the last piece can be shorter than a block; the 17-byte case gives pieces of 16
            // and 1 bytes, and empty input gives one empty piece.
            m[i] = bytes == null || bytes.length == 0 ?
                    new byte[0] :
                    Arrays.copyOfRange(bytes, blockSize * (i), Math.min(blockSize * i + blockSize, bytes.length));

            Tracer.trace("M[" + i + "]=[" + Tools.bytesToHexString(m[i]) + "]");
        }

        // A full last block is XORed with K1; a short or empty one is padded with 0x80 and then
        // zeros and XORed with K2, so a 1-byte piece becomes that byte, 0x80 and 14 zeros.
        if (m[n - 1].length == blockSize) {
            m[n - 1] = Tools.xorBytes(m[n - 1], cmacKey1);
            Tracer.trace("M[n-1] xored with K1 = [" + Tools.bytesToHexString(m[n - 1]) + "]");
        }
        else {
            byte[] tmp = new byte[blockSize];

            System.arraycopy(m[n - 1], 0, tmp, 0, m[n - 1].length);

            tmp[m[n - 1].length] = (byte) 0x80;

            Tracer.trace("M[n-1] padded = [" + Tools.bytesToHexString(tmp) + "]");

            m[n - 1] = Tools.xorBytes(tmp, cmacKey2);
            Tracer.trace("M[n-1] xored with K2 = [" + Tools.bytesToHexString(m[n - 1]) + "]");
        }

        // The earlier blocks only advance the IV; their ciphertext is thrown away.
        for (int i = 0; i < n - 1; i++)
            encrypt(m[i]);

        // Cuts the last encrypted block to CMAC_SIZE, which drops 8 of 16 bytes for AES and none
        // for DES.
        r = Arrays.copyOfRange(encrypt(m[n - 1]), 0, MifareDesfireEv1CbcCrypto.CMAC_SIZE);

        Tracer.trace("r=[" + Tools.bytesToHexString(r)+ "]");

        return r;
    }

    /**
     * L is the encryption of a zero block under a zero IV; K1 is L shifted left by one bit and
     * XORed with the constant when L's top bit was set; K2 comes from K1 the same way.
     */
    private void generateCmacSubkeys() throws PcscException {
        Tracer.trace("going to perform CMAC K1 and K2 calculation");
        // Cipher.getAlgorithm returns the transformation string passed to getInstance, which is
        // why it is compared with the transformation constants.
        String algorithm = this.cipher.getAlgorithm();

        int blockSize = cipher.getBlockSize();
        if (blockSize == 0) {
            Tracer.trace("going to throw exception due to unreachable state (block size = 0)");
            throw new PcscException("block size = 0");
        }

        byte[] cmacR;

        if (AES_TRANSFORMATION.equals(algorithm))
            cmacR = AES_CMAC_R;
        else if (DES_TRANSFORMATION.equals(algorithm))
            cmacR = DES_CMAC_R;
        else {
            Tracer.trace("going to throw exception due to unreachable state (unknown algorithm)");
            throw new PcscException("unknown algorithm");
        }

        byte[] L;
        byte msB;

        try {
            // Uses its own zero IV and leaves this.iv alone; encrypt and decrypt re-initialise the
            // shared Cipher afterwards anyway.
            cipher.init(Cipher.ENCRYPT_MODE, this.key, new IvParameterSpec(new byte[blockSize]));
            L = cipher.doFinal(new byte[blockSize]);
            Tracer.trace("L=[" + Tools.bytesToHexString(L)+ "]");

            cmacKey1 = Tools.leftShiftUnsigned(L, 1);
            msB = Tools.getMSBits(L[0], 1);
            if (msB == 1)
                cmacKey1 = Tools.xorBytes(cmacKey1, cmacR);

            Tracer.trace("K1=[" + Tools.bytesToHexString(cmacKey1)+ "]");

            cmacKey2 = Tools.leftShiftUnsigned(cmacKey1, 1);
            msB = Tools.getMSBits(cmacKey1[0], 1);
            if (msB == 1)
                cmacKey2 = Tools.xorBytes(cmacKey2, cmacR);

            Tracer.trace("K2=[" + Tools.bytesToHexString(cmacKey2)+ "]");
        } catch (Exception ex) {
            Tracer.trace(ex);
            throw new PcscException(ex.toString());
        }
    }

    /**
     * 8 for DES keys, 16 for AES keys.
     */
    public int getBlockSize() {
        return cipher.getBlockSize();
    }
}
