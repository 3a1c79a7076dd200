/*
 * Tests load a RuleOverviewHolder over a window from one day before now to one day after, walk it
 * with getRoot, getChildCount and getChild, and check the power folders and rules under the local
 * root node. The class logs in once before all tests, and removeRule deletes by ruleId after every
 * test, including tests that insert no rule. The last test instead builds a RuleTree with a
 * date-range filter and checks that expandFilter leaves a rule's own dates unchanged.
 */
package com.zennenia.tc.rules;

import com.zennenia.tc.Common;
import com.zennenia.tc.Main;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.AccessRuleCatalog;
import com.zennenia.tc.db.orm.entities.AccessRuleOverview;
import com.zennenia.tc.db.orm.entities.AccessRuleOverviewEntity;
import com.zennenia.tc.login.ClientLogin;
import com.zennenia.tc.rules.filter.FilterPanelType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rule tree of the rules tab: the power folders (levels 15 to 12) stand under the local rules
 * root, so a folder can be selected to add a rule, and a rule added the way the tab adds it (no
 * folder binding) shows in the folder of its level; widening the date filter to show several
 * rules leaves the rules' own dates alone. Logs in as the client does: needs MariaDB
 * with the program's schema and the stand-in server (scripts/ci-services.sh).
 */
class RuleTreeFoldersTest {

    /**
     * Stays -1 unless the first test inserts a rule, so removeRule then issues a delete for ID -1.
     */
    private int ruleId = -1;

    @BeforeAll
    static void loginLikeTheClient() {
        // Runs once for the class, before any test takes a pool connection.
        ClientLogin.asSeededOperator();
    }

    @AfterEach
    void removeRule() throws Exception {
        // The connection goes back to the pool in finally even when the delete throws.
        SqlConnection c = SqlPool.alloc();
        try {
            c.update("DELETE FROM ACCESSRULES WHERE ID=?", ruleId);
        } finally {
            SqlPool.release(c);
        }
    }

    /**
     * Collects a node's children through the tree model calls and casts each one to
     * AccessRuleOverviewEntity.
     */
    private static List<AccessRuleOverviewEntity> children(RuleOverviewHolder tree, Object parent) {
        List<AccessRuleOverviewEntity> list = new ArrayList<>();
        for (int i = 0; i < tree.getChildCount(parent); i++) {
            list.add((AccessRuleOverviewEntity) tree.getChild(parent, i));
        }
        return list;
    }

    @Test
    void ruleAddedOnLevel13ShowsInItsPowerFolderUnderTheLocalRoot() throws Exception {
        SqlConnection c = SqlPool.alloc();
        try {
            // Power level 13 with start and end dates of today, so the rule falls inside the load
            // window used below.
            c.update("INSERT INTO ACCESSRULES (NAME,POWERIDX,STATUS,CREATEDTIME,NRULES,NSPECRULES,STARTDATE,ENDDATE)"
                    + " VALUES (?, 13, 'AVAILABLE', NOW(), 0, 0, CURDATE(), CURDATE())", "Rule tree test");
            // The new ID serves both the lookup in the level-13 folder and the teardown delete.
            ruleId = c.queryLastAutoId("ACCESSRULES");
        } finally {
            SqlPool.release(c);
        }

        RuleOverviewHolder tree = new RuleOverviewHolder();
        // One day in milliseconds, 86,400,000, so the window runs from now minus one day to now
        // plus one day.
        long day = 24L * 3600 * 1000;
        tree.load(new Date(System.currentTimeMillis() - day), new Date(System.currentTimeMillis() + day), Collections.emptySet(), false);

        // The local root is found among the root's children by its ID constant.
        AccessRuleOverviewEntity localRoot = children(tree, tree.getRoot()).stream()
                .filter(e -> e.getId() == RuleOverviewHolder.ID_LOCAL_ROOT_NODE).findFirst().orElse(null);
        assertNotNull(localRoot);
        List<Integer> levels = children(tree, localRoot).stream()
                .filter(e -> e instanceof AccessRuleCatalog).map(AccessRuleOverviewEntity::getPowerIdx).toList();
        // Only catalog entries count as folders, and they must come in descending order, 15 to 12.
        assertEquals(List.of(15, 14, 13, 12), levels);

        AccessRuleOverviewEntity level13 = children(tree, localRoot).stream()
                .filter(e -> e.getPowerIdx() == 13).findFirst().orElseThrow();
        // The rule was inserted with no folder binding, yet it must appear in the level-13 folder.
        assertTrue(children(tree, level13).stream()
                .anyMatch(e -> e instanceof AccessRuleOverview && e.getId() == ruleId));
    }

    @Test
    void hidingALevelAndLoadingTheSameDatesAgainDropsThatLevelsFolder() {
        RuleOverviewHolder tree = new RuleOverviewHolder();
        long day = 24L * 3600 * 1000;
        Date start = new Date(System.currentTimeMillis() - day);
        Date end = new Date(System.currentTimeMillis() + day);
        tree.load(start, end, Collections.emptySet(), false);

        // Level 13 is hidden and the same dates are loaded again, so only the visibility setting
        // differs between the two loads.
        tree.setShowPowerIdx(13, false);
        tree.load(start, end, Collections.emptySet(), false);

        AccessRuleOverviewEntity localRoot = children(tree, tree.getRoot()).stream()
                .filter(e -> e.getId() == RuleOverviewHolder.ID_LOCAL_ROOT_NODE).findFirst().orElseThrow();
        assertEquals(List.of(15, 14, 12), children(tree, localRoot).stream()
                .filter(e -> e instanceof AccessRuleCatalog).map(AccessRuleOverviewEntity::getPowerIdx).toList());
    }

    private static Date march(int dayOfMonth) {
        // GregorianCalendar months are zero-based, so month 2 is March and march(31) is 31 March
        // 2024 at midnight.
        return new GregorianCalendar(2024, 2, dayOfMonth).getTime();
    }

    @Test
    void wideningTheFilterForTwoRulesLeavesTheFirstRulesDatesAsTheyWere() {
        Main.setPickerFormats();
        RuleTree ruleTree = new RuleTree(new RuleOverviewHolder(), false, true, FilterPanelType.DATE_RANGE);
        ruleTree.getFilterPanel().setFilterRange(march(1), march(31));
        AccessRuleOverview first = new AccessRuleOverview();
        // The first rule lies wholly inside the filter, from 10 to 20 March.
        first.setStartDate(march(10));
        first.setEndDate(march(20));
        AccessRuleOverview second = new AccessRuleOverview();
        second.setStartDate(Common.truncDate(march(1)));
        second.setEndDate(Common.roundupDate(march(31)));

        // the two rules together span the filter exactly, so no question is asked
        ruleTree.expandFilter(new ArrayList<>(List.of(first, second)));

        // The first rule's dates must stay exactly as they were set, 10 and 20 March.
        assertEquals(march(10), first.getStartDate());
        assertEquals(march(20), first.getEndDate());
    }
}
