/*
 * Builds the REST client's SSLContext. The trust side and the client-key side are each chosen
 * separately, from either the REST-specific provider or CurrentKeyStoreConfigurationProvider. Both
 * Optionals are then handed to TLSContextFactory.
 */
package com.zennenia.tc.security.tls

import com.zennenia.tc.security.model.CurrentKeyStoreConfigurationProvider
import com.zennenia.tc.security.model.RestApiTrustStoreConfigurationProvider
import com.zennenia.tc.security.model.RestApiUserKeyStoreConfigurationProvider
import javax.net.ssl.SSLContext

/**
 * Provides the SSLContext for the REST API client.
 *
 * REST-specific TrustStore/UserKeyStore configuration overrides the
 * current key store configuration.
 */
object RestApiTLSContextProvider {
    @JvmStatic
    fun getContext(): SSLContext {
        // The providers are created on every call and keep no state, so each getContext re-reads
        // Configuration.
        val restApiTrustStoreConfigurationProvider = RestApiTrustStoreConfigurationProvider()
        val restApiUserKeyStoreConfigurationProvider = RestApiUserKeyStoreConfigurationProvider()
        val defaultConfigurationProvider = CurrentKeyStoreConfigurationProvider()

        // The choice depends only on whether the REST type key is non-blank. A REST type that is
        // invalid or unsupported throws here instead of falling back to the default.
        val trustStoreConfiguration = if (restApiTrustStoreConfigurationProvider.isConfigured()) {
            restApiTrustStoreConfigurationProvider.getCurrentTrustStoreConfiguration()
        } else {
            defaultConfigurationProvider.getCurrentTrustStoreConfiguration()
        }

        val userKeyStoreConfiguration = if (restApiUserKeyStoreConfigurationProvider.isConfigured()) {
            restApiUserKeyStoreConfigurationProvider.getCurrentUserKeyStoreConfiguration()
        } else {
            defaultConfigurationProvider.getCurrentUserKeyStoreConfiguration()
        }

        // Either Optional may be empty, for example when the REST type is DEFAULT or NOT_USED.
        return TLSContextFactory.getContext(trustStoreConfiguration, userKeyStoreConfiguration)
    }
}
