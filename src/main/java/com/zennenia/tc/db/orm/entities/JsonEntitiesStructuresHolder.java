package com.zennenia.tc.db.orm.entities;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.provider.jsonEntity.JsonEntityProvider;
import org.json.JSONObject;

import java.util.Set;
import java.util.TreeSet;

/**
 * Field lists of the entities the server's JSON entity provider serves, read once from the
 * server: {entityName: {"Fields":[{"Name":..,"Type":..}, ...]}}.
 */
public class JsonEntitiesStructuresHolder {

    /**
     * Set only after a successful read. It stays null after a failure, so the next getInstance
     * call tries again.
     */
    private static JsonEntitiesStructuresHolder instance;

    private final JSONObject structures;

    private JsonEntitiesStructuresHolder(JSONObject structures) {
        this.structures = structures;
    }

    /**
     * A failed read is logged and leaves the holder empty; the next call tries again.
     */
    public static synchronized JsonEntitiesStructuresHolder getInstance() {
        if (instance == null) {
            try {
                instance = new JsonEntitiesStructuresHolder(JsonEntityProvider.getInstance().readStructures());
            } catch (Exception e) {
                Common.logException(e);
                // This empty holder is not cached. While reads keep failing, each call queries the
                // server again and gets a new empty holder.
                return new JsonEntitiesStructuresHolder(new JSONObject());
            }
        }
        return instance;
    }

    public Set<String> getAvailableEntities() {
        // A new sorted copy on each call, so callers get names in natural order and editing the
        // set does not touch the structures.
        return new TreeSet<>(structures.keySet());
    }

    /**
     * Returns null for an unknown entity.
     */
    public JSONObject getEntityStructure(String entityName) {
        return structures.optJSONObject(entityName);
    }
}
