/*
 * Forwards both calls to a FilterableTreeBuilder that wraps the delegate with a strategy built
 * from the same delegate and the active user's canSeeEntity check.
 */
package com.zennenia.tc.param.operatorrights.chooser;

import com.zennenia.tc.users.ActiveUser;

import java.util.Collection;

public final class UserAccessibleTreeBuilder<T> implements TreeBuilder<T> {
    private final TreeBuilder<T> delegate;

    public UserAccessibleTreeBuilder(TreeBuilder<T> delegate) {
        // ActiveUser.getUser() is evaluated once here, so the check stays bound to the user active
        // at construction.
        TreeFilterStrategy<T> filterStrategy = new KeepPathTreeFilterStrategy<>(delegate, ActiveUser.getUser()::canSeeEntity);
        this.delegate = new FilterableTreeBuilder<>(delegate, filterStrategy);
    }

    @Override
    public T getRoot() {
        return delegate.getRoot();
    }

    @Override
    public Collection<? extends T> getChildren(T node) {
        return delegate.getChildren(node);
    }
}
