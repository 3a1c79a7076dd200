/*
 * Keeps an in-memory tree of personal records read from the PERSONAL repository, shared through
 * one static instance. The tree is held in two maps: one from id to item, and one from parent item
 * to its children, kept sorted with PersonalDataItem.comparator. The full reload builds both maps
 * from the AVAILABLE rows plus fixed fake nodes, linking each item under its parent. The partial
 * updates patch or rebuild those maps after one item changes, after rows are added, or after rows
 * are removed. Lookup, navigation, path, search and traversal methods read whichever maps are
 * current, and registered listeners are notified through the fire methods.
 */
package com.zennenia.tc.personal;

import com.zennenia.tc.AppTypeHolder;
import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.cache.EntityCache;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.repository.PersonalRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.param.operatorrights.chooser.DefaultTreeBuilder;
import com.zennenia.tc.param.operatorrights.chooser.TreeBuilder;
import com.zennenia.tc.param.operatorrights.chooser.TreeUtils;
import com.zennenia.tc.users.ActiveUser;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Класс для доступа к данным о иерархии юрлиц и сотрудников
 *
 */

@SuppressWarnings("Duplicates")
public class PersonalDataHolder {

    private static final PersonalDataHolder instance = new  PersonalDataHolder();

    /**
     * The first call loads from the database. Because a failed load clears idToItem, every later
     * call retries the load until one succeeds.
     */
    static public PersonalDataHolder getInstance() {
            if (instance.idToItem.isEmpty()){
                instance.updateFromDb();
            }
            return instance;
    }

    /**
     * Fake id of the root entry
     */
    static public final int ID_ROOT = -1;

    /**
     * Fake id of the global deployment root node
     */
    static public final int ID_GLOBAL_DEPLOYMENT = -3;

    /**
     * Fake id of the current deployment root node
     */
    static public final int ID_LOCAL_DEPLOYMENT = 0;

    /**
     * Fake id of parent for any root node
     */
    static public final int ID_PARENT_ROOT = -2;


    /**
     * Holds every loaded item, not only the ones visible in the tree, plus the fake root (-1) and
     * the local deployment node (0). The global node (-3) is added only when a global employee
     * exists. A full reload replaces this whole map.
     */
    protected Map <Integer, PersonalDataItem> idToItem = new HashMap<>();
    /**
     * Items with no children usually have no entry here. Each list is sorted by
     * PersonalDataItem.comparator after it is built.
     */
    protected Map <PersonalDataItem, List<PersonalDataItem>> itemToChildren = new HashMap<>();

    public PersonalDataItem getRoot()
    {
        return PersonalDataHolder.root;
    }

    public PersonalDataItem getObjectRoot()
    {
        return thisDeploymentRoot;
    }

    public PersonalDataItem getGlobalDeploymentRoot()
    {
        return PersonalDataHolder.globalDeploymentRoot;
    }

    /**
     * Returns children count on the first hierarchy level
     */
    public int getChildCount(PersonalDataItem hi)
    {
        return Optional.ofNullable(itemToChildren.get(hi)).map(List::size)
                .orElse(0);
    }

    public int getChildAccessObjectCount(PersonalDataItem hi)
    {
        Collection<PersonalDataItem> children = itemToChildren.get(hi);
        return children == null ? 0 :
                (int)children.stream()
                .filter(PersonalDataItem::isAccessObject)
                .count();
    }

    public PersonalDataItem searchForKey(byte[] bKey, PersonalDataItem xIgnoreItem)
    {
        // No match and the ignore-nothing case are both passed as -1. Any id of 0 or below is
        // treated as not found, so a fake node is never returned.
        int id = PersonalKeys.searchForKey(bKey, xIgnoreItem != null ? xIgnoreItem.id : -1);
        if (id <= 0) return null;
        return getById(id);
    }

    public PersonalDataItem searchForNumber(String number, PersonalDataItem ignoreItem)
    {
        for (PersonalDataItem x : idToItem.values())
        {
            // Scans all loaded items in hash-map order, so when several items share a number,
            // which one is returned is not fixed.
            if ((ignoreItem == null || ignoreItem.id != x.id) && x.number.equals(number))
            {
                return x;
            }
        }
        return null;
    }

    public PersonalDataItem getById(int id)
    {
        return idToItem.get(id);
    }

