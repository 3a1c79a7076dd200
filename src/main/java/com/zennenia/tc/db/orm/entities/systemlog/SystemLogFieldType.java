package com.zennenia.tc.db.orm.entities.systemlog;

import com.zennenia.tc.Common;

import java.util.Objects;

/**
 * A field of the system log records (SYSTEM_LOG_FIELDS).
 */
public class SystemLogFieldType {
    public final int id;
    public final String name;

    public SystemLogFieldType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The display name is looked up as "SystemLogField.<name>"; the plain name when there is no
     * such string.
     */
    @Override
    public String toString() {
        // With no "SystemLogField.<name>" string, the raw name is shown as it stands.
        String strId = "SystemLogField." + name;
        return Common.isStrAvailable(strId) ? Common.getStr(strId) : name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SystemLogFieldType)) return false;
        SystemLogFieldType that = (SystemLogFieldType) o;
        // Equal only when both the id and the name match. hashCode uses the same two fields, so
        // equal objects hash alike.
        return id == that.id && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }
}
