/*
 * Turns the certificates of a wrapped key store into trust managers that validate peers through
 * PKIX builder parameters, passed to the factory as CertPathTrustManagerParameters. An optional
 * configurator can adjust those parameters and is applied on every getTrustManagers call.
 * Subclasses differ only in the kind of key store they accept.
 */
package com.zennenia.tc.security.trustmanager;

import com.zennenia.tc.security.keystore.AbstractKeyStore;
import com.zennenia.tc.security.keystore.KeyStoreType;

import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509CertSelector;
import java.util.Optional;
import java.util.function.Consumer;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public abstract class AbstractTrustManagerProvider {

	/**
	 * Only one configurator is held; a later configurePKIXBuilderParameters call replaces the
	 * earlier one.
	 */
	private Consumer<PKIXBuilderParameters> pkixBuilderParameterConfigurator;

	private final AbstractKeyStore keyStore;

	protected AbstractTrustManagerProvider(AbstractKeyStore keyStore) {
		this.keyStore = keyStore;
	}

	public KeyStoreType getStoreType() {
		return keyStore.getStoreType();
	}
		
	public void configurePKIXBuilderParameters(Consumer<PKIXBuilderParameters> configurator) {
		this.pkixBuilderParameterConfigurator = configurator;	
	}
	
	public TrustManager[] getTrustManagers() throws Exception {
		TrustManagerFactory trustManagerFactory = TrustManagerFactory
			    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
		
		// The constructor uses the store's trusted certificate entries as trust anchors and fails
		// if there are none. The empty X509CertSelector matches any target certificate.
		PKIXBuilderParameters pkixBuilderParameters = new PKIXBuilderParameters(this.keyStore.getKeyStore(), new X509CertSelector());		
		
		// Apply the configured PKIX parameters
		Optional.ofNullable(pkixBuilderParameterConfigurator)
			.ifPresent(it -> it.accept(pkixBuilderParameters));
			
		trustManagerFactory.init(new CertPathTrustManagerParameters(pkixBuilderParameters));
			
		return trustManagerFactory.getTrustManagers();
	}
}
