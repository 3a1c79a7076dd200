/*
 * Holds access rules and their catalogs in memory and presents them to Swing as a tree under one
 * synthetic root with a local and a global branch. load() fills the model: loadRules fetches rules
 * and notes whether any is global, loadCatalogs then fetches catalogs for the shown power indices,
 * and rebuildTree regroups everything into catalogToChild, the parent-id to ordered-children map
 * that getChild, getChildCount and getIndexOfChild read. Other callers fill the model piece by
 * piece with setRulesData, setCatalogsData, loadForEmp, addEntity and removeEntity. Further
 * helpers flatten, search or path the loaded tree, and a few query the database directly by
 * catalog or rule id.
 */
package com.zennenia.tc.rules;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.AccessRuleCatalog;
import com.zennenia.tc.db.orm.entities.AccessRuleOverview;
import com.zennenia.tc.db.orm.entities.AccessRuleOverviewEntity;
import com.zennenia.tc.db.orm.repository.AccessRuleCatalogRepo;
import com.zennenia.tc.db.orm.repository.AccessRuleOverviewRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.param.operatorrights.chooser.DefaultTreeBuilder;
import com.zennenia.tc.param.operatorrights.chooser.TreeBuilder;
import com.zennenia.tc.tools.DbCommonRequests;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import lombok.Setter;

public class RuleOverviewHolder implements TreeModel {
    /**
     * Id of the synthetic root; walks up parent ids (addEntity, rebuildTree, getFullPath, getPath)
     * stop at it, so it also means "no further parent".
     */
    public static final int ID_ROOT_NODE = 0;
    /**
     * The local and global branch nodes use negative ids, so they cannot clash with catalog ids
     * from the repository, and both have the root as parent.
     */
    public static final int ID_GLOBAL_ROOT_NODE = -2;
    public static final int ID_LOCAL_ROOT_NODE = -1;
    public static final int PARENT_ID_ROOT_NODE = -3;
    /**
     * Power index of the three synthetic nodes; sortData puts higher power indices first, so these
     * sort after real entries.
     */
    public static final int POWER_IDX_NODE = -1;
    private final AccessRuleOverviewRepo ruleOverviewRepo;
    private final AccessRuleCatalogRepo ruleCatalogRepo;
    /**
     * true, если среди загруженных правил есть глобальные
     */
    private boolean isHaveGlobalRule = false;
    /**
     * start, end, accessPointIds, accessPointFilterEnabled and loadedPowerIdx hold the arguments
     * of the last successful loadRules; load() compares against them to skip a reload.
     */
    Date start;
    Date end;
    Set<Integer> accessPointIds;
    boolean accessPointFilterEnabled;
    Set<Integer> loadedPowerIdx;
    /**
     * Loaded rules and catalogs keyed by id; after loadCatalogs, catalogs also holds the local
     * and, when shown, the global branch node.
     */
    Map<Integer, AccessRuleOverview> rules = new HashMap<>();
    Map<Integer, AccessRuleCatalog> catalogs = new HashMap<>();
    /**
     * Parent id to ordered children, the structure the tree views read; it is built by loadRules,
     * loadCatalogs or rebuildTree and is not filled by addEntity.
     */
    Map<Integer, List<AccessRuleOverviewEntity>> catalogToChild = new HashMap<>();
    /**
     * When non-null, filters are applied to repository results after fetching; the constructors
     * set an accept-all catalog filter, which also decides which repository method loadCatalogs
     * and setCatalogsData call.
     */
    Predicate<AccessRuleCatalog> catalogFilter = null;
    Predicate<AccessRuleOverview> ruleFilter = null;
    protected AccessRuleCatalog rootNode = new AccessRuleCatalog(ID_ROOT_NODE, PARENT_ID_ROOT_NODE, Common.getStr("RulesTab.TreeRoot"), POWER_IDX_NODE);
    protected AccessRuleCatalog globalRootNode = new AccessRuleCatalog(ID_GLOBAL_ROOT_NODE, ID_ROOT_NODE, Common.getStr("RulesTab.GlobalTreeRoot"), POWER_IDX_NODE);
    protected AccessRuleCatalog localRootNode = new AccessRuleCatalog(ID_LOCAL_ROOT_NODE, ID_ROOT_NODE, Common.getStr("RulesTab.LocalTreeRoot"), POWER_IDX_NODE);
    private final List<TreeModelListener> modelListeners = new ArrayList<>();
    /**
     * Power indices whose catalogs loadCatalogs fetches; the constructors start with 12 to 15 and
     * setShowPowerIdx changes it within 0 to 15.
     */
    protected Set<Integer> isDirNodesShown = new HashSet<>();
    /**
     * Passed as the first argument to every rule query of the overview repository.
     */
    protected boolean mngStateRulesEnable = true;
    /**
     * In this mode load() skips dates and rules, and addEntity stores catalogs without their
     * ancestors and rejects rules.
     */
    protected boolean loadOnlyDirs = false;
    /**
     * Загружать только локальные правила и каталоги
     */
    @Setter
    protected boolean loadOnlyLocal = false;
    protected boolean chooseMode = false;//В режиме выбора при добавлении элемента все его родители не добавляются

