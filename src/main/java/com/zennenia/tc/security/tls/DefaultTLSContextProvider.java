/*
 * Builds an SSLContext from the currently configured trust store and user key store. Each
 * configuration is resolved through its repository, and it is applied only when both the
 * configuration and a matching provider exist; otherwise that side is left unset on the
 * TLSContextBuilder. Before the trust managers are produced, the trust provider is given a PKIX
 * configurator that applies the revocation settings. The provider stores that configurator and
 * runs it later, inside getTrustManagers, so configuring must come first. Key managers need no
 * such step and are taken from their provider directly.
 */
package com.zennenia.tc.security.tls;

import com.zennenia.tc.Common;
import com.zennenia.tc.security.keymanager.AbstractKeyManagerProvider;
import com.zennenia.tc.security.keymanager.KeyManagerProviderRepository;
import com.zennenia.tc.security.model.CurrentKeyStoreConfigurationProvider;
import com.zennenia.tc.security.model.OCSPConfiguration;
import com.zennenia.tc.security.model.TrustStoreConfiguration;
import com.zennenia.tc.security.model.UserKeyStoreConfiguration;
import com.zennenia.tc.security.trustmanager.AbstractTrustManagerProvider;
import com.zennenia.tc.security.trustmanager.TrustManagerProviderRepository;

import java.security.cert.CertPathBuilder;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXRevocationChecker;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import javax.net.ssl.SSLContext;

public class DefaultTLSContextProvider {

	public static SSLContext getContext() throws Exception {
		TLSContextBuilder tlsContextBuilder = new TLSContextBuilder();
		CurrentKeyStoreConfigurationProvider configurationProvider = new CurrentKeyStoreConfigurationProvider();

		Optional<? extends TrustStoreConfiguration> tsConfigOpt = configurationProvider.getCurrentTrustStoreConfiguration();
		if (tsConfigOpt.isPresent()) {
			TrustManagerProviderRepository trustManagerProviderRepository = new TrustManagerProviderRepository();

			Optional<AbstractTrustManagerProvider> trustManagerProviderOpt = trustManagerProviderRepository
					.getProvider(tsConfigOpt.get());
			if (trustManagerProviderOpt.isPresent()) {
				AbstractTrustManagerProvider trustManagerProvider = trustManagerProviderOpt.get();
				
				// This must run before getTrustManagers on the next line, because the configurator
				// is only stored here and is applied when the trust managers are created.
				// Reversing the two calls would build trust managers with no revocation settings.
				configureTrustManagerProvider(trustManagerProvider);				
				tlsContextBuilder.setTrustManagers(trustManagerProvider.getTrustManagers());
			}
		}

		Optional<? extends UserKeyStoreConfiguration> uksConfigOpt = configurationProvider
				.getCurrentUserKeyStoreConfiguration();
		if (uksConfigOpt.isPresent()) {
			KeyManagerProviderRepository keyManagerProviderRepository = new KeyManagerProviderRepository();
			Optional<AbstractKeyManagerProvider> keyManagerProviderOpt = keyManagerProviderRepository
					.getProvider(uksConfigOpt.get());
			if (keyManagerProviderOpt.isPresent()) {
				tlsContextBuilder.setKeyManagers(keyManagerProviderOpt.get().getKeyManagers());
			}
		}

		// Any side left unset reaches SSLContext.init as null, so the JSSE default key or trust
		// managers are used. With neither store configured, the result is a plain default TLS
		// context.
		return tlsContextBuilder.build();
	}
	private static void configureTrustManagerProvider(AbstractTrustManagerProvider trustManagerProvider) {
		configureRevocationCheck(trustManagerProvider);		
	}
	private static void configureRevocationCheck(AbstractTrustManagerProvider trustManagerProvider) {
		// Load server revocation configuration
		OCSPConfiguration ocspConfiguration = new OCSPConfiguration();
		// The configuration is loaded once, here. isRevocationCheckEnabled is captured now, while
		// the CRL, OCSP and end-entity flags are read from this same object later, when the lambda
		// runs inside getTrustManagers.
		ocspConfiguration.loadConfiguration();
		boolean isRevocationCheckEnabled = ocspConfiguration.isRevocationCheckEnabled();
		
		trustManagerProvider.configurePKIXBuilderParameters(pkixBuilderParameters -> {
			// With false, PKIX path validation does no revocation checking at all. With true, the
			// checker added below replaces the default revocation mechanism.
			pkixBuilderParameters.setRevocationEnabled(isRevocationCheckEnabled);
			
			if (isRevocationCheckEnabled) {
		        try {	   
		        	// Configure revocation check options					
					CertPathBuilder certPathBuilder = CertPathBuilder.getInstance("PKIX");

					// Each call returns a new checker, which is cast because the declared return
					// type is CertPathChecker; the options set below therefore affect only this
					// parameter object.
					PKIXRevocationChecker revocationChecker = (PKIXRevocationChecker) certPathBuilder.getRevocationChecker();				
					Set<PKIXRevocationChecker.Option> optionSet = new HashSet<>();							
					
					boolean crlCheck = ocspConfiguration.isCRLCheckEnabled();
					boolean ocspCheck = ocspConfiguration.isOCSPEnabled();
					
					// Worked cases: crl=true, ocsp=false gives PREFER_CRLS and NO_FALLBACK;
					// crl=false, ocsp=true gives only NO_FALLBACK. Both true or both false match
					// neither branch below, so no mode option is added.
					boolean crlOnly = crlCheck && !ocspCheck;
					boolean ocspOnly = ocspCheck && !crlCheck;
					boolean both = crlCheck && ocspCheck;

					// Otherwise no option is set, i.e. checking OCSP and if it fails checking CRL
					if (crlOnly) {
						// Check only CRL
						optionSet.addAll(EnumSet.of(PKIXRevocationChecker.Option.PREFER_CRLS, PKIXRevocationChecker.Option.NO_FALLBACK));
						
					} else if (ocspOnly) {
						// Check only OCSP for each check
		                optionSet.add(PKIXRevocationChecker.Option.NO_FALLBACK);
					}
					
	                // This option is independent of the CRL/OCSP choice and is combined with
	                // whatever mode options were added above.
	                if (ocspConfiguration.isCheckServerCertOnly()) {
	                	// Check only end entity certificate for each check
	                	optionSet.add(PKIXRevocationChecker.Option.ONLY_END_ENTITY);
	                }
	                
		            // setOptions replaces the checker's option set; an empty set keeps the
		            // checker's default mode.
		            revocationChecker.setOptions(optionSet);
					pkixBuilderParameters.addCertPathChecker(revocationChecker);
					
				} catch (Exception ex) {
					// Failures are only logged. Revocation stays enabled from the call above, but
					// no custom checker is added, so validation falls back to the default PKIX
					// revocation behaviour.
					Common.logException(ex);
				}				
			}					
		});
		
	}
}
