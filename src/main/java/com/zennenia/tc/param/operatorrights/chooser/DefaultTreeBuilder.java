/*
 * Tree builder backed by a fixed root and a child function; nothing is cached, so each getChildren
 * call applies the function again.
 */
package com.zennenia.tc.param.operatorrights.chooser;

import java.util.Collection;
import java.util.function.Function;

/**
Default tree builder. Uses provided child source.
 */
public final class DefaultTreeBuilder<T> implements TreeBuilder<T> {

    private final T root;

    /**
     * Maps a node to its direct children.
     */
    private final Function<? super T, ? extends Collection<? extends T>> childrenProvider;

    public DefaultTreeBuilder(T root, Function<? super T, ? extends Collection<? extends T>> childrenProvider) {
        this.root = root;
        this.childrenProvider = childrenProvider;
    }

    @Override
    public T getRoot() {
        return root;
    }

    @Override
    public Collection<? extends T> getChildren(T node) {
        // Returns exactly what the provider yields for this node.
        return childrenProvider.apply(node);
    }
}
