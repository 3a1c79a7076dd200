/*
 * Describes an event kind by its id, its name and an ordered list of field names, and can be built
 * from JSON through the annotated constructor. toString looks up a localized label. Equality and
 * hashing compare the field arrays by content.
 */
package com.zennenia.tc.db.orm.entities;

import com.zennenia.tc.Common;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Objects;

public class EventType {
    /**
     * Field names a type may list. An Event reads its data value for a field at that field's
     * position in this list.
     */
    static final String FILED_ACCESS_POINT_ID = "ACCESS_POINT_ID";
    static final String FILED_EMPLOYEE_ID = "EMPLOYEE_ID";
    static final String FILED_DIRECTION = "DIRECTION";
    static final String FILED_TEMPERATURE = "TEMPERATURE";
    static final String FILED_ALCOHOL = "ALCOHOL";

    public final int id;
    public final String name;
    public final String[] fields;

    @JsonCreator
    public EventType(@JsonProperty("id") int id,
                     @JsonProperty("name") String name,
                     @JsonProperty("fields") String[] fields) {
        this.id = id;
        this.name = name;
        this.fields = fields;
    }

    @Override
    public String toString() {
        return Common.getStr("EventType." + name + ".name");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EventType eventType = (EventType) o;
        return id == eventType.id
                && Objects.equals(name, eventType.name)
                && Arrays.equals(fields, eventType.fields);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode follows the content of fields, which matches Arrays.equals in equals, so
        // equal types get the same hash.
        int result = Objects.hash(id, name);
        result = 31 * result + Arrays.hashCode(fields);
        return result;
    }
}
