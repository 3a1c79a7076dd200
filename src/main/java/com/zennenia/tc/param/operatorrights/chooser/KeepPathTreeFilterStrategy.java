package com.zennenia.tc.param.operatorrights.chooser;

import java.util.Set;
import java.util.function.Predicate;

/**
 * Tree filter strategy that removes from specified tree every node which children is not found
 * as matched by specified predicate and saves nodes on path to first node matched by the predicate
 * Does not save node children but marks them as matched
 */
public final class KeepPathTreeFilterStrategy<T>
        implements TreeFilterStrategy<T> {

    private final Set<T> filter;

    public KeepPathTreeFilterStrategy(TreeBuilder<T> builder, Predicate<? super T> filter) {
        // The matched set is computed once from the current tree. Later changes to the tree or to
        // the predicate are not reflected.
        this.filter = TreeUtils.filterTree(builder.getRoot(), builder::getChildren, filter);
    }

    @Override
    public boolean isFiltered(T node) {
        return filter.contains(node);
    }
}
