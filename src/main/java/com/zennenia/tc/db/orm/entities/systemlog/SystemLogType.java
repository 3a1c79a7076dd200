package com.zennenia.tc.db.orm.entities.systemlog;

import com.zennenia.tc.Common;

import java.util.Objects;

/**
 * A kind of system log record (SYSTEM_LOG_TYPES); each value of a record belongs to the field at
 * the same index.
 */
public class SystemLogType {
    public final int id;
    public final String name;
    public final SystemLogFieldType[] fields;

    public SystemLogType(int id, String name, SystemLogFieldType[] fields) {
        this.id = id;
        this.name = name;
        this.fields = fields;
    }

    /**
     * The display name is "SystemLogType.<name>", the string the log table shows for the type;
     * the plain name when there is no such string.
     */
    @Override
    public String toString() {
        String strId = "SystemLogType." + name;
        return Common.isStrAvailable(strId) ? Common.getStr(strId) : name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SystemLogType)) return false;
        // Identity is the id alone: name and fields are ignored. So two types with the same id but
        // different field lists are equal.
        return id == ((SystemLogType) o).id;
    }

    @Override
    public int hashCode() {
        // Hashes only the id, in step with equals.
        return Objects.hash(id);
    }
}
