package com.zennenia.tc.param.operatorrights.chooser;

/**
 * State model interface
 *
 * @param <T> Tree node type
 * @param <S> State type
 */
public interface StateModel<T, S> {
    /**
     * Gets current state of specified item
     *
     * @param item Item for which current state is requested
     * @return Current state of item
     */
    S getCurrent(T item);

    /**
     * Gets next state for specified state
     *
     * @param state State for which the next state is requested.
     * @return Next state for input state
     */
    S getNext(S state);

    /**
     * Gets whether specified state is available for specified item to set
     * @param item Item to check
     * @param state State to check
     * @return True if these parameters are compatible, false otherwise
     */
    boolean isStateAvailable(T item, S state);
}
