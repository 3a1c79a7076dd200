package com.zennenia.tc.db.orm.provider.jsonEntity;

import org.json.JSONObject;

/**
 * One row of a server entity (name = entity/table name, key = its ID, -1 for a row not yet
 * created) with its fields as JSON.
 */
public class JsonEntity {

    /**
     * Name of the entity this row belongs to; it is sent as "entityName".
     */
    public final String name;
    public final int key;
    /**
     * The JSON object is stored as given, not copied, so its fields can still change after
     * construction.
     */
    public final JSONObject value;

    public JsonEntity(String name, int key, JSONObject value) {
        this.name = name;
        this.key = key;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name + "[" + key + "]: " + value;
    }
}
