package com.dralevel.client.modern.data.rest

/**
 * Logging of the REST client, routed into the host program's log.
 */
interface Common {
    /**
     * Callers pass a message prefix that ends in ". ", and the exception follows it.
     */
    fun log(message: String)

    fun logException(exception: Throwable)

    fun logException(message: String, exception: Throwable)
}
