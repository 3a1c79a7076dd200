package com.zennenia.tc.param.security.validator;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.security.DTLSCertificate;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Every certificate of the chain is a CA certificate (basic constraints CA=true) whose path length
 * limit allows the CA certificates below it in the chain.
 */
public class DTLSCertificateValidatorBasicConstraints extends DTLSCertificateValidator {
    @Override
    protected void check(DTLSCertificate certificate) throws DTLSValidationException {
        List<X509Certificate> chain = certificate.getChain();
        // For example, with chain [a, b, c], c sits at index 2 and needs a path length of at least
        // 2.
        for (int i = 0; i < chain.size(); i++) {
            X509Certificate current = chain.get(i);
            // This is -1 for a non-CA certificate, and Integer.MAX_VALUE for a CA with no path
            // length limit.
            int pathLength = current.getBasicConstraints();
            if (pathLength < 0) {
                throw new DTLSValidationException(Common.getStr("param.security.validator.BasicConstraints.NotCa", name(current)));
            }
            // i CA certificates of the chain stand below this one.
            if (i > pathLength) {
                throw new DTLSValidationException(Common.getStr("param.security.validator.BasicConstraints.PathLength", name(current)));
            }
        }
    }
}
