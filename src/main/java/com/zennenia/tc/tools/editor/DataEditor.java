package com.zennenia.tc.tools.editor;

/**
 * This interface provides functionality of editing data in a widget with
 * notification about its changes.
 */
public interface DataEditor<T> extends EntityNotifier<T>, Notifier {
    void setData(T data);
    T getData() throws IncompleteEntityException;
    @Override
    default void notifyNotifierListeners(){
        getNotifierListeners().forEach(Notifier.Callback::call);
        try {
            notifyEntityListeners(getData());
        } catch (IncompleteEntityException e) {
            //means that data is not complete yet
        }
    }
}
