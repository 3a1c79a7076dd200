/*
 * Binds a user to one monview with a two-level access flag, intersectable per monview.
 */
package com.zennenia.tc.param.operatorrights.bindings;

import lombok.With;

import org.jspecify.annotations.NullMarked;

@NullMarked
public record MonUsers(@With int userId, int monviewId, BoolAccessType access) {
    public MonUsers intersect(MonUsers other) {
        if (this.monviewId != other.monviewId) {
            throw new IllegalStateException("Intersection of incompatible objects. "
                    + "This: " + this + ", other: " + other);
        }
        // userId becomes -1 and the lower-strength access wins, so FULL with NO yields NO.
        return new MonUsers(-1, this.monviewId,
                other.access.getStrength() < this.access.getStrength() ? other.access : this.access);
    }
}
