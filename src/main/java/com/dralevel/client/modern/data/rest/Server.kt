package com.dralevel.client.modern.data.rest

/**
 * The host program's connection to its server over the binary protocol.
 */
interface Server {
    /**
     * RestAPIClient registers once, in its constructor, for TOKEN_REPLY_CODE.
     */
    fun addAsyncListener(code: Int, listener: ServerAsyncListener)

    fun sendAsync(message: Message)

    /**
     * Checked before every token request; false gives ServerNotConnected without sending.
     */
    fun isConnected(): Boolean
}