    public void load() {
        // Loads everything with a fixed wide date range starting at the epoch, no access points
        // and the access point filter off.
        load(new Date(0), new Date(31536000000000L), Collections.emptySet(), false);
    }

    public static boolean parentIsRoot(int parentId) {
        // True for the synthetic root and for both branch nodes.
        return parentId == RuleOverviewHolder.ID_ROOT_NODE
                || parentId == RuleOverviewHolder.ID_LOCAL_ROOT_NODE
                || parentId == RuleOverviewHolder.ID_GLOBAL_ROOT_NODE;
    }

    /**
     * Only the two branch nodes count here, so catalogs directly beneath them are the top-level
     * catalogs used by getAllData, getAllDataRules and search.
     */
    private boolean parentIsPowerCatalogsHolder(int parentId) {
        return parentId == RuleOverviewHolder.ID_LOCAL_ROOT_NODE
                || parentId == RuleOverviewHolder.ID_GLOBAL_ROOT_NODE;
    }

    /**
     * Start and end are required unless only catalogs are loaded; an empty range, or the same range,
     * access points, filter flag and shown power indices as the last load, leaves the model
     * unchanged.
     */
    public void load(Date start, Date end, Set<Integer> accessPointIds, boolean accessPointFilterEnabled) {
        // In catalogs-only mode none of these checks apply and every call reloads.
        if (!loadOnlyDirs) {
            // Если не нужно загружать только каталоги, то нужно правильно указать даты
            if (start == null || end == null)
                throw new IllegalStateException();
            if (start.after(end))
                return;
            // Any mismatch reloads; after clear() the stored start is null, so the next load
            // always runs.
            if (start.equals(this.start) && end.equals(this.end) && accessPointIds.equals(this.accessPointIds)
                    && accessPointFilterEnabled == this.accessPointFilterEnabled && isDirNodesShown.equals(loadedPowerIdx))
                return;
        }
        // The order matters: loadRules sets isHaveGlobalRule, which loadCatalogs reads to decide
        // on the global branch, and rebuildTree then regroups the result.
        clear();
        if (!loadOnlyDirs) {
            // Если не нужно загружать только каталоги
            loadRules(start, end, accessPointIds, accessPointFilterEnabled);
        }
        loadCatalogs();
        rebuildTree();
        //Общее событие о полной пересборки модели
        fireGlobalUpdate();
    }

    void loadRules(Date start, Date end, Set<Integer> accessPointIds, boolean accessPointFilterEnabled) {
        AccessRuleOverviewRepo repo = ruleOverviewRepo;
        List<AccessRuleOverview> accessRuleOverviews;
        // The filter is applied in memory after the repository returns the full list.
        if (ruleFilter != null) {
            accessRuleOverviews = repo
                    .getAccessRules(mngStateRulesEnable, start, end, accessPointIds, accessPointFilterEnabled)
                    .stream()
                    .filter(ruleFilter).toList();
        } else {
            accessRuleOverviews = repo.getAccessRules(mngStateRulesEnable, start, end, accessPointIds, accessPointFilterEnabled);
        }
        // Each rule is indexed by id and appended to its parent's child list; rebuildTree later
        // rebuilds these lists from the maps anyway.
        for (AccessRuleOverview accessRuleOverview : accessRuleOverviews) {
            rules.put(accessRuleOverview.getId(), accessRuleOverview);
            catalogToChild
                    .computeIfAbsent(accessRuleOverview.getParentId(), k -> new ArrayList<>())
                    .add(accessRuleOverview);
        }
        sortData();
        checkGlobalRule(accessRuleOverviews);
        // Stored only after a successful load so the same-load check in load() compares against
        // data really held; the sets are copied, as the caller's may change later.
        this.start = start;
        this.end = end;
        this.accessPointIds = new HashSet<>(accessPointIds);
        this.accessPointFilterEnabled = accessPointFilterEnabled;
        this.loadedPowerIdx = new HashSet<>(isDirNodesShown);
    }

    /**
     * Sets the flag from this load only, so a reload without global rules clears it again.
     */
    private void checkGlobalRule(List<AccessRuleOverview> accessRuleOverviews) {
        for (AccessRuleOverview accessRuleOverview : accessRuleOverviews) {
            if (accessRuleOverview.isGlobal()) {
                isHaveGlobalRule = true;
                return;
            }
        }
        isHaveGlobalRule = false;
    }

    /**
     * Sorts every child list: higher power index first; on equal index catalogs come before rules,
     * and names within each kind compare case-insensitively. For example, a rule at index 15
     * precedes a catalog at index 12, while at index 14 catalog "b" precedes rule "A".
     */
    public void sortData() {
        catalogToChild.forEach((item, key) -> {
                    key.sort((o1, o2) -> {
                        if (o1.getPowerIdx() != o2.getPowerIdx())
                            return o1.getPowerIdx() > o2.getPowerIdx() ? -1 : 1;
                        if ((o1 instanceof AccessRuleCatalog && o2 instanceof AccessRuleCatalog))
                            return o1.getName().compareToIgnoreCase(o2.getName());
                        if (o1 instanceof AccessRuleCatalog)
                            return -1;
                        if (o2 instanceof AccessRuleCatalog)
                            return 1;
                        return o1.getName().compareToIgnoreCase(o2.getName());
                    });
                }
        );
    }

