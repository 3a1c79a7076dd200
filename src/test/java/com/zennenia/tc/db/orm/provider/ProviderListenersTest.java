package com.zennenia.tc.db.orm.provider;

import com.zennenia.tc.db.orm.provider.OneC8Servers.OneC8Server;
import com.zennenia.tc.db.orm.provider.OneC8Servers.OneC8ServersProviderCache;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * What reaches a provider's listeners: the JSON filters the callers build, and the 1C server
 * cache kept from pushed changes.
 */
class ProviderListenersTest {

    /**
     * One EQ condition in the JSON form the callers build.
     */
    private static JSONObject eq(String field, Object value) {
        return new JSONObject().put("fieldName", field).put("type", "EQ").put("value", value);
    }

    @Test
    void globalsFilterPassesOnlyTheParameterEntities() {
        // the filter Globals listens with: entityName PARAMI or PARAMB
        JsonFilter filter = new JsonFilter(new JSONObject().put("type", "OR")
                .put("filters", new JSONArray().put(eq("entityName", "PARAMI")).put(eq("entityName", "PARAMB"))));

        assertTrue(filter.accept(new JSONObject().put("entityName", "PARAMB").put("key", 3)));
        assertFalse(filter.accept(new JSONObject().put("entityName", "ZONES").put("key", 3)));
        // An object without the field fails the condition rather than passing it.
        assertFalse(filter.accept(new JSONObject().put("key", 3)));
        // A null filter accepts everything.
        assertTrue(new JsonFilter(null).accept(new JSONObject().put("entityName", "ZONES")));
    }

    @Test
    void andFilterNeedsEveryFieldAndComparesNumbersByValue() {
        // the filter BioTemplatesProvider reads with: empId and type
        JsonFilter filter = new JsonFilter(new JSONObject().put("type", "AND")
                .put("filters", new JSONArray().put(eq("empId", 12)).put(eq("type", "FACE"))));

        // A long 12 matches an int 12: numbers are compared by value, not by type.
        assertTrue(filter.accept(new JSONObject().put("empId", 12L).put("type", "FACE")));
        assertFalse(filter.accept(new JSONObject().put("empId", 12).put("type", "FINGER")));
        assertFalse(filter.accept(new JSONObject().put("empId", 13).put("type", "FACE")));
    }

    @Test
    void oneCServerCacheFollowsAddUpdateRemove() {
        // An empty anonymous subclass is enough to drive call directly.
        OneC8ServersProviderCache cache = new OneC8ServersProviderCache() { };

        cache.call(Event.ADD, new OneC8Server(4, "Payroll", "srvr=a", "AUTO", "SECOND", "APPLICATION", 0));
        // UPDATE with the same id replaces the entry, so the size stays 1.
        cache.call(Event.UPDATE, new OneC8Server(4, "Payroll 2", "srvr=b", "AUTO", "SECOND", "APPLICATION", 1));
        assertEquals("Payroll 2", cache.getCache().get(4).name);
        assertEquals(1, cache.getCache().size());

        // REMOVE needs only the id.
        cache.call(Event.REMOVE, new OneC8Server(4));
        assertNull(cache.getCache().get(4));
    }
}