    /**
     * Returns child of a parent person item with specified index in a list of parent's children
     * @param parent parent item whose children are checked
     * @param iChild child index in parents list
     * @return the child, or null if the index is out of range
     */
    public PersonalDataItem getChild(PersonalDataItem parent, int iChild)
    {
        // A parent with no children list is treated as an empty list, so any index returns null.
        List<PersonalDataItem> children = Optional.ofNullable(itemToChildren.get(parent)).orElse(new ArrayList<>());
        return iChild < children.size() ? children.get(iChild) : null;
    }

    /**
     * Children of the item in tree order; an empty list for an item without children.
     */
    public List<PersonalDataItem> getChildren(PersonalDataItem parent)
    {
        // The returned list is the live stored list, or an immutable empty list, so callers must
        // not change it.
        return Optional.ofNullable(itemToChildren.get(parent)).orElse(List.of());
    }

    public PersonalDataItem getParent(PersonalDataItem child)
    {
        if (child.isSuperRoot()) return null;
        return getById(child.parentId);
    }

    public List<PersonalDataItem> getBrothers(PersonalDataItem child)
    {
        // Returns the live children list of the parent, which includes the child itself. It is
        // null when the parent has no entry.
        return itemToChildren.get(getParent(child));
    }

    public int getIndexOfChild(PersonalDataItem child)
    {
        // Returns -1 when the child is not in its parent's list.
        return getBrothers(child).indexOf(child);
    }

    /**
     * Checks if this {@param child} is the last child.
     *
     * @param child child item.
     * @return TRUE if last child, otherwise - FALSE.
     */
    public boolean isLastChildForParent(PersonalDataItem child) {
        List<PersonalDataItem> l = getBrothers(child);
        // True when the child's last occurrence is at the end of the siblings list.
        return l.size() - 1 == l.lastIndexOf(child);
    }

    protected PersonalDataHolder()
    {
    }

    /**
     * Vector makes add and remove synchronized. fireGlobalChange drops null entries before it
     * notifies the listeners.
     */
    protected Vector<PersonalDataChangeListener> changeListeners = new Vector<>();

    /************* LISTENER LIST*********************/
    public void addChangeListener(PersonalDataChangeListener xListener)
    {
        changeListeners.add(xListener);
    }

    /** removes the listener from the listener list */
    public void removeChangeListener(PersonalDataChangeListener xListener)
    {
        changeListeners.remove(xListener);
    }


    /**
     * The global node hangs under the fake root. It enters idToItem only when checkGlobalPersonal
     * finds a global employee.
     */
    protected static final PersonalDataItem globalDeploymentRoot = new PersonalDataItem(ID_GLOBAL_DEPLOYMENT, ID_ROOT,
            Common.getStr("personal.GlobalPersonalRootNode"), "0", "", null, false, PersonalDataItem.EmpType.EMP, false, null, false, true);

    protected static final PersonalDataItem thisDeploymentRoot = new PersonalDataItem(ID_LOCAL_DEPLOYMENT, ID_ROOT,
            Common.getStr("personal.companyRootNode"), "0", "", null, false, PersonalDataItem.EmpType.EMP, false, null, false, false);

    /** Root of personal data is a dummy entry */
    public static final PersonalDataItem root = new PersonalDataItem(ID_ROOT, ID_PARENT_ROOT, "", "0", "", null, false, PersonalDataItem.EmpType.EMP, false, null, false, false);

    /**
     * The PersonalDataItem entity cache is cleared before any listener runs.
     */
    public void fireGlobalChange()
    {
        EntityCache.clear(PersonalDataItem.class);
        changeListeners.removeIf(Objects::isNull);
        for (PersonalDataChangeListener listener : changeListeners)
        {
            listener.onGlobalDataChange();
        }
    }


    public void fireItemChange(int id)
    {
        for (PersonalDataChangeListener listener : changeListeners)
        {
            // Listeners receive the currently loaded item, or null when the id is not loaded.
            listener.onItemChange(idToItem.get(id));
        }
    }