    public void loadCatalogs() {
        catalogs.clear();
        // The local branch is always present; the global one needs more than one or no shown power
        // index, a non-local load and a global rule among the loaded ones.
        catalogs.put(ID_LOCAL_ROOT_NODE, localRootNode);
        if (isDirNodesShown.size() != 1 && !loadOnlyLocal && isHaveGlobalRule)
            catalogs.put(ID_GLOBAL_ROOT_NODE, globalRootNode);
        // Sets the root's children to the branch nodes; rebuildTree later recomputes this list
        // from catalogs.
        catalogToChild.put(ID_ROOT_NODE, new ArrayList<>(catalogs.values()));
        //Каталоги в дереве(При открытии искать плохо, когда дерево пустое)
        if (isDirNodesShown.isEmpty()) {
            return;
        }
        AccessRuleCatalogRepo repo = ruleCatalogRepo;
        List<AccessRuleCatalog> accessRuleCatalogs;
        if (catalogFilter != null) {
            accessRuleCatalogs = repo.getAllAccessRulesCatalogsWithPowerIdx(isDirNodesShown)
                    .stream()
                    .filter(catalogFilter)
                    .toList();
        } else {
            accessRuleCatalogs = repo.getAccessRulesCatalogsWithPowerIdx(isDirNodesShown);
        }
        for (AccessRuleCatalog accessRuleCatalog : accessRuleCatalogs) {
            // The three skips below drop only catalogs that sit directly under the global branch;
            // deeper catalogs are still stored in catalogs.
            if (isDirNodesShown.size() == 1 && accessRuleCatalog.getParentId() == ID_GLOBAL_ROOT_NODE)
                continue;   //Если выбрана только одна папка, то все остальные показывать не нужно
            if (loadOnlyLocal && accessRuleCatalog.getParentId() == ID_GLOBAL_ROOT_NODE)
                continue;   //Если выбраны каталоги только для областного уровня, то требуется только ID_LOCAL_ROOT_NODE
            if (!isHaveGlobalRule && accessRuleCatalog.getParentId() == ID_GLOBAL_ROOT_NODE)
                continue; //Если нет привязок на глобальные правила, то не нужно показывать корневую глобальную папку
            catalogs.put(accessRuleCatalog.getId(), accessRuleCatalog);
            catalogToChild
                    .computeIfAbsent(accessRuleCatalog.getParentId(), k -> new ArrayList<>())
                    .add(accessRuleCatalog);
        }
        sortData();
    }

    /**
     * Resets start and end so the next load() is not skipped, and fires a structure change so
     * views drop the old nodes.
     */
    public void clear() {
        start = null;
        end = null;
        rules.clear();
        catalogs.clear();
        catalogToChild.clear();
        fireGlobalUpdate();
    }

    @Override
    public AccessRuleOverviewEntity getRoot() {
        return rootNode;
    }

    @Override
    public Object getChild(Object parent, int index) {
        // Returns null for an empty model, a null parent, a negative index or an index past the
        // end of the child list.
        if ((catalogs.isEmpty() && rules.isEmpty()) || parent == null || index < 0)
            return null;
        // Каталоги и корень могут иметь дочерние элементы, в то время как правила - нет
        if (parent instanceof AccessRuleOverview) {
            return null;
        }
        // The root and both branch nodes are matched by identity and read their lists by their
        // fixed ids; any other catalog reads the list under its own id.
        if (parent == rootNode) {
            List<AccessRuleOverviewEntity> rootChildren = catalogToChild.get(ID_ROOT_NODE);
            return rootChildren != null && index < rootChildren.size() ? rootChildren.get(index) : null;
        } else if (parent == globalRootNode) {
            List<AccessRuleOverviewEntity> globalRootChildren = catalogToChild.get(ID_GLOBAL_ROOT_NODE);
            return globalRootChildren != null && index < globalRootChildren.size() ? globalRootChildren.get(index) : null;
        } else if (parent == localRootNode) {
            List<AccessRuleOverviewEntity> localRootChildren = catalogToChild.get(ID_LOCAL_ROOT_NODE);
            return localRootChildren != null && index < localRootChildren.size() ? localRootChildren.get(index) : null;
        } else if (parent instanceof AccessRuleCatalog) {
            int parentId = ((AccessRuleCatalog) parent).getId();
            List<AccessRuleOverviewEntity> children = catalogToChild.get(parentId);
            return children != null && index < children.size() ? children.get(index) : null;
        }
        return null;
    }

