package com.zennenia.tc.param.security;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a DTLSCertificate from PEM text holding a certificate and, optionally, its issuers in any
 * order: the chain is ordered from the certificate that issues none of the others up to the last
 * issuer found in the text.
 */
public final class DTLSCertificateFactory {
    private DTLSCertificateFactory() {
    }

    public static DTLSCertificate fromPem(String pem) throws ChainBuildingException, CertificateException {
        List<X509Certificate> remaining = new ArrayList<>(DTLSCertificate.parseAll(pem));
        if (remaining.isEmpty()) {
            throw new CertificateException("No certificate in PEM data");
        }
        // The leaf is the one certificate that is not the issuer of another certificate of the set.
        X509Certificate leaf = null;
        for (X509Certificate candidate : remaining) {
            boolean issuesOther = false;
            for (X509Certificate other : remaining) {
                if (other != candidate && !isSelfIssued(other)
                        && other.getIssuerX500Principal().equals(candidate.getSubjectX500Principal())) {
                    issuesOther = true;
                    break;
                }
            }
            if (!issuesOther) {
                // Two certificates that issue nothing means the text holds two chains or an
                // unrelated certificate.
                if (leaf != null) {
                    throw new ChainBuildingException("more than one end certificate: " + name(leaf) + ", " + name(candidate));
                }
                leaf = candidate;
            }
        }
        // No leaf remains when every certificate issues another one, as in a cycle of issuers.
        if (leaf == null) {
            throw new ChainBuildingException("no end certificate");
        }
        List<X509Certificate> chain = new ArrayList<>();
        chain.add(leaf);
        remaining.remove(leaf);
        X509Certificate current = leaf;
        // Climbs by issuer name until every certificate is used; the first subject match wins.
        while (!remaining.isEmpty()) {
            X509Certificate issuer = null;
            for (X509Certificate candidate : remaining) {
                if (candidate.getSubjectX500Principal().equals(current.getIssuerX500Principal())) {
                    issuer = candidate;
                    break;
                }
            }
            // Certificates left over fail the build. This happens when none matches the current
            // issuer, or when a self-issued certificate is reached before the set is exhausted.
            if (issuer == null || isSelfIssued(current)) {
                throw new ChainBuildingException("no issuer for " + name(current));
            }
            chain.add(issuer);
            remaining.remove(issuer);
            current = issuer;
        }
        // The chain is in issuer order, but the full PEM text is kept as given.
        return new DTLSCertificate(pem, chain);
    }

    private static boolean isSelfIssued(X509Certificate certificate) {
        return certificate.getIssuerX500Principal().equals(certificate.getSubjectX500Principal());
    }

    private static String name(X509Certificate certificate) {
        return certificate.getSubjectX500Principal().getName();
    }
}
