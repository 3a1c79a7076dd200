package com.zennenia.tc.param.security;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * A list model that records its changes since it was filled, so that only they are written back:
 * items added, items removed (of those it was filled with) and items changed in place. An item
 * added and removed again before saving leaves no trace.
 */
public class DynamicListModel<T> extends AbstractListModel<T> {
    private final List<T> items;
    private final List<T> itemsToInsert = new ArrayList<>();
    private final List<T> itemsToRemove = new ArrayList<>();
    private final List<T> itemsToUpdate = new ArrayList<>();

    public DynamicListModel(Collection<T> items) {
        // The initial items are copied and are not recorded as inserts.
        this.items = new ArrayList<>(items);
    }

    @Override
    public int getSize() {
        return items.size();
    }

    /**
     * Returns null for an index outside the list.
     */
    @Override
    public T getElementAt(int index) {
        if (index < 0 || index >= items.size()) {
            return null;
        }
        return items.get(index);
    }

    /**
     * The item is always recorded as an insert, even if an equal item was removed earlier. Both
     * lists then hold it.
     */
    public void add(T item) {
        items.add(item);
        itemsToInsert.add(item);
        fireIntervalAdded(this, items.size() - 1, items.size() - 1);
    }

    /**
     * Removing an item still waiting to be inserted cancels it; any other item is recorded for
     * removal. Any pending update for it is dropped. Matching uses equals and removes only the
     * first equal entry in each list.
     */
    public void remove(int index) {
        T item = items.remove(index);
        itemsToUpdate.remove(item);
        if (!itemsToInsert.remove(item)) {
            itemsToRemove.add(item);
        }
        fireIntervalRemoved(this, index, index);
    }

    public void clear() {
        // Going from the end keeps each index valid, and every item passes through remove, so each
        // one is recorded.
        for (int i = items.size() - 1; i >= 0; i--) {
            remove(i);
        }
    }

    /**
     * Marks the item as changed (a new item stays only to be inserted) and repaints it.
     */
    public void UpdateItem(int index) {
        T item = getElementAt(index);
        if (item == null) {
            return;
        }
        // Each item is recorded for update at most once, compared by equals.
        if (!itemsToInsert.contains(item) && !itemsToUpdate.contains(item)) {
            itemsToUpdate.add(item);
        }
        fireContentsChanged(this, index, index);
    }

    /**
     * These are the live lists. This class never empties them after a save.
     */
    public List<T> getItemsToInsert() {
        return itemsToInsert;
    }

    public List<T> getItemsToRemove() {
        return itemsToRemove;
    }

    public List<T> getItemsToUpdate() {
        return itemsToUpdate;
    }
}
