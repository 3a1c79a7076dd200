package com.dralevel.client.modern.data.rest

/**
 * A message of the binary server protocol: the REST client writes an async header into it and reads
 * a string from a received one.
 */
interface Message {
    /**
     * The code becomes the async message code that the server dispatches on.
     */
    fun putAsyncHeader(code: Int)

    fun extractStr(): String
}
