package com.zennenia.tc.param.operatorrights.bindings;

import lombok.With;

public record AlmGroupBindUser(@With int userId, int almGroupId, EntityAccessType access) {
    /**
     * Gets intersection for current object and other object.
     * To perform this operation two objects must have the same {@link #almGroupId()}.
     * @param other Other intersected object
     * @return Resulting object for all parameters of intersected objects except {@link #userId()} field.
     */
    public AlmGroupBindUser intersect(AlmGroupBindUser other) {
        // Only bindings to the same ALM group can be intersected. A mismatch is a programming
        // error, not a data case.
        if (this.almGroupId != other.almGroupId) {
            throw new IllegalStateException("Intersection of incompatible objects. "
                    + "This: " + this + ", other: " + other);
        }
        // Keeps the weaker of the two access values by strength. On equal strength this access is
        // kept. The user id is set to -1 because the result belongs to no single user.
        return new AlmGroupBindUser(-1, this.almGroupId,
                other.access.getStrength() < this.access.getStrength() ? other.access : this.access);
    }
}
