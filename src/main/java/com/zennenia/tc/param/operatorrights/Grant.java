package com.zennenia.tc.param.operatorrights;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * One right of a role: the profile flag field name and whether it is granted. A role's grants are
 * stored in roles.grants as a JSON array of {"name": ..., "accessible": ...} objects.
 */
public class Grant {
    /**
     * The name is fixed; only the value can change after creation.
     */
    private final String name;
    private boolean accessible;

    @JsonCreator
    public Grant(@JsonProperty("name") String name, @JsonProperty("accessible") boolean accessible) {
        this.name = name;
        this.accessible = accessible;
    }

    /**
     * A missing "name" throws JSONException and ends the read. A missing "accessible" reads as
     * false. Entries with the same name and value collapse into one.
     */
    public static Set<Grant> createFromJsonArray(JSONArray array) throws JsonProcessingException {
        Set<Grant> grants = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            grants.add(new Grant(item.getString("name"), item.optBoolean("accessible")));
        }
        return grants;
    }

    public String getName() {
        return name;
    }

    public boolean isAccessible() {
        return accessible;
    }

    public void setAccessible(boolean accessible) {
        this.accessible = accessible;
    }

    /**
     * Equal when both the name and the value match, so a set can be asked whether it grants or
     * denies a right. The hash uses the name alone: a grant changed in place stays findable.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Grant)) return false;
        Grant grant = (Grant) o;
        return accessible == grant.accessible && Objects.equals(name, grant.name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        // Example: a granted right prints as name=true.
        return name + "=" + accessible;
    }
}
