package com.zennenia.tc.personal;

import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.filter.filtermodel.PersonalFilterSnapshot;
import com.zennenia.tc.param.operatorrights.chooser.DefaultTreeBuilder;
import com.zennenia.tc.param.operatorrights.chooser.TreeBuilder;
import com.zennenia.tc.param.operatorrights.chooser.TreeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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

/**
 * Tree model over the data of PersonalDataHolder, optionally restricted by a filter.
 */
public class PersonalDataFiltered implements TreeModel {

	/**
	 * Children matching the current filter, grouped by parent id
	 */
	public Map<Integer, List<PersonalDataItem>> idToChildren = new HashMap<>();

	/**
	 * Vector so listener add and remove are synchronized with each other.
	 */
	Vector<TreeModelListener> modelListeners = new Vector<>();

	private PersonalDataFilter filter = new PersonalDataDefaultFilter();
	
	/**
	 * While false the tree is served straight from PersonalDataHolder children and idToChildren is
	 * ignored.
	 */
	boolean newFilterIsSet = false;

	/**
	 * Set filter to the tree
	 *
	 * @param filter must be null or any arbitrary function, that tree will be filtered with
	 */
	public void setFilter(PersonalDataFilter filter) {
		// A null filter switches back to the default filter without rebuilding idToChildren, which
		// keeps its old contents but is no longer read.
		if (filter == null) {
			newFilterIsSet = false;
			this.filter = new PersonalDataDefaultFilter();
			return;
		}
		this.filter = filter;

		newFilterIsSet = true;

		filterItems();
	}

	public boolean isFiltered(PersonalDataItem item) {
		return filter.isFiltered(item);
	}

	public void filterItems() {

		// Cleared before the map is replaced, so any reference obtained earlier via the public
		// field is emptied too.
		idToChildren.clear();

		// sort and group by parentid
		idToChildren = TreeUtils.filterTree(PersonalDataHolder.root,
				e -> PersonalDataHolder.getInstance().itemToChildren.computeIfAbsent(e, k -> new ArrayList<>()),
						item -> this.filter.isFiltered(item))
				.stream()
				.sorted()
				.collect(Collectors.groupingBy(e -> e.parentId));
	}

	@Override
	public void addTreeModelListener(TreeModelListener l) {
		modelListeners.add(l);
	}

	@Override
	public Object getChild(Object parent, int index) {
		if (parent == null) {
			return null;
		}
		PersonalDataItem xParent = (PersonalDataItem) parent;
		// we sort by Comparable<PersonalDataItem>
		List<PersonalDataItem> children = !newFilterIsSet
				? PersonalDataHolder.getInstance().itemToChildren.get(xParent)
				: idToChildren.get(xParent.id);
		// Out-of-range indexes and parents with no entry give null rather than an exception.
		if (children == null || index < 0 || index >= children.size()) {
			return null;
		} else {
			return children.get(index);
		}
	}

	@Override
	public int getChildCount(Object parent) {
		PersonalDataItem xItem = (PersonalDataItem) parent;
		// Counts must come from the same source getChild reads, or the tree would ask for indexes
		// that return null.
		if (!newFilterIsSet)
			return PersonalDataHolder.getInstance().getChildCount(xItem);
		else
			return Optional.ofNullable(idToChildren.get(xItem.id)).map(List::size).orElse(0);
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		if (parent == null || child == null) {
			return -1;
		}
		// Rejects a child that is not directly under this parent before searching the list.
		if (((PersonalDataItem) child).parentId != ((PersonalDataItem) parent).id) {
			return -1;
		}
		List<PersonalDataItem> children = !newFilterIsSet ?
				PersonalDataHolder.getInstance().itemToChildren.get((PersonalDataItem) parent) :
				idToChildren.get(((PersonalDataItem) parent).id);
		if (children == null) {
			return -1;
		}
		return children.indexOf((PersonalDataItem) child);
	}

	@Override
	public Object getRoot() {
		return PersonalDataHolder.root;
	}

