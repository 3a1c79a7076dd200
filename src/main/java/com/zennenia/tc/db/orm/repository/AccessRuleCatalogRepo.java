/*
 * Loads, caches, creates, moves and deletes rule catalogs stored in RULEDEPS, which form a tree
 * through PARENT_ID. Reads by id check EntityCache first. getFromDb fetches only the ids missing
 * from the cache and caches every row it maps, so later lookups skip the database. createCatalog,
 * setParent and deleteCatalog also add, update or remove the cache entry, keeping cache and table
 * in step. The getByParentId variants and getMainCatalogsIds read straight from the database and
 * never touch the cache.
 */
package com.zennenia.tc.db.orm.repository;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.cache.EntityCache;
import com.zennenia.tc.db.orm.entities.AccessRuleCatalog;
import com.zennenia.tc.db.orm.repository.userrights.UserEntityBindingRepository;
import com.zennenia.tc.db.orm.repository.userrights.UserRuleDepsRepository;
import com.zennenia.tc.db.orm.service.RuleCatalogEntityInheritanceService;
import com.zennenia.tc.param.operatorrights.bindings.UserRuleDeps;
import com.zennenia.tc.rules.RuleOverviewHolder;
import com.zennenia.tc.users.ActiveUser;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class AccessRuleCatalogRepo extends Repository {

    @Override
    public Class<?> getType() {
        return AccessRuleCatalogRepo.class;
    }

    public AccessRuleCatalog getAccessRuleCatalog(int catalogId) {
        // Id 0 gives null without any lookup; getFullPath relies on this to end its walk up the
        // tree.
        if (catalogId == 0) {
            return null;
        }

        AccessRuleCatalog accessRuleCatalog = EntityCache.get(AccessRuleCatalog.class, catalogId);
        if (accessRuleCatalog != null) {
            return accessRuleCatalog;
        }

        // On a cache miss, getFromDb loads the row and caches it; anything other than exactly one
        // row gives null.
        List<AccessRuleCatalog> result = getFromDb(Collections.singletonList(catalogId));
        if (result != null && result.size() == 1) {
            return result.get(0);
        }
        return null;
    }

    public List<AccessRuleCatalog> getAccessRuleCatalogs(Collection<Integer> catalogIds, boolean filterByUser) {
        List<AccessRuleCatalog> result = new ArrayList<>();
        if (catalogIds == null || catalogIds.isEmpty()) {
            return result;
        }

        // Ids that are not above zero are dropped, and with filterByUser so are ids the active
        // user cannot see. Collecting into a set merges duplicates, so [5, 5, 0, 7] becomes {5,
        // 7}.
        Collection<Integer> filteredCatalogIds = catalogIds.stream()
                .filter(id -> (!filterByUser || ActiveUser.getUser().canSeeRuleDep(id)) && id > 0)
                .collect(Collectors.toSet());

        // Cached catalogs go straight into the result and leave the id set, so only the rest are
        // read from the database. The result follows set order, not input order.
        filteredCatalogIds.removeIf(id -> {
            AccessRuleCatalog accessRuleCatalog = EntityCache.get(AccessRuleCatalog.class, id);
            if (accessRuleCatalog != null) {
                result.add(accessRuleCatalog);
                return true;
            }
            return false;
        });

        if (filteredCatalogIds.isEmpty()) {
            return result;
        }

        List<AccessRuleCatalog> updated = getFromDb(filteredCatalogIds);
        if (updated != null) {
            result.addAll(updated);
        }

        return result;
    }

    private List<AccessRuleCatalog> getFromDb(Collection<Integer> ids) {
        ArrayList<AccessRuleCatalog> result = new ArrayList<>();
        if (ids.isEmpty()) {
            return result;
        }
        // A single id that is not above zero makes the whole batch return empty, not just that id.
        if (ids.stream().anyMatch(item -> item <= 0)) {
            return result;
        }
        return executeQuery(sqlConnection -> {
            // The ids become an SQL list; for example {3, 8} gives "(3,8)".
            String idsString = ids.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
            ResultSet resultSet = sqlConnection.query("SELECT ID, NAME, PARENT_ID, POWERIDX FROM RULEDEPS WHERE ID IN " + idsString);

            while (resultSet.next()) {
                AccessRuleCatalog accessRuleCatalog = new AccessRuleCatalog();
                accessRuleCatalog.setId(resultSet.getInt("ID"));
                accessRuleCatalog.setParentId(resultSet.getInt("PARENT_ID"));
                String name = resultSet.getString("NAME");
                // Names of catalogs whose parent RuleOverviewHolder.parentIsRoot accepts are
                // passed through Common.getStr; other names are kept as stored.
                accessRuleCatalog.setName(RuleOverviewHolder.parentIsRoot(accessRuleCatalog.getParentId()) ? Common.getStr(name) : name);
                accessRuleCatalog.setPowerIdx(resultSet.getInt("POWERIDX"));
                result.add(accessRuleCatalog);
                // Each mapped catalog is cached here, so the next lookup by its id does not hit
                // the database.
                EntityCache.put(AccessRuleCatalog.class, accessRuleCatalog.getId(), accessRuleCatalog);
            }
            return result;
        });
    }

    /**
     * Collects the ids with a matching power index, then loads them through getAccessRuleCatalogs
     * with the active user's visibility filter. Null or empty input returns an empty list without
     * a query.
     */
    public List<AccessRuleCatalog> getAccessRulesCatalogsWithPowerIdx(Set<Integer> powerIdx) {
        if (powerIdx == null || powerIdx.isEmpty()) {
            return new ArrayList<>();
        }
        return executeQuery(sqlConnection -> {
            ResultSet resultSet = sqlConnection.query("SELECT ID FROM RULEDEPS WHERE POWERIDX IN " + powerIdx.stream()
                    .map(String::valueOf).collect(Collectors.joining(",", "(", ")")));
            Set<Integer> ids = new HashSet<>();
            while (resultSet.next()) {
                ids.add(resultSet.getInt("ID"));
            }
            return getAccessRuleCatalogs(ids, true);
        });
    }

    /**
     * Same as the method above, but passes false so catalogs hidden from the active user are
     * included.
     */
    public List<AccessRuleCatalog> getAllAccessRulesCatalogsWithPowerIdx(Set<Integer> powerIdx) {
        if (powerIdx == null || powerIdx.isEmpty()) {
            return new ArrayList<>();
        }
        return executeQuery(sqlConnection -> {
            ResultSet resultSet = sqlConnection.query("SELECT ID FROM RULEDEPS WHERE POWERIDX IN " + powerIdx.stream()
                    .map(String::valueOf).collect(Collectors.joining(",", "(", ")")));
            Set<Integer> ids = new HashSet<>();
            while (resultSet.next()) {
                ids.add(resultSet.getInt("ID"));
            }
            return getAccessRuleCatalogs(ids, false);
        });
    }

    public void createCatalog(SqlConnection connection, AccessRuleCatalog catalog) throws SQLException {
        // The name is bound as a parameter; the parent id and power index are ints written into
        // the SQL text.
        connection.update("INSERT INTO RULEDEPS (NAME, PARENT_ID, POWERIDX) VALUES (?, " + catalog.getParentId() + ", " + catalog.getPowerIdx() + ")", catalog.getName());
        // The new id is set on the passed catalog before addBindings runs, because addBindings
        // receives this same object. The caller's own instance is then cached.
        int catalogId = connection.queryLastAutoId("RULEDEPS");
        catalog.setId(catalogId);
        new RuleCatalogEntityInheritanceService().addBindings(connection, catalog);
        EntityCache.put(AccessRuleCatalog.class, catalogId, catalog);
    }

    /**
     * Borrows a pooled connection and shows a database error dialog on SQLException. The finally
     * block returns the connection to the pool on every path.
     */
    public void deleteCatalog(int catalogId) {
        final SqlConnection sqlConnection = SqlPool.alloc();
        try {
            deleteCatalog(sqlConnection, catalogId);
        } catch (SQLException e) {
            Common.logException(e);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        } finally {
            SqlPool.release(sqlConnection);
        }
    }

    public void deleteCatalog(SqlConnection connection, int catalogId) throws SQLException {
        // Removes DEPRULEBINDINGS rows first, then the catalog row, then the user rule-dependency
        // bindings for this id, and last the cache entry.
        connection.update("DELETE FROM DEPRULEBINDINGS WHERE DEP_ID = " + catalogId);
        connection.update("DELETE FROM RULEDEPS WHERE ID = " + catalogId);
        UserEntityBindingRepository<UserRuleDeps> rulesRepo = RepositoryProvider.getInstance().getRepository(UserRuleDepsRepository.class);
        rulesRepo.deleteByEntityIds(connection, Collections.singleton(catalogId));
        EntityCache.remove(AccessRuleCatalog.class, catalogId);
    }

    public String getFullPath(int catalogId) {
        // catalogId must resolve to a catalog, because getParentId is called on the result without
        // a null check.
        final AccessRuleCatalog catalog = getAccessRuleCatalog(catalogId);
        String result = "";
        // Walks up the tree and puts each parent's name in front, so C under B under A (A's parent
        // 0) gives "A / B". The catalog's own name is not included. The walk stops at parent 0, at
        // an unknown parent, or at a negative parent id, since getFromDb returns nothing for
        // negative ids.
        for (int findParent = catalog.getParentId(); findParent != 0; ) {
            final AccessRuleCatalog parent = getAccessRuleCatalog(findParent);
            if (parent == null)
                break;
            result = result.isEmpty() ? parent.getName() : (parent.getName() + " / " + result);
            findParent = parent.getParentId();
        }
        return result;
    }

    public void setParent(AccessRuleCatalog catalog, int parentId) {
        executeUpdateQuery(sqlConnection -> {
            // After the row is updated, both the passed object and the cached instance get the new
            // parent, because they may be different objects.
            sqlConnection.update("UPDATE RULEDEPS SET PARENT_ID = " + parentId + " WHERE ID = " + catalog.getId());
            catalog.setParentId(parentId);
            AccessRuleCatalog c = EntityCache.get(AccessRuleCatalog.class, catalog.getId());
            if (c != null) {
                c.setParentId(parentId);
            }
        });
    }

    public List<Integer> getMainCatalogsIds() {
        final List<Integer> list = new ArrayList<>(8);
        executeUpdateQuery(sqlConnection -> {
            // Main catalogs are those with PARENT_ID -1 or -2. Errors are logged, and the list
            // collected so far is returned.
            try (final ResultSet result = sqlConnection.query("SELECT ID FROM RULEDEPS WHERE PARENT_ID IN (-1, -2);")) {
                while (result.next()) {
                    list.add(result.getInt("ID"));
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        });
        return list;
    }

    public Set<AccessRuleCatalog> getByParentId(int parentId) {
        // Uses the same pooled-connection pattern; on an SQLException it shows the error dialog
        // and returns an empty set.
        final SqlConnection sqlConnection = SqlPool.alloc();
        Set<AccessRuleCatalog> result = new HashSet<>();
        try {
            result = getByParentId(sqlConnection, parentId);
        } catch (SQLException e) {
            Common.logException(e);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            return result;
        } finally {
            SqlPool.release(sqlConnection);
        }
        return result;
    }

    /**
     * Rows go through mapToObj, which, unlike getFromDb, neither passes names through
     * Common.getStr nor caches the catalogs.
     */
    public Set<AccessRuleCatalog> getByParentId(SqlConnection connection, int parentId) throws SQLException {
        String query = """
                SELECT ID, NAME, PARENT_ID, POWERIDX
                FROM RULEDEPS
                WHERE PARENT_ID=?
                """;
        Set<AccessRuleCatalog> result = new HashSet<>();
        try (final ResultSet resultSet = connection.query(query, parentId)) {
            while (resultSet.next()) {
                AccessRuleCatalog catalog = mapToObj(resultSet);
                result.add(catalog);
            }
        }
        return result;
    }

    private AccessRuleCatalog mapToObj(ResultSet resultSet) throws SQLException {
        int id = resultSet.getInt("ID");
        String name = resultSet.getString("NAME");
        int parentId = resultSet.getInt("PARENT_ID");
        int powerIdx = resultSet.getInt("POWERIDX");
        AccessRuleCatalog catalog = new AccessRuleCatalog();
        catalog.setId(id);
        catalog.setName(name);
        catalog.setParentId(parentId);
        catalog.setPowerIdx(powerIdx);
        return catalog;
    }

}
