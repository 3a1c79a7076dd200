/*
 * Adds trust-store validation to the file store panel. checkParameters passes only if the path is
 * non-empty, a trust manager provider is found for the configuration, and that provider yields at
 * least one trust manager. The first X509TrustManager found must also accept at least one issuer.
 * Each failure throws IllegalStateException: a localized message for the path and certificate
 * cases, and a message naming the store type otherwise.
 */
package com.zennenia.tc.security.ui;

import com.zennenia.tc.Common;
import com.zennenia.tc.security.model.FileTrustStoreConfiguration;
import com.zennenia.tc.security.trustmanager.AbstractTrustManagerProvider;
import com.zennenia.tc.security.trustmanager.TrustManagerProviderRepository;

import java.security.cert.X509Certificate;
import java.util.Optional;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class FileTrustStoreConfigPanel extends FileStoreConfigPanel {
    private final FileTrustStoreConfiguration trustStoreConfiguration;

    public FileTrustStoreConfigPanel(FileTrustStoreConfiguration configuration) {
        super(configuration);
        trustStoreConfiguration = configuration;
    }

    @Override
    public void checkParameters() throws Exception {
        if (trustStoreConfiguration.getFilePath() == null || trustStoreConfiguration.getFilePath().isEmpty()) {
            throw new IllegalStateException(Common.getStr("FileTrustStoreConfigPanel.Error.ChooseFile"));
        }

        // A new repository is made on each check, so the provider and its trust managers are
        // loaded from the current configuration every time.
        TrustManagerProviderRepository trustManagerProviderRepository = new TrustManagerProviderRepository();
        Optional<AbstractTrustManagerProvider> trustManagerProviderOptional =
                trustManagerProviderRepository.getProvider(trustStoreConfiguration);
        if (trustManagerProviderOptional.isPresent()) {
            TrustManager[] trustManagers = trustManagerProviderOptional.get().getTrustManagers();
            if (trustManagers != null && trustManagers.length != 0) {
                boolean x509TrustManagerFound = false;
                // Only the first X509TrustManager is examined; the loop breaks after it, whatever
                // the remaining entries are.
                for (TrustManager trustManager : trustManagers) {
                    if (trustManager instanceof X509TrustManager) {
                        X509Certificate[] caCerts = ((X509TrustManager) trustManager).getAcceptedIssuers();
                        // A null or empty issuer list means the file yields no trusted
                        // certificates, which fails the check.
                        if (caCerts == null || caCerts.length == 0) {
                            throw new IllegalStateException(Common.getStr("FileTrustStoreConfigPanel.Error.NoTrustedCerts"));
                        }
                        x509TrustManagerFound = true;
                        break;
                    }
                }
                if (!x509TrustManagerFound) {
                    throw new IllegalStateException("Unable to find X509TrustManager for configuration type " +
                            trustStoreConfiguration.getStoreType().name());
                }
            } else {
                throw new IllegalStateException("Unable to load trust managers for configuration type " +
                        trustStoreConfiguration.getStoreType().name());
            }
        } else {
            throw new IllegalStateException("Unable to find trust manager providers for configuration type " +
                    trustStoreConfiguration.getStoreType().name());
        }
    }
}
