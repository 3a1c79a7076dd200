/*
 * Gives any implementing class a listener list without declaring a field: the list is looked up
 * per instance through WeakDataHolder.
 */
package com.zennenia.tc.tools.editor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public interface SelectionNotifier<T> {
    default List<SelectionNotifier.Callback<T>> getSelectionListeners(){
        return WeakDataHolder.computeIfAbsent(this, CopyOnWriteArrayList::new);
    }
    default void addSelectionListener(Callback<T> listener){
        getSelectionListeners().add(listener);
    }
    default void removeSelectionListener(Callback<T> listener){
        getSelectionListeners().remove(listener);
    }
    default void notifySelectionListeners(T selectedItem){
        // Iterates a snapshot of the list, so callbacks may add or remove listeners while being
        // notified.
        getSelectionListeners().forEach(callback -> callback.onSelectionChanged(selectedItem));
    }

    public interface Callback<T> {
        void onSelectionChanged(T selectedItem);
    }
}
