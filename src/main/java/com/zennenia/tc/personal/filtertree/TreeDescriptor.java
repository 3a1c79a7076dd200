/*
 * A contract for reading and replacing the descriptor value attached to a tree item.
 */
package com.zennenia.tc.personal.filtertree;

public interface TreeDescriptor<V> {
    void setDescriptor(V descriptor);

    V getDescriptor();
}
