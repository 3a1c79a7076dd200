/*
 * Holds a value with a separate presence flag, so a present value may be null.
 */
package com.zennenia.tc.tools.editor;

public class OptionalData<T> {
    public final boolean isPresent;
    public final T actualData;

    public OptionalData(boolean isPresent, T actualData) {
        this.isPresent = isPresent;
        this.actualData = actualData;
    }
}