	@Override
	public boolean isLeaf(Object node) {
		PersonalDataItem item = (PersonalDataItem) node;
		// Only the type decides leaf status, so a department with no visible children is still
		// shown as expandable.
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
		// The filtered map is rebuilt first so listeners reloading the structure see current data.
		if (newFilterIsSet) {
			filterItems();
		}
		for (TreeModelListener modelListener : modelListeners) {
			modelListener.treeStructureChanged(new TreeModelEvent(this, new Object[]{getRoot()}));
		}
	}

	public void fireItemUpdate(PersonalDataItem xItem) {
		for (TreeModelListener modelListener : modelListeners) {
			modelListener.treeNodesChanged(new TreeModelEvent(this, getTreePath(xItem)));
		}
	}

	/**
	 * Without a custom filter the default filter is still applied while walking the subtree.
	 */
	public void doActionForItem(PersonalDataItem xItem, PersonalDataItemAction xAction) {
		if (!newFilterIsSet) {
			TreeUtils.filterTree(xItem,
							e -> PersonalDataHolder.getInstance().itemToChildren.computeIfAbsent(e, k -> new ArrayList<>()),
							item -> this.filter.isFiltered(item))
					.forEach(xAction::doAction);
		} else {
			// computeIfAbsent inserts an empty list into idToChildren for every visited item with
			// no filtered children.
			TreeUtils.filterTree(xItem,
							e -> idToChildren.computeIfAbsent(e.id, k -> new ArrayList<>()),
							item -> this.filter.isFiltered(item))
					.forEach(xAction::doAction);
		}
	}

	protected PersonalSearchData personalSearchData = new PersonalSearchData();

	public PersonalSearchData getPersonalSearchData() {
		return personalSearchData;
	}

	/**
	 * search starting with fromId among items passing the current filter
	 *
	 * @param searchRequest search request
	 * @return result of search
	 */
	public int findNext(PersonalSearchHow how, String searchRequest, int fromId) {
		// A null user filter means only the tree's current filter limits the results.
		return personalSearchData.findNext(how, searchRequest, fromId, new SearchFilter(null));
	}

	public List<Integer> findAll(PersonalSearchHow how, String searchRequest, PersonalDataFilterId filter) {
		// -1 as start and Integer.MAX_VALUE as limit ask for every match instead of the next one.
		return personalSearchData.findNext(how, searchRequest, -1, new SearchFilter(filter), Integer.MAX_VALUE);
	}

	/**
	 * Returns the item with the given id if it passes the current filter
	 *
	 * @param id item id
	 * @return the item or null
	 */
	public PersonalDataItem getById(Integer id) {
		PersonalDataItem item = PersonalDataHolder.getInstance().getById(id);
		if (item != null) {
			if (filter.isFiltered(item)) {
				return item;
			} else{
				return null;
			}
		}
		return null;
	}

	class SearchFilter implements PersonalDataFilterId {
		private final PersonalDataFilterId userFilter;

		public SearchFilter(PersonalDataFilterId _userFilter) {
			userFilter = _userFilter;
		}

		@Override
		public boolean isFiltered(int empId) {
			// The user filter is checked first; an id it rejects fails even if the tree filter
			// would pass it.
			if (userFilter != null && !userFilter.isFiltered(empId)) {
				return false;
			}
			if (filter == null) {
				return true;
			}
			// Ids unknown to the holder never pass.
			PersonalDataItem item = PersonalDataHolder.getInstance().getById(empId);
			if (item == null) {
				return false;
			}
			return filter.isFiltered(item);
		}
	}

	public void doActionForAll(PersonalDataItemAction action) {

		if(newFilterIsSet) {
			// Only items placed under some parent are visited, so the root itself is not passed to
			// the action.
			for (List<PersonalDataItem> value : idToChildren.values()) {
				for (PersonalDataItem dataItem : value) {
					action.doAction(dataItem);
				}
			}
		} else {
			for (PersonalDataItem dataItem : PersonalDataHolder.getInstance().getAll()) {
				action.doAction(dataItem);
			}
		}
	}
	/**
	 * The path is collected leaf-to-root and then reversed, so index 0 is the topmost ancestor and
	 * the last entry is the item. The walk ends at the first parentId with no item, regardless of
	 * the current filter.
	 */
	public PersonalDataItem[] getTreePath(PersonalDataItem item) {
		if (item == null) {
			return null;
		}
		ArrayList<PersonalDataItem> tempItems = new ArrayList<>();
		tempItems.add(item);
		PersonalDataItem parent = PersonalDataHolder.getInstance().idToItem.get(item.parentId);
		while (parent != null) {
			tempItems.add(parent);
			parent = PersonalDataHolder.getInstance().idToItem.get(parent.parentId);
		}
		PersonalDataItem[] res = new PersonalDataItem[tempItems.size()];
		for (int i = 0; i < tempItems.size(); i++) {
			// Reverses while copying: for 3 items, i=0 goes to index 2 and i=2 to index 0.
			res[tempItems.size() - i - 1] = tempItems.get(i);
		}
		return res;
	}

