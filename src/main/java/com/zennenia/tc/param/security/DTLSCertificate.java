package com.zennenia.tc.param.security;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * An X.509 certificate read from PEM text, kept with that text (stored as is in the database) and
 * with the other certificates of the text: the chain, the certificate itself first.
 */
public class DTLSCertificate {
    public final X509Certificate x509Certificate;
    private final List<X509Certificate> chain;
    private final String fullSource;

    /**
     * Reads every certificate of the PEM text in the order they stand; the first one is this
     * certificate.
     */
    public DTLSCertificate(String pem) throws CertificateException {
        // parseAll may return an empty list; the constructor below rejects it.
        this(pem, parseAll(pem));
    }

    DTLSCertificate(String pem, List<X509Certificate> chain) throws CertificateException {
        // A certificate needs at least one parsed certificate; its first entry becomes
        // x509Certificate.
        if (chain.isEmpty()) {
            throw new CertificateException("No certificate in PEM data");
        }
        this.fullSource = pem;
        // A copy is kept, so later changes to the caller's list do not reach the chain. getChain
        // hands out a read-only view.
        this.chain = Collections.unmodifiableList(new ArrayList<>(chain));
        this.x509Certificate = chain.get(0);
    }

    static List<X509Certificate> parseAll(String pem) throws CertificateException {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        // Every certificate in the stream is returned, in the order it stands.
        Collection<? extends Certificate> certificates =
                factory.generateCertificates(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
        List<X509Certificate> result = new ArrayList<>();
        for (Certificate certificate : certificates) {
            // The cast holds because the factory was created for X.509.
            result.add((X509Certificate) certificate);
        }
        return result;
    }

    /**
     * The certificate and its issuers as read; for a certificate built by DTLSCertificateFactory
     * each one is issued by the next.
     */
    public List<X509Certificate> getChain() {
        return chain;
    }

    public String getFullSource() {
        return fullSource;
    }

    @Override
    public String toString() {
        // The subject distinguished name is what dialogs and the profile panel show for this
        // certificate.
        return x509Certificate.getSubjectX500Principal().getName();
    }
}