    @Override
    public int getChildCount(Object parent) {
        // Rules are leaves; the root's list may be absent, in which case the count is 0.
        if (catalogToChild.isEmpty() || parent instanceof AccessRuleOverview)
            return 0;
        if (parent == getRoot()) {
            return catalogToChild.getOrDefault(ID_ROOT_NODE, new ArrayList<>()).size();
        } else if (parent instanceof AccessRuleCatalog) {
            List<AccessRuleOverviewEntity> children = catalogToChild.get(((AccessRuleCatalog) parent).getId());
            return children != null ? children.size() : 0;
        }
        return 0;
    }

    @Override
    public boolean isLeaf(Object node) {
        // Only rules are leaves, so an empty catalog still shows as a folder.
        return (node instanceof AccessRuleOverview);
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        if (parent == null || child == null)
            return -1;
        // Only catalogs have children; lookup uses equals on the child list, so a different object
        // equal to a child also finds it.
        if (parent instanceof AccessRuleCatalog parentCatalog) {
            List<AccessRuleOverviewEntity> children = catalogToChild.get(parentCatalog.getId());
            if (children != null && children.contains(child))
                return children.indexOf(child);
        }
        return -1;
    }

    @Override
    public void addTreeModelListener(TreeModelListener l) {
        modelListeners.add(l);
    }

    @Override
    public void removeTreeModelListener(TreeModelListener l) {
        modelListeners.remove(l);
    }

    public void fireGlobalUpdate() {
        // Every listener gets a structure change rooted at the root node, telling it to re-read
        // the whole tree.
        for (TreeModelListener modelListener : modelListeners) {
            TreeModelEvent ev = new TreeModelEvent(this, Collections.singletonList(getRoot()).toArray());
            modelListener.treeStructureChanged(ev);
        }
    }

    public RuleOverviewHolder() {
        // Repositories come from the shared provider; the other constructor takes them as
        // arguments instead.
        ruleOverviewRepo = RepositoryProvider.getInstance().getRepository(AccessRuleOverviewRepo.class);
        ruleCatalogRepo = RepositoryProvider.getInstance().getRepository(AccessRuleCatalogRepo.class);
        setCatalogFilter((e) -> true);
        //В дереве будут видны все папки
        isDirNodesShown.add(15);
        isDirNodesShown.add(14);
        isDirNodesShown.add(13);
        isDirNodesShown.add(12);
    }

    /**
     * Same defaults as the no-argument constructor, with the flag passed to rule queries
     * overridden.
     */
    public RuleOverviewHolder(boolean isMngStateRulesEnable) {
        this();
        mngStateRulesEnable = isMngStateRulesEnable;
    }

    /**
     * Конструктор с заданными репозиториями
     *
     * @param ruleOverviewRepo репозиторий правил
     * @param ruleCatalogRepo  репозиторий каталогов
     */
    public RuleOverviewHolder(AccessRuleOverviewRepo ruleOverviewRepo, AccessRuleCatalogRepo ruleCatalogRepo) {
        this.ruleOverviewRepo = ruleOverviewRepo;
        this.ruleCatalogRepo = ruleCatalogRepo;
        setCatalogFilter((e) -> true);
        //В дереве будут видны все папки
        isDirNodesShown.add(15);
        isDirNodesShown.add(14);
        isDirNodesShown.add(13);
        isDirNodesShown.add(12);
    }

    public void setLoadOnlyDirs(boolean loadOnlyDirs) {
        this.loadOnlyDirs = loadOnlyDirs;
    }

    public void loadForEmp(int empId, Date start, Date end) {
        // An employee id of -1 or a start after end leaves the model unchanged.
        if (empId == -1 || start.after(end))
            return;
        clear();
        List<AccessRuleOverview> accessRuleOverviews = ruleOverviewRepo
                .getAccessRulesForEmp(mngStateRulesEnable, empId, start, end);
        // addEntity also brings in each rule's missing ancestor catalogs; the child lists are not
        // rebuilt here, so rebuildTree must run before a view can show them.
        accessRuleOverviews.forEach(this::addEntity);
    }

    public void setShowPowerIdx(int iPowerIdx, boolean bValue) {
        // Indices outside 0 to 15 are ignored; the change only affects the next loadCatalogs,
        // while listeners are notified at once.
        if (iPowerIdx < 0 || iPowerIdx > 15)
            return;
        if (bValue)
            isDirNodesShown.add(iPowerIdx);
        else
            isDirNodesShown.remove(iPowerIdx);
        fireGlobalUpdate();
    }

    public AccessRuleCatalog getCatalog(int id) {
        return catalogs.get(id);
    }

    public AccessRuleOverview getRule(int id) {
        return rules.get(id);
    }

    /**
     * The rule shown next to the given one in its catalog: the following rule, or the preceding
     * one for the last; null when it has no other rule beside it.
     */
    public AccessRuleOverview findNeighborRule(AccessRuleOverview rule) {
        if (rule == null)
            return null;
        // Only rules count as neighbours; catalogs in the same list are skipped, and the order is
        // the sorted list order.
        List<AccessRuleOverview> siblings = new ArrayList<>();
        for (AccessRuleOverviewEntity entity : catalogToChild.getOrDefault(rule.getParentId(), Collections.emptyList())) {
            if (entity instanceof AccessRuleOverview)
                siblings.add((AccessRuleOverview) entity);
        }
        int idx = -1;
        // Matches by id, not identity. With rules A, B and C: A and C both give B, B gives C, and
        // a lone rule gives null.
        for (int i = 0; i < siblings.size(); i++) {
            if (siblings.get(i).getId() == rule.getId())
                idx = i;
        }
        if (idx < 0)
            return null;
        if (idx + 1 < siblings.size())
            return siblings.get(idx + 1);
        return idx > 0 ? siblings.get(idx - 1) : null;
    }

