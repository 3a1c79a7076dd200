/*
 * Gives any implementing type a per-object list of entity callbacks and a notify method that
 * passes the new value to each of them.
 */
package com.zennenia.tc.tools.editor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public interface EntityNotifier<T> {
    default List<EntityNotifier.Callback<T>> getEntityListeners() {
        // The list lives in WeakDataHolder keyed by this object, created on first use as a
        // CopyOnWriteArrayList, so callbacks may add or remove listeners while
        // notifyEntityListeners iterates.
        return WeakDataHolder.computeIfAbsent(this, CopyOnWriteArrayList::new);
    }

    default void addEntityListener(EntityNotifier.Callback<T> callback) {
        getEntityListeners().add(callback);
    }

    default void removeEntityListener(EntityNotifier.Callback<T> callback) {
        getEntityListeners().remove(callback);
    }

    default void notifyEntityListeners(T newValue) {
        getEntityListeners().forEach(callback -> callback.call(newValue));
    }

    public interface Callback<T> {
        void call(T data);
    }
}
