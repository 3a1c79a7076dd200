package com.dralevel.client.modern.data.rest

import javax.net.ssl.SSLContext

/**
 * Gives the SSLContext (trust store and client key store) for HTTPS requests.
 */
interface RestApiTLSContextProvider {
    /**
     * Called when the HTTP client is first built; a throw becomes RestAPIError.TlsConfiguration
     * and is tried again on the next request.
     */
    fun getContext(): SSLContext
}
