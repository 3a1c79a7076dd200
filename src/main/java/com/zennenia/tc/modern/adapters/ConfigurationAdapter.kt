/*
 * Exposes the application's Configuration to the REST layer, forwarding each key lookup unchanged.
 */
package com.zennenia.tc.modern.adapters

import com.dralevel.client.modern.data.rest.Configuration

class ConfigurationAdapter(val adaptee: com.zennenia.tc.Configuration) : Configuration {
    override fun getValue(key: String): String? {
        return adaptee.getValue(key)
    }
}
