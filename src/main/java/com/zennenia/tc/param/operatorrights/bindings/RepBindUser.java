/*
 * Binds a user to one repId with a two-level access flag; intersection needs matching repId.
 */
package com.zennenia.tc.param.operatorrights.bindings;

import lombok.With;

import org.jspecify.annotations.NullMarked;

@NullMarked
public record RepBindUser(@With int userId, int repId, BoolAccessType access) {
    public RepBindUser intersect(RepBindUser other) {
        if (this.repId != other.repId) {
            throw new IllegalStateException("Intersection of incompatible objects. "
                    + "This: " + this + ", other: " + other);
        }
        // Result has userId -1; on equal strength this object's access is kept, e.g. FULL with
        // FULL gives FULL.
        return new RepBindUser(-1, this.repId,
                other.access.getStrength() < this.access.getStrength() ? other.access : this.access);
    }
}
