package com.zennenia.tc.param.operatorrights.entityrights;

import org.apache.commons.collections4.collection.IndexedCollection;

/**
 * Adding to a unique IndexedCollection puts the value into the backing set before the index
 * refuses its key, so a refused binding would stay in the set. The key is checked here first; the
 * very binding that is already bound is no duplicate.
 */
final class UniqueIndex {
    private UniqueIndex() {
    }

    /**
     * key must be the key the index itself derives from binding. keyName appears only in the
     * exception message.
     */
    static <K, C> void add(IndexedCollection<K, C> index, C binding, K key, String keyName) {
        C bound = index.get(key);
        if (bound != null && !bound.equals(binding)) {
            throw new IllegalArgumentException("Duplicate " + keyName + " " + key);
        }
        index.add(binding);
    }
}
