/*
 * Builds an SSLContext from optional trust-store and user key-store configurations, handing trust
 * and key managers to a TLSContextBuilder. Each configuration is resolved through its provider
 * repository. Managers are set only when the configuration is present and the repository returns a
 * provider. Before trust managers are read, the trust provider receives a callback that applies
 * revocation settings loaded from OCSPConfiguration to its PKIX builder parameters.
 */
package com.zennenia.tc.security.tls;

import com.zennenia.tc.Common;
import com.zennenia.tc.security.keymanager.AbstractKeyManagerProvider;
import com.zennenia.tc.security.keymanager.KeyManagerProviderRepository;
import com.zennenia.tc.security.model.OCSPConfiguration;
import com.zennenia.tc.security.model.TrustStoreConfiguration;
import com.zennenia.tc.security.model.UserKeyStoreConfiguration;
import com.zennenia.tc.security.trustmanager.AbstractTrustManagerProvider;
import com.zennenia.tc.security.trustmanager.TrustManagerProviderRepository;

import java.security.cert.CertPathBuilder;
import java.security.cert.PKIXRevocationChecker;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import javax.net.ssl.SSLContext;

/**
 * Utility class to create {@link SSLContext} with provided parameters
 */
public final class TLSContextFactory {
    /**
     * All members are static, so the class cannot be instantiated.
     */
    private TLSContextFactory() {}

    /**
     * Create SSL context
     *
     * @param trustStoreConfiguration trust store configuration
     * @param userKeyStoreConfiguration user keystore configuration
     * @return SSL context
     * @throws Exception any exception on SSL configuration
     */
    public static SSLContext getContext(Optional<? extends TrustStoreConfiguration> trustStoreConfiguration,
                                        Optional<? extends UserKeyStoreConfiguration> userKeyStoreConfiguration) throws Exception {
        TLSContextBuilder tlsContextBuilder = new TLSContextBuilder();


        if (trustStoreConfiguration.isPresent()) {
            TrustManagerProviderRepository trustManagerProviderRepository = new TrustManagerProviderRepository();
            // An empty result means no provider matches this configuration, and the builder then
            // gets no trust managers.
            Optional<AbstractTrustManagerProvider> trustManagerProviderOpt = trustManagerProviderRepository.getProvider(
                    trustStoreConfiguration.get());

            if (trustManagerProviderOpt.isPresent()) {
                AbstractTrustManagerProvider trustManagerProvider = trustManagerProviderOpt.get();

                // Revocation settings are registered on the provider before its trust managers are
                // requested.
                configureTrustManagerProvider(trustManagerProvider);
                tlsContextBuilder.setTrustManagers(trustManagerProvider.getTrustManagers());
            }
        }

        if (userKeyStoreConfiguration.isPresent()) {
            KeyManagerProviderRepository keyManagerProviderRepository = new KeyManagerProviderRepository();
            Optional<AbstractKeyManagerProvider> keyManagerProviderOpt = keyManagerProviderRepository.getProvider(
                    userKeyStoreConfiguration.get());

            if (keyManagerProviderOpt.isPresent()) {
                tlsContextBuilder.setKeyManagers(keyManagerProviderOpt.get().getKeyManagers());
            }
        }

        return tlsContextBuilder.build();
    }

    private static void configureTrustManagerProvider(AbstractTrustManagerProvider trustManagerProvider) {
        configureRevocationCheck(trustManagerProvider);
    }

    private static void configureRevocationCheck(AbstractTrustManagerProvider trustManagerProvider) {
        // A new configuration is loaded on every call, so settings are read again for each context
        // built.
        OCSPConfiguration ocspConfiguration = new OCSPConfiguration();
        ocspConfiguration.loadConfiguration();

        boolean isRevocationCheckEnabled = ocspConfiguration.isRevocationCheckEnabled();
        // The flag is read once before the callback is registered. The callback always sets
        // revocation on the parameters, but it adds a checker only when revocation is enabled.
        trustManagerProvider.configurePKIXBuilderParameters(pkixBuilderParameters -> {
            pkixBuilderParameters.setRevocationEnabled(isRevocationCheckEnabled);
            if (isRevocationCheckEnabled) {
                try {
                    CertPathBuilder certPathBuilder = CertPathBuilder.getInstance("PKIX");
                    // The PKIX CertPathBuilder returns a PKIXRevocationChecker, so this cast holds
                    // for the "PKIX" algorithm.
                    PKIXRevocationChecker revocationChecker = (PKIXRevocationChecker)certPathBuilder.getRevocationChecker();
                    Set<PKIXRevocationChecker.Option> optionSet = new HashSet<>();

                    boolean crlCheck = ocspConfiguration.isCRLCheckEnabled();
                    boolean ocspCheck = ocspConfiguration.isOCSPEnabled();

                    // With CRL on and OCSP off, the options are PREFER_CRLS plus NO_FALLBACK. With
                    // OCSP on and CRL off, the only option is NO_FALLBACK. With both on, or both
                    // off, neither option is added, so the checker's default applies: OCSP first
                    // with CRL fallback.
                    boolean crlOnly = crlCheck && !ocspCheck;
                    boolean ocspOnly = ocspCheck && !crlCheck;

                    @SuppressWarnings("unused")
                    boolean both = crlCheck && ocspCheck;

                    if (crlOnly) {
                        optionSet.addAll(EnumSet.of(PKIXRevocationChecker.Option.PREFER_CRLS,
                                PKIXRevocationChecker.Option.NO_FALLBACK));
                    } else if (ocspOnly) {
                        optionSet.add(PKIXRevocationChecker.Option.NO_FALLBACK);
                    }

                    if (ocspConfiguration.isCheckServerCertOnly()) {
                        // Limits revocation checking to the end-entity certificate, so CA
                        // certificates in the chain are not checked.
                        optionSet.add(PKIXRevocationChecker.Option.ONLY_END_ENTITY);
                    }

                    revocationChecker.setOptions(optionSet);

                    // The checker is added to the parameters only after its options are complete.
                    pkixBuilderParameters.addCertPathChecker(revocationChecker);
                } catch (Exception ex) {
                    // If any step fails, the exception is logged and no checker is added.
                    // Revocation stays enabled on the parameters.
                    Common.logException(ex);
                }
            }
        });
    }
}
