/*
 * Provides the same TreeModel view for fired personnel, reading child lists from
 * FiredPersonalDataHolder and always going through idToChildren, with no unfiltered mode.
 * setFilter rebuilds idToChildren at once. filterItems starts its walk at PersonalDataHolder.root
 * using the fired holder's child lists and groups accepted items by parentId without sorting,
 * while getRoot reports FiredPersonalDataHolder.root. Listeners, the filter and the search data
 * live in fields declared here, separate from the superclass fields of the same names.
 */
package com.zennenia.tc.personal;

import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.param.operatorrights.chooser.TreeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

public class PersonalDataFiredFiltered extends PersonalDataFiltered {
    /**
     * Hides the superclass list; only the methods declared here add to, remove from or fire to
     * this one.
     */
    Vector<TreeModelListener> modelListeners = new Vector<>();
    /**
     * Hides the superclass's private filter; methods declared here, SearchFilter included, read
     * this one, while inherited methods such as isFiltered use the superclass's.
     */
    private PersonalDataFilter filter = new PersonalDataDefaultFilter();

    @Override
    public void setFilter(PersonalDataFilter filter) {
        // The filter is stored and the tree rebuilt at once, with no null check and no mode
        // switch.
        this.filter = filter;
        filterItems();
    }

    @Override
    public void filterItems() {
        idToChildren.clear();
        idToChildren = TreeUtils.filterTree(PersonalDataHolder.root, e->FiredPersonalDataHolder.getInstance().itemToChildren.computeIfAbsent(e, k->new ArrayList<>()), item -> filter.isFiltered(item))
                .stream().collect(Collectors.groupingBy(e->e.parentId));
    }

    @Override
    public void addTreeModelListener(TreeModelListener l) {
        modelListeners.add(l);
    }

    @Override
    public Object getChild(Object parent, int index) {
        // A parent absent from idToChildren makes get return null, and the call throws.
        return idToChildren.get(((PersonalDataItem)parent).id).get(index);
    }

    @Override
    public int getChildCount(Object parent) {
        PersonalDataItem xItem = (PersonalDataItem) parent;
        return  Optional.ofNullable(idToChildren.get(xItem.id))
                .map(List::size)
                .orElse(0);
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        // Does no null or parentId check, and a parent with no entry in the map throws instead of
        // returning -1.
        return idToChildren.get(((PersonalDataItem)parent).id).indexOf(((PersonalDataItem) child));
    }

    @Override
    public Object getRoot() {
        return FiredPersonalDataHolder.root;
    }

    @Override
    public boolean isLeaf(Object node) {
        PersonalDataItem item = (PersonalDataItem) node;
        return item.isEmp();
    }

    @Override
    public void removeTreeModelListener(TreeModelListener l) {
        modelListeners.remove(l);
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    @Override
    public void fireGlobalUpdate() {
        // Does not refilter before notifying; fresh data needs filterItems first.
        for (TreeModelListener modelListener : modelListeners) {
            modelListener.treeStructureChanged(new TreeModelEvent(this,new Object[] {FiredPersonalDataHolder.root}));
        }
    }

    @Override
    public void fireItemUpdate(PersonalDataItem xItem) {
        for (TreeModelListener modelListener : modelListeners) {
            modelListener.treeNodesChanged(new TreeModelEvent(this, getTreePath(xItem)));
        }
    }

    @Override
    public void doActionForItem(PersonalDataItem xItem, PersonalDataItemAction xAction) {
        // Walks only the filtered map, where computeIfAbsent adds an empty list under each id it
        // is asked about that has none.
        TreeUtils.filterTree(xItem, e->idToChildren.computeIfAbsent(e.id, k->new ArrayList<>()), item -> filter.isFiltered(item))
                .forEach(xAction::doAction);
    }

    protected PersonalSearchData personalSearchData = new PersonalSearchData();
    @Override
    public PersonalSearchData getPersonalSearchData() { return personalSearchData;}
    @Override
    public int findNext(PersonalSearchHow how, String searchRequest, int fromId) {
        return personalSearchData.findNext(how, searchRequest, fromId, new SearchFilter(null));
    }

    @Override
    public List<Integer> findAll(PersonalSearchHow how, String searchRequest, PersonalDataFilterId filter) {
        return personalSearchData.findNext(how, searchRequest, -1, new SearchFilter(filter), Integer.MAX_VALUE);
    }


    @Override
    public PersonalDataItem getById(Integer id) {
        // Looks the id up in the fired holder and returns null for unknown ids or for items this
        // class's filter rejects.
        PersonalDataItem item = FiredPersonalDataHolder.getInstance().getById(id);
        if (item!=null && filter.isFiltered(item)) return item;
        return null;
    }

    /**
     * Follows the same rules as the superclass's SearchFilter, but filter here resolves to the
     * field declared in this class.
     */
    class SearchFilter implements PersonalDataFilterId {
        private final PersonalDataFilterId userFilter;
        public SearchFilter(PersonalDataFilterId _userFilter) { userFilter = _userFilter;}
        @Override
        public boolean isFiltered(int empId) {
            if (userFilter!=null && !userFilter.isFiltered(empId)) return false;
            if (filter==null) return true;
            // Looks items up in the fired holder, the same one this model's tree is built from.
            var item = FiredPersonalDataHolder.getInstance().getById(empId);
            if (item==null) return false;
            return filter.isFiltered(item);
        }
    }

}
