/*
 * Presents the application server to the REST layer: listeners are wrapped in
 * ServerAsyncListenerAdapter, and outgoing messages are unwrapped back to the server's own Message
 * type.
 */
package com.zennenia.tc.modern.adapters

import com.dralevel.client.modern.data.rest.Message
import com.dralevel.client.modern.data.rest.Server
import com.dralevel.client.modern.data.rest.ServerAsyncListener

class ServerAdapter(val adaptee: com.zennenia.tc.server.Server) :
    Server {
    override fun addAsyncListener(code: Int, listener: ServerAsyncListener) {
        adaptee.addAsyncListener(code, ServerAsyncListenerAdapter(listener))
    }

    override fun sendAsync(message: Message) {
        // Only messages made by MessageFactory can be sent; any other Message implementation
        // throws IllegalStateException.
        if (message is MessageAdapter) {
            adaptee.sendAsync(message.adaptee)
        } else {
            error("Unexpected message type ${message.javaClass.canonicalName}")
        }
    }

    override fun isConnected(): Boolean {
        return adaptee.isConnected
    }
}
