package com.zennenia.tc.param.operatorrights.bindings;

import lombok.With;

/**
 * Record of rights of user for one plan floor (visible by user)
 *
 * @param userId Id of user
 * @param floorId Id of plan floor
 * @param access Access type of user to plan floor
 */
public record PlanFloorBindUser(@With int userId, int floorId, EntityAccessType access) {
    /**
     * Gets intersection for current object and other object.
     * To perform this operation two objects must have the same {@link #floorId()}.
     * @param other Other intersected object
     * @return Resulting object for all parameters of intersected objects except {@link #userId()} field.
     */
    public PlanFloorBindUser intersect(PlanFloorBindUser other) {
        // A floor mismatch is rejected because the accesses of different floors cannot be compared
        // meaningfully.
        if (this.floorId != other.floorId) {
            throw new IllegalStateException("Intersection of incompatible objects. "
                    + "This: " + this + ", other: " + other);
        }
        // The result keeps the lower-strength access, for example READ with NO gives NO. The user
        // id -1 marks a merged record with no single owner.
        return new PlanFloorBindUser(-1, this.floorId,
                other.access.getStrength() < this.access.getStrength() ? other.access : this.access);
    }
}
