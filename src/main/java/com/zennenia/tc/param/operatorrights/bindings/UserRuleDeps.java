/*
 * Binds a user to one depId with three-level access, intersectable for the same depId.
 */
package com.zennenia.tc.param.operatorrights.bindings;

import lombok.With;

public record UserRuleDeps(@With int userId, int depId, EntityAccessType access) {
    public UserRuleDeps intersect(UserRuleDeps other) {
        if (this.depId != other.depId) {
            throw new IllegalStateException("Intersection of incompatible objects. "
                    + "This: " + this + ", other: " + other);
        }
        // Weaker access wins, e.g. READ with FULL gives READ; userId is -1.
        return new UserRuleDeps(-1, this.depId,
                other.access.getStrength() < this.access.getStrength() ? other.access : this.access);
    }
}
