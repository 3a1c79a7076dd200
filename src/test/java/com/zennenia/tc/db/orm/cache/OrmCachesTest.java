package com.zennenia.tc.db.orm.cache;

import com.zennenia.tc.db.orm.entities.AccessRuleCatalog;
import com.zennenia.tc.db.orm.entities.AccessRuleOverview;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * The entity cache the repositories read through, and the result caches the tabs clear after
 * editing.
 */
class OrmCachesTest {

    /**
     * The entity cache is static, so each test clears it to keep entries from reaching the next
     * one.
     */
    @AfterEach
    void clear() {
        EntityCache.clearAll();
    }

    @Test
    void entityCacheKeepsOneMapPerEntityClass() {
        AccessRuleOverview rule = new AccessRuleOverview(7, 1, "Day shift");
        AccessRuleCatalog catalog = new AccessRuleCatalog(7, 0, "Offices", 0);
        // The same id 7 is stored under two classes and must not collide.
        EntityCache.put(AccessRuleOverview.class, rule.getId(), rule);
        EntityCache.put(AccessRuleCatalog.class, catalog.getId(), catalog);

        assertSame(rule, EntityCache.get(AccessRuleOverview.class, 7));
        assertSame(catalog, EntityCache.get(AccessRuleCatalog.class, 7));
        // An id that was never stored gives null.
        assertNull(EntityCache.get(AccessRuleOverview.class, 8));
    }

    @Test
    void entityCacheDropsOneEntryOneClassOrEverything() {
        EntityCache.put(AccessRuleOverview.class, 1, new AccessRuleOverview(1, 0, "a"));
        EntityCache.put(AccessRuleOverview.class, 2, new AccessRuleOverview(2, 0, "b"));
        EntityCache.put(AccessRuleCatalog.class, 3, new AccessRuleCatalog(3, 0, "c", 0));

        EntityCache.remove(AccessRuleOverview.class, 1);
        assertNull(EntityCache.get(AccessRuleOverview.class, 1));
        assertEquals("b", EntityCache.get(AccessRuleOverview.class, 2).getName());

        // Clearing one class leaves the other class's entries in place.
        EntityCache.clear(AccessRuleOverview.class);
        assertNull(EntityCache.get(AccessRuleOverview.class, 2));
        assertEquals("c", EntityCache.get(AccessRuleCatalog.class, 3).getName());

        EntityCache.clearAll();
        assertNull(EntityCache.get(AccessRuleCatalog.class, 3));
    }

    @Test
    void resultCacheComputesOnceUntilTheControllerClearsIt() {
        // Five minutes, so no entry can expire while the test runs.
        ResultCache<Integer, String> cache = CacheController.getInstance().createCache(5, TimeUnit.MINUTES);
        AtomicInteger loads = new AtomicInteger();

        // The first call loads "load1". The second call returns it without running its function.
        cache.computeIfAbsent(0, k -> "load" + loads.incrementAndGet());
        assertEquals("load1", cache.computeIfAbsent(0, k -> "load" + loads.incrementAndGet()));

        // The controller clears the caches it created, so the next call loads again and gives
        // "load2".
        CacheController.getInstance().clearCaches();
        assertEquals("load2", cache.computeIfAbsent(0, k -> "load" + loads.incrementAndGet()));
    }
}
