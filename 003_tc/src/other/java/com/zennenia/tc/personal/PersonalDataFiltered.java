/*
 * Adapts the personal-data tree held by PersonalDataHolder to Swing's TreeModel, optionally
 * showing only the items a PersonalDataFilter accepts. Until a non-null filter is set, navigation
 * reads the holder's itemToChildren map directly. Once one is set, filterItems rebuilds
 * idToChildren, a map from parent id to accepted children, and lookups go through that map.
 * fireGlobalUpdate refilters and then reports the whole tree as changed, while fireItemUpdate
 * reports one node via the root-to-node path from getTreePath. Search goes through
 * PersonalSearchData, with SearchFilter combining a caller's id filter with the current item
 * filter.
 */
package com.zennenia.tc.personal;

import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.param.operatorrights.chooser.DefaultTreeBuilder;
import com.zennenia.tc.param.operatorrights.chooser.TreeBuilder;
import com.zennenia.tc.param.operatorrights.chooser.TreeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Vector;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class PersonalDataFiltered implements TreeModel {
    /**
     * filterItems reassigns this field to a new map, so callers should read it again rather than
     * keep a reference; its contents only drive navigation while newFilterIsSet is true.
     */
    public Map<Integer, List<PersonalDataItem>> idToChildren = new HashMap<>();
    Vector<TreeModelListener> modelListeners = new Vector<>();

    private PersonalDataFilter filter = new PersonalDataDefaultFilter();
    /**
     * Chooses the children source for the navigation methods: false means the holder's unfiltered
     * map, true means idToChildren.
     */
    boolean newFilterIsSet = false;

    /**
     * A null argument restores the default filter and switches back to the holder's map without
     * rebuilding idToChildren; a non-null filter is applied at once by filterItems. Listeners are
     * not notified here, so a view needs fireGlobalUpdate afterwards.
     */
    public void setFilter(PersonalDataFilter filter) {
        if (filter==null) {
            newFilterIsSet=false;
            this.filter = new PersonalDataDefaultFilter();
            return;
        }
        this.filter = filter;
        newFilterIsSet=true;
        filterItems();
    }

    public boolean isFiltered(PersonalDataItem item) {
        return filter.isFiltered(item);
    }

    /**
     * Hands TreeUtils.filterTree the holder's root, a children function and the filter predicate;
     * the children function uses computeIfAbsent, so the holder's map gains an empty list for any
     * item that lacks one. The result is sorted by the items' natural order and grouped by
     * parentId, so each list keeps that order. Example: accepted A and B with parent 1 and C with
     * parent 2 give {1:[A,B], 2:[C]}.
     */
    public void filterItems() {
        idToChildren.clear();
        // filtered items grouped by their parent id
        idToChildren = TreeUtils.filterTree(PersonalDataHolder.root, e->PersonalDataHolder.getInstance().itemToChildren.computeIfAbsent(e, k->new ArrayList<>()), item -> filter.isFiltered(item))
                .stream().sorted().collect(Collectors.groupingBy(e->e.parentId));
    }

    @Override
    public void addTreeModelListener(TreeModelListener l) {
        modelListeners.add(l);
    }

    @Override
    public Object getChild(Object parent, int index) {
        // Expects an index below getChildCount; a parent with no entry in the map makes get return
        // null and the call throw.
        if(!newFilterIsSet) return PersonalDataHolder.getInstance().itemToChildren.get((PersonalDataItem) parent).get(index);
        return idToChildren.get(((PersonalDataItem)parent).id).get(index);
    }

    @Override
    public int getChildCount(Object parent) {
        PersonalDataItem xItem = (PersonalDataItem) parent;
        if(!newFilterIsSet) return PersonalDataHolder.getInstance().getChildCount(xItem);
        // A parent with no accepted children has no entry in idToChildren, so a missing list
        // counts as zero.
        return   Optional.ofNullable(idToChildren.get(xItem.id))
                .map(List::size)
                .orElse(0);
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        if (parent==null ||child==null) return -1;
        // Parenthood is checked through the child's parentId before any list lookup, so a
        // mismatched pair returns -1 in both modes.
        if(((PersonalDataItem)child).parentId!=((PersonalDataItem)parent).id) return -1;
        if(!newFilterIsSet) return PersonalDataHolder.getInstance().itemToChildren.get((PersonalDataItem) parent).indexOf(((PersonalDataItem) child));
        return idToChildren.getOrDefault(((PersonalDataItem)parent).id, List.of()).indexOf(((PersonalDataItem) child));
    }

    @Override
    public Object getRoot() {
        return PersonalDataHolder.root;
    }

    @Override
    public boolean isLeaf(Object node) {
        PersonalDataItem item = (PersonalDataItem) node;
        // Leafness comes from the item's own isEmp flag, not its child count, so a node with no
        // accepted children can still appear expandable.
        return item.isEmp();
    }

    @Override
    public void removeTreeModelListener(TreeModelListener l) {
        modelListeners.remove(l);
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    public void fireGlobalUpdate() {
        // Refilters first so listeners that query the model again see the rebuilt idToChildren;
        // the event path holds only the root, so the whole structure is reloaded.
        if (newFilterIsSet) filterItems();
        for (TreeModelListener modelListener : modelListeners) {
            modelListener.treeStructureChanged(new TreeModelEvent(this,new Object[] {getRoot()}));
        }
    }

    public void fireItemUpdate(PersonalDataItem xItem) {
        for (TreeModelListener modelListener : modelListeners) {
            // The event path runs from the root to the item as built by getTreePath; a null item
            // gives a null path.
            modelListener.treeNodesChanged(new TreeModelEvent(this, getTreePath(xItem)));
        }
    }

    public void doActionForItem(PersonalDataItem xItem, PersonalDataItemAction xAction) {
        // In both branches computeIfAbsent adds an empty list to the map being walked for any item
        // that lacks one; the unfiltered branch keys by item, the filtered one by id.
        if (!newFilterIsSet)
            TreeUtils.filterTree(xItem, e->PersonalDataHolder.getInstance().itemToChildren.computeIfAbsent(e, k->new ArrayList<>()), item -> filter.isFiltered(item))
                    .forEach(xAction::doAction);
        else {
            TreeUtils.filterTree(xItem, e->idToChildren.computeIfAbsent(e.id, k->new ArrayList<>()), item -> filter.isFiltered(item))
                    .forEach(xAction::doAction);
        }
    }

    protected PersonalSearchData personalSearchData = new PersonalSearchData();
    public PersonalSearchData getPersonalSearchData() { return personalSearchData;}
    public int findNext(PersonalSearchHow how, String searchRequest, int fromId) {
        // A SearchFilter with no user filter limits matches to items the current item filter
        // accepts.
        return personalSearchData.findNext(how, searchRequest, fromId, new SearchFilter(null));
    }

    public List<Integer> findAll(PersonalSearchHow how, String searchRequest, PersonalDataFilterId filter) {
        // Passes -1 as the start id and Integer.MAX_VALUE as the last argument, and wraps the
        // caller's id filter so results must also pass the current item filter.
        return personalSearchData.findNext(how, searchRequest, -1, new SearchFilter(filter), Integer.MAX_VALUE);
    }


    public PersonalDataItem getById(Integer id) {
        PersonalDataItem item = PersonalDataHolder.getInstance().getById(id);
        // Returns null both for unknown ids and for items the current filter rejects.
        if (item!=null && filter.isFiltered(item)) return item;
        return null;
    }

    /**
     * Rejects an id the user filter rejects, accepts any id when no item filter exists, rejects
     * ids the holder cannot resolve, and otherwise defers to the enclosing model's filter, read at
     * call time.
     */
    class SearchFilter implements PersonalDataFilterId {
        private final PersonalDataFilterId userFilter;
        public SearchFilter(PersonalDataFilterId _userFilter) { userFilter = _userFilter;}
        @Override
        public boolean isFiltered(int empId) {
            if (userFilter!=null && !userFilter.isFiltered(empId)) return false;
            if (filter==null) return true;
            var item = PersonalDataHolder.getInstance().getById(empId);
            if (item==null) return false;
            return filter.isFiltered(item);
        }
    }
    public void doActionForAll(PersonalDataItemAction action) {
        if (newFilterIsSet) {
            // Visits every list in idToChildren; HashMap gives no defined order, so the visit
            // order is unspecified.
            for (List<PersonalDataItem> value : idToChildren.values())
                for (PersonalDataItem dataItem : value)
                    action.doAction(dataItem);
        } else {
            for (PersonalDataItem dataItem : PersonalDataHolder.getInstance().getAll()) {
                action.doAction(dataItem);
            }
        }
    }

    public PersonalDataItem[] getTreePath(PersonalDataItem item) {
        if (item==null) return null;
        ArrayList<PersonalDataItem> tempItems = new ArrayList<>();
        tempItems.add(item);
        // Climbs parentId links through the holder's idToItem until a lookup finds nothing, so
        // ancestors the filter rejects are still included. Example: item 7 with parent 3, whose
        // parent 1 has no parent entry, collects [7,3,1].
        var parent = PersonalDataHolder.getInstance().idToItem.get(item.parentId);
        while (parent!=null) {
            tempItems.add(parent);
            parent = PersonalDataHolder.getInstance().idToItem.get(parent.parentId);
        }
        PersonalDataItem[] res = new PersonalDataItem[tempItems.size()];
        for (int i = 0; i < tempItems.size(); i++) {
            // Writing to index size-i-1 reverses the collected list, so [7,3,1] becomes [1,3,7]
            // with the topmost ancestor first.
            res[tempItems.size()-i-1]= tempItems.get(i);
        }
        return res;
    }

    public PersonalDataItem[] getTreePath(int empId) {
        return getTreePath(PersonalDataHolder.getInstance().idToItem.get(empId));
    }

    public TreeBuilder<PersonalDataItem> getTreeBuilder() {
        PersonalDataItem root = (PersonalDataItem) getRoot();
        // Children come from getChildCount and getChild, so the builder sees exactly what this
        // model shows, filtered or not.
        Function<PersonalDataItem, List<PersonalDataItem>> childrenProvider = (pdi) -> {
            int childCount = getChildCount(pdi);
            List<PersonalDataItem> children = new ArrayList<>(childCount);
            for (int i = 0; i < childCount; i++) {
                PersonalDataItem child = (PersonalDataItem) getChild(pdi, i);
                children.add(child);
            }
            return children;
        };
        return new DefaultTreeBuilder<>(root, childrenProvider);
    }

    public List<PersonalDataItem> getData() {
        // Without a filter set, an empty list is returned rather than the holder's items.
        if(!newFilterIsSet) return List.of();
        return idToChildren.values().stream().flatMap(Collection::stream).toList();
    }
}
