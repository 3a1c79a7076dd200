package com.zennenia.tc.param.security;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/**
 * An RSA private key read from PEM text ("PRIVATE KEY", PKCS#8, or "RSA PRIVATE KEY", PKCS#1), kept
 * with that text, which is what the database stores.
 */
public class DTLSPrivateRSAKey {
    final String sourceString;
    final RSAPrivateKey privateKey;

    public DTLSPrivateRSAKey(String pem) throws NoSuchAlgorithmException, InvalidKeySpecException {
        this.sourceString = pem;
        // The PEM label decides the format: "RSA PRIVATE KEY" is read as PKCS#1, anything else as
        // PKCS#8.
        boolean pkcs1 = pem.contains("BEGIN RSA PRIVATE KEY");
        // Removes the BEGIN and END lines and all whitespace, leaving only the Base64 body.
        String body = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        byte[] der;
        try {
            der = Base64.getDecoder().decode(body);
        } catch (IllegalArgumentException e) {
            throw new InvalidKeySpecException("Private key is not valid PEM data", e);
        }
        // A PEM block with an empty body decodes to zero bytes and is rejected.
        if (der.length == 0) {
            throw new InvalidKeySpecException("No private key in PEM data");
        }
        if (pkcs1) {
            der = wrapPkcs1(der);
        }
        // The RSA key factory reads only PKCS#8, which is why PKCS#1 input is wrapped first.
        this.privateKey = (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    /**
     * The modulus, which the key shares with the public key of its certificate.
     */
    BigInteger getModulus() {
        return privateKey.getModulus();
    }

    /**
     * Wraps a PKCS#1 RSAPrivateKey into a PKCS#8 PrivateKeyInfo: version 0, the rsaEncryption
     * algorithm identifier and the key as an octet string.
     */
    private static byte[] wrapPkcs1(byte[] pkcs1) {
        byte[] algorithm = {0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x01, 0x05, 0x00};
        byte[] version = {0x02, 0x01, 0x00};
        // Example: a 1190-byte PKCS#1 key gets the octet string header 0x04 0x82 0x04 0xA6.
        byte[] octet = concat(header(0x04, pkcs1.length), pkcs1);
        byte[] content = concat(concat(version, algorithm), octet);
        return concat(header(0x30, content.length), content);
    }

    private static byte[] header(int tag, int length) {
        // Lengths below 128 take one byte. Longer ones use 0x80 plus a byte count, then the length
        // in big-endian order: 200 becomes 0x81 0xC8, and 1190 becomes 0x82 0x04 0xA6.
        if (length < 0x80) {
            return new byte[]{(byte) tag, (byte) length};
        }
        // At most four bytes are needed, which covers any non-negative int.
        int bytes = length > 0xFFFFFF ? 4 : length > 0xFFFF ? 3 : length > 0xFF ? 2 : 1;
        byte[] result = new byte[2 + bytes];
        result[0] = (byte) tag;
        result[1] = (byte) (0x80 | bytes);
        for (int i = 0; i < bytes; i++) {
            result[2 + i] = (byte) (length >> (8 * (bytes - 1 - i)));
        }
        return result;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
