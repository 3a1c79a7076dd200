package com.dralevel.client.modern.data.rest

import com.fasterxml.jackson.databind.ObjectMapper
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsBytes

/**
 * Status code and body of an HTTP response, for callers that work with futures.
 */
class RestAPIResponse(val code: Int, val body: ByteArray) {
    /**
     * For example, 204 is a success, while 304 and 404 are not.
     */
    val isSuccess: Boolean
        get() = code in 200..299

    /**
     * Reads the JSON body into the given type with Jackson.
     */
    fun <T> bodyAs(type: Class<T>): T = objectMapper.readValue(body, type)

    companion object {
        // This one mapper is shared with RestAPIRequest, so both directions use the same Jackson
        // settings.
        internal val objectMapper = ObjectMapper()

        // The whole body is read into memory.
        suspend fun toRestAPIResponse(response: HttpResponse): RestAPIResponse =
            RestAPIResponse(response.status.value, response.bodyAsBytes())
    }
}