    /**
     * Refreshes one loaded item. The old entry is taken out of the id map and out of its parent's
     * list. The row is then read again and put back under its current parent. Ids that are not
     * loaded are ignored.
     */
    public synchronized void updateFromDb(int empId) {

        PersonalDataItem item = idToItem.get(empId);
        if (item == null) {
            return;
        }

        PersonalDataItem parent = idToItem.get(item.parentId);

        idToItem.remove(empId);
        // An old parent without a children list, for example after department filtering, is skipped.
        itemToChildren.getOrDefault(parent, new ArrayList<>()).removeIf(e -> e.id == empId);

        EntityCache.remove(PersonalDataItem.class, empId);

        List<PersonalDataItem> personalDataItems =
                RepositoryProvider.getInstance().getRepository(PersonalRepo.class)
                        .getFiltered("STATUS='AVAILABLE' AND ID=" + empId);

        // A row that is no longer AVAILABLE stays removed from both maps.
        if (personalDataItems.isEmpty()) {
            return;
        }

        PersonalDataItem newItem = personalDataItems.get(0);
        idToItem.put(newItem.id, newItem);

        PersonalDataItem newParent = idToItem.get(newItem.parentId);
        // An unknown parent leaves the item out of the tree, as in updateFromDb(); a new parent
        // without children gets a new list; the list is sorted again to keep display order.
        if (newParent == null) {
            return;
        }
        itemToChildren.computeIfAbsent(newParent, k -> new ArrayList<>()).add(newItem);
        itemToChildren.get(newParent).sort(PersonalDataItem.comparator);
    }

    /**
     * The full reload. The new id map is built completely before it replaces the old one. When the
     * query fails, both maps are cleared, so the next getInstance call reloads.
     */
    public synchronized void updateFromDb()
    {
        long timeBegin = System.nanoTime();
        Map<Integer, PersonalDataItem> newIdToItem = new HashMap<>();

        int deploymentId = -3;
        // The fake root and the local deployment node are always present, so rows whose parent id
        // is 0 have a parent.
        newIdToItem.put(root.id, root);
        newIdToItem.put(thisDeploymentRoot.id, thisDeploymentRoot);

        boolean globalRootRequired = false;

        try {
            List<PersonalDataItem> empList = RepositoryProvider.getInstance().getRepository(PersonalRepo.class).getFiltered("STATUS="
                    + "'AVAILABLE'");
            for (PersonalDataItem empItem : empList) {
                newIdToItem.put(empItem.id, empItem);
            }

            globalRootRequired = checkGlobalPersonal(empList);
            if (globalRootRequired) {
                newIdToItem.put(globalDeploymentRoot.id, globalDeploymentRoot);
            }
        } catch (Exception xE) {
            Common.logException("(PersonalDataHolder.updateFromDb)", xE);
            Common.errorNoOwner(Common.getStr("Common.errorAccessingDb") + ": " + xE);
            idToItem.clear();
            itemToChildren.clear();
            return;
        }

        long timeCreateBegin = System.nanoTime();

        idToItem = newIdToItem;

        Map<PersonalDataItem, List<PersonalDataItem>> newItemToChildren = new HashMap<>();
        Map<PersonalDataItem, List<PersonalDataItem>> tmpIdToChildren = new HashMap<>();

        for (PersonalDataItem pd : idToItem.values()) {
            // Only the fake root has ID_PARENT_ROOT as its parent. The local and global nodes
            // therefore become children of the fake root.
            if (pd.parentId == ID_PARENT_ROOT) {
                continue;
            }
            // A row whose parent id is not loaded stays in idToItem but gets no place in the tree.
            if (idToItem.get(pd.parentId) == null) {
                Common.log("PersonalDataHolder. Failed to get parent for person with id " + pd.parentId + ", skipping");
                continue;
            }
            // For example, an item with parentId 0 is added to the children list of
            // thisDeploymentRoot.
            tmpIdToChildren.computeIfAbsent(idToItem.get(pd.parentId), k -> new ArrayList<>()).add(pd);
        }
        newItemToChildren.putAll(tmpIdToChildren);

        // The department restriction is applied only in the client application, and only for a
        // restricted active user.
        if (AppTypeHolder.getAppType().equals(AppTypeHolder.AppType.CLIENT)) {
            if (ActiveUser.getUser().isDepRestriction()) {
                rebuildTreeWithDepRestriction(newItemToChildren);
            }
        }

        // Sorting happens after filtering, so only the remaining children are ordered.
        newItemToChildren.values().forEach(e -> e.sort(PersonalDataItem.comparator));
        itemToChildren = newItemToChildren;

        long timeEnd = System.nanoTime();
        // Integer division turns nanoseconds into whole milliseconds; for example, 2,500,000 ns is
        // logged as 2 ms.
        if (Configuration.get().getValueBoolean("Debug.ParentChangeTimings")) {
            Common.log(
                    "Debug.ParentChangeTimings/updateFromDb(): total: " + (timeEnd - timeBegin) / 1000000 + " ms, " +
                            "create newData: " + (timeEnd - timeCreateBegin) / 1000000 + " ms");
        }
    }