    /**
     * The entity's parent id must already be set to the new parent; it is appended at the end of
     * that list without re-sorting.
     */
    public void changeParent(AccessRuleOverviewEntity entity, int oldParent) {
        catalogToChild.getOrDefault(oldParent, new ArrayList<>()).remove(entity);
        catalogToChild.computeIfAbsent(entity.getParentId(), k -> new ArrayList<>()).add(entity);
    }

    public Set<AccessRuleCatalog> getAllDataCatalogs() {
        // A new set, so callers may change it without touching the model.
        return new HashSet<>(catalogs.values());
    }

    public List<AccessRuleOverviewEntity> getAllData() {
        ArrayList<AccessRuleOverviewEntity> result = new ArrayList<>();
        // Top-level catalogs sorted by id, each followed by its whole subtree in depth-first
        // pre-order; the branch nodes themselves and rules directly under them are not included.
        List<AccessRuleCatalog> mainCatalogs = catalogs.values().stream()
                .filter(item -> parentIsPowerCatalogsHolder(item.getParentId()))
                .distinct()
                .sorted(Comparator.comparingInt(AccessRuleOverviewEntity::getId))
                .collect(Collectors.toCollection(ArrayList::new));
        for (AccessRuleCatalog mainCatalog : mainCatalogs) {
            result.add(mainCatalog);
            result.addAll(getAllData(mainCatalog));
        }
        return result;
    }

    /**
     * Recursive pre-order walk of catalogToChild below the catalog, so only what the current child
     * lists hold is returned.
     */
    public List<AccessRuleOverviewEntity> getAllData(AccessRuleCatalog catalog) {
        List<AccessRuleOverviewEntity> result = new ArrayList<>();
        List<AccessRuleOverviewEntity> children = catalogToChild.getOrDefault(catalog.getId(), new ArrayList<>());
        for (AccessRuleOverviewEntity child : children) {
            result.add(child);
            if (child instanceof AccessRuleCatalog)
                result.addAll(getAllData((AccessRuleCatalog) child));
        }
        return result;
    }

    /**
     * Every rule reachable from a top-level catalog; rules placed directly under a branch node are
     * not included.
     */
    public Set<AccessRuleOverview> getAllDataRules() {
        return getAllDataRulesInCatalogs(catalogs.values().stream()
                .filter(item -> parentIsPowerCatalogsHolder(item.getParentId())).collect(Collectors.toList()));
    }

    /**
     * Catalogs contribute all rules beneath them and rules contribute themselves; the set removes
     * duplicates, so overlapping inputs are fine.
     */
    public Set<AccessRuleOverview> getAllDataRulesInCatalogs(List<AccessRuleOverviewEntity> rulesOverview) {
        if (rulesOverview == null || rulesOverview.isEmpty())
            return new HashSet<>();
        HashSet<AccessRuleOverview> result = new HashSet<>();
        rulesOverview.forEach(rule -> {
            if (rule instanceof AccessRuleCatalog) {
                result.addAll(getDirRules(rule.getId()));
            }
            if (rule instanceof AccessRuleOverview) {
                result.add((AccessRuleOverview) rule);
            }
        });
        return result;
    }

    /**
     * Собрать все правила каталога depId и его вложенных каталогов из загруженного дерева
     */
    Set<AccessRuleOverview> getDirRules(int depId) {
        HashSet<AccessRuleOverview> result = new HashSet<>();
        // Каталоги, которые ещё требуется обойти
        PriorityQueue<Integer> internalCatalogs = new PriorityQueue<>();
        internalCatalogs.add(depId);
        while (!internalCatalogs.isEmpty()) {
            List<AccessRuleOverviewEntity> children = catalogToChild.get(internalCatalogs.poll());
            // A catalog without a child list has no loaded content and is skipped.
            if (children == null)
                continue;
            for (AccessRuleOverviewEntity entity : children) {
                if (entity instanceof AccessRuleCatalog)
                    internalCatalogs.add(entity.getId());
                if (entity instanceof AccessRuleOverview)
                    result.add((AccessRuleOverview) entity);
            }
            internalCatalogs.remove(0);
        }
        return result;
    }

