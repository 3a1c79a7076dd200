package com.dralevel.client.modern.data.rest

/**
 * The host program's settings; getValue returns null for a key that is not set.
 */
interface Configuration {
    /**
     * Callers trim the value and parse numbers themselves; an unparsable value counts as unset.
     */
    fun getValue(key: String): String?
}
