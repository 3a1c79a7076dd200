package com.dralevel.client.modern.data.rest

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent

/**
 * Query parameters and an optional JSON body (written by Jackson) of a request made through the
 * future-based calls of [RestAPIClient].
 */
class RestAPIRequest private constructor(
    private val parameters: List<Pair<String, Any?>>,
    private val jsonBody: Any?
) {
    class Builder {
        private val parameters = mutableListOf<Pair<String, Any?>>()
        private var jsonBody: Any? = null

        /**
         * The same name given twice is sent twice, and parameters are sent in insertion order.
         */
        fun parameter(name: String, value: Any?): Builder = apply { parameters += name to value }

        fun jsonBody(body: Any?): Builder = apply { jsonBody = body }

        /**
         * The list is copied, so later builder calls leave this request unchanged.
         */
        fun build(): RestAPIRequest = RestAPIRequest(parameters.toList(), jsonBody)
    }

    internal fun applyTo(builder: HttpRequestBuilder) {
        // ktor leaves out a parameter whose value is null.
        parameters.forEach { (name, value) -> builder.parameter(name, value) }
        // A null body sends no body. TextContent bypasses ContentNegotiation, so the body is
        // written with the Jackson mapper rather than kotlinx.
        jsonBody?.let {
            builder.setBody(TextContent(RestAPIResponse.objectMapper.writeValueAsString(it), ContentType.Application.Json))
        }
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