    private boolean checkGlobalPersonal(List<PersonalDataItem> items) {
        for (PersonalDataItem item : items) {
            // One global employee is enough for the global node to be added.
            if (item.isGlobal && item.isEmp()) {
                return true;
            }
        }
        return false;
    }

    private void rebuildTreeWithDepRestriction(Map<PersonalDataItem, List<PersonalDataItem>> rebuiltTree) {
        Predicate<PersonalDataItem> userCanSeePredicate = e -> ActiveUser.getUser().canSeePersonalDataItem(e.getDepId());
        // Leaves that are visited get an empty list stored in the map, so they keep an entry after
        // filtering.
        Function<PersonalDataItem, List<PersonalDataItem>> childrenProvider = e -> rebuiltTree.computeIfAbsent(e, k -> new ArrayList<>());

        // The set returned by TreeUtils.filterTree is walked from the fake root.
        Set<PersonalDataItem> filteredSet = TreeUtils.filterTree(root, childrenProvider, userCanSeePredicate);

        // Unkept items are removed from every children list, and entries whose parent was not kept
        // are dropped.
        rebuiltTree.entrySet().removeIf(entry -> {
            entry.getValue().removeIf(e -> !filteredSet.contains(e));
            return !filteredSet.contains(entry.getKey());
        });
    }

    /**
     * With a null set, the removed ids are worked out by comparing the database with the loaded
     * ids. When nothing has been loaded yet, a full reload is done instead.
     */
    public synchronized void updateFromDbAfterRemoving(Set<Integer> removedIdSet) {
        if (idToItem.isEmpty()) {
            updateFromDb();
            return;
        }

        Set<Integer> removedIds;
        if (removedIdSet == null) {
            removedIds = new HashSet<>(idToItem.keySet());
            // Fake ids (0 and below) are never in the database, so they are excluded so that they
            // are never treated as removed.
            removedIds.removeIf(id -> id <= 0);

            SqlConnection sqlConnection = null;
            try {
                sqlConnection = SqlPool.alloc();

                ResultSet sqlRes = sqlConnection.query("SELECT ID FROM PERSONAL WHERE STATUS='AVAILABLE'");

                int id;
                while (sqlRes.next()) {
                    id = sqlRes.getInt("ID");
                    // Any id still present as AVAILABLE is not removed. For example, with loaded
                    // ids {1,2,3} and database ids {1,3}, only 2 remains.
                    removedIds.remove(id);
                }

            } catch (Exception ex) {
                Common.logException("(PersonalDataHolder.updateFromDbAfterRemoving)", ex);
                Common.errorNoOwner(Common.getStr("Common.errorAccessingDb") + ": " + ex);
                idToItem.clear();
                itemToChildren.clear();
                return;

            } finally {
                SqlPool.release(sqlConnection);
            }
        } else {
            removedIds = removedIdSet;
        }

        List<PersonalDataItem> removedItems = new ArrayList<>(removedIds.size());
        // Items are collected before their ids leave idToItem, because looking them up afterwards
        // would find nothing.
        removedIds.forEach(id -> removedItems.add(idToItem.get(id)));

        removedIds.forEach(idToItem::remove);

        for (PersonalDataItem item : removedItems) {
            // Children of a removed item stay in idToItem but lose the list that linked them into
            // the tree.
            itemToChildren.remove(item);

            PersonalDataItem parent = idToItem.get(item.parentId);

            // A parent that was removed in the same batch, or was never loaded, has no list to
            // unlink from.
            if (parent == null) {
                continue;
            }

            if (itemToChildren.containsKey(parent)) {
                itemToChildren.get(parent).removeIf(child -> child.id == item.id);
            }
        }
    }


