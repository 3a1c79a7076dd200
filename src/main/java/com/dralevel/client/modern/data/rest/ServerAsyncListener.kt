package com.dralevel.client.modern.data.rest

/**
 * Receives the async messages of one code from the server.
 */
fun interface ServerAsyncListener {
    /**
     * RestAPIClient catches and logs exceptions inside its own listener.
     */
    fun onAsyncReceived(message: Message)
}
