package com.dralevel.client.modern.data.rest

/**
 * A [RestAPIError] as an exception, for callers that work with futures.
 */
class RestAPIException(val error: RestAPIError) : Exception(
    "REST API request failed: $error",
    when (error) {
        is RestAPIError.TlsConfiguration -> error.cause
        is RestAPIError.ConnectionFailed -> error.cause
        else -> null
    }
) {
    companion object {
        /**
         * This lets Java call it as RestAPIException.toRestAPIException, for example inside future
         * chains.
         */
        @JvmStatic
        fun toRestAPIException(error: RestAPIError): RestAPIException = RestAPIException(error)
    }
}
