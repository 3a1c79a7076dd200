/*
 * Fetches the connection configuration from the application's provider on every call and wraps it
 * for the REST layer, so nothing is cached here.
 */
package com.zennenia.tc.modern.adapters

import com.dralevel.client.modern.data.rest.ServerConnectionConfiguration

class ServerConnectionConfigurationProvider : com.dralevel.client.modern.data.rest.ServerConnectionConfigurationProvider {
    override fun getServerConfiguration(): ServerConnectionConfiguration {
        val adaptee = com.zennenia.tc.server.ServerConnectionConfigurationProvider.getServerConfiguration()
        return ServerConnectionConfigurationAdapter(adaptee)
    }
}
