package com.zennenia.tc.security.model;

/**
 * Encodings of a certificate revocation list file: PEM (Base64 text) or DER (binary).
 */
public enum CRLFileFormat {
    PEM,
    DER
}