    /**
     * Returns the first employee {@link PersonalDataItem}
     * whose trimmed name equals the trimmed <code>{@param name}</code>, or null
     */
    public static PersonalDataItem searchByName(String name) {
        // Both the given name and each stored name are trimmed, so surrounding spaces on either
        // side do not prevent a match.
        name = name.trim();
        for (PersonalDataItem x : instance.idToItem.values())
            if (x.isEmp() && x.name != null)
                if (x.name.trim().equals(name))
                    return x;
        return null;
    }

    /**
     * Merges newly available rows into a copy of the current id map and rebuilds all children
     * lists from it. Rows no longer AVAILABLE are not removed here. Unlike updateFromDb, the
     * department restriction is applied without checking the application type.
     */
    public synchronized void updateFromDbAfterAdding()
    {
        if (itemToChildren.isEmpty())
        {
            updateFromDb();
            return;
        }

        // The copy keeps the fake nodes and existing items; rows read again replace the entries
        // with the same id.
        HashMap<Integer, PersonalDataItem> newIdToItemMap = new HashMap<>(idToItem);

        SqlConnection sqlConnection = null;
        try {

            sqlConnection = SqlPool.alloc();

            List<PersonalDataItem> personalDataItems = RepositoryProvider.getInstance().getRepository(PersonalRepo.class).getFiltered("STATUS=" + "'AVAILABLE'");
            for (PersonalDataItem empItem : personalDataItems) {
                newIdToItemMap.put(empItem.id, empItem);
            }
        } catch (Exception xE) {
            Common.logException("(PersonalDataHolder.updateFromDbAfterAdding)", xE);
            Common.errorNoOwner(Common.getStr("Common.errorAccessingDb") + ": " + xE);
            idToItem.clear();
            itemToChildren.clear();
            return;
        }
        finally {
            SqlPool.release(sqlConnection);
        }

        idToItem = newIdToItemMap;

        Map<PersonalDataItem, List<PersonalDataItem>> newItemToChildren = new HashMap<>();

        idToItem.forEach((k, v) -> {
            if (v.parentId == ID_PARENT_ROOT) {
                return;
            }
            if(idToItem.get(v.parentId) == null){
                return;
            }
            newItemToChildren.computeIfAbsent(idToItem.get(v.parentId), e->new ArrayList<>()).add(v);
        });

        if(ActiveUser.getUser().isDepRestriction()){
            rebuildTreeWithDepRestriction(newItemToChildren);
        }

        newItemToChildren.values().forEach(v->v.sort(PersonalDataItem.comparator));
        itemToChildren = newItemToChildren;
    }

    /**
     * Builds a pre-order stream: the item first, then the whole subtree of each child that passes
     * the filter. The filter is never applied to the starting item. A null children list ends that
     * branch.
     */
    static Stream<PersonalDataItem> depthsFirstTraversalStream(PersonalDataItem item,
                                            Function<PersonalDataItem, List<PersonalDataItem>> childrenProvider,
                                            Predicate<PersonalDataItem> filter) {
        return Stream.concat(
                Stream.of(item),
                Optional.ofNullable(childrenProvider.apply(item))
                        .map(Collection::stream)
                        .orElseGet(Stream::empty)
                        .filter(filter)
                        .flatMap(i -> depthsFirstTraversalStream(i, childrenProvider, filter)));
    }

    public void doActionForItem(PersonalDataItem item, PersonalDataItemAction action) {
        // Runs the action on the item and on every descendant linked in itemToChildren, parents
        // before their children.
        depthsFirstTraversalStream(item, i -> itemToChildren.get(i),  i -> true)
                .forEach(action::doAction);
    }

    public void doActionForId(int id, PersonalDataItemAction xAction)
    {
        PersonalDataItem xItem = getById(id);

        if (xItem != null) {
            doActionForItem(xItem, xAction);
        }
    }

    public void doActionForIdSet(Set<Integer> xIdSet, PersonalDataItemAction xAction)
    {
        // A null set does nothing. Ids that are not loaded are skipped by doActionForId.
        if (xIdSet == null)
        {
            return;
        }

        for (Integer id : xIdSet)
        {
            doActionForId(id, xAction);
        }
    }