    /**
     * Получить из бд все вложенные каталоги каталога dirId (рекурсивно)
     */
    public HashSet<Integer> getAllDbChildDirs(int dirId) {
        // Recurses once per child row; each level takes its own pooled connection while the
        // caller's is still held, and returns it in finally.
        HashSet<Integer> children = new HashSet<>();
        SqlConnection connection = SqlPool.alloc();
        try {
            ResultSet resultSet = connection.query("SELECT ID FROM RULEDEPS WHERE PARENT_ID = " + dirId);
            while (resultSet.next()) {
                int child = resultSet.getInt("ID");
                children.add(child);
                children.addAll(getAllDbChildDirs(child));
            }
        } catch (SQLException exception) {
            Common.logException(exception);
        } finally {
            SqlPool.release(connection);
        }
        return children;
    }

    /**
     * Получить из бд идентификаторы правил каталога depId
     */
    public HashSet<Integer> getAllDbDirRules(int depId) {
        try {
            ResultSet resultSet = SqlConnection.staticQuery("SELECT PARENT_ID, POWERIDX FROM RULEDEPS WHERE ID = " + depId);
            // Каталог не найден
            if (!resultSet.next()) {
                return new HashSet<>();
            }
            int parent = resultSet.getInt("PARENT_ID");
            int power = resultSet.getInt("POWERIDX");
            // Если родитель является корневым, то в привязках или не указан каталог вообще, или указан каталог с 'POWERIDX_ALL'
            if (parent == RuleOverviewHolder.ID_ROOT_NODE) {
                HashSet<Integer> allPowerRules = DbCommonRequests.readSetFromDb("SELECT ID FROM ACCESSRULES WHERE POWERIDX = " + power + " AND STATUS='AVAILABLE'");
                HashSet<Integer> allBindRules = DbCommonRequests.readSetFromDb("SELECT RULE_ID FROM DEPRULEBINDINGS WHERE DEP_ID != " + depId);
                allPowerRules.removeAll(allBindRules);
                return allPowerRules;
            } else {
                // Иначе правила каталога - это его привязки к depId
                return DbCommonRequests.readSetFromDb("SELECT RULE_ID FROM DEPRULEBINDINGS WHERE DEP_ID = " + depId);
            }
        } catch (SQLException exception) {
            Common.logException(exception);
            return new HashSet<>();
        }
    }

    /**
     * Получить из ruleIds значения, которые находятся в бд и актуальны(на активности parentElements не проверяем)
     *
     * @param ruleIds список правил, которые мы хотим проверить(наличие в базе и актуальность)
     * @return только идентификаторы, которые находятся в бд и актуальны
     */
    public HashSet<Integer> getAllAvailableRules(Collection<Integer> ruleIds) {
        // Needed because an empty IN list is not valid SQL.
        if (ruleIds.isEmpty())
            return new HashSet<>();
        try {
            // Joins the ids into an SQL list: ids 5 and 7 give "(5,7)".
            String idString = ruleIds
                    .stream()
                    .map(String::valueOf)
                    .collect(Collectors.joining(",", "(", ")"));
            ResultSet resultSet = SqlConnection.staticQuery("SELECT ID FROM ACCESSRULES WHERE ID IN " + idString + " AND STATUS='AVAILABLE'");
            HashSet<Integer> result = new HashSet<>();
            while (resultSet.next()) {
                int id = resultSet.getInt("ID");
                result.add(id);
            }
            return result;
        } catch (SQLException exception) {
            // Query errors are logged and give an empty set, as for no matches.
            Common.logException(exception);
            return new HashSet<>();
        }
    }

    public Object[] getPath(AccessRuleOverviewEntity accessRuleOverview) {
        List<Object> path = new ArrayList<>();
        AccessRuleOverviewEntity foundEntity;
        // Looks the entity up by id, so the path holds the model's own instances rather than the
        // argument.
        if (accessRuleOverview instanceof AccessRuleCatalog)
            foundEntity = catalogs.get(accessRuleOverview.getId());
        else
            foundEntity = rules.get(accessRuleOverview.getId());
        if (foundEntity == null)
            throw new RuntimeException("Rule or catalog not found");
        path.add(foundEntity);
        int parentId = foundEntity.getParentId();
        // Climbs through catalogs until the root; each ancestor, branch nodes included, must be
        // loaded or the call throws. A rule in catalog 10 under the local branch gives root, local
        // branch, catalog 10, rule.
        while (parentId != RuleOverviewHolder.ID_ROOT_NODE) {
            AccessRuleCatalog catalog = catalogs.get(parentId);
            if (catalog == null)
                throw new RuntimeException("Catalog not found");
            path.add(catalog);
            parentId = catalog.getParentId();
        }
        // The root is not in catalogs, so it is added by hand; reversing puts it first as TreePath
        // expects.
        path.add(this.rootNode);
        Collections.reverse(path);
        return path.toArray();
    }