	public PersonalDataItem[] getTreePath(int empId) {
		return getTreePath(PersonalDataHolder.getInstance().idToItem.get(empId));
	}


	/**
	 * Builds a {@link TreeBuilder} starting from the root using the current filter.
	 *
	 * @return A configured {@link TreeBuilder} instance.
	 */
	public TreeBuilder<PersonalDataItem> getTreeBuilder() {
		PersonalDataItem root = (PersonalDataItem) getRoot();

		// Children come through getChild and getChildCount so the builder sees exactly what the
		// tree model shows under either mode.
		Function<PersonalDataItem, List<PersonalDataItem>> childrenProvider = pdi -> {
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


	/**
	 * Get all filtered data as list of PersonalDataItem
	 * @return List of PersonalDataItem
	 */
	public List<PersonalDataItem> getData() {
		// Returns an unmodifiable list; it is empty while no filter is set, since idToChildren is
		// not used then.
		if (!newFilterIsSet) {
			return Collections.emptyList();
		}
		return idToChildren.values().stream()
				.flatMap(Collection::stream)
				.toList();
	}


	/**
	 * Apply filter snapshot.
	 *
	 * @param snapshot Snapshot of filter to apply.
	 */
	public void applyFilterSnapshot(PersonalFilterSnapshot snapshot) {
		// Swaps filter, flag and map together without notifying listeners; fireFilterUpdate must
		// be called afterwards.
		filter = snapshot.filter();
		newFilterIsSet = snapshot.newFilterIsSet();
		// Copied so later changes here, such as computeIfAbsent in doActionForItem, do not touch
		// the snapshot's map.
		idToChildren = new HashMap<>(snapshot.idToChildren());
	}


	/**
	 * Fires general filter update to personal tree model listeners
	 */
	public void fireFilterUpdate() {
		for (TreeModelListener modelListener : modelListeners) {
			modelListener.treeStructureChanged(
					new TreeModelEvent(
							this,
							new Object[]{getRoot()}
					)
			);
		}
	}


	/**
	 * Builds a snapshot of the current filter based on a provided or empty filter.
	 *
	 * @param filter The filter to apply, or null to use no filter.
	 * @return A PersonalFilterSnapshot containing the filter and associated data.
	 */
	public PersonalFilterSnapshot buildFilterSnapshot(PersonalDataFilter filter) {

		// A null filter gives the unfiltered state: default filter, flag false and an empty map.
		if (filter == null) {
			return new PersonalFilterSnapshot(
					new PersonalDataDefaultFilter(),
					false,
					Collections.emptyMap()
			);
		}
		Map<Integer, List<PersonalDataItem>> filteredChildren = buildFilteredChildren(filter);
		// Если фильтр задан – формируем снимок с флагом true и дочерними данными.
		return new PersonalFilterSnapshot(filter, true, filteredChildren);
	}


	/**
	 * Builds a map of filtered children starting from the root element.
	 *
	 * @param filter The filter used to determine which elements are kept.
	 * @return A map of filtered element lists keyed by element id.
	 */
	private Map<Integer, List<PersonalDataItem>> buildFilteredChildren(PersonalDataFilter filter) {
		// Built from the holder's children without touching this model's fields, so a snapshot can
		// be prepared before applying it.
		return TreeUtils.filterTreeToMap(
				PersonalDataHolder.root,
				e -> PersonalDataHolder.getInstance().getChildren(e),
				filter::isFiltered,
				e -> e.id);
	}


}