    /**
     * Joins the names along the tree path with " / ". The topmost node, usually the unnamed fake
     * root, is always skipped.
     */
    public String getPathStr(PersonalDataItem xItem, boolean bIncludeItem) {
        if (xItem == null) {
            return "";
        }

        PersonalDataItem[] path = getTreePath(xItem);

        if (path == null) {
            return "";
        }

        StringBuilder res = new StringBuilder();

        String s;
        // Without bIncludeItem the last element, the item itself, is dropped. For example, the
        // path [root, company, Sales, Ann] gives "company / Sales / Ann", or "company / Sales"
        // without it.
        int l = bIncludeItem ? path.length : path.length - 1;
        for (int i=1; i < l; i++)
        {
            s = path[i].name;
            if (i != 1) res.append(" / ");
            res.append(s);
        }

        return res.toString();
    }

    /**
     * Performs a given {@param action} for all elements in personal tree.
     *
     * @param action an action to perform for every tree's element.
     */
    public void doActionForAll(PersonalDataItemAction action) {
        // Visits the fake nodes and items hidden by the department restriction as well, in
        // hash-map order.
        for (PersonalDataItem xItem : idToItem.values()) {
            action.doAction(xItem);
        }
    }

    public Collection<PersonalDataItem> getAll() {
        // This is a live view of the current map. After a full reload it still shows the old map.
        return idToItem.values();
    }

    public Collection<PersonalDataItem> getAllByType(PersonalDataItem.EmpType type) {
        // Returns a new list, so it does not follow later reloads.
        return idToItem.values().stream().filter(item -> item.getEmpType().equals(type)).collect(Collectors.toList());
    }

    public String getPathForDep(int depId) {
        String path;
        // -1 equals ID_ROOT here and is shown as the no-parent label.
        if (depId == -1) {
            path = Common.getStr("PersonalTab.Edit.ParentNo");
        } else {
            PersonalDataItem item = getById(depId);

            // Only items that are not employee, auto or guest items get a path. Unknown ids give
            // an empty string.
            if (item == null || item.isEmp() || item.isAuto() || item.isGuest()) {
                path = "";
            } else if (item.isRoot()) {
                path = "(" + Common.getStr("personal.companyRootNode") + ")";
            } else {
                path = getPathStr(item, true);
            }
        }
        return path;
    }

    public String genNewGuestName() {
        String namePrefix = Common.getStr("PersonalTab.newGuestName");

        int maxUsedNumber = 0;
        int n;
        for (PersonalDataItem item : idToItem.values()) {
            // Only employee items whose name starts with the localized prefix are counted.
            if (!item.isEmp() || !item.name.startsWith(namePrefix)) {
                continue;
            }
            n = 0;
            try {
                n = Integer.parseInt(item.name.substring(namePrefix.length()).trim());
            } catch (Exception e) {
                Common.logException(e);
            }
            if (n > maxUsedNumber) {
                maxUsedNumber = n;
            }
        }
        // For example, "<prefix> 3" and "<prefix> 7" give "<prefix> 8"; with no matches the result
        // ends with 1.
        return namePrefix + " " + (maxUsedNumber + 1);
    }

    public TreeBuilder<PersonalDataItem> getTreeBuilder() {
        Function<PersonalDataItem, List<PersonalDataItem>> childrenProvider = item ->
                itemToChildren.getOrDefault(item, new ArrayList<>());

        return new DefaultTreeBuilder<>(root, childrenProvider);
    }

    /**
     * Follows parentId links upward until an id is not loaded. For the fake root, whose parent -2
     * is never loaded, the walk stops there. The result is top-first; for example, employee 12
     * under department 4 under node 0 gives [root, node 0, dept 4, emp 12].
     */
    public PersonalDataItem[] getTreePath(PersonalDataItem item) {
        if (item == null) {
            return null;
        }
        ArrayList<PersonalDataItem> tempItems = new ArrayList<>();
        tempItems.add(item);
        PersonalDataItem parent = idToItem.get(item.parentId);
        while (parent != null) {
            tempItems.add(parent);
            parent = idToItem.get(parent.parentId);
        }
        PersonalDataItem[] res = new PersonalDataItem[tempItems.size()];
        for (int i = 0; i < tempItems.size(); i++) {
            // Items were collected from the leaf upward, so they are written in reverse to put the
            // topmost ancestor first.
            res[tempItems.size() - i - 1] = tempItems.get(i);
        }
        return res;
    }
}
