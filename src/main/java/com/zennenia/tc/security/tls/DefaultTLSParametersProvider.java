/*
 * Supplies a new SSLParameters on each call, with its protocols limited to TLSv1.3 and TLSv1.2.
 */
package com.zennenia.tc.security.tls;

import javax.net.ssl.SSLParameters;

public class DefaultTLSParametersProvider {
	private final static String[] tlsVersion = { "TLSv1.3", "TLSv1.2" };

	public SSLParameters getDefaultTLSParameters() {
		SSLParameters parameters = new SSLParameters();
		parameters.setProtocols(tlsVersion);
		return parameters;
	}
}
