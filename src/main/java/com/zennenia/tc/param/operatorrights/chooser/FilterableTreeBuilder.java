/*
 * Wraps another tree builder and drops children the filter strategy rejects, while the root and
 * parent-child links come from the delegate unchanged. Filtering is redone on each getChildren
 * call, so the strategy's current answer always applies.
 */
package com.zennenia.tc.param.operatorrights.chooser;

import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;

/**
Delegating tree builder that applies tree filter for specified tree builder
but keeps same tree structure.
 */
public final class FilterableTreeBuilder<T> implements TreeBuilder<T> {

    private final TreeBuilder<T> delegate;

    private final TreeFilterStrategy<T> filterStrategy;

    public FilterableTreeBuilder(TreeBuilder<T> delegate,
                                 TreeFilterStrategy<T> filterStrategy) {
        // A null delegate or strategy fails here at construction rather than later during tree
        // building.
        Objects.requireNonNull(delegate);
        Objects.requireNonNull(filterStrategy);
        this.delegate = delegate;
        this.filterStrategy = filterStrategy;
    }

    @Override
    public T getRoot() {
        return delegate.getRoot();
    }

    @Override
    public Collection<? extends T> getChildren(T node) {
        // A child is kept when isFiltered returns true; a new list is built on each call.
        return delegate.getChildren(node).stream()
                .filter(filterStrategy::isFiltered).collect(Collectors.toList());
    }
}
