package com.dralevel.client.modern.data.rest

/**
 * Why a REST request brought no HTTP response. An HTTP response of any status is not an error: the
 * caller checks its status.
 */
sealed class RestAPIError {
    /** The server connection is down, so no access token can be asked for. */
    data object ServerNotConnected : RestAPIError()

    /** The server did not send the access token, or the HTTP request did not finish, in time. */
    data object Timeout : RestAPIError()

    /** The TLS context could not be built from the key store settings. */
    data class TlsConfiguration(val cause: Throwable) : RestAPIError()

    /** The request failed before a response came (connection refused, TLS handshake, I/O). */
    data class ConnectionFailed(val cause: Throwable) : RestAPIError()
}
