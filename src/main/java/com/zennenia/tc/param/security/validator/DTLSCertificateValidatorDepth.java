package com.zennenia.tc.param.security.validator;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.security.DTLSCertificate;

/**
 * The chain holds at most MAX_DEPTH certificates: the CA that issues the device certificates and
 * up to two issuers above it.
 */
public class DTLSCertificateValidatorDepth extends DTLSCertificateValidator {
    public static final int MAX_DEPTH = 3;

    @Override
    protected void check(DTLSCertificate certificate) throws DTLSValidationException {
        // Depth counts every certificate in the chain, so an empty chain (0) passes, 3 passes and
        // 4 fails.
        int depth = certificate.getChain().size();
        if (depth > MAX_DEPTH) {
            throw new DTLSValidationException(Common.getStr("param.security.validator.Depth", String.valueOf(depth), String.valueOf(MAX_DEPTH)));
        }
    }
}
