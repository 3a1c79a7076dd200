/*
 * Wraps a JCE CBC cipher with no padding, either DESede (two-key or three-key) or AES, and keeps
 * an IV that carries across calls. encrypt stores the last ciphertext block it produced and
 * decrypt stores the last ciphertext block it received, so each call continues the chain of the
 * call before it. create builds an instance from a key with a zero IV one block long. cmac splits
 * and pads the data, XORs the last block with a lazily derived subkey and sends every block
 * through encrypt, so it also advances the shared IV. getCrc32 is a standalone helper.
 */
package com.zennenia.tc.reader.mifare.DesfireEv1;

import com.zennenia.tc.Common;
import com.zennenia.tc.reader.mifare.MifareException;
import com.zennenia.tc.reader.mifare.Tools;
import com.zennenia.tc.tools.DebugTrace;

import java.util.Arrays;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class MifareDesfireEv1CbcCrypto
{
    /**
     * One cipher object serves encrypt, decrypt and subkey derivation, because each of them calls
     * init again with its own mode and IV before use.
     */
    private Cipher cipher;
    private SecretKey key;
    /**
     * The IV is one cipher block long: 8 bytes for DESede and 16 for AES. It is replaced after
     * every successful encrypt or decrypt, but generateCmacSubkeys never reads or changes it.
     */
    private byte[] iv;
    
    /**
     * Both subkeys stay null until the first cmac call and are then cached for the life of the
     * instance, since the key never changes.
     */
    private byte[] cmacKey1;
    private byte[] cmacKey2;
    
    /**
     * cmac returns only the first 8 bytes of its final ciphertext block. For DESede that is the
     * whole block, and for AES it is the first half.
     */
    public static final int CMAC_SIZE = 8;
    
    /**
     * XORed into a shifted subkey for the 8-byte DESede block when the bit shifted out was set.
     * Its length matches the block, so xorBytes combines arrays of equal length.
     */
    private static final byte[] DES_CMAC_R =
        new byte[]{(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
                   (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x1B};
    
    /**
     * The AES counterpart of DES_CMAC_R, sized to the 16-byte AES block.
     */
    private static final byte[] AES_CMAC_R =
        new byte[]{(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
                   (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
                   (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
                   (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x87};
    
    private static final String DES_ALGORITHM = "DESede";
    private static final String AES_ALGORITHM = "AES";
    /**
     * generateCmacSubkeys compares these transformation strings with cipher.getAlgorithm() to pick
     * R, so the strings here and that comparison must stay in step.
     */
    private static final String DES_TRANSFORMATION = "DESede/CBC/NoPadding";
    private static final String AES_TRANSFORMATION = "AES/CBC/NoPadding";
    
    private MifareDesfireEv1CbcCrypto(Cipher cipher, SecretKey key,
            byte[] iv)
    {
        this.cipher = cipher;
        this.key = key;
        this.iv = iv;
    }
    
    /**
     * Only DES and AES keys are accepted; any other key type ends in MifareException. The
     * constructor is private, so every instance comes from here and uses one of the two
     * transformations.
     */
    public static MifareDesfireEv1CbcCrypto create(MifareDesfireEv1Key k)
            throws MifareException
    {
        DebugTrace.trace("called. k=[" + k.toString() + "]");
        
        String algorithm;
        String transformation;
        byte[] keyBytes;
        
        MifareDesfireEv1KeyType kt = k.getKeyType();
        
        if (kt == MifareDesfireEv1KeyType.DES)
        {
            algorithm = DES_ALGORITHM;
            transformation = DES_TRANSFORMATION;
            keyBytes = k.getKeyBytes();
            
            // Что-то у нас DES 2-key. нам же 3-key
            // Сформируем 3-key
            if (keyBytes.length == 16)
            {
                // Layout of the expansion: a 16-byte key K1K2 becomes the 24-byte key K1K2K1.
                // Bytes 0–15 are copied first, then bytes 0–7 are copied again at offset 16. A
                // 24-byte key is left unchanged.
                byte[] tmp = new byte[24];
                System.arraycopy(keyBytes, 0, tmp, 0, 16);
                System.arraycopy(keyBytes, 0, tmp, 16, 8);
                keyBytes = tmp;
            }
        }
        else if (kt == MifareDesfireEv1KeyType.AES)
        {
            algorithm = AES_ALGORITHM;
            transformation = AES_TRANSFORMATION;
            keyBytes = k.getKeyBytes();
        }
        else
        {
            DebugTrace.trace("going to throw exception due to " +
                    "unreachable state (unknown key type)");
            
            throw new MifareException("unknown key type");
        }
        
        Cipher cipher = null;
        SecretKey key = null;
        
        try
        {
            // Provider failures here are rethrown as MifareException with the exception text. A
            // key of unsuitable length is not rejected by SecretKeySpec and only fails later, when
            // init runs.
            cipher = Cipher.getInstance(transformation);
            key = new SecretKeySpec(keyBytes, algorithm);
        }
        catch (Exception ex)
        {
            throw new MifareException(ex.toString());
        }
        
        int blockSize = cipher.getBlockSize();
        
        // А очень даже может случиться. Фейлы бывают в крипто-алгах
        // Следовательно, надо предусмотреть
        if (blockSize == 0)
        {
            DebugTrace.trace("going to throw exception due to " +
                    "unreachable state (block size = 0)");
            
            throw new MifareException("block size = 0");
        }
        
        // The IV starts as a block of zeros, 8 bytes for DESede and 16 for AES.
        byte[] iv = new byte[blockSize];
        
        return new MifareDesfireEv1CbcCrypto(cipher, key, iv);
    }
    
    /**
     * Computes the CRC32 of bytes and returns it low byte first, with each byte complemented,
     * because & binds tighter than ^. For example, the value 0x12345678 becomes {0x87, 0xA9, 0xCB,
     * 0xED}.
     */
    public static byte[] getCrc32(byte[] bytes)
    {
        CRC32 crc32 = new CRC32();
        crc32.update(bytes);
        
        long v = crc32.getValue();
        
        byte[] r = new byte[4];
        
        r[3] = (byte)((v >>> 24) & 0xFF ^ 0xFF);
        r[2] = (byte)((v >>> 16) & 0xFF ^ 0xFF);
        r[1] = (byte)((v >>> 8) & 0xFF ^ 0xFF);
        r[0] = (byte)(v & 0xFF ^ 0xFF);
        
        return r;
    }
    
    public byte[] decrypt(byte[] bytes) throws MifareException
    {
        DebugTrace.trace("called. bytes=[" +
                Common.bytesToHexString(bytes) + "]. iv=[" +
                Common.bytesToHexString(iv) + "]");
        
        // Without padding, the input must be non-empty and a whole number of blocks.
        int length = bytes.length;
        
        if (length == 0) throw new MifareException("empty bytes");
        
        int blockSize = cipher.getBlockSize();
        
        // А очень даже может случиться. Фейлы бывают в крипто-алгах
        // Следовательно, надо предусмотреть
        if (blockSize == 0)
        {
            DebugTrace.trace("going to throw exception due to " +
                    "unreachable state (block size = 0)");
            
            throw new MifareException("block size = 0");
        }
        
        // For example, 24 bytes under AES leaves 24 % 16 = 8, so the input is rejected; 32 bytes
        // passes.
        if (length % blockSize != 0)
            throw new MifareException("wrong padded bytes");
        
        try
        {
            // Initializing with the current iv chains this decryption onto whatever the previous
            // encrypt, decrypt or cmac call left behind.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] r = cipher.doFinal(bytes);
            
            // Последний блок входного шифр-текста - в iv
            iv = Arrays.copyOfRange(bytes, length - blockSize, length);
            
            DebugTrace.trace("r=[" + Common.bytesToHexString(r) +
                    "]. iv=[" + Common.bytesToHexString(iv) + "]");
            
            return r;
        }
        catch (Exception ex)
        {
            // doFinal runs before iv is assigned, so when it throws, the IV keeps its previous
            // value.
            Common.logException(ex);
            throw new MifareException(ex.toString());
        }
    }
    
    public byte[] encrypt(byte[] bytes) throws MifareException
    {
        DebugTrace.trace("called. bytes=[" +
                Common.bytesToHexString(bytes) + "]. iv=[" +
                Common.bytesToHexString(iv) + "]");
        
        int length = bytes.length;
        
        if (length == 0) throw new MifareException("empty bytes");
        
        int blockSize = cipher.getBlockSize();
        
        // А очень даже может случиться. Фейлы бывают в крипто-алгах
        // Следовательно, надо предусмотреть
        if (blockSize == 0)
        {
            DebugTrace.trace("going to throw exception due to " +
                    "unreachable state (block size = 0)");
            
            throw new MifareException("block size = 0");
        }
        
        if (length % blockSize != 0)
            throw new MifareException("wrong padded bytes");
        
        try
        {
            // Unlike decrypt, the next IV is taken from the output r. In both directions the chain
            // continues from the last ciphertext block.
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] r = cipher.doFinal(bytes);
            
            // Последнему блоку шифр-текста - в iv
            iv = Arrays.copyOfRange(r, length - blockSize, length);
            
            DebugTrace.trace("r=[" +
                    Common.bytesToHexString(r) + "]. iv=[" +
                    Common.bytesToHexString(iv) + "]");
            
            return r;
        }
        catch (Exception ex)
        {
            Common.logException(ex);
            throw new MifareException(ex.toString());
        }
    }
    
    /**
     * Builds a CMAC of bytes from the cached subkeys. The chain starts from the current shared iv
     * rather than zero, and that iv ends on the final CMAC ciphertext block.
     */
    byte[] cmac(byte[] bytes) throws MifareException
    {
        DebugTrace.trace("called. data=[" +
                Common.bytesToHexString(bytes) + "]");
        
        if (cmacKey1 == null || cmacKey2 == null)
        {
            DebugTrace.trace("going to generate CMAC subkeys");
            generateCmacSubkeys();
        }
        
        int blockSize = cipher.getBlockSize();
        
        // blockSize == 0
        // А очень даже может случиться. Фейлы бывают в крипто-алгах
        // Следовательно, надо предусмотреть
        if (blockSize == 0)
        {
            DebugTrace.trace("going to throw exception due to " +
                    "unreachable state (block size = 0)");
            
            throw new MifareException("block size = 0");
        }
        
        int n;
        
        // n is the number of blocks, rounded up, with a minimum of 1. For example, 20 bytes under
        // AES gives 1 + 1 = 2 blocks, 32 bytes gives 2, and empty or null input gives 1.
        if (bytes == null || bytes.length == 0)
            n = 1;
        else
            n = bytes.length / blockSize +
                    (bytes.length % blockSize == 0 ? 0 : 1);
        
        DebugTrace.trace("n=" + n);
        
        byte[][] M = new byte[n][];
        byte[] C;
        
        // блоки размером blockSize
        // последний блок - остаток длины (может быть короче)
        for (int i = 0; i < n; ++i)
        {
            M[i] = bytes == null || bytes.length == 0 ? new byte[0] :
                    Arrays.copyOfRange(bytes, blockSize*i,
                            Math.min(blockSize*i+blockSize, bytes.length));
            
            DebugTrace.trace("M["+i+"]=[" +
                    Common.bytesToHexString(M[i]) + "]");
        }
        
        // A full last block is XORed with K1. A short or empty last block is padded with 0x80
        // followed by zeros and then XORed with K2. For example, a 4-byte tail under AES gets 0x80
        // at index 4 and zeros in bytes 5–15.
        if (M[n-1].length == blockSize)
        {
            // используем K1
            M[n-1] = Tools.xorBytes(M[n-1], cmacKey1);
            
            DebugTrace.trace("M[n-1] xored with K1 = [" +
                    Common.bytesToHexString(M[n-1]) + "]");
        }
        else
        {
            // padding and used K2
            byte[] t = new byte[blockSize];
            System.arraycopy(M[n-1], 0, t, 0, M[n-1].length);
            
            // 1000 0000b -> 0x80
            t[M[n-1].length] = (byte)0x80;
            
            DebugTrace.trace("M[n-1] padded = [" +
                    Common.bytesToHexString(t) + "]");
            
            M[n-1] = Tools.xorBytes(t, cmacKey2);
            
            DebugTrace.trace("M[n-1] xored with K2 = [" +
                    Common.bytesToHexString(M[n-1]) + "]");
        }
        
        // Each block goes through encrypt on its own. Because encrypt carries the IV forward, this
        // matches CBC over the whole message. The intermediate C values are discarded, and only
        // the result of the last call is kept.
        for (int i = 0; i < n-1; ++i)
        {
            C = encrypt(M[i]);
        }
        
        C = encrypt(M[n-1]);
        
        // C holds the single ciphertext block from the last encrypt call.
        byte[] r = Arrays.copyOfRange(C, 0, CMAC_SIZE);
        
        DebugTrace.trace("r=[" + Common.bytesToHexString(r) + "]");
        
        return r;
    }
    
    /**
     * Derives K1 and K2 from L, the encryption of a zero block under a zero IV. It passes its own
     * fresh IV rather than the iv field, so the ongoing chain is not disturbed.
     */
    private void generateCmacSubkeys() throws MifareException
    {
        DebugTrace.trace("going to perform CMAC K1 and K2 calculation");
        
        // смотрим на учтановленный алгоритм - AES или DES
        String algorithm = cipher.getAlgorithm();
        
        // и размерчик блока
        int blockSize = cipher.getBlockSize();
        
        // mb ==0 - А очень даже может случиться. Фейлы бывают в крипто-алгах
        // Следовательно, надо предусмотреть
        if (blockSize == 0)
        {
            DebugTrace.trace("going to throw exception due to " +
                    "unreachable state (block size = 0)");
            
            throw new MifareException("block size = 0");
        }
        
        // где будет хранится R для разных типов алгоритма
        byte[] r = null;
        
        // Only the two transformations used by create can match here, so the else branch is
        // reached only by a cipher not built by create.
        if (AES_TRANSFORMATION.equals(algorithm))
        {
            r = AES_CMAC_R;
        }
        else if (DES_TRANSFORMATION.equals(algorithm))
        {
            r = DES_CMAC_R;
        }
        else
        {
            DebugTrace.trace("going to throw exception due to " +
                    "unreachable state (unknown algorithm)");
            
            throw new MifareException("unknown algorithm");
        }
        
        try
        {
            // Шаг 1: зашивование нулевого блока с нулевым IV
            cipher.init(Cipher.ENCRYPT_MODE, key,
                    new IvParameterSpec(new byte[blockSize]));
            byte[] l = cipher.doFinal(new byte[blockSize]);
            
            DebugTrace.trace("L=[" + Common.bytesToHexString(l) +"]");
            
            // Шаг 2: вычисление ключей
            // проверяем MSB - старший бит
            
            // CMAC K1
            // сдвигаем влево (GF(2^b))
            cmacKey1 = Tools.leftShiftUnsigned(l, 1);
            
            // Если MSB1 == 1 - XOR с R
            // MSB1 - старший бит первого байта L
            byte b = Tools.getMSBits(l[0], 1);
            
            // When the top bit of L[0] is set, for instance L[0] = 0x9C, the shifted value is
            // XORed with R. Since R is zero except for its last byte, only that byte changes, by
            // 0x87 for AES or 0x1B for DESede.
            if (b == 1) cmacKey1 = Tools.xorBytes(cmacKey1, r);
            
            DebugTrace.trace("K1=[" + Common.bytesToHexString(cmacKey1) + "]");
            
            // CMAC K2
            // сдвигаем влево (GF(2^b))
            cmacKey2 = Tools.leftShiftUnsigned(cmacKey1, 1);
            
            // Если MSB2 == 1 - XOR с R
            // MSB2 - старший бит первого байта K1
            b = Tools.getMSBits(cmacKey1[0], 1);
            
            // K2 is derived from K1 in the same way that K1 was derived from L.
            if (b == 1) cmacKey2 = Tools.xorBytes(cmacKey2, r);
            
            DebugTrace.trace("K2=[" + Common.bytesToHexString(cmacKey2) + "]");
        }
        catch (Exception ex)
        {
            Common.logException(ex);
            throw new MifareException(ex.toString());
        }
    }
}
