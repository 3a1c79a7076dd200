/*
 * Creates application server Messages of the requested capacity, each wrapped in a MessageAdapter
 * for the REST layer.
 */
package com.zennenia.tc.modern.adapters

import com.dralevel.client.modern.data.rest.Message

class MessageFactory : com.dralevel.client.modern.data.rest.MessageFactory {
    override fun invoke(capacity: Int): Message {
        val newMessage = com.zennenia.tc.server.Message(capacity)
        return MessageAdapter(newMessage)
    }
}
