package com.zennenia.tc.param.security.validator;

import com.zennenia.tc.param.security.DTLSCertificate;

/**
 * One check of a certificate, linked with further checks: validate runs this check and then the
 * next ones, stopping at the first failure.
 */
public abstract class DTLSCertificateValidator {
    private DTLSCertificateValidator next;

    /**
     * Appends the validator at the end of this chain and returns this (the head), so that
     * a.setNext(b).setNext(c) runs a, b and c in that order.
     */
    public DTLSCertificateValidator setNext(DTLSCertificateValidator validator) {
        // Walks to the current tail, so each call appends after everything already linked, however
        // long the chain is.
        DTLSCertificateValidator last = this;
        while (last.next != null) {
            last = last.next;
        }
        last.next = validator;
        return this;
    }

    public void validate(DTLSCertificate certificate) throws DTLSValidationException {
        // A failing check throws here, so later validators never see a certificate that an earlier
        // one rejected.
        check(certificate);
        if (next != null) {
            next.validate(certificate);
        }
    }

    protected abstract void check(DTLSCertificate certificate) throws DTLSValidationException;

    /**
     * The subject in the RFC 2253 string form of X500Principal, used to name the certificate in
     * messages.
     */
    protected static String name(java.security.cert.X509Certificate certificate) {
        return certificate.getSubjectX500Principal().getName();
    }
}