    /**
     * Returns the first matching rule after startWith in getAllData order, wrapping round to the
     * start when nothing follows.
     */
    public AccessRuleOverview search(AccessRuleOverviewEntity startWith, String nameSubStr) {
        if (rules.isEmpty() || catalogs.isEmpty())
            return null;
        List<AccessRuleCatalog> mainCatalogs = catalogs.values().stream()
                .filter(item -> item.getParentId() == ID_LOCAL_ROOT_NODE || item.getParentId() == ID_GLOBAL_ROOT_NODE)
                .distinct()
                .collect(Collectors.toCollection(ArrayList::new));
        mainCatalogs.sort(Comparator.comparingInt(AccessRuleOverviewEntity::getId));
        // With no start the search begins at the lowest-id top-level catalog, which is the first
        // entry of getAllData.
        if (startWith == null)
            startWith = mainCatalogs.get(0);
        List<AccessRuleOverviewEntity> allEntities = getAllData();
        boolean findStart = false;
        boolean isDesiredResultExists = false;
        // This pass makes sure a match exists at all, so the restart at the end cannot recurse
        // without end.
        for (AccessRuleOverviewEntity entity : allEntities) {
            if (entity instanceof AccessRuleOverview && testRule((AccessRuleOverview) entity, nameSubStr))
                isDesiredResultExists = true;
        }
        if (!isDesiredResultExists)
            return null;
        for (AccessRuleOverviewEntity entity : allEntities) {
            // Compared by identity, so startWith must be the loaded instance; if it is not found,
            // the search restarts from the beginning.
            if (startWith == entity) {
                findStart = true;
                continue;
            }
            if (findStart && (entity instanceof AccessRuleOverview && testRule((AccessRuleOverview) entity, nameSubStr)))
                return (AccessRuleOverview) entity;
        }
        return search(null, nameSubStr);
    }

    public void setCatalogsData(Set<Integer> catalogsId) {
        // Clears first, so an empty or null id set leaves an empty model.
        clear();
        if (catalogsId == null || catalogsId.isEmpty()) {
            return;
        }
        AccessRuleCatalogRepo repo = ruleCatalogRepo;
        List<AccessRuleCatalog> catalogs;
        // With a filter set the repository gets false as its second argument, otherwise true; each
        // catalog then goes through addEntity with its ancestors.
        if (catalogFilter != null) {
            catalogs = repo.getAccessRuleCatalogs(catalogsId, false)
                    .stream()
                    .filter(catalogFilter)
                    .toList();
        } else {
            catalogs = repo.getAccessRuleCatalogs(catalogsId, true);
        }
        catalogs.forEach(this::addEntity);
    }

    /**
     * Replaces the model with the given rules and, through addEntity, their ancestor catalogs;
     * rebuildTree must follow before the tree shows them.
     */
    public void setRulesData(Set<Integer> rulesId) {
        clear();
        if (rulesId == null || rulesId.isEmpty())
            return;
        AccessRuleOverviewRepo repo = ruleOverviewRepo;
        List<AccessRuleOverview> accessRuleOverviews;
        if (ruleFilter != null) {
            accessRuleOverviews = repo.getAccessRulesOverview(rulesId)
                    .stream()
                    .filter(ruleFilter).toList();
        } else {
            accessRuleOverviews = repo.getAccessRulesOverview(rulesId);
        }
        accessRuleOverviews.forEach(this::addEntity);
    }

    /**
     * Recomputes every child list from the catalogs and rules maps, then sorts them.
     */
    public void rebuildTree() {
        catalogToChild.clear();
        AccessRuleCatalogRepo repository = ruleCatalogRepo;
        catalogs.forEach((k, v) -> {
            AccessRuleCatalog parent = v;
            // A catalog is attached under its nearest loaded ancestor: when its parent is missing,
            // the walk climbs through the branch nodes or catalogs fetched from the repository
            // until it reaches one whose parent is loaded or the root.
            while (!catalogs.containsKey(parent.getParentId()) && parent.getParentId() != 0) {
                if (parent.getParentId() == ID_LOCAL_ROOT_NODE) {
                    parent = localRootNode;
                } else if (parent.getParentId() == ID_GLOBAL_ROOT_NODE) {
                    parent = globalRootNode;
                } else {
                    parent = repository.getAccessRuleCatalog(parent.getParentId());
                    if (parent != null) {
                        // Keeps climbing from the fetched catalog.
                        continue;
                    }
                    // When the repository has no such catalog, a placeholder with root parent ends
                    // the walk and the catalog is attached under the root.
                    parent = new AccessRuleCatalog();
                    parent.setParentId(0);
                }
            }

            catalogToChild.computeIfAbsent(parent.getParentId(), key -> new ArrayList<>())
                    .add(v);
        });
        // Rules are attached under their own parent id without climbing, so a rule whose catalog
        // is not loaded sits in a list no node reads.
        rules.forEach((k, v) -> {
            if (v != null) {
                catalogToChild.computeIfAbsent(v.getParentId(), key -> new ArrayList<>())
                        .add(v);
            }
        });
        sortData();
    }

