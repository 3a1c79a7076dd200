package com.dralevel.client.modern.data.rest

/**
 * Gives the currently selected server configuration.
 */
interface ServerConnectionConfigurationProvider {
    /**
     * Called on every REST request, never cached.
     */
    fun getServerConfiguration(): ServerConnectionConfiguration
}
