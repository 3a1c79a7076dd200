/*
 * Keeps items in ascending natural order with no duplicates by inserting each one where binary
 * search places it. Lookups and removals also use binary search.
 */
package com.zennenia.tc.tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SortedArrayList<T extends Comparable<T>> implements Iterable<T> {
    private final List<T> data = new ArrayList<T>();

    public void add(T item) {
        int index = Collections.binarySearch(data, item);
        if (index >= 0) {
            // T is already in the collection.
            return;
        }

        // A miss returns -(insertion point) - 1. For data [2, 5, 9] and item 7 the search gives
        // -3, which becomes index 2.
        index = -(index + 1);
        data.add(index, item);
    }

    public void remove(T item) {
        final int index = Collections.binarySearch(data, item);

        if (index < 0) {
            // T is not in the collection.
            return;
        }
        data.remove(index);
    }

    public int size() {
        return data.size();
    }

    public T get(int index) {
        return data.get(index);
    }

    public Iterator<T> iterator() {
        return data.iterator();
    }

    public int indexOf(T item) {
        final int index = Collections.binarySearch(data, item);
        return (index >= 0) ? index : -1;
    }
}
