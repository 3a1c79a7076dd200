/*
 * Supplies node states for a two-state tree filter. An item's current state comes from the
 * supplied function, clicking toggles between FULL and NO, and every state is allowed for every
 * item.
 */
package com.zennenia.tc.filter.additionalfilter.presentation;

import com.zennenia.tc.param.operatorrights.chooser.StateModel;

import java.util.function.Function;

public class TreeFilterStateModel<T> implements StateModel<T, FilterState> {
    private final Function<T, ? extends FilterState> stateProvider;

    public TreeFilterStateModel(Function<T, ? extends FilterState> stateProvider) {
        this.stateProvider = stateProvider;
    }

    @Override
    public FilterState getCurrent(T item) {
        return stateProvider.apply(item);
    }

    @Override
    public FilterState getNext(FilterState state) {
        // Exhaustive switch with no default, so adding a FilterState constant stops this from
        // compiling until the new constant is handled.
        return switch (state) {
            case FULL -> FilterState.NO;
            case NO -> FilterState.FULL;
        };
    }

    @Override
    public boolean isStateAvailable(Object item, FilterState state) {
        return true;
    }
}
