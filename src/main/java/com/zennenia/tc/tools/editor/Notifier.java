/*
 * Mixin giving any implementer a no-argument listener list without declaring a field; the list is
 * fetched from WeakDataHolder using the object itself and created on first use.
 */
package com.zennenia.tc.tools.editor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public interface Notifier {
    interface Callback{
        void call();
    }

    default List<Callback> getNotifierListeners() {
        // A copy-on-write list lets a callback add or remove listeners while notification is
        // iterating.
        return WeakDataHolder.computeIfAbsent(this, CopyOnWriteArrayList<Callback>::new);
    }
    default void addNotifierListener(Callback listener){
        getNotifierListeners().add(listener);
    }

    default void removeNotifierListener(Callback listener){
        getNotifierListeners().remove(listener);
    }

    default void notifyNotifierListeners(){
        getNotifierListeners().forEach(Callback::call);
    }
}
