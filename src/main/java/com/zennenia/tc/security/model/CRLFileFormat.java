package com.zennenia.tc.security.model;

/**
 * Encodings of a certificate revocation list file: PEM (Base64 text) or DER (binary), with the
 * file extension each is usually saved under.
 */
public enum CRLFileFormat {
    PEM("pem"),
    /**
     * DER files are matched by the crl extension, not der, in the file chooser filter.
     */
    DER("crl");

    private final String fileExtension;

    CRLFileFormat(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public String getFileExtension() {
        return fileExtension;
    }
}
