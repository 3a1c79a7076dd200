/*
 * Exposes only the server host of the application's connection configuration to the REST layer.
 */
package com.zennenia.tc.modern.adapters

import com.dralevel.client.modern.data.rest.ServerConnectionConfiguration

class ServerConnectionConfigurationAdapter(val adaptee: com.zennenia.tc.server.ServerConnectionConfiguration) : ServerConnectionConfiguration {
    override fun getServerHost(): String {
        return adaptee.serverHost
    }
}
