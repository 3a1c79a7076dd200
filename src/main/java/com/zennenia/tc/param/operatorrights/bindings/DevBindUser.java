package com.zennenia.tc.param.operatorrights.bindings;

import lombok.With;

/**
 * Record of rights of user for one device (visible by user)
 *
 * @param userId Id of user
 * @param devId Id of device
 * @param access Access type of user to device
 */
public record DevBindUser(@With int userId, int devId, EntityAccessType access) {
    /**
     * Gets intersection for current object and other object.
     * To perform this operation two objects must have the same {@link #devId()}.
     * @param other Other intersected object
     * @return Resulting object for all parameters of intersected objects except {@link #userId()} field.
     */
    public DevBindUser intersect(DevBindUser other) {
        // Intersecting bindings of different devices has no meaning, so this throws instead of
        // returning a partial result.
        if (this.devId != other.devId) {
            throw new IllegalStateException("Intersection of incompatible objects. "
                    + "This: " + this + ", other: " + other);
        }
        // The result takes the lower-strength access, for example FULL with READ gives READ. The
        // user id -1 marks a combined binding that has no owner.
        return new DevBindUser(-1, this.devId,
                other.access.getStrength() < this.access.getStrength() ? other.access : this.access);
    }
}
