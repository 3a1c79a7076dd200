/*
 * Turns the REST client's TrustStore settings in Configuration into an optional
 * TrustStoreConfiguration. The type key is trimmed, matched against TrustStoreType names ignoring
 * case, and checked against the types the OS supports. isConfigured and
 * getCurrentTrustStoreConfiguration each re-read that key on every call, so the class holds no
 * state. File-based types then read a path and a password from keys built from the prefix and the
 * enum name.
 */
package com.zennenia.tc.security.model

import com.zennenia.tc.Configuration
import com.zennenia.tc.security.ui.TrustStoreType
import java.util.Optional

/**
 * Reads optional REST-specific TrustStore configuration.
 *
 * Example:
 * RestAPIClient.Security.TrustStoreType=JKS
 * RestAPIClient.Security.TrustStoreConfiguration.JKS.FilePath=/path/rest-truststore.jks
 * RestAPIClient.Security.TrustStoreConfiguration.JKS.Password=***
 */
class RestApiTrustStoreConfigurationProvider {
    companion object {
        private const val TRUST_STORE_TYPE_CONFIG_KEY = "RestAPIClient.Security.TrustStoreType"
        private const val TRUST_STORE_CONFIGURATION_PREFIX = "RestAPIClient.Security.TrustStoreConfiguration"
    }

    fun isConfigured(): Boolean {
        return getConfiguredTrustStoreType() != null
    }

    /**
     * Returns null when the key is absent or blank after trimming. Any other value must match an
     * entry name ignoring case, so " jks " becomes JKS, or an IllegalArgumentException is thrown.
     * require throws the same exception type when the entry is not among the supported types.
     */
    private fun getConfiguredTrustStoreType(): TrustStoreType? {
        val configuredValue = Configuration.get().getValue(TRUST_STORE_TYPE_CONFIG_KEY)?.trim()

        if (configuredValue.isNullOrEmpty()) {
            return null
        }

        val trustStoreType = TrustStoreType.entries
            .firstOrNull { it.name.equals(configuredValue, ignoreCase = true) }
            ?: throw IllegalArgumentException("Unknown REST TrustStore type: $configuredValue")

        require(trustStoreType in TrustStoreType.getSupportedTypes()) {
            "REST TrustStore type is not supported by the current OS: $configuredValue"
        }

        return trustStoreType
    }

    fun getCurrentTrustStoreConfiguration(): Optional<TrustStoreConfiguration> {
        return when (val trustStoreType = getConfiguredTrustStoreType()) {
            // DEFAULT gives an empty result just as a missing key does, yet isConfigured still
            // returns true for it.
            null, TrustStoreType.DEFAULT -> Optional.empty()
            TrustStoreType.PKCS12,
            TrustStoreType.JKS -> Optional.of(readFileConfiguration(trustStoreType))
            TrustStoreType.WINDOWS_ROOT -> Optional.of(WindowsRootTrustStoreConfiguration())
        }
    }

    private fun readFileConfiguration(trustStoreType: TrustStoreType): FileTrustStoreConfiguration {
        // Uses the enum's own name rather than the configured spelling, so a value of "jks" reads
        // RestAPIClient.Security.TrustStoreConfiguration.JKS.FilePath.
        val configurationPrefix = "$TRUST_STORE_CONFIGURATION_PREFIX.${trustStoreType.name}"
        val filePath = Configuration.get().getValue("$configurationPrefix.FilePath")
        val password = Configuration.get().getValue("$configurationPrefix.Password")

        return FileTrustStoreConfiguration(trustStoreType).apply {
            // A missing path or password is stored as an empty value rather than null.
            this.filePath = filePath ?: ""
            this.password = (password ?: "").toCharArray()
        }
    }
}
