package com.dralevel.client.modern.data.rest

/**
 * The server the program is connected to; the REST gateway runs on the same host.
 */
interface ServerConnectionConfiguration {
    /**
     * Used as the REST host, with the port and scheme taken from settings.
     */
    fun getServerHost(): String
}
