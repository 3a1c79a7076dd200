package com.zennenia.tc.modern.adapters

import com.dralevel.client.modern.data.rest.Common

/**
 * Routes the REST layer's logging into com.zennenia.tc.Common so both layers share one log.
 */
class CommonAdapter : Common {
    override fun log(message: String) {
        com.zennenia.tc.Common.log(message)
    }

    override fun logException(exception: Throwable) {
        com.zennenia.tc.Common.logException(exception as? Exception ?: Exception(exception))
    }

    override fun logException(message: String, exception: Throwable) {
        com.zennenia.tc.Common.logException(message, exception as? Exception ?: Exception(exception))
    }
}
