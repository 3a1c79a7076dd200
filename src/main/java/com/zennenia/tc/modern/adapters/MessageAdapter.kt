/*
 * Wraps an application server Message so the REST layer can set async headers and read strings.
 */
package com.zennenia.tc.modern.adapters

import com.dralevel.client.modern.data.rest.Message

class MessageAdapter(val adaptee: com.zennenia.tc.server.Message) : Message {
    override fun putAsyncHeader(code: Int) {
        adaptee.putAsyncHeader(code);
    }

    override fun extractStr(): String {
        return adaptee.extractStr();
    }
}
