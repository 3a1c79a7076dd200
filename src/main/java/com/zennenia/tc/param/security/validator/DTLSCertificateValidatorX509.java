package com.zennenia.tc.param.security.validator;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.security.DTLSCertificate;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

/**
 * Every certificate is an X.509 version 3 certificate and valid today.
 */
public class DTLSCertificateValidatorX509 extends DTLSCertificateValidator {
    @Override
    protected void check(DTLSCertificate certificate) throws DTLSValidationException {
        // Certificates are checked in chain order and the first failure stops the loop, so only
        // that certificate is reported.
        for (X509Certificate current : certificate.getChain()) {
            // getVersion returns the version number itself, so a version 3 certificate reports 3
            // here.
            if (current.getVersion() != 3) {
                throw new DTLSValidationException(Common.getStr("param.security.validator.X509.Version", name(current)));
            }
            try {
                // Validity is measured against the current clock, so the same chain can pass today
                // and fail later.
                current.checkValidity();
            } catch (CertificateExpiredException e) {
                throw new DTLSValidationException(Common.getStr("param.security.validator.X509.Expired", name(current)));
            } catch (CertificateNotYetValidException e) {
                throw new DTLSValidationException(Common.getStr("param.security.validator.X509.NotYetValid", name(current)));
            }
        }
    }
}
