package com.zennenia.tc.param.security.validator;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.security.DTLSCertificate;

import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Set;

/**
 * The certificates carry RSA keys of at least MIN_RSA_BITS bits and are signed with RSA over
 * SHA-256 or a stronger hash, as the controllers' DTLS stack needs.
 */
public class DTLSCertificateValidatorAlgo extends DTLSCertificateValidator {
    public static final int MIN_RSA_BITS = 2048;
    private static final Set<String> SIGNATURE_ALGORITHMS = Set.of("SHA256WITHRSA", "SHA384WITHRSA", "SHA512WITHRSA");

    @Override
    protected void check(DTLSCertificate certificate) throws DTLSValidationException {
        for (X509Certificate current : certificate.getChain()) {
            // EC, DSA and other non-RSA keys fail here as well; a 2048-bit RSA key has a modulus
            // of bitLength 2048.
            if (!(current.getPublicKey() instanceof RSAPublicKey key) || key.getModulus().bitLength() < MIN_RSA_BITS) {
                throw new DTLSValidationException(Common.getStr("param.security.validator.Algo.Key", name(current)));
            }
            // Providers report names in mixed case, such as "SHA256withRSA", so the name is
            // uppercased before the lookup.
            if (!SIGNATURE_ALGORITHMS.contains(current.getSigAlgName().toUpperCase())) {
                throw new DTLSValidationException(Common.getStr("param.security.validator.Algo.Signature", name(current), current.getSigAlgName()));
            }
        }
    }
}
