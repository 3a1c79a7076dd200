/*
 * Supplies the REST layer with the SSLContext from the application's RestApiTLSContextProvider,
 * looked up on every call.
 */
package com.zennenia.tc.modern.adapters

import com.dralevel.client.modern.data.rest.RestApiTLSContextProvider

import javax.net.ssl.SSLContext

class RestApiTLSContextProviderAdapter : RestApiTLSContextProvider {
    override fun getContext(): SSLContext {
        return com.zennenia.tc.security.tls.RestApiTLSContextProvider.getContext()
    }
}
