/*
 * Binds a user to one templateId with a two-level access flag that can be intersected per
 * templateId.
 */
package com.zennenia.tc.param.operatorrights.bindings;

import lombok.With;

import org.jspecify.annotations.NullMarked;

@NullMarked
public record UserRightTemplates(@With int userId, int templateId, BoolAccessType access)
{
    public UserRightTemplates intersect(UserRightTemplates other) {
        if (this.templateId != other.templateId) {
            throw new IllegalStateException("Intersection of incompatible objects. "
                    + "This: " + this + ", other: " + other);
        }
        // Picks the lower-strength access, e.g. NO against FULL gives NO; userId is replaced by -1
        // since the result belongs to no user.
        return new UserRightTemplates(-1, this.templateId,
                other.access.getStrength() < this.access.getStrength() ? other.access : this.access);
    }
}
