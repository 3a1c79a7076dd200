package com.zennenia.tc.tools;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

/**
 * Collection view over another collection that runs a callback after every change made through
 * it (add, remove, clear, bulk operations, iterator removal). A bulk operation runs the callback
 * once, and only when it changed something.
 */
public class ObservableCollection<E> extends AbstractCollection<E> {
    /**
     * Changes made directly to the delegate are not reported.
     */
    private final Collection<E> delegate;
    private final Runnable onChange;

    public ObservableCollection(Collection<E> delegate, Runnable onChange) {
        this.delegate = delegate;
        this.onChange = onChange;
    }

    /**
     * The callback runs after the delegate has changed, so it sees the new contents.
     */
    private boolean changed(boolean changed) {
        if (changed) {
            onChange.run();
        }
        return changed;
    }

    @Override
    public Iterator<E> iterator() {
        Iterator<E> iterator = delegate.iterator();
        return new Iterator<>() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public E next() {
                return iterator.next();
            }

            @Override
            public void remove() {
                // If the delegate's remove throws, for example before next(), the callback is not
                // run.
                iterator.remove();
                onChange.run();
            }
        };
    }

    @Override
    public int size() {
        return delegate.size();
    }

    @Override
    public boolean contains(Object o) {
        return delegate.contains(o);
    }

    @Override
    public boolean add(E e) {
        // An add that changes nothing, such as a duplicate in a Set, runs no callback.
        return changed(delegate.add(e));
    }

    @Override
    public boolean remove(Object o) {
        return changed(delegate.remove(o));
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        return changed(delegate.addAll(c));
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        return changed(delegate.removeAll(c));
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return changed(delegate.retainAll(c));
    }

    @Override
    public void clear() {
        // clear() returns nothing, so emptiness is checked first to skip the callback when nothing
        // was removed.
        boolean wasEmpty = delegate.isEmpty();
        delegate.clear();
        changed(!wasEmpty);
    }
}
