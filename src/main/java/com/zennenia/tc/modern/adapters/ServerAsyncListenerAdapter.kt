/*
 * Wraps a REST-layer listener so the application server can call it, wrapping each received
 * Message in a new MessageAdapter.
 */
package com.zennenia.tc.modern.adapters

import com.zennenia.tc.server.Message
import com.zennenia.tc.server.ServerAsyncListener

class ServerAsyncListenerAdapter(val adaptee: com.dralevel.client.modern.data.rest.ServerAsyncListener) : ServerAsyncListener {
    override fun onAsyncReceived(message: Message) {
        return adaptee.onAsyncReceived(MessageAdapter(message))
    }
}
