/*
 * Binds a user to one ruleId with three-level access, intersectable per ruleId.
 */
package com.zennenia.tc.param.operatorrights.bindings;

import lombok.With;

public record UserRules(@With int userId, int ruleId, EntityAccessType access) {
    public UserRules intersect(UserRules other) {
        if (this.ruleId != other.ruleId) {
            throw new IllegalStateException("Intersection of incompatible objects. "
                    + "This: " + this + ", other: " + other);
        }
        // Lower strength wins, e.g. FULL with NO gives NO; userId is -1.
        return new UserRules(-1, this.ruleId,
                other.access.getStrength() < this.access.getStrength() ? other.access : this.access);
    }
}