    public void addEntity(AccessRuleOverviewEntity entity) {
        // Id 0 is the root's id, so such entities are ignored, as are entities already held under
        // the same id.
        if (entity == null || entity.getId() == 0)
            return;
        AccessRuleCatalogRepo repository = ruleCatalogRepo;
        if (entity instanceof AccessRuleCatalog) {
            if (catalogs.get(entity.getId()) != null)
                return;
            catalogs.put(entity.getId(), (AccessRuleCatalog) entity);
            if (loadOnlyDirs)
                return;
        }
        if (entity instanceof AccessRuleOverview) {
            if (loadOnlyDirs)
                throw new IllegalStateException();
            if (rules.get(entity.getId()) != null)
                return;
            rules.put(entity.getId(), (AccessRuleOverview) entity);
        }
        // In choose mode only the entity itself is stored.
        if (chooseMode)
            return;
        AccessRuleOverviewEntity currentEntity = entity;
        // Adds missing ancestors up to the root or the first loaded one, taking branch nodes by id
        // and other catalogs from the repository. A rule in catalog 10 under the local branch adds
        // catalog 10, then the local branch node, and stops because its parent is 0.
        while (currentEntity.getParentId() != 0 && catalogs.get(currentEntity.getParentId()) == null) {
            AccessRuleCatalog parentOfCurrentEntity;
            if (currentEntity.getParentId() == ID_LOCAL_ROOT_NODE) {
                parentOfCurrentEntity = localRootNode;
            } else if (currentEntity.getParentId() == ID_GLOBAL_ROOT_NODE) {
                parentOfCurrentEntity = globalRootNode;
            } else {
                parentOfCurrentEntity = repository.getAccessRuleCatalog(currentEntity.getParentId());
            }
            catalogs.put(parentOfCurrentEntity.getId(), parentOfCurrentEntity);
            currentEntity = parentOfCurrentEntity;
        }
    }

    public void removeEntity(AccessRuleOverviewEntity entity) {
        if (entity == null)
            return;
        if (entity instanceof AccessRuleOverview) {
            rules.remove(entity.getId());
        }
        if (entity instanceof AccessRuleCatalog) {
            // Catalogs whose parent is the root, such as the branch nodes, are never removed.
            if (entity.getParentId() == 0) {
                return;
            }
            catalogs.remove(entity.getId());
            if (chooseMode)
                return;
            // Descendants are found through the current child lists, so they must already be
            // built.
            List<AccessRuleOverviewEntity> allData = getAllData((AccessRuleCatalog) entity);
            for (AccessRuleOverviewEntity e : allData) {
                if (e instanceof AccessRuleOverview) {
                    rules.remove(e.getId());
                }
                if (e instanceof AccessRuleCatalog) {
                    catalogs.remove(e.getId());
                }
            }
        }
        // Removes ancestors whose child list is empty, dropping each from its own parent's list,
        // and climbs while they are; the lists are read as they stand.
        AccessRuleCatalog parentCatalog = catalogs.get(entity.getParentId());
        while (parentCatalog != null && catalogToChild.getOrDefault(parentCatalog.getId(), new ArrayList<>()).isEmpty()) {
            catalogs.remove(parentCatalog.getId());
            catalogToChild.get(parentCatalog.getParentId()).remove(parentCatalog);
            parentCatalog = catalogs.get(parentCatalog.getParentId());
        }
    }

    public static boolean testRule(AccessRuleOverview rule, String sNameSubstr) {
        if (rule == null)
            return false;
        // Compares case-insensitively.
        return matchName(rule.getName().toLowerCase(), sNameSubstr.toLowerCase());
    }

    private static boolean matchName(String sName, String sSearchRequest) {
        // An empty request matches only blank names; otherwise it is a substring test, so "Main
        // Gate" matches "GATE".
        if (sSearchRequest.isEmpty())
            return sName.trim().isEmpty();
        if (sName.length() - sSearchRequest.length() < 0)
            return false;
        return sName.contains(sSearchRequest);
    }

    public String getFullPath(AccessRuleOverviewEntity entity) {
        AccessRuleCatalog parent;
        // Joins ancestor names root-most first with " / ", excluding the entity's own name: a rule
        // in "B" under "A" under the local branch gives the local branch's name, then "A", then
        // "B". Every ancestor must be loaded.
        String result = "";
        int findParent = entity.getParentId();
        while (findParent != 0) {
            parent = catalogs.get(findParent);
            result = result.isEmpty() ? parent.getName() : parent.getName() + " / " + result;
            findParent = parent.getParentId();
        }
        return result;
    }

    public void setCatalogFilter(Predicate<AccessRuleCatalog> catalogFilter) {
        this.catalogFilter = catalogFilter;
    }

    public void setRuleFilter(Predicate<AccessRuleOverview> ruleFilter) {
        this.ruleFilter = ruleFilter;
    }

    public TreeBuilder<AccessRuleOverviewEntity> getTreeBuilder() {
        AccessRuleOverviewEntity root = getRoot();
        // Reads the live model through getChildCount and getChild, so the builder sees whatever
        // the model holds when it asks.
        Function<AccessRuleOverviewEntity, List<AccessRuleOverviewEntity>> childrenProvider = parent -> {
            int childCount = getChildCount(parent);
            List<AccessRuleOverviewEntity> children = new ArrayList<>(childCount);
            for (int i = 0; i < childCount; i++) {
                AccessRuleOverviewEntity child = (AccessRuleOverviewEntity) getChild(parent, i);
                children.add(child);
            }
            return children;
        };
        return new DefaultTreeBuilder<>(root, childrenProvider);
    }
}
