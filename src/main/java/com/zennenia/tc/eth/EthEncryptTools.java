/*
 * Derives an AES key from a password and salt with PBKDF2 (HMAC-SHA1), then encrypts or decrypts
 * in CBC mode without padding using a zero-byte IV of keyLength/8 bytes. Integrity uses a SHA-256
 * digest of the plaintext followed by the raw key bytes. The encrypt side returns this digest
 * alongside the ciphertext, and the decrypt side recomputes it and compares. A lazily created
 * singleton supplies the shared key factory, digest and random generator.
 */
package com.zennenia.tc.eth;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class EthEncryptTools
{
  /**
   * Created on first call to get(), under that method's lock.
   */
  private static EthEncryptTools instance = null;
  private final SecretKeyFactory keyFactory;
  private final MessageDigest shaDigest;

  private final SecureRandom secureRandom;

  private EthEncryptTools()
  {
    try
    {
      // A missing algorithm is rethrown unchecked, so construction either fully succeeds or get()
      // throws.
      keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
      shaDigest = MessageDigest.getInstance("SHA-256");
      secureRandom = new SecureRandom();
    }
    catch (NoSuchAlgorithmException ex)
    {
      throw new RuntimeException(ex);
    }
  }

  public static synchronized EthEncryptTools get()
  {
    if (instance == null)
    {
      instance = new EthEncryptTools();
    }
    return instance;
  }

  /**
   * Uses 1000 PBKDF2 iterations and a 128-bit key, matching the encrypt defaults.
   */
  public ByteBuffer decryptAndValidateControllerData(byte[] encryptedData, char[] password, byte[] salt, byte[] hmac) throws Exception
  {
    return decryptAndValidateControllerData(encryptedData,
            password,
            salt,
            hmac,
            1_000,
            128);
  }

  public ByteBuffer decryptAndValidateControllerData(byte[] encryptedData,
          char[] password,
          byte[] salt,
          byte[] hmac,
          int iterationCount,
          int keyLength) throws Exception
  {
    // The expected digest must be exactly 32 bytes, the SHA-256 length; an empty password is
    // accepted.
    if (encryptedData == null || encryptedData.length <= 0 ||
            password == null ||
            salt == null || salt.length <= 0 ||
            hmac == null || hmac.length != 32 ||
            iterationCount <= 0 ||
            keyLength <= 0)
    {
      throw new IllegalArgumentException();
    }

    KeySpec spec = new PBEKeySpec(password, salt, iterationCount, keyLength);
    SecretKey secretKey = new SecretKeySpec(keyFactory.generateSecret(spec).getEncoded(), "AES");
    // Without padding, doFinal needs ciphertext whose length is a multiple of 16 bytes, and it
    // returns plaintext of the same length.
    Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
    // With the default 128-bit key the IV is 16 zero bytes, the AES block size.
    cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[keyLength / 8]));
    ByteBuffer result = ByteBuffer.wrap(cipher.doFinal(encryptedData));
    // Little-endian order applies to callers reading fields from the returned buffer; the position
    // stays at 0 because the digest below works on a slice.
    result.order(ByteOrder.LITTLE_ENDIAN);

    // The slice spans the whole plaintext, so the digest covers the same bytes that were hashed
    // when encrypting.
    if (!Arrays.equals(getHmac(result.slice(), secretKey), hmac))
    {
      throw new IllegalStateException("HMAC validation failed");
    }

    return result;
  }

  public Map.Entry<ByteBuffer, ByteBuffer> encryptControllerData(byte[] data, char[] password, byte[] salt) throws Exception
  {
    return encryptControllerData(data,
            password,
            salt,
            1_000,
            128);
  }

  public Map.Entry<ByteBuffer, ByteBuffer> encryptControllerData(byte[] data,
          char[] password,
          byte[] salt,
          int iterationCount,
          int keyLength) throws Exception
  {
    // Data length must be a multiple of 16 bytes, because the cipher adds no padding.
    if (data == null || data.length <= 0 ||
            password == null ||
            salt == null || salt.length <= 0 ||
            iterationCount <= 0 ||
            keyLength <= 0)
    {
      throw new IllegalArgumentException();
    }

    KeySpec spec = new PBEKeySpec(password, salt, iterationCount, keyLength);
    SecretKey secretKey = new SecretKeySpec(keyFactory.generateSecret(spec).getEncoded(), "AES");
    Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(new byte[keyLength / 8]));
    ByteBuffer encryptedData = ByteBuffer.wrap(cipher.doFinal(data));
    // The digest is taken over the plaintext, so decryptAndValidateControllerData can check it
    // against the decrypted bytes.
    ByteBuffer hmac = ByteBuffer.wrap(getHmac(ByteBuffer.wrap(data), secretKey));

    // The key is the ciphertext and the value is the 32-byte digest.
    return new AbstractMap.SimpleEntry<>(encryptedData, hmac);
  }

  public ByteBuffer getSalt()
  {
    return getSalt(8);
  }

  /**
   * Fills a fresh array from the shared SecureRandom; the no-argument overload asks for 8 bytes.
   */
  public ByteBuffer getSalt(int length)
  {
    if (length <= 0)
    {
      throw new IllegalArgumentException();
    }
    byte[] result = new byte[length];
    secureRandom.nextBytes(result);
    return ByteBuffer.wrap(result);
  }

  // SHA-256 over the data followed by the raw key bytes
  private byte[] getHmac(ByteBuffer decodedData, SecretKey key)
  {
    // Sized exactly, e.g. 32 data bytes plus a 16-byte key gives 48, so array() below holds no
    // unused tail.
    ByteBuffer concatBuf = ByteBuffer.allocate(key.getEncoded().length + decodedData.remaining());
    // Copying from a slice leaves the caller's buffer position unchanged.
    concatBuf.put(decodedData.slice());
    concatBuf.put(key.getEncoded());
    return shaDigest.digest(concatBuf.array());
  }
}
