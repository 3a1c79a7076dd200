/*
 * Package-private single-method callback that hands one string to its implementer.
 */
package com.zennenia.tc.misc.magentrytab;

interface MagReaderListener {
    /**
     * Nothing here sets the string's format or whether it can be null.
     */
    public void onMagCardRead(String data);
}
