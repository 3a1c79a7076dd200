/*
 * Turns the REST client's user KeyStore settings in Configuration into an optional
 * UserKeyStoreConfiguration. The type key is trimmed, resolved against UserKeyStoreType names
 * ignoring case, and rejected if the OS does not support it. Both public methods repeat that
 * lookup on every call. For PKCS12 and JKS the file path and password come from keys named after
 * the resolved enum entry.
 */
package com.zennenia.tc.security.model

import com.zennenia.tc.Configuration
import com.zennenia.tc.security.ui.UserKeyStoreType
import java.util.Optional

/**
 * Reads optional REST-specific UserKeyStore configuration.
 *
 * Example:
 * RestAPIClient.Security.UserKeyStoreType=PKCS12
 * RestAPIClient.Security.UserKeyStoreConfiguration.PKCS12.FilePath=/path/rest-client.p12
 * RestAPIClient.Security.UserKeyStoreConfiguration.PKCS12.Password=***
 */
class RestApiUserKeyStoreConfigurationProvider {
    companion object {
        private const val USER_KEY_STORE_TYPE_CONFIG_KEY = "RestAPIClient.Security.UserKeyStoreType"
        private const val USER_KEY_STORE_CONFIGURATION_PREFIX = "RestAPIClient.Security.UserKeyStoreConfiguration"
    }

    fun isConfigured(): Boolean {
        return getConfiguredUserKeyStoreType() != null
    }

    /**
     * A blank or missing key gives null, meaning not configured. An unknown name, or a known name
     * outside getSupportedTypes, throws IllegalArgumentException, and the caller does not catch
     * it.
     */
    private fun getConfiguredUserKeyStoreType(): UserKeyStoreType? {
        val configuredValue = Configuration.get().getValue(USER_KEY_STORE_TYPE_CONFIG_KEY)?.trim()

        if (configuredValue.isNullOrEmpty()) {
            return null
        }

        val userKeyStoreType = UserKeyStoreType.entries
            .firstOrNull { it.name.equals(configuredValue, ignoreCase = true) }
            ?: throw IllegalArgumentException("Unknown REST User KeyStore type: $configuredValue")

        require(userKeyStoreType in UserKeyStoreType.getSupportedTypes()) {
            "REST User KeyStore type is not supported by the current OS: $configuredValue"
        }

        return userKeyStoreType
    }

    fun getCurrentUserKeyStoreConfiguration(): Optional<UserKeyStoreConfiguration> {
        return when (val userKeyStoreType = getConfiguredUserKeyStoreType()) {
            // NOT_USED still counts as configured. RestApiTLSContextProvider then passes an empty
            // Optional instead of falling back to CurrentKeyStoreConfigurationProvider, so this
            // value turns off a client key store for REST.
            null, UserKeyStoreType.NOT_USED -> Optional.empty()
            UserKeyStoreType.PKCS12,
            UserKeyStoreType.JKS -> Optional.of(readFileConfiguration(userKeyStoreType))
            UserKeyStoreType.WINDOWS_MY -> Optional.of(WindowsUserKeyStoreConfiguration())
        }
    }

    private fun readFileConfiguration(userKeyStoreType: UserKeyStoreType): FileUserKeyStoreConfiguration {
        // "pkcs12" in the type key resolves to the prefix ending in .PKCS12, because the canonical
        // enum name is used.
        val configurationPrefix = "$USER_KEY_STORE_CONFIGURATION_PREFIX.${userKeyStoreType.name}"
        val filePath = Configuration.get().getValue("$configurationPrefix.FilePath")
        val password = Configuration.get().getValue("$configurationPrefix.Password")

        return FileUserKeyStoreConfiguration(userKeyStoreType).apply {
            // Absent path and password become empty values, so the returned object never holds
            // null for either.
            this.filePath = filePath ?: ""
            this.password = (password ?: "").toCharArray()
        }
    }
}
