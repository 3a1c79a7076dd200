/*
 * Reads access-rule summaries from ACCESSRULES, limited to rules the active user may see, and
 * caches them in EntityCache by rule id. Each summary gets its parent catalog id from
 * DEPRULEBINDINGS, or a derived id when the rule has no binding. getFullPath turns that parent
 * into a readable path through AccessRuleCatalogRepo. The filter methods build a WHERE clause,
 * select the matching ids, and pass them to getAccessRulesOverview, which loads the uncached ids
 * and builds the result from the cache. setParent moves a rule between catalogs in BindingsHolder
 * and the cached object, and runs no SQL itself.
 */
package com.zennenia.tc.db.orm.repository;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.cache.EntityCache;
import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.db.orm.entities.AccessRuleCatalog;
import com.zennenia.tc.db.orm.entities.AccessRuleOverview;
import com.zennenia.tc.tools.LocaleHacks;
import com.zennenia.tc.tools.bindings.BindingsHolder;
import com.zennenia.tc.users.ActiveUser;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class AccessRuleOverviewRepo extends Repository {
    @Override
    public Class<?> getType() {
        return AccessRuleOverviewRepo.class;
    }

    public AccessRuleOverview getAccessRuleOverview(int ruleId) {
        // With no active user, null is returned before the visibility check would call canSeeRule
        // on it.
        if (ActiveUser.getUser() == null) {
            return null;
        }

        if (!ActiveUser.getUser().canSeeRule(ruleId) || ruleId <= 0) {
            return null;
        }

        AccessRuleOverview accessRuleOverview = EntityCache.get(AccessRuleOverview.class, ruleId);
        if (accessRuleOverview != null) {
            return accessRuleOverview;
        }

        List<AccessRuleOverview> result = getFromDb(Collections.singletonList(ruleId));
        if (result != null && result.size() == 1) {
            return result.get(0);
        }
        return null;
    }

    public List<AccessRuleOverview> getAccessRulesOverview(Collection<Integer> ruleIds) {
        List<AccessRuleOverview> result = new ArrayList<>();
        if (ruleIds == null || ruleIds.isEmpty()) {
            return result;
        }

        // An ArrayList keeps the input order and any duplicates, so a visible id given twice
        // appears twice in the result.
        ArrayList<Integer> filteredRuleIds = ruleIds.stream()
                                                    .filter(id -> (ActiveUser.getUser().canSeeRule(id) && id > 0))
                                                    .collect(Collectors.toCollection(ArrayList::new));

        // Only uncached ids are fetched. The returned list is ignored because getFromDb caches
        // each rule it loads, and the result is read from the cache below.
        getFromDb(filteredRuleIds.stream()
                                 .filter(id -> EntityCache.get(AccessRuleOverview.class, id) == null)
                                 .collect(Collectors.toCollection(ArrayList::new)));

        // The result follows the order of the filtered ids; ids with no ACCESSRULES row are
        // skipped.
        filteredRuleIds.forEach(id -> {
            AccessRuleOverview rule = EntityCache.get(AccessRuleOverview.class, id);
            if (rule != null) {
                result.add(rule);
            }
        });

        return result;
    }

    private List<AccessRuleOverview> getFromDb(Collection<Integer> ids) {
        List<AccessRuleOverview> result = new ArrayList<>();
        if (ids.isEmpty()) {
            return result;
        }

        // As in the catalog repository, one id that is not above zero empties the whole batch.
        if (ids.stream().anyMatch(item -> item <= 0)) {
            return result;
        }

        return executeQuery(sqlConnection -> {
            String idsString = ids.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
            ResultSet resultSet = sqlConnection.query("SELECT ID, NAME, POWERIDX, STARTDATE, ENDDATE, GUEST, GID FROM ACCESSRULES WHERE ID IN " + idsString);

            while (resultSet.next()) {
                AccessRuleOverview accessRuleOverview = new AccessRuleOverview();
                accessRuleOverview.setId(resultSet.getInt("ID"));
                // NAME is read as raw bytes, converted by Common.bytesToStr, then passed through
                // LocaleHacks.hackDbString.
                accessRuleOverview.setName(LocaleHacks.hackDbString(Common.bytesToStr(resultSet.getBytes("NAME"))));
                accessRuleOverview.setPowerIdx(resultSet.getInt("POWERIDX"));
                accessRuleOverview.setStartDate(resultSet.getDate("STARTDATE"));
                accessRuleOverview.setEndDate(resultSet.getDate("ENDDATE"));
                accessRuleOverview.setApplyingForGuests(resultSet.getBoolean("GUEST"));
                // A rule counts as global whenever GID is not null, whatever its value.
                accessRuleOverview.setGlobal(resultSet.getString("GID") != null);
                result.add(accessRuleOverview);
            }

            // The second query runs on the same connection. If a rule has several bindings, the
            // last row read wins in the map.
            resultSet = sqlConnection.query("SELECT DEP_ID, RULE_ID FROM DEPRULEBINDINGS WHERE RULE_ID IN " + idsString);
            Map<Integer, Integer> ruleToCatalog = new HashMap<>();

            while (resultSet.next()) {
                ruleToCatalog.put(resultSet.getInt("RULE_ID"), resultSet.getInt("DEP_ID"));
            }

            result.forEach(item -> {
                // A rule with no binding gets parent 16 minus its power index: POWERIDX 15 gives
                // 1, and 12 gives 4. Rules are cached only after this step, so every cached entry
                // has a parent id.
                item.setParentId(ruleToCatalog.getOrDefault(item.getId(), 16 - item.getPowerIdx()));
                EntityCache.put(AccessRuleOverview.class, item.getId(), item);
            });

            return result;
        });
    }

    /**
     * filter is raw SQL placed after WHERE and may end in ORDER BY. getAccessRulesOverview keeps
     * the id order, so that ordering survives, and it also applies the visibility filter.
     */
    private List<AccessRuleOverview> getFilteredAccessRules(final String filter) {
        return executeQuery(sqlConnection -> {
            final ResultSet resultSet = sqlConnection.query("SELECT ID FROM ACCESSRULES WHERE " + filter);
            final List<Integer> ids = new ArrayList<>();
            while (resultSet.next()) {
                ids.add(resultSet.getInt("ID"));
            }
            return getAccessRulesOverview(ids);
        });
    }

    /**
     * Shared instance used to resolve parent catalogs and their paths.
     */
    private static final AccessRuleCatalogRepo catalogRepo = new AccessRuleCatalogRepo();

    public String getFullPath(int ruleId) {
        AccessRuleOverview ruleOverview = getAccessRuleOverview(ruleId);
        if (ruleOverview == null) {
            return "";
        }
        int findParent = ruleOverview.getParentId();
        // The parent id must resolve to a catalog, because its name is read below without a null
        // check.
        final AccessRuleCatalog catalog = catalogRepo.getAccessRuleCatalog(findParent);
        // Adds the parent's own name after its ancestor path: ancestors "A / B" and parent C give
        // "A / B / C", and with no ancestors the result is just "C".
        String result = catalogRepo.getFullPath(findParent);
        if (!result.isEmpty()) {
            result += " / ";
        }
        result += catalog.getName();
        return result;
    }

    public void setParent(AccessRuleOverview rule, int parentId) throws SQLException {
        // The old parent must be read from rule before it is overwritten below; otherwise the
        // binding could not be removed from the right catalog.
        BindingsHolder.remove(BindingsHolder.Type.DEP_RULES, rule.getParentId(), Collections.singleton(rule.getId()));
        BindingsHolder.add(BindingsHolder.Type.DEP_RULES, parentId, Collections.singleton(rule.getId()));
        rule.setParentId(parentId);
        // The cached copy may be a different instance from rule, so it is updated separately.
        AccessRuleOverview ruleOverview = EntityCache.get(AccessRuleOverview.class, rule.getId());
        if (ruleOverview != null) {
            ruleOverview.setParentId(parentId);
        }
    }

    // mngState rules are included only if mngStateRulesEnable is set
    public List<AccessRuleOverview> getAccessRules(boolean mngStateRulesEnable, Date start, Date end,
                                                   Set<Integer> accessPointIds, boolean accessPointsFilterEnabled) {
        // When enabled, an OR for MNGSTATE is added between the NORMAL and EXTERNAL conditions.
        // The whole type test is wrapped in parentheses in filterQuery, so the ORs do not escape
        // the STATUS condition.
        String mngState = mngStateRulesEnable ? " OR RULETYPE='" + AccessRule.Type.MNGSTATE.name() + "'" : "";
        String ruleTypeFilter = "RULETYPE='%s'\n%s\nOR\nRULETYPE='%s'\n".formatted(AccessRule.Type.NORMAL.name(), mngState,
                AccessRule.Type.EXTERNAL.name());
        String filterQuery = "STATUS='AVAILABLE'\nAND\n(%s)\n".formatted(ruleTypeFilter);
        // The date test STARTDATE<=end AND ENDDATE>=start keeps any rule that overlaps the window,
        // including one touching it at either edge. Results are sorted by highest power index
        // first, then earliest start, then id.
        if (accessPointsFilterEnabled) {
            if (!accessPointIds.isEmpty()) {
                String joinedAccessPointIds = accessPointIds.stream().map(String::valueOf).collect(Collectors.joining(","));
                // With access points given, rules with power index 15 are always kept. Rules with
                // index 12–14 must overlap the window and be bound in devrulebindings to one of
                // the given access points.
                String accessPointsFilter = "SELECT RULE_ID FROM devrulebindings WHERE DEV_ID IN (" + joinedAccessPointIds + ")";
                filterQuery += """
                        AND
                            (
                                POWERIDX=15
                                OR
                                (
                                    (POWERIDX BETWEEN 12 AND 14)
                                    AND
                                    (STARTDATE<='%s' AND ENDDATE>='%s')
                                    AND
                                    ID IN (%s)
                                )
                            )
                        ORDER BY POWERIDX DESC, STARTDATE ASC, ID
                        """.formatted(Common.formatDate(end), Common.formatDate(start), accessPointsFilter);
            } else {
                // With the filter on but no access points, only 12–14 rules that overlap the
                // window and are bound to no access point are returned; power 15 rules are
                // excluded here.
                String accessPointsFilter = "SELECT RULE_ID FROM devrulebindings";
                filterQuery += """
                        AND
                            (
                                (POWERIDX BETWEEN 12 AND 14)
                                AND
                                (STARTDATE<='%s' AND ENDDATE>='%s')
                                AND
                                ID NOT IN (%s)
                            )
                        ORDER BY POWERIDX DESC, STARTDATE ASC, ID
                        """.formatted(Common.formatDate(end), Common.formatDate(start), accessPointsFilter);
            }
        } else {
            // Without the access-point filter, all power 15 rules plus every 12–14 rule
            // overlapping the window are returned.
            filterQuery += """
                    AND
                        (
                            POWERIDX=15
                            OR
                            (
                                (POWERIDX BETWEEN 12 AND 14)
                                AND
                                (STARTDATE<='%s' AND ENDDATE>='%s')
                            )
                        )
                    ORDER BY POWERIDX DESC, STARTDATE ASC, ID
                    """.formatted(Common.formatDate(end), Common.formatDate(start));
        }
        return getFilteredAccessRules(filterQuery);
    }

    public List<AccessRuleOverview> getAccessRulesForEmp(boolean mngStateRulesEnable, int empId, Date start, Date end) {
        // Only the two dates fill %s placeholders; the rest is concatenated. The ternary closes
        // the NORMAL quote either way, giving for example (RULETYPE='NORMAL' OR
        // RULETYPE='MNGSTATE' OR RULETYPE='EXTERNAL'). Power 15 rules are not included for an
        // employee.
        final String query = String.format("ID IN (SELECT RULE_ID FROM RULEBINDINGS WHERE PERSONAL_ID=" + empId + ") AND " +
                "(POWERIDX BETWEEN 12 AND 14) AND STATUS='AVAILABLE' AND (RULETYPE='" + AccessRule.Type.NORMAL.name() +
                (mngStateRulesEnable ? "' OR RULETYPE='" + AccessRule.Type.MNGSTATE.name() + "'" : "'") +
                " OR RULETYPE='" + AccessRule.Type.EXTERNAL.name() + "') AND (STARTDATE<='%s' AND ENDDATE>='%s') " +
                "ORDER BY POWERIDX DESC, STARTDATE ASC, ID", Common.formatDate(end), Common.formatDate(start));

        return getFilteredAccessRules(query);
    }

    public List<AccessRuleOverview> getAccessRulesIgnoreEscort(Collection<Integer> ids) {
        List<AccessRuleOverview> result = new ArrayList<>();
        if (ids == null || ids.isEmpty()) {
            return result;
        }

        // Escort-group rules are excluded and no STATUS test is applied. Ids the user cannot see
        // are dropped later by getAccessRulesOverview.
        String query = "ID IN " + ids.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")")) +
                " AND RULETYPE != 'ESCORT_GROUP'";
        return getFilteredAccessRules(query);
    }

    public Set<AccessRuleOverview> getRulesByParentCatalogId(int parentId) {
        // Uses the same pooled-connection pattern; on an SQLException it shows the error dialog
        // and returns an empty set.
        final SqlConnection sqlConnection = SqlPool.alloc();
        Set<AccessRuleOverview> result = new HashSet<>();
        try {
            result = getRulesByParentCatalogId(sqlConnection, parentId);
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
     * Returns objects holding only id and parent, built straight from the bindings. Nothing is
     * read from ACCESSRULES, nothing is cached, and the user's visibility is not checked.
     */
    public Set<AccessRuleOverview> getRulesByParentCatalogId(SqlConnection connection, int parentId) throws SQLException {
        String query = """
                SELECT RULE_ID
                FROM DEPRULEBINDINGS
                WHERE DEP_ID=?
                """;
        Set<AccessRuleOverview> result = new HashSet<>();
        try (final ResultSet resultSet = connection.query(query, parentId)) {
            while (resultSet.next()) {
                AccessRuleOverview entity = new AccessRuleOverview();
                entity.setId(resultSet.getInt(1));
                entity.setParentId(parentId);
                result.add(entity);
            }
        }
        return result;
    }

}
