/*
 * Collects optional key and trust manager arrays through chainable setters and turns them into a
 * "TLS" SSLContext. The builder can be reused, since build reads the fields without changing them.
 */
package com.zennenia.tc.security.tls;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class TLSContextBuilder {

	private KeyManager[] keyManagers;

	private TrustManager[] trustManages;

	public TLSContextBuilder() {
	}

	public TLSContextBuilder setKeyManagers(KeyManager[] keyManagers) {
		this.keyManagers = keyManagers;
		return this;
	}

	public TLSContextBuilder setTrustManagers(TrustManager[] trustManages) {
		this.trustManages = trustManages;
		return this;
	}

	public SSLContext build() throws KeyManagementException, NoSuchAlgorithmException {
		SSLContext ctx = SSLContext.getInstance("TLS");

		// A null or empty array is passed as null, so SSLContext.init uses the installed default
		// managers for that side instead.
		KeyManager[] km = keyManagers != null && keyManagers.length != 0 ? keyManagers : null;
		TrustManager[] tm = trustManages != null && trustManages.length != 0 ? trustManages : null;
		
		// The null third argument lets the JSSE pick its default SecureRandom.
		ctx.init(km, tm, null);
		
		return ctx;
	}
}
