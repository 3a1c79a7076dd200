package com.dralevel.client.modern.data.rest

/**
 * Creates an empty server message with a buffer of the given capacity.
 */
interface MessageFactory {
    /**
     * The token request asks for capacity 64, enough for the header alone.
     */
    operator fun invoke(capacity: Int): Message
}
