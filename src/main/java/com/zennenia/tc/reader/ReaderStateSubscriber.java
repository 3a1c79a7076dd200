package com.zennenia.tc.reader;

/**
 * Key reader state subscriber: the reader library's state subscriber under the name this package
 * uses.
 */
public interface ReaderStateSubscriber extends com.dralevel.reader.ReaderStateSubscriber {
}
