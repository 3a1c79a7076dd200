package com.zennenia.tc.db.orm.entities;

import java.util.Objects;

/**
 * A VISIT_PURPOSE row; id is null for a purpose not stored yet.
 */
public class VisitPurpose {
    public final Integer id;
    public final String name;
    public final String description;

    public VisitPurpose(Integer id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VisitPurpose)) return false;
        VisitPurpose that = (VisitPurpose) o;
        // All three fields count, so a purpose not stored yet (null id) equals only another
        // unstored one with the same name and description.
        return Objects.equals(id, that.id) && Objects.equals(name, that.name) && Objects.equals(description, that.description);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, description);
    }
}
