package com.zennenia.tc.param.security.validator;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.security.DTLSCertificate;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Every certificate of the chain carries a valid signature of the next one; the last one is
 * self-signed or issued by a certificate outside the text (then its signature is not checked).
 */
public class DTLSCertificateValidatorChain extends DTLSCertificateValidator {
    @Override
    protected void check(DTLSCertificate certificate) throws DTLSValidationException {
        List<X509Certificate> chain = certificate.getChain();
        // An empty chain passes without any check.
        for (int i = 0; i < chain.size(); i++) {
            X509Certificate current = chain.get(i);
            X509Certificate issuer;
            // The chain runs from the first certificate to its issuers, so each entry must be
            // issued by the one after it.
            if (i + 1 < chain.size()) {
                issuer = chain.get(i + 1);
            } else if (current.getIssuerX500Principal().equals(current.getSubjectX500Principal())) {
                issuer = current;
            } else {
                // Only the last certificate can get here, so its signature is the only one left
                // unchecked.
                break;
            }
            if (!current.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
                throw new DTLSValidationException(Common.getStr("param.security.validator.Chain", name(current)));
            }
            try {
                // Name and signature failures give the same message.
                current.verify(issuer.getPublicKey());
            } catch (GeneralSecurityException e) {
                throw new DTLSValidationException(Common.getStr("param.security.validator.Chain", name(current)));
            }
        }
    }
}
